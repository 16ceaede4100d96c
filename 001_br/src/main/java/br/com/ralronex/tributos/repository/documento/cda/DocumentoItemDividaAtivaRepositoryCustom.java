/*
 * Declares the two hand-written query methods that DocumentoItemDividaAtivaRepositoryImpl
 * implements: a list of item ids for one CDA document, and a single AcrescimoCdaDTO row for one of
 * its items.
 */
package br.com.ralronex.tributos.repository.documento.cda;

import br.com.ralronex.tributos.domain.DocumentoItemDividaAtivaId;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoCdaDTO;

import java.util.List;

public interface DocumentoItemDividaAtivaRepositoryCustom {
    List<DocumentoItemDividaAtivaId> findIdsDiferentesDeAberto(Long id, Long exercicioCda, Long numeroCda);

    AcrescimoCdaDTO findAcrescimosCdaItem(Long entidade, Long exercicio, Long numero, Long sequenciaItem);
}
