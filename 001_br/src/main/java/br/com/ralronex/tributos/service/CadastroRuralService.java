/*
 * Manages rural property registrations (CadastroRural): faceted full-text search, creating and
 * updating them from DTOs, deleting them by id, and looking them up by cadastro code for the ITBI
 * and address views. Writes go through the inherited save(entity, authentication). The beforeSave
 * override stamps the change date and user, draws a cadastro code from a sequence when needed, and
 * sets the record's person from the principal owner. Dynamic-field answers for the RURAL
 * functionality are checked before each write. The INFORMA_CADASTRO_RURAL_MANUAL parameter decides
 * two things: whether callers must supply the code, and whether the sequence is skipped.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ParametroEntidadeEnum;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoVinculo;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.domain.rural.CadastroRural;
import br.com.ralronex.tributos.dto.BairroDTO;
import br.com.ralronex.tributos.dto.CadastroGeralSearchParamsDTO;
import br.com.ralronex.tributos.dto.CadastroRuralDTO;
import br.com.ralronex.tributos.dto.CadastroRuralRowDTO;
import br.com.ralronex.tributos.dto.CadastroSearchDTO;
import br.com.ralronex.tributos.dto.LogradouroDTO;
import br.com.ralronex.tributos.dto.cadastrorural.CadastroRuralEnderecoDTO;
import br.com.ralronex.tributos.dto.cadastrorural.CadastroRuralItbiDTO;
import br.com.ralronex.tributos.hibernatesearch.domain.HibernateSearchParams;
import br.com.ralronex.tributos.hibernatesearch.facet.FacetCadastroRural;
import br.com.ralronex.tributos.repository.SequenceGeneratorRepository;
import br.com.ralronex.tributos.repository.rural.CadastroRuralRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.camposdinamicos.RespostaService;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class CadastroRuralService extends CrudService<CadastroRural, Long> {

    private final HibernateSearchService hibernateSearchService;
    private final CadastroRuralRepository cadastroRuralRepository;
    private final ParametroEntidadeService parametroEntidadeService;
    /**
     * Works with sequenceGeneratorRepository: this service picks the sequence name for a record,
     * and the repository draws the next value from it.
     */
    private final SequenceCadastroGeralService sequenceCadastroGeralService;
    private final SequenceGeneratorRepository sequenceGeneratorRepository;
    private final ContextService contextService;
    private final RespostaService respostaService;

    public CadastroRuralService(HibernateSearchService hibernateSearchService, CadastroRuralRepository cadastroRuralRepository, ParametroEntidadeService parametroEntidadeService, SequenceCadastroGeralService sequenceCadastroGeralService, SequenceGeneratorRepository sequenceGeneratorRepository, ContextService contextService, RespostaService respostaService) {
        this.hibernateSearchService = hibernateSearchService;
        this.cadastroRuralRepository = cadastroRuralRepository;
        this.parametroEntidadeService = parametroEntidadeService;
        this.sequenceCadastroGeralService = sequenceCadastroGeralService;
        this.sequenceGeneratorRepository = sequenceGeneratorRepository;
        this.contextService = contextService;
        this.respostaService = respostaService;
    }

    public CadastroSearchDTO<CadastroRuralRowDTO> searchCadastrosRurais(final CadastroGeralSearchParamsDTO searchParams, final Pageable pageable) {
        // These fields are matched fuzzily against the search text. They include the owners' names
        // and CPF/CNPJ, reached through proprietarios, so a record can be found by any of its
        // owners.
        final List<String> searchFields = Arrays.asList("cep", "pessoa.nome", "pessoa.cnpjCpf", "proprietarios.pessoa.nome", "proprietarios.pessoa.cnpjCpf",
                "logradouro.logradouro", "logradouroDescricao", "bairro.bairro", "bairroDescricao", "complemento", "nomePropriedade", "endereco",
                "distrito.id", "distrito.descricao", "setor.setor", "setor.apelido", "lote", "matricula");
        // Bundles the entity manager, paging, search text, fields and every FacetCadastroRural
        // value. The facets the caller actually selected are passed separately when the query
        // runs.
        final HibernateSearchParams hibernateSearchParams = new HibernateSearchParams(getEm(), CadastroRural.class, pageable, searchParams.getSearch(), searchFields,
                Arrays.asList(FacetCadastroRural.values()));

        // Only rural records; an exact match on the cadastro code ranks above fuzzy matches
        Query query = hibernateSearchParams
                .getQueryBuilder()
                .bool()
                .must(hibernateSearchParams.createQueryWithSpecificField("tipoCadastroDescricao", TipoCadastro.RURAL.getDescricao()))
                .should(new BoostQuery(hibernateSearchParams.createQueryWithSpecificField("cadastroGeral", searchParams.getSearch()), 1.5f))
                .should(hibernateSearchParams.createFuzzyQuery())
                .createQuery();

        // Runs the query with the caller's selected facets and turns each hit into a row through
        // CadastroRuralRowDTO::from.
        return hibernateSearchService.geraCadastroSearchDTO(query, hibernateSearchParams, searchParams.getFacets(), CadastroRuralRowDTO::from);
    }

    public void deleteById(final Long id) {
        // Loading the record first means an unknown id raises EloValidationException naming that
        // id, instead of deleting nothing.
        CadastroRural cadastroRural = findCadastroRuralById(id);
        cadastroRuralRepository.delete(cadastroRural);
    }

    @Override
    protected void beforeSave(final CadastroRural cadastroRural, final Authentication authentication) {
        // Stamped on every save, whether it creates or updates, so it always shows the latest
        // change.
        cadastroRural.setDataAlteracao(contextService.getDataAtual());
        cadastroRural.setUsuario(SecurityUtils.getUserAise());

        // A code is drawn from the sequence only when manual entry is off and the record has none.
        // With the parameter false and cadastroGeral null, the next sequence value is assigned.
        // With the parameter true, the given code is kept. The observation references are
        // refreshed in the same branch, so this happens only when a code was just generated.
        if (!informaCadastroManual() && Objects.isNull(cadastroRural.getCadastroGeral())){
            cadastroRural.setCadastroGeral(getCadastroGeralBySequence(cadastroRural));
            cadastroRural.atualizaReferenciaObservacoes();
        }

        // Requires a principal owner. The save stops with EloValidationException when there is
        // none.
        setPessoaCadastroGeral(cadastroRural);
        cadastroRural.updateReferenciaRespostaRural();

        // Called last, so the parent hook sees the date, user, code and person already set.
        super.beforeSave(cadastroRural, authentication);
    }

    /**
     * Picks the first owner, in proprietarios order, whose principal flag is true and whose link
     * type is PRINCIPAL. Its person becomes the record's person.
     */
    private void setPessoaCadastroGeral(final CadastroRural cadastroRural) {
        final Proprietario proprietarioPrincipal = cadastroRural.getProprietarios()
                .stream()
                .filter(proprietario -> proprietario.getPrincipal() && TipoVinculo.PRINCIPAL.equals(proprietario.getVinculo().getTipoVinculo()))
                .findFirst()
                .orElseThrow(() -> new EloValidationException("Não há um proprietário marcado como principal"));

        cadastroRural.setPessoa(proprietarioPrincipal.getPessoa());
    }

    private Long getCadastroGeralBySequence(final CadastroRural cadastroRural) {
        // The sequence name is derived from the record itself, so different records may draw from
        // different sequences.
        final String sequenceNome = this.sequenceCadastroGeralService.getExpression(cadastroRural);
        return this.sequenceGeneratorRepository.getNextVal(sequenceNome);
    }

    private CadastroRural findCadastroRuralById(final Long id) {
        return cadastroRuralRepository.findById(id)
                .orElseThrow(() -> new EloValidationException(String.format("Cadastro rural com o id %d não encontrado.", id)));
    }

    public CadastroRuralDTO findCadastroRuralDTO(final Long id) {
        final CadastroRuralDTO retorno = CadastroRuralDTO.from(findCadastroRuralById(id));
        // The answers are loaded by record id and grouped, then attached to the DTO that was built
        // from the entity.
        retorno.setRespostasRurais(respostaService.getRespostasAgrupadas(FuncionalidadeCampo.RURAL, id));
        return retorno;
    }

    /**
     * Read for the tributary module. Both the required-field check and beforeSave rely on this
     * same parameter.
     */
    private Boolean informaCadastroManual(){
        return parametroEntidadeService.getParamValueAsBoolean(ParametroEntidadeEnum.INFORMA_CADASTRO_RURAL_MANUAL, ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }

    private void validaCamposObrigatorios(final CadastroRuralDTO cadastroRuralDTO) {
        // A missing code is rejected only when manual entry is on; otherwise beforeSave supplies
        // one.
        if (informaCadastroManual() && Objects.isNull(cadastroRuralDTO.getCadastroGeral())) {
            throw new EloValidationException("O código do cadastro deve ser informado.");
        }
    }

    private void validaCamposDinamicosObrigatorios(final CadastroRural cadastro) {
        respostaService.validaRespostas(cadastro.getRespostasRurais(), FuncionalidadeCampo.RURAL);
    }

    /**
     * Order: check the code on the DTO, convert it, validate the dynamic answers, and save with no
     * authentication. Then the grouped answers are reloaded using the id the saved record came
     * back with.
     */
    public CadastroRuralDTO save(final CadastroRuralDTO cadastroRuralDTO) {
        validaCamposObrigatorios(cadastroRuralDTO);
        CadastroRural cadastroRural = cadastroRuralDTO.toEntity();
        validaCamposDinamicosObrigatorios(cadastroRural);
        final CadastroRuralDTO retorno = CadastroRuralDTO.from(save(cadastroRural, null));
        retorno.setRespostasRurais(respostaService.getRespostasAgrupadas(FuncionalidadeCampo.RURAL, retorno.getId()));
        return retorno;
    }

    /**
     * The path id must equal the body's id. For example, path 10 with a body id of null fails,
     * because Objects.equals(null, 10) is false. The incoming data is merged onto the stored
     * record, and the answers are validated on the merged result. The returned DTO is built
     * without the grouped answers that save attaches.
     */
    public CadastroRuralDTO update(final Long id, final CadastroRuralDTO cadastroRuralDTO) {
        validaCamposObrigatorios(cadastroRuralDTO);
        CadastroRural cadastroRuralToMerge = cadastroRuralDTO.toEntity();
        CadastroRural cadastroRuralFound = findCadastroRuralById(id);

        if (!Objects.equals(cadastroRuralToMerge.getId(), cadastroRuralFound.getId())) {
            throw new EloValidationException("Para atualizar os dados, os cadastros devem ser os mesmos.");
        }

        CadastroRural cadastroRuralMerged = cadastroRuralFound.merge(cadastroRuralToMerge);
        validaCamposDinamicosObrigatorios(cadastroRuralMerged);
        return CadastroRuralDTO.from(save(cadastroRuralMerged, null));
    }

    /**
     * Looks up by cadastro code, not by id. Returns null when no record has that code.
     */
    public CadastroRuralItbiDTO getCadastroRuralParaItbi(Long cadastro) {
        return cadastroRuralRepository.findByCadastroGeral(cadastro)
                .map(CadastroRuralItbiDTO::from)
                .orElse(null);
    }

    /**
     * Unlike getCadastroRuralParaItbi, a missing code here raises EloValidationException.
     */
    public CadastroRuralEnderecoDTO getEnderecoByCadastroRural(final Long cadastro) {
        final CadastroRural cadastroRural = cadastroRuralRepository.findByCadastroGeral(cadastro)
                .orElseThrow(() -> new EloValidationException("Cadastro Rural não encontrado"));

        final CadastroRuralEnderecoDTO cadastroRuralEnderecoDTO = new CadastroRuralEnderecoDTO();
        cadastroRuralEnderecoDTO.setId(cadastroRural.getId());
        cadastroRuralEnderecoDTO.setTipoCadastro(cadastroRural.getTipoCadastro());
        cadastroRuralEnderecoDTO.setCadastroGeral(cadastroRural.getCadastroGeral());
        cadastroRuralEnderecoDTO.setCidade(cadastroRural.getCidade());

        // Logradouro, CEP and bairro are set only when present, so absent ones stay unset in the
        // DTO. The CEP is turned into its string form.
        Optional.ofNullable(cadastroRural.getLogradouro()).ifPresent(logradouro -> cadastroRuralEnderecoDTO.setLogradouro(LogradouroDTO.from(logradouro)));

        cadastroRuralEnderecoDTO.setNumero(cadastroRural.getNumero());

        Optional.ofNullable(cadastroRural.getCep()).ifPresent(cep -> cadastroRuralEnderecoDTO.setCep(cep.toString()));

        cadastroRuralEnderecoDTO.setComplemento(cadastroRural.getComplemento());

        Optional.ofNullable(cadastroRural.getBairro()).ifPresent(bairro -> cadastroRuralEnderecoDTO.setBairro(BairroDTO.from(bairro)));

        return cadastroRuralEnderecoDTO;
    }
}
