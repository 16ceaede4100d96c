/*
 * Copies one CertidaoDividaAtivaHistorico entry into a flat DTO for display. It carries the
 * author's name and CPF/CNPJ, the timestamp, the operation with its description, the linked
 * person, the affected debt, and the before and after values of the total, multa, juros and
 * correção. The linked documento, operacao and pessoa are read through Optional, so when one of
 * them is null its derived fields stay null. The remaining fields are copied as they are, nulls
 * included.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.CertidaoDividaAtivaHistorico;
import br.com.ralronex.tributos.enums.CertidaoDividaAtivaHistoricoOperacaoEnum;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Uma operação do histórico de uma certidão de dívida ativa: quem fez, quando, qual operação e,
 * conforme a operação, a pessoa, o débito afetado ou os valores antes e depois da atualização.
 */
@Data
@NoArgsConstructor
public class CertidaoDividaAtivaHistoricoDTO {

    private Long id;
    private Long idDocumento;
    private LocalDateTime data;
    private String nomeUsuario;
    private String cpfCnpjUsuario;
    private CertidaoDividaAtivaHistoricoOperacaoEnum operacao;
    private String descricaoOperacao;
    private Long idPessoa;
    private String nomePessoa;
    private String observacaoCancelamento;
    private Long idDebito;
    private String tributo;
    private Long parcela;
    private BigDecimal valorAnterior;
    private BigDecimal valorMultaAnterior;
    private BigDecimal valorJurosAnterior;
    private BigDecimal valorCorrecaoAnterior;
    private BigDecimal valorAtualizado;
    private BigDecimal valorMultaAtualizado;
    private BigDecimal valorJurosAtualizado;
    private BigDecimal valorCorrecaoAtualizado;

    /**
     * Builds a new DTO for each entry; only the historico argument itself must be non-null.
     */
    public static CertidaoDividaAtivaHistoricoDTO from(CertidaoDividaAtivaHistorico historico) {
        CertidaoDividaAtivaHistoricoDTO dto = new CertidaoDividaAtivaHistoricoDTO();
        dto.setId(historico.getId());
        // Only the document's id is kept, not the document.
        Optional.ofNullable(historico.getDocumento()).ifPresent(documento -> dto.setIdDocumento(documento.getId()));
        dto.setData(historico.getData());
        dto.setNomeUsuario(historico.getNomeUsuario());
        dto.setCpfCnpjUsuario(historico.getCpfCnpjUsuario());
        // The operation is stored both as the enum and, on the next line, as its description text.
        dto.setOperacao(historico.getOperacao());
        Optional.ofNullable(historico.getOperacao()).ifPresent(operacao -> dto.setDescricaoOperacao(operacao.getDescricao()));
        Optional.ofNullable(historico.getPessoa()).ifPresent(pessoa -> {
            dto.setIdPessoa(pessoa.getId());
            dto.setNomePessoa(pessoa.getNome());
        });
        dto.setObservacaoCancelamento(historico.getObservacaoCancelamento());
        dto.setIdDebito(historico.getIdDebito());
        dto.setTributo(historico.getTributo());
        dto.setParcela(historico.getParcela());
        // The Anterior and Atualizado fields pair up by component (total, multa, juros and
        // correção), giving the values before and after an update; whatever the entry leaves null
        // stays null here.
        dto.setValorAnterior(historico.getValorAnterior());
        dto.setValorMultaAnterior(historico.getValorMultaAnterior());
        dto.setValorJurosAnterior(historico.getValorJurosAnterior());
        dto.setValorCorrecaoAnterior(historico.getValorCorrecaoAnterior());
        dto.setValorAtualizado(historico.getValorAtualizado());
        dto.setValorMultaAtualizado(historico.getValorMultaAtualizado());
        dto.setValorJurosAtualizado(historico.getValorJurosAtualizado());
        dto.setValorCorrecaoAtualizado(historico.getValorCorrecaoAtualizado());
        return dto;
    }
}
