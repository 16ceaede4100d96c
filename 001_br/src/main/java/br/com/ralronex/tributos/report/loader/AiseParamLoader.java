package br.com.ralronex.tributos.report.loader;

import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.ContextService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Base dos carregadores de parâmetros dos relatórios impressos pelo AISE (campo listParametros de
 * ImprimirRelatorioDTO): uma linha "Nome=valor" por parâmetro. Todo relatório recebe o cabeçalho
 * da entidade principal (nome, cidade, UF), o exercício e o usuário que imprime.
 */
abstract class AiseParamLoader {

    private static final String PARAM_FORMAT = "%s=%s%n";

    private final EntidadeRepository entidadeRepository;
    private final ContextService contextService;

    AiseParamLoader(EntidadeRepository entidadeRepository, ContextService contextService) {
        this.entidadeRepository = entidadeRepository;
        this.contextService = contextService;
    }

    /**
     * Os parâmetros com o exercício corrente.
     */
    protected String montar() {
        return montar(contextService.getExercicioAtual());
    }

    protected String montar(Long exercicio) {
        Map<String, Object> parametros = new LinkedHashMap<>();
        Entidade entidade = entidadeRepository.findByEntidadeprincipal();
        parametros.put("PNomeEntidade", Optional.ofNullable(entidade).map(Entidade::getNome).orElse(""));
        parametros.put("PExercicio", exercicio);
        parametros.put("PDescUF", entidadeRepository.findDescricaoUfEntidadeprincipal());
        parametros.put("PCidade", Optional.ofNullable(entidade).map(Entidade::getCidade).map(Cidade::getDescricao).orElse(""));
        parametros.put("PUsuario", SecurityUtils.getUserAise());

        StringBuilder lista = new StringBuilder();
        parametros.forEach((nome, valor) -> lista.append(String.format(PARAM_FORMAT, nome, Objects.toString(valor, ""))));
        return lista.toString();
    }
}
