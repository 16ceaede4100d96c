/*
 * Embeddable composite key for Processo; Lombok @Data gives equals and hashCode over all three
 * fields.
 */
package br.com.ralronex.tributos.domain.protocolo;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.Data;

@Data
@Embeddable
public class ProcessoId implements Serializable {

    private Long entidade;
    private Long exercicio;
    private Long idProcesso;

}
