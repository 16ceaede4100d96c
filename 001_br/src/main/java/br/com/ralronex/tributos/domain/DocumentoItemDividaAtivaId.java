package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave do item de uma certidão de dívida ativa: a certidão (entidade, exercício, tipo de documento
 * e número) e a sequência do item nela.
 */
@Data
@Embeddable
public class DocumentoItemDividaAtivaId implements Serializable {

    private Long entidade;

    private Long exercicio;

    private Long tipoDocumento;

    private Long documento;

    @Column(name = "sequencia")
    private Long sequenciaItem;

}
