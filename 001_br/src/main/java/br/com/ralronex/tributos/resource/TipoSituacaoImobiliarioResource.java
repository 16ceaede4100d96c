/*
 * Exposes TipoSituacaoImobiliario records with Long ids under /tipossituacaoimobiliario; the empty
 * body leaves every endpoint to the inherited CrudResource.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.TipoSituacaoImobiliario;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/tipossituacaoimobiliario")
public class TipoSituacaoImobiliarioResource extends CrudResource<TipoSituacaoImobiliario, Long> {

}
