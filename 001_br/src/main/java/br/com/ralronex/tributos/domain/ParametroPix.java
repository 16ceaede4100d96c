/*
 * Maps one row per entidade of the TRIBPARAMETROPIX table, holding a certificate's bytes, file
 * name and password for each of four banks. The entidade column is the primary key, and getId and
 * setId expose it as the EloEntity identifier.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(of = "entidade")
@ToString(of = "entidade")
@NoArgsConstructor
@Entity(name = "TribParametroPix")
@Table(name = "TRIBPARAMETROPIX")
public class ParametroPix implements EloEntity<Long> {

    @Id
    @Column(name = "entidade")
    private Long entidade;

    /**
     * JsonIgnore keeps the raw certificate bytes out of JSON output; the same holds for the other
     * three certificate arrays.
     */
    @Column(name = "certificadoitau")
    @JsonIgnore
    private byte[] certificadoItau;

    @Column(name = "certificadobradesco")
    @JsonIgnore
    private byte[] certificadoBradesco;

    @Column(name = "nomearquivocertificadoitau")
    private String nomeArquivoCertificadoItau;

    @Column(name = "nomearquivocertificadobradesco")
    private String nomeArquivoCertificadoBradesco;

    @Column(name = "senhacertificadoitau")
    private String senhaCertificadoItau;

    @Column(name = "senhacertificadobradesco")
    private String senhaCertificadoBradesco;

    @Column(name = "certificadosicoob")
    @JsonIgnore
    private byte[] certificadoSicoob;

    @Column(name = "nomearquivocertificadosicoob")
    private String nomeArquivoCertificadoSicoob;

    @Column(name = "senhacertificadosicoob")
    private String senhaCertificadoSicoob;

    @Column(name = "certificadosicredi")
    @JsonIgnore
    private byte[] certificadoSicredi;

    @Column(name = "nomearquivocertificadosicredi")
    private String nomeArquivoCertificadoSicredi;

    @Column(name = "senhacertificadosicredi")
    private String senhaCertificadoSicredi;

    @Override
    public Long getId() {
        return entidade;
    }

    @Override
    public void setId(Long id) {
        // Routes through setEntidade, so id and entidade are always the same field, with no
        // separate copy to keep in sync.
        setEntidade(id);
    }

}
