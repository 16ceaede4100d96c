package br.com.ralronex.tributos.report.loader;

import br.com.ralronex.tributos.repository.EntidadeRepository;

import org.springframework.stereotype.Component;

/**
 * Parâmetros do extrato de débitos (extrato-debitos.jrxml). O usuário e o tipo de cadastro impresso
 * são acrescentados por quem imprime.
 */
@Component
public class ExtratoDebitoParamLoader extends EntidadeParamLoader {

    public ExtratoDebitoParamLoader(EntidadeRepository entidadeRepository) {
        super(entidadeRepository);
    }
}
