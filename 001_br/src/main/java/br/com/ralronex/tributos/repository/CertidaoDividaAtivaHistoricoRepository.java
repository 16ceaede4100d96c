/*
 * Stores history entries of certidões de dívida ativa under a Long id and pages through the
 * entries of one document.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.CertidaoDividaAtivaHistorico;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CertidaoDividaAtivaHistoricoRepository extends CrudRepository<CertidaoDividaAtivaHistorico, Long> {

    /**
     * The entries of one document, newest date first, one page at a time.
     */
    Page<CertidaoDividaAtivaHistorico> findByDocumentoIdOrderByDataDesc(Long documentoId, Pageable pageable);
}
