package br.com.ralronex.tributos.service.camposdinamicos;

import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.tributos.calculo.dto.CampoDetalheDTO;
import br.com.ralronex.tributos.domain.camposdinamicos.Campo;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo;
import br.com.ralronex.tributos.repository.camposdinamicos.GrupoCampoRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Dynamic fields (campos dinâmicos) of the groups of each funcionalidade, described for the
 * calculation formulas and for the layout of the generated files. Each field reads its answer from
 * the answer table of its funcionalidade.
 */
@Service
public class GrupoCampoService extends ReadOnlyService<GrupoCampo, Long> {

    private final GrupoCampoRepository grupoCampoRepository;

    public GrupoCampoService(final GrupoCampoRepository grupoCampoRepository) {
        this.grupoCampoRepository = grupoCampoRepository;
    }

    /**
     * The fields of the funcionalidades ordered by table and name, like the fixed fields they are
     * listed with.
     */
    @Transactional(readOnly = true)
    public List<CampoDetalheDTO> getCamposByFuncionalidade(final List<FuncionalidadeCampo> funcionalidades) {
        return getCampoDetalhes(funcionalidades)
                .sorted(Comparator.comparing(CampoDetalheDTO::getTabela).thenComparing(CampoDetalheDTO::getNome))
                .collect(Collectors.toList());
    }

    /**
     * The fields of the funcionalidades in the order given, each group's fields in their
     * configured order.
     */
    @Transactional(readOnly = true)
    public List<CampoDetalheDTO> getCampoDetalhesPorFuncionalidade(final List<FuncionalidadeCampo> funcionalidades) {
        return getCampoDetalhes(funcionalidades).collect(Collectors.toList());
    }

    private Stream<CampoDetalheDTO> getCampoDetalhes(final List<FuncionalidadeCampo> funcionalidades) {
        return funcionalidades.stream()
                .flatMap(funcionalidade -> grupoCampoRepository.findByFuncionalidade(funcionalidade).stream()
                        .flatMap(grupo -> grupo.getCampos().stream()
                                .sorted(Comparator.comparing(Campo::getOrdem, Comparator.nullsLast(Comparator.naturalOrder())))
                                .map(campo -> toCampoDetalhe(campo, funcionalidade))));
    }

    private static CampoDetalheDTO toCampoDetalhe(final Campo campo, final FuncionalidadeCampo funcionalidade) {
        return new CampoDetalheDTO(campo.getIdentificador(), campo.getDescricao(), funcionalidade, campo.getTipo(),
                campo.getId(), Objects.equals(Boolean.TRUE, campo.getArmazenaResultadoCalculo()));
    }
}
