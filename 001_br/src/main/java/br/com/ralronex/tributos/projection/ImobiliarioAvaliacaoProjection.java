package br.com.ralronex.tributos.projection;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Latest appraisal (avaliação) of a real-estate cadastro with its owner's name, as the native
 * query selects it.
 */
public interface ImobiliarioAvaliacaoProjection {

    Long getCadastroGeral();

    LocalDate getDataAvaliacao();

    String getInformadoManual();

    String getNome();

    Long getSequencia();

    BigDecimal getValorVenalCondominio();

    BigDecimal getValorVenalPredial();

    BigDecimal getValorVenalPredialITBI();

    BigDecimal getValorVenalTerritorial();

    BigDecimal getValorVenalTerritorialITBI();
}
