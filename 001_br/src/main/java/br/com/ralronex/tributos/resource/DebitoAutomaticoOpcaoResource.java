/*
 * Registers CrudResource handling for DebitoAutomaticoOpcao entities with Long ids under
 * /api/debito-automatico-opcao, and adds no endpoints of its own.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.DebitoAutomaticoOpcao;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/debito-automatico-opcao")
public class DebitoAutomaticoOpcaoResource extends CrudResource<DebitoAutomaticoOpcao, Long> {

}
