package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DebitoCarne;

import org.springframework.stereotype.Service;

/**
 * Débitos impressos nos carnês.
 */
@Service
public class DebitoCarneService extends CrudService<DebitoCarne, Long> {
}
