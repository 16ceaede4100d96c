package br.com.ralronex.tributos.repository.projections;

import java.time.LocalDate;

import org.springframework.beans.factory.annotation.Value;

/**
 * A document of a cadastro as listed for printing on the web: its key (exercício, tipo and
 * number), dates and validation code.
 */
public interface DocumentoProjection {

    Long getId();

    Long getEntidade();

    Long getExercicio();

    Long getTipoDocumento();

    Long getDocumento();

    @Value("#{target.documentoTipo?.descricao}")
    String getDescricaoTipoDocumento();

    LocalDate getDataEmissao();

    LocalDate getDataValidade();

    String getCodigoValidacao();
}
