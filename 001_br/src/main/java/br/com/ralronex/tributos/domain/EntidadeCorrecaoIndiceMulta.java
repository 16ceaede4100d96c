package br.com.ralronex.tributos.domain;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Situações legais em que incide a multa.
 */
@Entity
@DiscriminatorValue("M")
public class EntidadeCorrecaoIndiceMulta extends EntidadeCorrecaoIndice {
}
