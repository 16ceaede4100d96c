/*
 * Lists a class's @AutoCompleteDetail fields as CampoDetalheDTO entries. Each entry holds the
 * field name, the field's label, a TipoCampo taken from the field type and the table from the
 * class annotation, and the list is sorted by table and then by name.
 */
package br.com.ralronex.tributos.util;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;
import br.com.ralronex.tributos.calculo.dto.CampoDetalheDTO;
import br.com.ralronex.tributos.domain.camposdinamicos.TipoCampo;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AutoCompleteDetailUtils {

  public static List<CampoDetalheDTO> getCamposFromAnnotation(Class<?> classToExtract) {
    // Read once and used for every field, so the class must carry the annotation whenever a field
    // does. Every entry then shares this table, which makes the sort effectively by name alone.
    AutoCompleteDetail classAnnotation = classToExtract.getAnnotation(AutoCompleteDetail.class);

    return Stream.of(classToExtract.getDeclaredFields())
      .filter(field -> field.isAnnotationPresent(AutoCompleteDetail.class))
      .map(field -> {
        AutoCompleteDetail annotation = field.getAnnotation(AutoCompleteDetail.class);
        return new CampoDetalheDTO(field.getName(), annotation.label(), parseClass(field.getType()), classAnnotation.table());
      })
      .sorted(Comparator.comparing(CampoDetalheDTO::getTabela).thenComparing(CampoDetalheDTO::getNome))
      .collect(Collectors.toList());
  }

  /**
   * Only boxed Long and Double match; primitive long or int, and every other type, fall back to
   * TEXTO.
   */
  private static TipoCampo parseClass(Class<?> type) {
    if (type.equals(Long.class)) {
      return TipoCampo.INTEIRO;
    } else if (type.equals(Double.class)) {
      return TipoCampo.DECIMAL;
    }
    return TipoCampo.TEXTO;
  }
}
