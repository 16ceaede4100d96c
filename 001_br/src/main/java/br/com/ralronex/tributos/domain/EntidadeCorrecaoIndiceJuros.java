package br.com.ralronex.tributos.domain;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Situações legais em que incide a juros.
 */
@Entity
@DiscriminatorValue("J")
public class EntidadeCorrecaoIndiceJuros extends EntidadeCorrecaoIndice {
}
