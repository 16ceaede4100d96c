/*
 * Holds one collection-journal row for accounting as plain Lombok data. It records who paid, the
 * revenue origin and classification, the operation codes of the tax and of its deduction, the
 * movement type, both values and the lot. Nothing is derived or checked in this type.
 */
package br.com.ralronex.tributos.dto.diarioarrecadacao;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.dto.ClassificacaoTributo;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.integracaocontabil.TipoMovimento;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * One row of the collection journal as accounting reads it.
 */
@Data
public class DiarioArrecadacaoDTO {
    private Long id;
    private LocalDate dataArrecadacao;
    private TipoPessoa tipoPessoa;
    private String cpfCnpj;
    private SituacaoLegal situacaoLegal;
    private TipoOrigemReceita tipoOrigemReceita;
    private String codigoTributo;
    private String codigoTipoOperacao;
    private String codigoTipoOperacaoDeducao;
    private TipoMovimento tipoMovimento;
    private ClassificacaoTributo classificacaoTributo;
    private BigDecimal valorTributo;
    private BigDecimal valorDeducao;
    private Long idLote;
}
