/*
 * Declares the Long-keyed TipoOperacaoTce repository, adding single-result lookups by descricao
 * and by uf.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.TipoOperacaoTce;

public interface TipoOperacaoTceRepository extends CrudRepository<TipoOperacaoTce, Long> {
    TipoOperacaoTce findByDescricao(String descricao);

    TipoOperacaoTce findByUfAndTipoOperacaoPadraoIsTrue(String uf);
}
