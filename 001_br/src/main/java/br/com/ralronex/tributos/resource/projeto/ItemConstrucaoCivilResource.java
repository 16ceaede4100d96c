/*
 * Read-only REST endpoints at /api/item-construcao-civil for ItemConstrucaoCivil entities with
 * Long ids, all inherited from ReadOnlyResource.
 */
package br.com.ralronex.tributos.resource.projeto;

import br.com.ralronex.core.resource.support.ReadOnlyResource;
import br.com.ralronex.tributos.domain.projeto.ItemConstrucaoCivil;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/item-construcao-civil")
public class ItemConstrucaoCivilResource extends ReadOnlyResource<ItemConstrucaoCivil, Long> {}
