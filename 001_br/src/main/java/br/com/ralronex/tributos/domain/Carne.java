package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Carnê de pagamento de um cadastro: os boletos emitidos juntos, o código de barras do carnê e a
 * situação da sua entrega.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribcarne")
public class Carne implements EloEntity<CarneId>, Serializable {

    @EmbeddedId
    private CarneId id;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private LocalDate data;

    @Length(max = 250)
    private String usuario;

    private Long numero;

    @Length(max = 30)
    private String codigoBarras;

    private SituacaoCarne situacaoCarne;

    private LocalDate dataSituacao;

    @Length(max = 250)
    private String motivoDevolucao;

    @Length(max = 4000)
    private String observacaoDevolucao;

    @OneToMany(mappedBy = "carne", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<CarneBoleto> boletos = new ArrayList<>();

    /**
     * Adds the boleto to the carnê.
     */
    public void addBoleto(Bloqueto boleto) {
        final CarneBoleto carneBoleto = new CarneBoleto();
        carneBoleto.setCarne(this);
        carneBoleto.setBoleto(boleto);
        boletos.add(carneBoleto);
    }

    /**
     * A new carnê gets its number when saved.
     */
    @Override
    @JsonIgnore
    public boolean isNew() {
        return id == null || id.getCarne() == null;
    }
}
