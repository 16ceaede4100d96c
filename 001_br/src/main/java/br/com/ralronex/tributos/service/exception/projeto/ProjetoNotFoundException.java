/*
 * Reports a missing projeto by its composite ProjetoPK, and Spring answers 404. The message shows
 * projeto/exercicio and then the entidade, all read from the key.
 */
package br.com.ralronex.tributos.service.exception.projeto;

import br.com.ralronex.tributos.domain.projeto.ProjetoPK;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ProjetoNotFoundException extends RuntimeException {

    public ProjetoNotFoundException(ProjetoPK id) {
        super(String.format("Projeto %s/%s da entidade %s não encontrado.", id.getProjeto(), id.getExercicio(), id.getEntidade()));
    }
}
