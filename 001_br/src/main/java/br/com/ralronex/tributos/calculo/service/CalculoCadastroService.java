package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.repository.CalculoCadastroRepository;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Serviço de CRUD para {@link CalculoCadastro}, o resultado do cálculo de um cadastro.
 */
@Service
public class CalculoCadastroService extends CrudService<CalculoCadastro, Long> {

    private final CalculoCadastroRepository calculoCadastroRepository;

    public CalculoCadastroService(CalculoCadastroRepository calculoCadastroRepository) {
        this.calculoCadastroRepository = calculoCadastroRepository;
    }

    /**
     * Os cadastros do cálculo que ficaram com alguma inconsistência.
     */
    public List<CalculoCadastro> findInconsistentesByCalculo(Long idCalculo) {
        return calculoCadastroRepository.findInconsistentesByCalculo(idCalculo);
    }
}
