package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Livro;
import br.com.ralronex.tributos.domain.LivroId;

import org.springframework.stereotype.Service;

/**
 * Livros de dívida ativa. Um livro novo é salvo sem número e o recebe da sequência da entidade e
 * exercício (ver LivroId).
 */
@Service
public class LivroService extends CrudService<Livro, LivroId> {
}
