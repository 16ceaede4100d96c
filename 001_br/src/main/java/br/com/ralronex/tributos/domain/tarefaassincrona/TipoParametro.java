package br.com.ralronex.tributos.domain.tarefaassincrona;

import br.com.ralronex.core.enumerable.EnumConverter;

import java.util.stream.Stream;

/**
 * Type of a task parameter's text value. DATA values are stored as ISO dates (2024-03-05).
 */
public enum TipoParametro implements EnumConverter<TipoParametro, String> {

  DATA,
  NUMBER;

  /**
   * Matches the constant name; null for a null or unknown value.
   */
  public static TipoParametro fromValue(String value) {
    return Stream.of(TipoParametro.values()).filter(t -> t.getValue().equals(value))
        .findFirst().orElse(null);
  }

  @Override
  public String getValue() {
    return this.name();
  }
}
