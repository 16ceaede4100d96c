package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A section (letter A to U) of the CNAE classification; activity groups are searched by it.
 */
@Entity
@Table(name = "cnaesecao")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
@NoArgsConstructor
public class CnaeSecao implements EloEntity<String>, Serializable {

    @Id
    @Column(name = "secao", length = 1)
    private String id;

    @Column(length = 250)
    private String descricao;
}
