/*
 * Publishes IndiceCorrecao records with Long ids under /api/indice-correcao through inherited
 * CrudResource endpoints, adding only a class-level read-only transaction setting.
 */
package br.com.ralronex.tributos.resource.acrescimo;

import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.acrescimo.IndiceCorrecao;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/indice-correcao")
@Transactional(readOnly = true)
public class IndiceCorrecaoResource extends CrudResource<IndiceCorrecao, Long> {

}
