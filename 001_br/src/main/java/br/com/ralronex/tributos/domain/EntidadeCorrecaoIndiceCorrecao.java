package br.com.ralronex.tributos.domain;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Situações legais em que incide a correção.
 */
@Entity
@DiscriminatorValue("C")
public class EntidadeCorrecaoIndiceCorrecao extends EntidadeCorrecaoIndice {
}
