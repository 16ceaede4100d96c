/*
 * Creates a print-batch configuration for a cálculo and splits the cálculo's items into print
 * batches. It also pages saved configurations and offers the catalogue of fields that can be
 * picked when configuring them. createConfiguracaoAndLote validates the cálculo, saves the
 * configuration, loads and groups the items, then passes the groups to
 * CalculoLoteImpressaoService. searchCampos filters the field list built by getCampos, which
 * depends on the UTILIZA_BOLETIM_LOGRADOURO general parameter.
 */
package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.CalculoGeracaoLote;
import br.com.ralronex.tributos.calculo.domain.SituacaoCalculo;
import br.com.ralronex.tributos.calculo.dto.CalculoGeracaoLoteDTO;
import br.com.ralronex.tributos.calculo.dto.CampoBairroDTO;
import br.com.ralronex.tributos.calculo.dto.CampoCadastroGeralDTO;
import br.com.ralronex.tributos.calculo.dto.CampoCadastroImobiliarioDTO;
import br.com.ralronex.tributos.calculo.dto.CampoCidadeDTO;
import br.com.ralronex.tributos.calculo.dto.CampoDetalheDTO;
import br.com.ralronex.tributos.calculo.dto.CampoLogradouroDTO;
import br.com.ralronex.tributos.calculo.dto.CampoPessoaDTO;
import br.com.ralronex.tributos.calculo.dto.LoteItemDTO;
import br.com.ralronex.tributos.calculo.repository.CalculoGeracaoLoteRepository;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.camposdinamicos.GrupoCampoService;
import br.com.ralronex.tributos.util.AutoCompleteDetailUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class CalculoGeracaoLoteService extends CrudService<CalculoGeracaoLote, Long> {

    private CalculoService calculoService;
    private CalculoGeracaoLoteRepository calculoGeracaoLoteRepository;
    private CalculoLoteImpressaoService calculoLoteImpressaoService;
    private GrupoCampoService grupoCampoService;
    private ParametroGeralService parametroGeralService;

    /**
     * Spring supplies every collaborator through this constructor, so none of the fields is null
     * once the bean is built.
     */
    public CalculoGeracaoLoteService(CalculoService calculoService,
                                     CalculoGeracaoLoteRepository calculoGeracaoLoteRepository,
                                     CalculoLoteImpressaoService calculoLoteImpressaoService,
                                     GrupoCampoService grupoCampoService,
                                     ParametroGeralService parametroGeralService) {
        this.calculoService = calculoService;
        this.calculoGeracaoLoteRepository = calculoGeracaoLoteRepository;
        this.calculoLoteImpressaoService = calculoLoteImpressaoService;
        this.grupoCampoService = grupoCampoService;
        this.parametroGeralService = parametroGeralService;
    }

    /**
     * Runs in a fixed order: check situation, save configuration, load items, create batches. The
     * returned DTO is built from the saved entity, not from the incoming DTO. The incoming DTO is
     * still the one used to select the items.
     */
    public CalculoGeracaoLoteDTO createConfiguracaoAndLote(CalculoGeracaoLoteDTO calculoGeracaoLoteDTO) {
        Calculo calculo = getCalculo(calculoGeracaoLoteDTO.getIdCalculo());

        // Only a cálculo in DEBITO_GERADO may get print batches; any other situation is rejected
        // with its description in the message.
        if (!SituacaoCalculo.DEBITO_GERADO.equals(calculo.getSituacao())) {
            throw new EloValidationException(String.format("Não é possível gerar lotes de impressão para cálculo na situação %s", calculo.getSituacao().getDescricao()));
        }

        CalculoGeracaoLote calculoGeracaoLote = calculoGeracaoLoteDTO.toEntity(calculo);
        CalculoGeracaoLoteDTO loteDTO = CalculoGeracaoLoteDTO.of(calculoGeracaoLoteRepository.save(calculoGeracaoLote));

        Map<String, List<LoteItemDTO>> lotes = getItensLoteImpressao(calculoGeracaoLoteDTO);

        // Receives the same entity instance that was just saved, so the batches are tied to the
        // persisted configuration.
        calculoLoteImpressaoService.createLoteImpressao(calculoGeracaoLote, lotes);

        return loteDTO;
    }

    /**
     * Returns one map entry per batch name. For example, items with agrupamento "A", "A", "B" give
     * keys "A" (two items) and "B" (one item). With no agrupamentos configured, all three go under
     * "Geral". Items come from a Set, so duplicates under LoteItemDTO equality appear only once.
     */
    protected Map<String, List<LoteItemDTO>> getItensLoteImpressao(CalculoGeracaoLoteDTO calculoGeracaoLoteDTO) {
        Set<LoteItemDTO> loteItemDTOS = calculoGeracaoLoteRepository.loadItensLoteImpressao(calculoGeracaoLoteDTO);

        if (loteItemDTOS.isEmpty()) {
            throw new EloValidationException("Não possui cadastros para geração do lote de impressão.");
        }

        // Sem agrupamentos configurados, todos os itens vão para um único lote
        if (calculoGeracaoLoteDTO.getAgrupamentos().isEmpty()) {
            return loteItemDTOS.stream().collect(Collectors.groupingBy(loteItemDTO -> "Geral"));
        }
        // Collectors.groupingBy rejects null keys, so every item needs a non-null agrupamento on
        // this path.
        return loteItemDTOS.stream().collect(Collectors.groupingBy(LoteItemDTO::getAgrupamento));

    }


    /**
     * Turns an absent cálculo into a validation error that quotes the requested id.
     */
    private Calculo getCalculo(Long idCalculo) {
        return calculoService.findById(idCalculo)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi possível encontrar o cálculo com id: %d", idCalculo)));
    }

    public Page<CalculoGeracaoLoteDTO> findByCalculoId(Long idCalculo, String search, Pageable pageable) {
        // For idCalculo 7 this yields the RSQL filter "calculo.id==7".
        String idClause = String.format("calculo.id==%d", idCalculo);
        // The user search is parsed on its own and ANDed as a specification, so no "or" or
        // parenthesis inside it can widen the result past the cálculo filter.
        Specification<CalculoGeracaoLote> specification = RsqlUtils.createSpecFrom(getEm(), CalculoGeracaoLote.class, idClause);
        // A blank or null search leaves only the cálculo filter; otherwise both specifications
        // must match.
        return getRepository().findAll(StringUtils.isBlank(search) ? specification
                : specification.and(RsqlUtils.createSpecFrom(getEm(), CalculoGeracaoLote.class, search)), pageable).map(CalculoGeracaoLoteDTO::of);
    }

    /**
     * tabela, when given, must equal a field's table ignoring case. search then keeps fields whose
     * tabela or nome contains it, also ignoring case. For example, search "BAI" keeps a field
     * whose nome contains "bai". A blank search returns the table-filtered list unchanged.
     */
    public List<CampoDetalheDTO> searchCampos(String search, String tabela) {
        List<CampoDetalheDTO> campos = getCampos();

        if (tabela != null) {
            campos = campos.stream().filter(campo -> campo.getTabela().equalsIgnoreCase(tabela)).collect(Collectors.toList());
        }

        if (StringUtils.isNotBlank(search)) {
            return campos.stream()
                    .filter(item -> item.getTabela().toLowerCase().contains(search.toLowerCase()) || item.getNome().toLowerCase().contains(search.toLowerCase()))
                    .collect(Collectors.toList());
        }

        return campos;
    }

    /**
     * Rebuilt on every call: first the fields read from the six DTO annotations, in this order,
     * then the dynamic fields from GrupoCampoService.
     */
    public List<CampoDetalheDTO> getCampos() {
        List<CampoDetalheDTO> campos = new ArrayList<>();
        campos.addAll(AutoCompleteDetailUtils.getCamposFromAnnotation(CampoCadastroImobiliarioDTO.class));
        campos.addAll(AutoCompleteDetailUtils.getCamposFromAnnotation(CampoCadastroGeralDTO.class));
        campos.addAll(AutoCompleteDetailUtils.getCamposFromAnnotation(CampoCidadeDTO.class));
        campos.addAll(AutoCompleteDetailUtils.getCamposFromAnnotation(CampoBairroDTO.class));
        campos.addAll(AutoCompleteDetailUtils.getCamposFromAnnotation(CampoPessoaDTO.class));
        campos.addAll(AutoCompleteDetailUtils.getCamposFromAnnotation(CampoLogradouroDTO.class));

        Boolean utilizaBoletimLogradouro = parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.UTILIZA_BOLETIM_LOGRADOURO);
        // A parameter that resolves to null is treated as an error, not as false.
        if (Objects.isNull(utilizaBoletimLogradouro)) {
            throw new EloValidationException("Não foi possível encontrar o parâmetro Utiliza Boletim Logradouro");
        }
        // TRUE adds dynamic fields for both TERRENO and LOGRADOURO; FALSE adds only TERRENO
        // fields.
        if (Boolean.TRUE.equals(utilizaBoletimLogradouro)) {
            campos.addAll(grupoCampoService.getCamposByFuncionalidade(Arrays.asList(FuncionalidadeCampo.TERRENO, FuncionalidadeCampo.LOGRADOURO)));
        } else {
            campos.addAll(grupoCampoService.getCamposByFuncionalidade(Collections.singletonList(FuncionalidadeCampo.TERRENO)));
        }

        return campos;
    }

}
