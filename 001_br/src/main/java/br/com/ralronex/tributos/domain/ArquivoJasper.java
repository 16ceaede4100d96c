/*
 * Entity for arquivojasper storing an uploaded report template: its TipoArquivoJasper, file name
 * and bytes. The tipo column is unique, so the table holds at most one template per type; equality
 * goes by id only.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.enums.TipoArquivoJasper;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Modelo Jasper (.jrxml) enviado pela entidade para substituir o relatório padrão de um tipo.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "arquivojasper")
public class ArquivoJasper implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * Stored as the constant's name, so renaming a TipoArquivoJasper constant leaves rows saved
     * under the old name unreadable as that type.
     */
    @NotNull(message = "Tipo é obrigatório")
    @Enumerated(EnumType.STRING)
    @Column(name = "tipo", unique = true)
    private TipoArquivoJasper tipo;

    @NotNull(message = "Nome do arquivo é obrigatório")
    @Length(max = 200)
    @Column(name = "nomearquivo")
    private String nomeArquivo;

    @NotNull(message = "Arquivo é obrigatório")
    @JsonIgnore
    @Column(name = "arquivo")
    private byte[] arquivo;

}
