/*
 * Carries one credit-collection record of a SIM-AM file between the ArrecadacaoCredito entity and
 * the file layer. from builds a new DTO from an entity and turns its two enum-typed fields into
 * Long values. toArrecadacaoCredito builds a new entity and maps those Longs back through
 * fromValue. The error message exists only on the DTO, and the import-error flag is read from the
 * entity but not written back.
 */
package br.com.ralronex.tributos.dto.simam.manutencaoarquivo;

import br.com.ralronex.tributos.domain.simam.ArrecadacaoCredito;
import br.com.ralronex.tributos.dto.TipoArrecadacao;
import br.com.ralronex.tributos.dto.diarioarrecadacao.TipoOrigemReceita;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import java.math.BigDecimal;

import lombok.Data;

import org.openl.util.StringUtils;

/**
 * Lombok generates accessors, equals, hashCode and toString for every field below.
 */
@Data
public class ArrecadacaoTipoCreditoMaDTO implements BaseArquivoSimAmDTO {

    private Long id;
    private Long nrArrecadacao;
    private Long nrAnoArrecadacao;
    private Long idTipoOrigemReceita;
    private Long nrCredito;
    private Long nrAnoCredito;
    private Long nrDivida;
    private Long nrAnoDivida;
    private Long idTipoArrecadacao;
    private Long nrMes;
    private Long nrAno;
    private BigDecimal valorArrecadacao;
    /**
     * A null or blank value means no error, as hasError checks.
     */
    private String mensagemErro;
    private boolean erroImportacaoSimAm;

    /**
     * Returns the same constant for every instance, whatever the field values.
     */
    @Override
    public TipoRegistroSimAm getTipoRegistroSimAm() {
        return TipoRegistroSimAm.ARRECADACAO_TIPO_CREDITO;
    }

    /**
     * True only when mensagemErro holds non-whitespace text; erroImportacaoSimAm is not consulted
     * here.
     */
    @Override
    public Boolean hasError() {
        return StringUtils.isNotBlank(mensagemErro);
    }

    /**
     * The source's tipoOrigemReceita and tipoArrecadacao must be non-null, since getValue is
     * called on both; id is taken from getId_2.
     */
    public static ArrecadacaoTipoCreditoMaDTO from(ArrecadacaoCredito arrecadacaoCredito) {
        ArrecadacaoTipoCreditoMaDTO dto = new ArrecadacaoTipoCreditoMaDTO();

        dto.setId(arrecadacaoCredito.getId_2());
        dto.setNrArrecadacao(arrecadacaoCredito.getNrArrecadacao());
        dto.setNrAnoArrecadacao(arrecadacaoCredito.getNrAnoArrecadacao());
        dto.setIdTipoOrigemReceita(arrecadacaoCredito.getTipoOrigemReceita().getValue());
        dto.setNrCredito(arrecadacaoCredito.getNrCredito());
        dto.setNrAnoCredito(arrecadacaoCredito.getNrAnoCredito());
        dto.setNrDivida(arrecadacaoCredito.getNrDivida());
        dto.setNrAnoDivida(arrecadacaoCredito.getNrAnoDivida());
        dto.setIdTipoArrecadacao(arrecadacaoCredito.getTipoArrecadacao().getValue());
        dto.setNrMes(arrecadacaoCredito.getNrMes());
        dto.setNrAno(arrecadacaoCredito.getNrAno());
        dto.setValorArrecadacao(arrecadacaoCredito.getValorArrecadacao());
        // Only the flag is copied; mensagemErro stays unset on a freshly built DTO.
        dto.setErroImportacaoSimAm(arrecadacaoCredito.getHasErros());

        return dto;
    }

    /**
     * The entity's id is set from this DTO's id, and mensagemErro and erroImportacaoSimAm are not
     * carried over.
     */
    public ArrecadacaoCredito toArrecadacaoCredito() {
        ArrecadacaoCredito arrecadacaoCredito = new ArrecadacaoCredito();

        arrecadacaoCredito.setId(getId());
        arrecadacaoCredito.setNrArrecadacao(getNrArrecadacao());
        arrecadacaoCredito.setNrAnoArrecadacao(getNrAnoArrecadacao());
        arrecadacaoCredito.setTipoOrigemReceita(TipoOrigemReceita.fromValue(this.idTipoOrigemReceita));
        arrecadacaoCredito.setNrCredito(getNrCredito());
        arrecadacaoCredito.setNrAnoCredito(getNrAnoCredito());
        arrecadacaoCredito.setNrDivida(getNrDivida());
        arrecadacaoCredito.setNrAnoDivida(getNrAnoDivida());
        arrecadacaoCredito.setTipoArrecadacao(TipoArrecadacao.fromValue(this.idTipoArrecadacao));
        arrecadacaoCredito.setNrMes(getNrMes());
        arrecadacaoCredito.setNrAno(getNrAno());
        arrecadacaoCredito.setValorArrecadacao(getValorArrecadacao());

        return arrecadacaoCredito;
    }
}
