/*
 * Entity for TRIBCADASTROGERALIMAGEM holding the metadata of a file attached to a CadastroGeral:
 * name, MIME type, sending user and inclusion date. from builds the row from the uploaded
 * MultipartFile and the id the stored file already has, so the file has to be stored before the
 * row is built.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;
import org.springframework.web.multipart.MultipartFile;

/**
 * Arquivo anexado a um cadastro geral. O conteúdo fica no armazenamento externo; o id da linha é o
 * id do arquivo lá guardado.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "nome"})
@NoArgsConstructor
@Entity
@Table(name = "TRIBCADASTROGERALIMAGEM")
public class CadastroGeralImagem implements EloEntity<Long>, Serializable {

    // No generator is declared, so the id must be set before persisting; from sets it to
    // idArquivo.
    @Id
    @Column(name = "idkey")
    private Long id;

    // Lazy and required; JsonIgnore keeps the parent cadastro out of serialized images.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", nullable = false)
    @JsonIgnore
    @MetaModelIgnore
    private CadastroGeral cadastroGeral;

    @Length(max = 255)
    @Caption("Nome")
    private String nome;

    // Taken from the upload's declared content type, which may be null.
    @Length(max = 255)
    @Column(name = "mimetype")
    private String mimeType;

    @Length(max = 100)
    @Caption("Usuário")
    private String usuario;

    // Date only; the time of inclusion is not kept.
    @Column(name = "datainclusao")
    @Caption("Data de Inclusão")
    private LocalDate dataInclusao;

    public static CadastroGeralImagem from(MultipartFile file, CadastroGeral cadastroGeral, String usuario, Long idArquivo) {
        CadastroGeralImagem imagem = new CadastroGeralImagem();
        imagem.setId(idArquivo);
        imagem.setCadastroGeral(cadastroGeral);
        imagem.setNome(file.getOriginalFilename());
        imagem.setMimeType(file.getContentType());
        imagem.setUsuario(usuario);
        // Today's date in the JVM's default time zone.
        imagem.setDataInclusao(LocalDate.now());
        return imagem;
    }

}
