package br.com.ralronex.tributos.domain.integracaoboleto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A failed boleto registration at Sicredi: the boleto's nosso número, the transaction key used,
 * the error the bank gave (code, message, parameter, HTTP status) and the raw response.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "triberroregistrosicredi")
public class ErroRegistroSicredi implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDERROREGISTROSICREDI")
    private Long id;

    private LocalDateTime dataHora = LocalDateTime.now();

    @Column(length = 50)
    private String nossoNumero;

    @Column(length = 4000)
    private String chaveTransacao;

    @Column(length = 100)
    private String codigo;

    @Column(columnDefinition = "text")
    private String mensagem;

    @Column(length = 250)
    private String parametro;

    private Integer codigoHttp;

    @Column(columnDefinition = "text")
    private String responseBody;
}
