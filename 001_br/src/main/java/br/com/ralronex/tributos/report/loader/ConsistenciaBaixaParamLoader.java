package br.com.ralronex.tributos.report.loader;

import br.com.ralronex.tributos.repository.EntidadeRepository;

import org.springframework.stereotype.Component;

/**
 * Parâmetros do relatório de consistência do arquivo de baixa (consistencia-arquivo-baixa.jrxml).
 */
@Component
public class ConsistenciaBaixaParamLoader extends EntidadeParamLoader {

    public ConsistenciaBaixaParamLoader(EntidadeRepository entidadeRepository) {
        super(entidadeRepository);
    }
}
