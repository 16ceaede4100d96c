package br.com.ralronex.tributos.audit;

import br.com.ralronex.tributos.security.SecurityUtils;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionListener;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

/**
 * Uma revisão da auditoria (Envers): quando e por quem as entidades auditadas foram alteradas numa
 * transação. O usuário vem do token da requisição que fez a alteração (usuário do AISE e id do
 * usuário no login); alterações fora de uma requisição (jobs) ficam sem usuário.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "timestamp", "usuario"})
@Entity
@Table(name = "tributosrevision")
@RevisionEntity(TributosRevision.UsuarioRevisionListener.class)
public class TributosRevision implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_tributosrevision")
    @SequenceGenerator(name = "seq_tributosrevision", sequenceName = "seq_tributosrevision", allocationSize = 1)
    @RevisionNumber
    private Long id;

    /**
     * Milissegundos desde 1970 (UTC) do momento da revisão.
     */
    @RevisionTimestamp
    @Column(name = "revtstmp")
    private Long timestamp;

    @Column(length = 100)
    private String usuario;

    private UUID idUsuario;

    /**
     * Preenche o usuário de cada nova revisão a partir da segurança da requisição.
     */
    public static class UsuarioRevisionListener implements RevisionListener {

        @Override
        public void newRevision(Object revisionEntity) {
            TributosRevision revisao = (TributosRevision) revisionEntity;
            revisao.setUsuario(SecurityUtils.getUserAise());
            revisao.setIdUsuario(SecurityUtils.getUserId());
        }
    }
}
