package br.com.ralronex.tributos.domain.integracaoboleto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Convenio;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Transaction key the Sicredi API hands out at login for a convênio, valid until expiracao.
 * expiracaoStr keeps the date as the bank sent it.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(exclude = "convenio")
@Entity
@Table(name = "tribchavetransacaosicredi")
public class ChaveTransacaoSicredi implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDCHAVETRANSACAOSICREDI")
    private Long id;

    @Column(length = 4000)
    private String chave;

    private LocalDateTime expiracao;

    @Column(length = 50)
    private String expiracaoStr;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idconvenio", referencedColumnName = "id")
    private Convenio convenio;
}
