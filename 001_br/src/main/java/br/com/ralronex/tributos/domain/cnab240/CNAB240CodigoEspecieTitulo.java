package br.com.ralronex.tributos.domain.cnab240;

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
 * Kind (espécie) of the title (CNAB 240). especieTitulo is the numeric CNAB code; idEspecie is the abbreviation (DMI, DS, ...).
 */
@Getter
@Setter
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@Entity
@Table(name = "TRIBCNAB240CODIGOESPECIETITULO")
public class CNAB240CodigoEspecieTitulo implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idespecietitulo")
    private Long id;

    private Long especieTitulo;

    private String idEspecie;

    private String descricao;
}
