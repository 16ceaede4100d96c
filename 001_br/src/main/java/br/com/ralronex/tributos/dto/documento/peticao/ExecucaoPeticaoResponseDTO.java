/*
 * Maps a Documento petition entity to a flat, serializable response. The static from copies
 * identifying fields, totals, status and emission date, plus the taxpayer's name and CPF/CNPJ when
 * a person is attached. The judicial process number comes from a debt parcel reached through the
 * petition's certificates and their active-debt items: the parcel's id must match the item and the
 * parcel must be in a judicial process.
 */
package br.com.ralronex.tributos.dto.documento.peticao;

import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class ExecucaoPeticaoResponseDTO implements Serializable {

    private Long id;

    private Long documento;

    private Long exercicio;

    private String tipoCadastro;

    private Long cadastroGeral;

    private String nomeContribuinte;

    private String cpfCnpj;

    private String numeroProcessoJudicial;

    private BigDecimal valorTotalPeticao;

    private String situacao;

    private Boolean cancelado;

    private LocalDate dataEmissao;

    /**
     * A null documento yields a DTO with every field null rather than an exception.
     */
    public static ExecucaoPeticaoResponseDTO from(Documento documento) {
        ExecucaoPeticaoResponseDTO execucaoPeticaoResponseDTO = new ExecucaoPeticaoResponseDTO();
        Optional.ofNullable(documento).ifPresent(doc -> {
            execucaoPeticaoResponseDTO.setId(doc.getId());

            execucaoPeticaoResponseDTO.setDocumento(doc.getDocumento());

            execucaoPeticaoResponseDTO.setExercicio(doc.getExercicio());

            execucaoPeticaoResponseDTO.setTipoCadastro(doc.getTipoCadastro().getDescricao());

            execucaoPeticaoResponseDTO.setCadastroGeral(doc.getCodigoCadastroGeral());

            // Without an attached person, name and CPF/CNPJ stay null.
            Optional.ofNullable(doc.getPessoa()).ifPresent(pessoa -> {
                execucaoPeticaoResponseDTO.setNomeContribuinte(pessoa.getNome());
                execucaoPeticaoResponseDTO.setCpfCnpj(pessoa.getCnpjCpf());
            });

            // The first qualifying parcel in certificate-then-item iteration order wins; if none
            // qualifies, numeroProcessoJudicial stays null.
            doc.getCertidoesDividaAtivaPeticao().stream()
                    .flatMap(certidao -> certidao.getDocumentoItemDividaAtivas().stream())
                    .flatMap(ExecucaoPeticaoResponseDTO::getParcelaByDocumentoItemDividaAtiva)
                    .findFirst()
                    .ifPresent(parcela ->
                            execucaoPeticaoResponseDTO.setNumeroProcessoJudicial(parcela.getProcessoJudicial())
                    );

            execucaoPeticaoResponseDTO.setValorTotalPeticao(doc.getValorTotalDividaAtivasPeticao());

            execucaoPeticaoResponseDTO.setSituacao(doc.getSituacao().getDescricao());

            execucaoPeticaoResponseDTO.setCancelado(doc.getCancelado());

            execucaoPeticaoResponseDTO.setDataEmissao(doc.getDataEmissao());
        });
        return execucaoPeticaoResponseDTO;
    }

    /**
     * Returns zero or more parcels of the item's debt, so the caller's flatMap simply skips items
     * with no match.
     */
    private static Stream<DebitoParcela> getParcelaByDocumentoItemDividaAtiva(
            DocumentoItemDividaAtiva documentoItemDividaAtiva) {
        // The id built from the item is compared by equals against each parcel's id.
        DebitoParcelaId parcelaEmDividaAtiva = DebitoParcelaId.from(documentoItemDividaAtiva);
        return documentoItemDividaAtiva.getDebito().getParcelas().stream()
                .filter(debitoParcela ->
                        debitoParcela.getId().equals(parcelaEmDividaAtiva) && debitoParcela.isEmProcessoJudicial());
    }

}
