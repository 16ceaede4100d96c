/*
 * Maps one row of the journal query (DiarioArrecadacaoConsultaDTO) to the row the screen lists.
 * The of method copies every column of the query row one-to-one, except the TCE operation code and
 * description, which come from the TipoOperacaoTce the caller passes in. The deduction operation,
 * by contrast, is read from the query row itself, so only the main operation depends on that
 * second argument.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.TipoOperacaoTce;
import br.com.ralronex.tributos.dto.ClassificacaoTributo;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.diarioarrecadacao.TipoOrigemReceita;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * One row of the collection journal as the screen lists it, with the TCE operation code of the
 * entity's state.
 */
@Data
public class DiarioArrecadacaoItemDTO {
    /**
     * Holds the id of the lot item of the accounting integration, while the lot itself is in
     * idLote.
     */
    private Long id;
    private Long idLote;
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
    /**
     * Filled only when of receives a TipoOperacaoTce, otherwise it stays null together with its
     * description.
     */
    private String codigoTipoOperacao;
    private String descricaoTipoOperacao;
    private String codigoTipoOperacaoDeducao;
    private String descricaoTipoOperacaoDeducao;
    private TipoMovimento tipoMovimento;
    private ClassificacaoTributo classificacaoTributo;
    /**
     * Copied unchanged from the query, so it may be null when the query gives no value.
     */
    private BigDecimal valorTributo;
    private BigDecimal valorDeducao;

    /**
     * The query row must not be null, while the operation may be.
     */
    public static DiarioArrecadacaoItemDTO of(DiarioArrecadacaoConsultaDTO consulta, TipoOperacaoTce tipoOperacaoTce) {
        final DiarioArrecadacaoItemDTO dto = new DiarioArrecadacaoItemDTO();
        dto.setId(consulta.getIdLoteItemIntegracaoContabil());
        dto.setIdLote(consulta.getIdLote());
        dto.setDataArrecadacao(consulta.getDataArrecadacao());
        dto.setTipoPessoa(consulta.getTipoPessoa());
        dto.setCpfCnpj(consulta.getCpfCnpj());
        dto.setNome(consulta.getNome());
        dto.setTipoCadastro(consulta.getTipoCadastro());
        dto.setCadastroGeral(consulta.getCadastroGeral());
        dto.setIdDebito(consulta.getIdDebito());
        dto.setSituacaoLegal(consulta.getSituacaoLegal());
        dto.setTipoOrigemReceita(consulta.getTipoOrigemReceita());
        dto.setIdTipoTributo(consulta.getIdTipoTributo());
        dto.setDescricaoTipoTributo(consulta.getDescricaoTipoTributo());
        dto.setCodigoTributo(consulta.getCodigoTributo());
        // A null operation leaves the operation code and description null instead of throwing, so
        // rows with no matching TCE operation are still listed.
        if (tipoOperacaoTce != null) {
            dto.setCodigoTipoOperacao(tipoOperacaoTce.getCodigoTce());
            dto.setDescricaoTipoOperacao(tipoOperacaoTce.getDescricao());
        }
        dto.setCodigoTipoOperacaoDeducao(consulta.getCodigoTipoOperacaoDeducao());
        dto.setDescricaoTipoOperacaoDeducao(consulta.getDescricaoTipoOperacaoDeducao());
        dto.setTipoMovimento(consulta.getTipoMovimento());
        dto.setClassificacaoTributo(consulta.getClassificacaoTributo());
        dto.setValorTributo(consulta.getValorTributo());
        dto.setValorDeducao(consulta.getValorDeducao());
        return dto;
    }
}
