/*
 * Builds the shared header of locally generated reports. Subclasses that add nothing simply
 * inherit load.
 */
package br.com.ralronex.tributos.report.loader;

import br.com.ralronex.fluent.param.Param;
import br.com.ralronex.fluent.param.ParamLoader;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.repository.EntidadeRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Base dos parâmetros dos relatórios gerados aqui (Jasper): o cabeçalho com os dados da entidade
 * principal (nome, CNPJ, cidade, UF e brasão) e o momento da emissão.
 */
abstract class EntidadeParamLoader implements ParamLoader {

    private final EntidadeRepository entidadeRepository;

    EntidadeParamLoader(EntidadeRepository entidadeRepository) {
        this.entidadeRepository = entidadeRepository;
    }

    @Override
    public List<Param> load() {
        // When there is no main entity, ENTIDADE, CNPJ_ENTIDADE and CIDADE become empty strings
        // and BRASAO becomes null, so the load does not fail.
        Optional<Entidade> entidade = Optional.ofNullable(entidadeRepository.findByEntidadeprincipal());
        List<Param> params = new ArrayList<>();
        params.add(Param.of("ENTIDADE", entidade.map(Entidade::getNome).orElse("")));
        params.add(Param.of("CNPJ_ENTIDADE", entidade.map(Entidade::getCnpj).orElse("")));
        params.add(Param.of("CIDADE", entidade.map(Entidade::getCidade).map(Cidade::getDescricao).orElse("")));
        // UF comes from its own query and also falls back to an empty string when that query
        // returns null.
        params.add(Param.of("UF", Optional.ofNullable(entidadeRepository.findDescricaoUfEntidadeprincipal()).orElse("")));
        params.add(Param.of("BRASAO", entidade.map(Entidade::getBrasao).orElse(null)));
        // The time is read on every call, so each load stamps its own emission moment.
        params.add(Param.of("DATA_EMISSAO", LocalDateTime.now()));
        return params;
    }
}
