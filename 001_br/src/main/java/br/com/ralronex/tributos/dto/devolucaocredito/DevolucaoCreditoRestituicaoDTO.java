/*
 * Copies a DevolucaoCredito into a flat data object and lifts the linked person's name and id into
 * top-level fields. Only the static factory fills it.
 */
package br.com.ralronex.tributos.dto.devolucaocredito;

import br.com.ralronex.tributos.domain.SituacaoDevolucaoCredito;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCredito;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;

@Data
public class DevolucaoCreditoRestituicaoDTO {
    private Long id;
    private LocalDate dataInclusao;
    private LocalDate data;
    private Long idProcesso;
    private Long exercicio;
    private String nomePessoa;
    private Long codigoPessoa;
    private BigDecimal valorDevolucao;
    private SituacaoDevolucaoCredito situacao;

    /**
     * Builds a new DTO on each call. The argument must be non-null, because its getters are called
     * without a check.
     */
    public static DevolucaoCreditoRestituicaoDTO from(DevolucaoCredito devolucaoCredito) {
        DevolucaoCreditoRestituicaoDTO devolucaoCreditoRestituicaoDTO = new DevolucaoCreditoRestituicaoDTO();
        // If getPessoaCredito() returns null, nomePessoa and codigoPessoa stay null instead of
        // throwing.
        Optional.ofNullable(devolucaoCredito.getPessoaCredito()).ifPresent(pessoa -> {
            devolucaoCreditoRestituicaoDTO.setNomePessoa(pessoa.getNome());
            devolucaoCreditoRestituicaoDTO.setCodigoPessoa(pessoa.getId());
        });
        // The remaining fields map one-to-one. Note that id holds the credit's id, while
        // codigoPessoa holds the person's id.
        devolucaoCreditoRestituicaoDTO.setId(devolucaoCredito.getId());
        devolucaoCreditoRestituicaoDTO.setDataInclusao(devolucaoCredito.getDataInclusao());
        devolucaoCreditoRestituicaoDTO.setData(devolucaoCredito.getData());
        devolucaoCreditoRestituicaoDTO.setIdProcesso(devolucaoCredito.getIdProcesso());
        devolucaoCreditoRestituicaoDTO.setExercicio(devolucaoCredito.getExercicio());
        devolucaoCreditoRestituicaoDTO.setValorDevolucao(devolucaoCredito.getValorDevolucao());
        devolucaoCreditoRestituicaoDTO.setSituacao(devolucaoCredito.getSituacao());
        return devolucaoCreditoRestituicaoDTO;
    }
}
