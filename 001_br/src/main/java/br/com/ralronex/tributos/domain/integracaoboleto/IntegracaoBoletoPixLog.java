package br.com.ralronex.tributos.domain.integracaoboleto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.enums.integracaoboleto.TipoIntegracaoBoletoPix;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpMethod;

/**
 * One call to a bank's boleto or Pix API (emission, Pix charge, Pix query, bar code update): what
 * was sent, what came back and the error, if any. Written on success and on failure.
 */
@Data
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@Entity
@Table(name = "tribintegracaoboletopixlog")
public class IntegracaoBoletoPixLog implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDINTEGRACAOBOLETOPIXLOG")
    private Long id;

    @Enumerated(EnumType.STRING)
    private TipoIntegracaoBoletoPix tipoIntegracao;

    private LocalDateTime dataIntegracao = LocalDateTime.now();

    /**
     * Id of the boleto (Bloqueto idkey).
     */
    private Long bloqueto;

    private String txid;

    @Column(name = "codigoe2e")
    private String codigoE2E;

    @Column(length = 4000)
    private String urlRequest;

    @Enumerated(EnumType.STRING)
    private HttpMethod httpMethod;

    @Column(columnDefinition = "text")
    private String jsonRequest;

    @Column(columnDefinition = "text")
    private String jsonResponse;

    @Column(columnDefinition = "text")
    private String descricaoErro;

    public IntegracaoBoletoPixLog(TipoIntegracaoBoletoPix tipoIntegracao) {
        this.tipoIntegracao = tipoIntegracao;
    }
}
