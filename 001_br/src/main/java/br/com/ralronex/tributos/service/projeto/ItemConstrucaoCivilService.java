/*
 * Exposes ItemConstrucaoCivil entities, keyed by Long, as a Spring service with the read-only
 * operations inherited from ReadOnlyService.
 */
package br.com.ralronex.tributos.service.projeto;

import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.tributos.domain.projeto.ItemConstrucaoCivil;

import org.springframework.stereotype.Service;

@Service
public class ItemConstrucaoCivilService extends ReadOnlyService<ItemConstrucaoCivil, Long> {}
