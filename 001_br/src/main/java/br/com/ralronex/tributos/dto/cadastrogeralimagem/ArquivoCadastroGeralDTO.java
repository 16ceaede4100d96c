package br.com.ralronex.tributos.dto.cadastrogeralimagem;

import java.time.LocalDate;

/**
 * A file attached to a cadastro, as listed (projection of the attached-image records): the id of
 * the stored file, its name, who sent it and when.
 */
public interface ArquivoCadastroGeralDTO {

    Long getId();

    String getNome();

    String getUsuario();

    LocalDate getDataInclusao();
}
