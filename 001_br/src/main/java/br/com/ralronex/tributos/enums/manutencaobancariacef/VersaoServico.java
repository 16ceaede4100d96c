package br.com.ralronex.tributos.enums.manutencaobancariacef;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Layout version sent in the bus header: 3.2 for agreements with Pix (hybrid titles), 1.2
 * otherwise.
 */
@Getter
@AllArgsConstructor
public enum VersaoServico {

    VERSION_ONE_DOT_TWO("1.2"),
    VERSION_THREE_DOT_TWO("3.2");

    private final String value;
}
