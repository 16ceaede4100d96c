/*
 * Holds one row of a daily tax-collection query and turns it into one of two outgoing DTOs: a
 * collection record or a reversal record. Both converters only read this object's fields, so they
 * can be called in any order and any number of times.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.TipoOperacaoTce;
import br.com.ralronex.tributos.dto.ClassificacaoTributo;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.diarioarrecadacao.DiarioArrecadacaoDTO;
import br.com.ralronex.tributos.dto.diarioarrecadacao.DiarioArrecadacaoEstornoDTO;
import br.com.ralronex.tributos.dto.diarioarrecadacao.TipoOrigemReceita;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Lombok's Data generates the getters and setters for every field below, and the converters read
 * through those getters.
 */
@Data
public class DiarioArrecadacaoConsultaDTO {

    private LocalDate dataArrecadacao;
    private TipoPessoa tipoPessoa;
    private String cpfCnpj;
    private String nome;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long idDebito;
    private SituacaoLegal situacaoLegal;
    private TipoOrigemReceita tipoOrigemReceita;
    private Long idTipoTributo;
    private String descricaoTipoTributo;
    private String codigoTributo;
    private Long idTipoOperacaoDeducao;
    private String codigoTipoOperacaoDeducao;
    private String descricaoTipoOperacaoDeducao;
    /**
     * This id becomes the id of both produced DTOs.
     */
    private Long idLoteItemIntegracaoContabil;
    private TipoMovimento tipoMovimento;
    private ClassificacaoTributo classificacaoTributo;
    private BigDecimal valorTributo;
    private BigDecimal valorDeducao;
    private Long idLote;

    /**
     * Copies only part of the row; the name, register, debt, tax-type id and description, and
     * deduction id and description are left out. The operation code comes from the argument, so a
     * null tipoOperacaoTce throws NullPointerException.
     */
    public DiarioArrecadacaoDTO toDiarioArrecadacaoDTO(TipoOperacaoTce tipoOperacaoTce) {
        DiarioArrecadacaoDTO dto = new DiarioArrecadacaoDTO();

        dto.setId(getIdLoteItemIntegracaoContabil());
        dto.setDataArrecadacao(getDataArrecadacao());
        dto.setTipoPessoa(getTipoPessoa());
        dto.setCpfCnpj(getCpfCnpj());
        dto.setSituacaoLegal(getSituacaoLegal());
        dto.setTipoOrigemReceita(getTipoOrigemReceita());
        dto.setCodigoTributo(getCodigoTributo());
        dto.setCodigoTipoOperacao(tipoOperacaoTce.getCodigoTce());
        dto.setCodigoTipoOperacaoDeducao(getCodigoTipoOperacaoDeducao());
        dto.setTipoMovimento(getTipoMovimento());
        dto.setClassificacaoTributo(getClassificacaoTributo());
        dto.setValorTributo(getValorTributo());
        dto.setValorDeducao(getValorDeducao());
        dto.setIdLote(getIdLote());

        return dto;
    }

    /**
     * Carries only the id, the date and the two amounts.
     */
    public DiarioArrecadacaoEstornoDTO toDiarioArrecadacaoEstornoDTO() {
        DiarioArrecadacaoEstornoDTO dto = new DiarioArrecadacaoEstornoDTO();

        // The collection date is reused as the reversal date.
        dto.setDataEstorno(getDataArrecadacao());
        dto.setId(getIdLoteItemIntegracaoContabil());
        dto.setValorTributo(getValorTributo());
        dto.setValorDeducao(getValorDeducao());

        return dto;
    }

}
