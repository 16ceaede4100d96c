/*
 * JPA entity for ITBI kinds whose ids 1 to 4 are fixed in private constants; the is… helpers
 * compare the id with them, so callers need not know the numbers. The helpers carry JsonIgnore, so
 * they stay out of the JSON even though their names look like bean properties.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Tipo de ITBI: 1 normal, 2 financiado, 3 com anuência e 4 isenção. O tipo decide quais tributos
 * do parâmetro de ITBI são cobrados.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribtipoitbi")
public class TipoItbi implements EloEntity<Long>, Serializable {

    private static final long NORMAL = 1L;
    private static final long FINANCIADO = 2L;
    private static final long ANUENCIA = 3L;
    private static final long ISENCAO = 4L;

    @Id
    @Column(name = "idtipoitbi")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    @JsonIgnore
    public boolean isNormal() {
        // The null check comes first because unboxing a null id for == would throw; when id is
        // null, every helper returns false.
        return id != null && id == NORMAL;
    }

    @JsonIgnore
    public boolean isFinanciado() {
        return id != null && id == FINANCIADO;
    }

    @JsonIgnore
    public boolean isAnuencia() {
        return id != null && id == ANUENCIA;
    }

    @JsonIgnore
    public boolean isIsencao() {
        return id != null && id == ISENCAO;
    }
}
