/*
 * Gives CRUD access to DividaTributoEspelho records, which use the composite
 * DividaTributoEspelhoId as their key, and adds one lookup by entidade, exercicio,
 * guiaRecolhimento and receita that goes straight to the repository.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DividaTributoEspelho;
import br.com.ralronex.tributos.domain.DividaTributoEspelhoId;
import br.com.ralronex.tributos.repository.DividaTributoEspelhoRepository;

import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class DividaTributoEspelhoService extends CrudService<DividaTributoEspelho, DividaTributoEspelhoId> {

    private final DividaTributoEspelhoRepository dividaTributoEspelhoRepository;

    public DividaTributoEspelhoService(DividaTributoEspelhoRepository dividaTributoEspelhoRepository) {
        this.dividaTributoEspelhoRepository = dividaTributoEspelhoRepository;
    }

    /**
     * All four arguments reach loadDividaTributoEspelho unchanged, and an empty Optional means no
     * record matched them.
     */
    public Optional<DividaTributoEspelho> loadEspelhoReceita(Long entidade, Long exercicio, Long guiaRecolhimento, String receita) {
        return dividaTributoEspelhoRepository.loadDividaTributoEspelho(entidade, exercicio, guiaRecolhimento, receita);
    }
}
