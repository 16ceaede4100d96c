package br.com.ralronex.tributos.dto;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Data;

/**
 * Protestos escolhidos para a remessa ao cartório.
 */
@Data
public class EnvioProtestoRemessaDTO {

    private Set<Long> idsProtesto = new LinkedHashSet<>();

}
