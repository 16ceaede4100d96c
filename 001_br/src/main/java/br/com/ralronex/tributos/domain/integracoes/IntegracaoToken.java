package br.com.ralronex.tributos.domain.integracoes;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.enums.IntegracaoTokenOperation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Access token a bank's API gave for one operation, kept until it expires. expiracao is the
 * token's "exp" claim: the expiry as seconds since the epoch, as text.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "banco", "operation", "expiracao"})
@Entity
@Table(name = "tribintegracaotoken")
public class IntegracaoToken implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDINTEGRACAOTOKEN")
    private Long id;

    /**
     * Code of the bank.
     */
    private Long banco;

    @Enumerated(EnumType.STRING)
    @Column(length = 50)
    private IntegracaoTokenOperation operation;

    @JsonIgnore
    @Column(columnDefinition = "text")
    private String valor;

    @Column(length = 20)
    private String expiracao;

    /**
     * True while the expiry has not been reached. A token without a numeric expiry is not valid.
     */
    @JsonIgnore
    public boolean isValid() {
        if (Objects.isNull(valor) || !StringUtils.isNumeric(expiracao)) {
            return false;
        }
        return Instant.now().getEpochSecond() < Long.parseLong(expiracao);
    }
}
