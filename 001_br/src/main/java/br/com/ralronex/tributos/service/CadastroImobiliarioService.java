/*
 * Manages real-estate (imobiliário) registrations on top of a generic CRUD base. It prepares each
 * entity before persistence, converts entities to and from DTOs, runs full-text searches, and
 * handles situations, copies, deletion and merge candidates. The DTO save path runs from saveDTO
 * through saveDTOWithFlush, which resolves blocks, merges with the stored entity, validates
 * dynamic-field answers and saves. The beforeSave override derives the cadastral inscription,
 * average depth, built areas, rounding, current situation, address and owner, in an order where
 * later steps read values set by earlier ones. Behaviour depends on general and entity parameters
 * that are read on each call, and records sharing the inscription without the unit part share one
 * total area.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.LogradouroTestada;
import br.com.ralronex.tributos.domain.ParametroEntidadeEnum;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoVinculo;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioProfundidade;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSegmento;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSituacao;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioTestada;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioTestadaGenerica;
import br.com.ralronex.tributos.domain.inscricaocadastral.ConfiguracaoInscricaoCadastral;
import br.com.ralronex.tributos.domain.inscricaocadastral.ConfiguracaoInscricaoCadastralItem;
import br.com.ralronex.tributos.dto.AdvancedSearchItemDTO;
import br.com.ralronex.tributos.dto.BairroDTO;
import br.com.ralronex.tributos.dto.CadastroGeralSearchParamsDTO;
import br.com.ralronex.tributos.dto.CadastroSearchDTO;
import br.com.ralronex.tributos.dto.DebitosEmAbertoComTotalizadorDTO;
import br.com.ralronex.tributos.dto.EnderecoCorrespondenciaDTO;
import br.com.ralronex.tributos.dto.LogradouroDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioCopiaDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioEnderecoDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioRowDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioUnificacaoDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.LoteamentoDTO;
import br.com.ralronex.tributos.hibernatesearch.domain.HibernateSearchParams;
import br.com.ralronex.tributos.hibernatesearch.facet.FacetCadastroGeral;
import br.com.ralronex.tributos.hibernatesearch.facet.FacetCadastroImobiliario;
import br.com.ralronex.tributos.repository.SequenceGeneratorRepository;
import br.com.ralronex.tributos.repository.imobiliario.CadastroImobiliarioRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.camposdinamicos.RespostaService;
import br.com.ralronex.tributos.validator.CadastroImobiliarioValidator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.hibernate.search.query.dsl.BooleanJunction;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Spring service built on CrudService with Long ids. Lombok generates a constructor that takes
 * every non-static final field, and Spring injects the collaborators below through it.
 */
@Service
@RequiredArgsConstructor
public class CadastroImobiliarioService extends CrudService<CadastroImobiliario, Long> {


    /**
     * Lower bound of the accepted decimal-places parameter, and the scale used when the parameter
     * falls outside the range.
     */
    private final static int DUAS_CASAS_DECIMAIS = 2;

    /**
     * Upper bound of the decimal-places parameter, and also the fixed scale of the average depth.
     */
    private final static int QUATRO_CASAS_DECIMAIS = 4;

    /**
     * Message for a missing required inscription part; the placeholder receives the part's
     * configured description.
     */
    private final static String MESSAGE_VALIDATION_REQUIRED = "%s é obrigatório";

    /**
     * Entity-level parameters read here: segment situation usage and manual code entry.
     */
    private final ParametroEntidadeService parametroEntidadeService;

    /**
     * General parameters read here: generic frontage, decimal places, duplicate-inscription check
     * and situation usage.
     */
    private final ParametroGeralService parametroGeralService;

    private final CadastroGeralService cadastroGeralService;

    private final CadastroImobiliarioSituacaoService imobiliarioSituacaoService;

    /**
     * Used for loads, existence checks, searches by inscription and for saving the sibling records
     * updated in atualizaAreaTotalInscricao.
     */
    private final CadastroImobiliarioRepository cadastroImobiliarioRepository;

    private final CadastroImobiliarioAvaliacaoService cadastroImobiliarioAvaliacaoService;

    private final ConfiguracaoInscricaoCadastralService configuracaoInscricaoCadastralService;

    private final CadastroImobiliarioValidator cadastroImobiliarioValidator;

    private final SetorQuadraService setorQuadraService;

    private final RespostaService respostaService;

    private final HibernateSearchService hibernateSearchService;

    /**
     * Resolves the sequence name for a record type; the repository below draws the next value from
     * that name.
     */
    private final SequenceCadastroGeralService sequenceCadastroGeralService;

    private final SequenceGeneratorRepository sequenceGeneratorRepository;

    private final EnderecoCorrespondenciaService enderecoCorrespondenciaService;

    private final DebitoEmAbertoService debitoEmAbertoService;

    /**
     * Preparation pipeline run before persisting, and the order matters. Segment areas must exist
     * before atualizaAreaTotalInscricao reads getAreaTotalConstruida, and rounding comes after
     * every derived area. The validator runs only once the inscription, areas and current
     * situation are set, so it sees final values. Any step may throw EloValidationException, and
     * setters that already ran stay applied to the entity.
     */
    @Override
    protected void beforeSave(final CadastroImobiliario cadastroImobiliario, final Authentication authentication) {
        // Runs before any field is derived, so if it throws, nothing on the entity has been
        // changed yet.
        this.cadastroGeralService.validaCadastroGeralExclusaoLogica(cadastroImobiliario);

        // The change date and the acting user are stamped on every save, new or existing.
        cadastroImobiliario.setDataAlteracao(LocalDate.now());
        cadastroImobiliario.setUsuario(SecurityUtils.getUserAise());

        // Rebuilds the inscription from the location parts. It throws when an active part is
        // missing or too long, or on a duplicate when that check is enabled.
        this.setInscricaoCadastral(cadastroImobiliario);

        this.setProfundidadeMedia(cadastroImobiliario);

        this.calculaAreasBaseadasNosSegmentos(cadastroImobiliario);

        this.atualizaAreaTotalInscricao(cadastroImobiliario);

        this.setArredondamentoArea(cadastroImobiliario);

        //se houver alguma atualizacao de situacao, deve atualizar o registro cadastro imobiliario
        // com a situacao mais recente
        if (Objects.nonNull(cadastroImobiliario.getSituacaoImobiliario())) {
            imobiliarioSituacaoService.setAtualSituacao(cadastroImobiliario);
        }

        // Valida as regras de negócio
        this.cadastroImobiliarioValidator.validaCadastroImobiliario(cadastroImobiliario);

        this.setEnderecoLocalizacao(cadastroImobiliario);

        this.setPessoaCadastroGeral(cadastroImobiliario);

        // In automatic mode a record without a code receives the next sequence value. Segment and
        // observation references are refreshed on the entity right after the code is set.
        if (!this.informaCadastroManual() && Objects.isNull(cadastroImobiliario.getCadastroGeral())) {
            cadastroImobiliario.setCadastroGeral(this.getCadastroGeralBySequence());

            cadastroImobiliario.atualizaReferenciaSegmentos();

            cadastroImobiliario.atualizaReferenciaObservacoes();
        }

        // The base-class hook runs last, after every derived value is in place.
        super.beforeSave(cadastroImobiliario, authentication);

    }

    /**
     * Sets two areas. The unit built area is the plain sum of the segments' areas, while the total
     * built area comes from the entity and depends on the segment-situation parameter. Example:
     * segments of 60 and 45.5 give a unit area of 105.5.
     */
    private void calculaAreasBaseadasNosSegmentos(final CadastroImobiliario cadastroImobiliario) {

        // Starting the sum at ZERO gives a record with no segments an area of 0 rather than null.
        final BigDecimal areaUnidadeConstruida = cadastroImobiliario.getSegmentos().stream()
            .map(CadastroImobiliarioSegmento::getAreaConstruida)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        cadastroImobiliario.setAreaUnidadeConstruida(areaUnidadeConstruida);

        final Boolean utilizaSituacaoSegmento = utilizaSituacaoSegmento();

        final BigDecimal areaTotalConstruida = cadastroImobiliario.getAreaTotalSegmentos(utilizaSituacaoSegmento);

        cadastroImobiliario.setAreaTotalConstruida(areaTotalConstruida);
    }

    /**
     * Recomputes the area shared by every record whose inscription matches this one without the
     * unit part. Example: this record has 120 built and two siblings have 80 and 50, so 250 is
     * stored on all three. Siblings are saved here, so editing one unit changes the persisted
     * totals of the others.
     */
    private void atualizaAreaTotalInscricao(final CadastroImobiliario cadastroImobiliario) {

        final String inscricaoSemUnidade = this.montaInscricaoCadastralSemUnidade(cadastroImobiliario);

        // The prefix and the current id go to the repository; this record's own area is added
        // separately below. For a new record the id is null.
        final List<CadastroImobiliario> cadastrosMesmaInscricao = cadastroImobiliarioRepository
            .getCadastrosMesmaInscricao(inscricaoSemUnidade, cadastroImobiliario.getId());

        final Boolean utilizaSituacaoSegmento = utilizaSituacaoSegmento();

        // Three-argument reduce: the accumulator adds each sibling's segment total under the same
        // situation rule, and the combiner merges partial sums. An empty list yields ZERO.
        final BigDecimal areaCadastrosMesmaInscricao = cadastrosMesmaInscricao.stream()
            .reduce(
                BigDecimal.ZERO,
                (acc, curr) -> acc.add(curr.getAreaTotalSegmentos(utilizaSituacaoSegmento)), BigDecimal::add
            );

        // Depends on calculaAreasBaseadasNosSegmentos having set areaTotalConstruida earlier in
        // beforeSave.
        final BigDecimal areaTotalInscricao = cadastroImobiliario.getAreaTotalConstruida().add(areaCadastrosMesmaInscricao);

        cadastroImobiliario.setAreaTotalInscricao(areaTotalInscricao);

        // Each sibling gets the same total and is saved immediately, with one save per sibling.
        cadastrosMesmaInscricao.forEach(cadastro -> {
            cadastro.setAreaTotalInscricao(areaTotalInscricao);
            cadastroImobiliarioRepository.save(cadastro);
        });
    }

    /**
     * Takes the first owner that is flagged principal and whose link type is PRINCIPAL, then
     * copies that owner's person to the record. Both conditions must hold, and no match raises a
     * validation error. When several owners qualify, list order decides.
     */
    private void setPessoaCadastroGeral(final CadastroImobiliario cadastroImobiliario) {

        final Proprietario proprietarioPrincipal = cadastroImobiliario.getProprietarios().stream()
            .filter(proprietario ->
                proprietario.getPrincipal() && TipoVinculo.PRINCIPAL.equals(proprietario.getVinculo().getTipoVinculo()))
            .findFirst()
            .orElseThrow(() -> new EloValidationException("Não há um proprietário marcado como principal"));
        cadastroImobiliario.setPessoa(proprietarioPrincipal.getPessoa());

    }

    /**
     * Copies city, street and number from the principal frontage. The general parameter selects
     * which frontage list is read. If no frontage is flagged principal, the address fields keep
     * their previous values.
     */
    private void setEnderecoLocalizacao(final CadastroImobiliario cadastroImobiliario) {

        // Busca o parâmetro
        final Boolean utilizaTestadaGenerica = this.parametroGeralService
            .getParamValueAsBoolean(ParametroGeralEnum.UTILIZA_TESTADA_GENERICA);

        if (utilizaTestadaGenerica) {
            cadastroImobiliario.getTestadasGenericas().stream()
                .filter(CadastroImobiliarioTestadaGenerica::getPrincipal)
                .findFirst()
                .ifPresent(testadaGenerica -> {

                    // getReference returns a managed reference for the street id, and its state
                    // loads from the database when first read, here at getCidade.
                    final Logradouro logradouro = getEm().getReference(Logradouro.class, testadaGenerica.getLogradouro().getId());

                    cadastroImobiliario.setCidade(logradouro.getCidade());
                    cadastroImobiliario.setLogradouro(logradouro);
                    cadastroImobiliario.setNumero(testadaGenerica.getNumero());
                });
        } else {
            cadastroImobiliario.getTestadas().stream()
                .filter(CadastroImobiliarioTestada::getPrincipal)
                .findFirst()
                .ifPresent(testada -> {
                    // Same approach for the standard list: the frontage's street link is resolved
                    // by id, and both city and street come from the street it points to.
                    final LogradouroTestada logradouroTestada = this.getEm()
                        .getReference(LogradouroTestada.class, testada.getLogradouroTestada().getId());

                    cadastroImobiliario.setCidade(logradouroTestada.getLogradouro().getCidade());
                    cadastroImobiliario.setLogradouro(logradouroTestada.getLogradouro());
                    cadastroImobiliario.setNumero(testada.getNumero());
                });
        }
    }

    /**
     * Averages all depths at four decimals, rounded half up, and sets the result only when the sum
     * is positive. Example: 10, 12 and 13 sum to 35, and 35 / 3 gives 11.6667. An empty list or
     * all zeros leaves the previous average untouched, which also keeps the size divisor from
     * being zero.
     */
    private void setProfundidadeMedia(final CadastroImobiliario cadastroImobiliario) {

        final List<CadastroImobiliarioProfundidade> profundidades = cadastroImobiliario.getProfundidades();

        final BigDecimal soma = profundidades.stream()
            .map(CadastroImobiliarioProfundidade::getProfundidade)
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        if (soma.compareTo(BigDecimal.ZERO) > 0) {
            cadastroImobiliario.setProfundidadeMedia(
                soma.divide(new BigDecimal(profundidades.size()), QUATRO_CASAS_DECIMAIS, RoundingMode.HALF_UP));
        }
    }

    /**
     * Rounds lot, useful lot, private and common areas to the configured scale and skips null
     * areas. Example: parameter 3 turns 123.4567 into 123.457, while parameter 5 or 1 falls back
     * to 2 and gives 123.46.
     */
    private void setArredondamentoArea(final CadastroImobiliario cadastroImobiliario) {

        //Arredondamento conforme o parametro de casas decimais, entre duas e quatro casas.
        // Qualquer valor fora desse intervalo e arredondado para duas casas decimais por padrao.

        int casasDecimais = this.parametroCasasDecimaisImobiliario().intValue();

        if (casasDecimais < DUAS_CASAS_DECIMAIS || casasDecimais > QUATRO_CASAS_DECIMAIS) {

            casasDecimais = DUAS_CASAS_DECIMAIS;

        }

        if (Objects.nonNull(cadastroImobiliario.getAreaLote())) {
            cadastroImobiliario.setAreaLote(cadastroImobiliario.getAreaLote()
                .setScale(casasDecimais, RoundingMode.HALF_UP));
        }

        if (Objects.nonNull(cadastroImobiliario.getAreaUtilLote())) {
            cadastroImobiliario.setAreaUtilLote(cadastroImobiliario.getAreaUtilLote()
                .setScale(casasDecimais, RoundingMode.HALF_UP));
        }

        if (Objects.nonNull(cadastroImobiliario.getAreaPrivativa())) {
            cadastroImobiliario.setAreaPrivativa(cadastroImobiliario.getAreaPrivativa()
                .setScale(casasDecimais, RoundingMode.HALF_UP));
        }

        if (Objects.nonNull(cadastroImobiliario.getAreaComum())) {
            cadastroImobiliario.setAreaComum(cadastroImobiliario.getAreaComum()
                .setScale(casasDecimais, RoundingMode.HALF_UP));
        }
    }

    /**
     * Decimal-places parameter of the tax module, read on each call.
     */
    private Long parametroCasasDecimaisImobiliario() {
        return parametroGeralService.getParamValueAsLong(ParametroGeralEnum.CASAS_DECIMAIS_IMOBILIARIO,
            ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }

    /**
     * Read on each inscription build; when true, the duplicate lookup runs.
     */
    private Boolean parametroValidaInscricaoDuplicada() {
        return parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.VALIDA_INSCRICAO_DUPLICADA,
            ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }

    /**
     * Read fresh on each call, so a parameter change applies to the next computation.
     */
    public Boolean utilizaSituacaoSegmento() {
        return parametroEntidadeService.getParamValueAsBoolean(ParametroEntidadeEnum.UTILIZA_SITUACAO_SEGMENTO,
            ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }

    /**
     * When true, record codes are typed by users; when false, they come from a sequence (see
     * beforeSave, copiar and validateAndGetCadastroGeralSequence).
     */
    private Boolean informaCadastroManual() {
        return parametroEntidadeService
            .getParamValueAsBoolean(ParametroEntidadeEnum.INFORMA_CADASTRO_MANUAL, ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }

    /**
     * Returns the repository result as is; getEnderecoByCadastroImobiliario treats a null result
     * as not found.
     */
    public CadastroImobiliario findByTipoCadastroAndCadastroGeral(final TipoCadastro tipoCadastro, final Long cadastroGeral) {

        final CadastroImobiliario cadastroImobiliarioEntity = cadastroImobiliarioRepository
            .findByTipoCadastroAndCadastroGeral(tipoCadastro, cadastroGeral);

        return cadastroImobiliarioEntity;
    }

    /**
     * Convenience entry that always flushes after saving.
     */
    public CadastroImobiliarioDTO saveDTO(final CadastroImobiliarioDTO cadastroImobiliarioDTO, final Boolean novoCadastro) {
        return this.saveDTOWithFlush(cadastroImobiliarioDTO, novoCadastro, Boolean.TRUE);
    }

    /**
     * DTO save path. It rebuilds the entity, resolves each frontage's block, merges with stored
     * state on update, validates dynamic answers, saves, optionally flushes and then reloads the
     * DTO.
     */
    public CadastroImobiliarioDTO saveDTOWithFlush(final CadastroImobiliarioDTO cadastroImobiliarioDTO,
        final Boolean novoCadastro, final Boolean flush) {

        final CadastroImobiliario cadastroImobiliarioToSave = cadastroImobiliarioDTO.toEntity();
        // Each frontage must carry a block id. The id is replaced by the block loaded from its
        // service, and an unknown id aborts the save before anything is written.
        cadastroImobiliarioToSave.getTestadas()
            .forEach(testada -> {
                final Long idSetorQuadra = testada.getLogradouroTestada().getSetorQuadra().getId();

                if (Objects.isNull(idSetorQuadra)) {
                    throw new EloValidationException("Obrigatório informar Distrito/Setor/Quadra no cadastro de "
                        + "Logradouro Testada.");
                }

                testada.getLogradouroTestada().setSetorQuadra(
                    setorQuadraService.findById(idSetorQuadra).orElseThrow(() -> new EloValidationException(
                        String.format("Quadra não encontrado com id %d", idSetorQuadra))));
            });

        // Must come before validaRespostasCamposDinamicos, because on update the answers validated
        // are those of the merged entity.
        final CadastroImobiliario prepared = this.prepareToSave(cadastroImobiliarioToSave, novoCadastro);
        this.validaRespostasCamposDinamicos(prepared);

        final CadastroImobiliario saved = this.save(prepared, null);

        // Flushing writes pending SQL now, so database constraint errors surface inside this call.
        // Passing false leaves the write to the transaction's normal flush.
        if (Boolean.TRUE.equals(flush)) {
            this.getEm().flush();
        }

        // The DTO is rebuilt from the saved entity, so generated ids and derived fields appear in
        // the result.
        return this.loadDTO(saved);

    }

    /**
     * Builds the full DTO: base fields, correspondence address, terrain answers keyed by the
     * record id, and each segment's answers keyed by that segment's id.
     */
    public CadastroImobiliarioDTO loadDTO(final CadastroImobiliario cadastroImobiliario) {

        CadastroImobiliarioDTO retorno = CadastroImobiliarioDTO.from(cadastroImobiliario);
        this.preencheEnderecoCorrespondencia(retorno);
        retorno.setRespostasTerreno(respostaService.getRespostasAgrupadas(
            FuncionalidadeCampo.TERRENO, retorno.getId()));
        retorno.getSegmentos().forEach(segmentoDTO -> segmentoDTO.setRespostasSegmento(respostaService.getRespostasAgrupadas(
            FuncionalidadeCampo.SEGMENTO, segmentoDTO.getId())));

        return retorno;
    }

    /**
     * Runs only when a correspondence address type is set. The address is looked up by record id
     * and type, and its parts are copied into the flat DTO fields.
     */
    private void preencheEnderecoCorrespondencia(final CadastroImobiliarioDTO cadastroImobiliarioDTO) {

        Optional.ofNullable(cadastroImobiliarioDTO.getTipoEnderecoCorrespondencia()).ifPresent(tipoEnderecoCorrespondencia -> {
            final EnderecoCorrespondenciaDTO enderecoCorrespondenciaDTO = enderecoCorrespondenciaService
                .findEnderecoCorrespondenciaByIdAndTipo(cadastroImobiliarioDTO.getId(), tipoEnderecoCorrespondencia);

            cadastroImobiliarioDTO.setEnderecoCorrespondencia(enderecoCorrespondenciaDTO.getLogradouroDescricao());
            cadastroImobiliarioDTO.setBairroCorrespondencia(enderecoCorrespondenciaDTO.getBairroDescricao());
            cadastroImobiliarioDTO.setCidadeUfCorrespondencia(enderecoCorrespondenciaDTO.getCidadeDescricao());
            cadastroImobiliarioDTO.setComplementoCorrespondencia(enderecoCorrespondenciaDTO.getComplemento());
            cadastroImobiliarioDTO.setNumeroCorrespondencia(enderecoCorrespondenciaDTO.getNumero());
            cadastroImobiliarioDTO.setUfCorrespondencia(enderecoCorrespondenciaDTO.getUnidadeFederacao());
            cadastroImobiliarioDTO.setCepCorrespondencia(enderecoCorrespondenciaDTO.getCep());
        });
    }

    /**
     * Update path: when the record is not flagged new and has an id, the stored entity is loaded
     * and the incoming data is merged into it, and an unknown id is an error. Otherwise the
     * incoming entity is treated as new after its dynamic-field references are refreshed. A DTO
     * with an id but novoCadastro true therefore goes down the new-record path.
     */
    private CadastroImobiliario prepareToSave(final CadastroImobiliario cadastroImobiliarioToSave, final Boolean novoCadastro) {
        if (!novoCadastro && cadastroImobiliarioToSave.getId() != null) {
            final CadastroImobiliario cadastroImobiliarioFound = cadastroImobiliarioRepository.findById(cadastroImobiliarioToSave.getId())
                .orElseThrow(() -> new EloValidationException(String.format("Cadastro Imobiliário %s não encontrado",
                    cadastroImobiliarioToSave.getId())));
            return cadastroImobiliarioFound.merge(cadastroImobiliarioToSave);
        }
        cadastroImobiliarioToSave.atualizaReferenciaCamposDinamicos();
        return cadastroImobiliarioToSave;
    }

    /**
     * Checks the terrain answers, then each segment's answers, each against its own functionality.
     */
    private void validaRespostasCamposDinamicos(final CadastroImobiliario cadastroImobiliario) {
        respostaService.validaRespostas(cadastroImobiliario.getRespostaTerrenos(), FuncionalidadeCampo.TERRENO);
        cadastroImobiliario.getSegmentos().forEach(segmento -> respostaService.validaRespostas(
            segmento.getRespostasSegmento(), FuncionalidadeCampo.SEGMENTO));
    }

    /**
     * Builds the inscription from the active parts in a fixed order: grid, district, sector,
     * block, lot, unit. An active part that is missing throws at once with its description. Parts
     * that are present but too long are collected and reported together. Example: active sector,
     * block and lot formatted as 01, 023 and 0045 give 010230045.
     */
    private void setInscricaoCadastral(final CadastroImobiliario cadastroImobiliario) {

        final ConfiguracaoInscricaoCadastral configuracao = configuracaoInscricaoCadastralService.getConfiguracao();
        // Checked before any part is read, so a rejected configuration stops the save before the
        // inscription is touched.
        configuracao.validaConfiguracao();

        final List<String> inscricaoCadastral = new ArrayList<>();

        final List<String> inconsistenciaInscricaoCadastral = new ArrayList<>();

        // Boolean.TRUE.equals treats a null active flag as inactive, so that part is left out of
        // the inscription.
        if (Boolean.TRUE.equals(configuracao.getQuadricula().getAtivo())) {
            final String quadriculaFormatada = Optional.ofNullable(cadastroImobiliario.getQuadriculaLocalizacao())
                .map(quadricula -> {
                    this.adicionaInconsistenciaInscricaoCadastral(inconsistenciaInscricaoCadastral,
                        quadricula.getId(), configuracao.getQuadricula());

                    // The length check above uses the raw grid id, while the joined value is the
                    // formatted one.
                    return configuracao.getQuadricula().formatarValor(quadricula.getId());
                })
                .orElseThrow(() -> new EloValidationException(
                    String.format(MESSAGE_VALIDATION_REQUIRED, configuracao.getQuadricula().getDescricao())));

            inscricaoCadastral.add(quadriculaFormatada);
        }

        if (Boolean.TRUE.equals(configuracao.getDistrito().getAtivo())) {
            final String distritoFormatado = Optional.ofNullable(cadastroImobiliario.getDistritoLocalizacao())
                .map(distrito  -> {
                    this.adicionaInconsistenciaInscricaoCadastral(inconsistenciaInscricaoCadastral,
                        distrito.getId(), configuracao.getDistrito());

                    return configuracao.getDistrito().formatarValor(distrito.getId());
                })
                .orElseThrow(() -> new EloValidationException(
                    String.format(MESSAGE_VALIDATION_REQUIRED, configuracao.getDistrito().getDescricao())));
            inscricaoCadastral.add(distritoFormatado);
        }

        if (Boolean.TRUE.equals(configuracao.getSetor().getAtivo())) {
            final String setorFormatado = Optional.ofNullable(cadastroImobiliario.getSetorLocalizacao())
                .map(setor -> {
                    // Sector uses its code field, not its id, for both the length check and the
                    // formatted value; block does the same below.
                    this.adicionaInconsistenciaInscricaoCadastral(inconsistenciaInscricaoCadastral,
                        setor.getSetor(), configuracao.getSetor());

                    return configuracao.getSetor().formatarValor(setor.getSetor());
                })
                .orElseThrow(() -> new EloValidationException(
                    String.format(MESSAGE_VALIDATION_REQUIRED, configuracao.getSetor().getDescricao())));
            inscricaoCadastral.add(setorFormatado);
        }

        if (Boolean.TRUE.equals(configuracao.getQuadra().getAtivo())) {
            final String quadraFormatada = Optional.ofNullable(cadastroImobiliario.getQuadraLocalizacao())
                .map(quadra -> {
                    this.adicionaInconsistenciaInscricaoCadastral(inconsistenciaInscricaoCadastral,
                        quadra.getQuadra(), configuracao.getQuadra());

                    return configuracao.getQuadra().formatarValor(quadra.getQuadra());
                })
                .orElseThrow(() -> new EloValidationException(
                    String.format(MESSAGE_VALIDATION_REQUIRED, configuracao.getQuadra().getDescricao())));
            inscricaoCadastral.add(quadraFormatada);
        }

        if (Boolean.TRUE.equals(configuracao.getLote().getAtivo())) {
            final String loteFormatado = Optional.ofNullable(cadastroImobiliario.getLoteLocalizacao())
                .map(lote -> {
                    // Lot, and unit below, are plain strings on the record and are checked and
                    // formatted directly.
                    this.adicionaInconsistenciaInscricaoCadastral(inconsistenciaInscricaoCadastral, lote,
                        configuracao.getLote());

                    return configuracao.getLote().formatarValor(lote);
                })
                .orElseThrow(() -> new EloValidationException(
                    String.format(MESSAGE_VALIDATION_REQUIRED, configuracao.getLote().getDescricao())));
            inscricaoCadastral.add(loteFormatado);
        }

        if (Boolean.TRUE.equals(configuracao.getUnidade().getAtivo())) {
            final String unidadeFormatada = Optional.ofNullable(cadastroImobiliario.getUnidadeLocalizacao())
                .map(unidade -> {
                    this.adicionaInconsistenciaInscricaoCadastral(inconsistenciaInscricaoCadastral, unidade,
                        configuracao.getUnidade());

                    return configuracao.getUnidade().formatarValor(unidade);
                })
                .orElseThrow(() -> new EloValidationException(
                    String.format(MESSAGE_VALIDATION_REQUIRED, configuracao.getUnidade().getDescricao())));
            inscricaoCadastral.add(unidadeFormatada);
        }

        // All length problems are joined with spaces into one message, so every oversized part is
        // reported at once.
        if (!inconsistenciaInscricaoCadastral.isEmpty()) {
            throw new EloValidationException(String.format("Inscrição cadastral inválida. %s",
                String.join(" ", inconsistenciaInscricaoCadastral)));
        }

        final String inscricaoCadastralSemSeparador = String.join("", inscricaoCadastral);

        // The duplicate check runs only when the parameter is on, and before the new value is
        // written to the entity.
        if (this.parametroValidaInscricaoDuplicada()) {
            validaInscricaoCadastralDuplicada(inscricaoCadastralSemSeparador, cadastroImobiliario.getId());
        }

        cadastroImobiliario.setInscricaoCadastral(inscricaoCadastralSemSeparador);

    }

    /**
     * Appends a message when the value is longer than the configured size and never throws.
     */
    private void adicionaInconsistenciaInscricaoCadastral(final List<String> inconsistenciaInscricaoCadastral, final String campo,
        final ConfiguracaoInscricaoCadastralItem configuracaoItem) {

        // Compares character count with the configured size, so equal length passes. Example: size
        // 4 accepts 0045 but not 00045.
        if (campo.length() > configuracaoItem.getTamanho()) {
            inconsistenciaInscricaoCadastral.add(
                String.format("Tamanho máximo de %s permitido: %d.", configuracaoItem.getDescricao(), configuracaoItem.getTamanho()));
        }
    }

    /**
     * Asks the repository for other records with this inscription and passes this record's id. The
     * first match is named in the error by its type description and code.
     */
    private void validaInscricaoCadastralDuplicada(final String inscricaoCadastral, final Long idkeyCadastro) {

        final List<CadastroImobiliario> inscricoesDuplicadas = cadastroImobiliarioRepository
            .findDuplicadosByInscricaoCadastralAndId(inscricaoCadastral, idkeyCadastro);

        if (!inscricoesDuplicadas.isEmpty()) {
            throw new EloValidationException(String.format("Inscrição cadastral duplicada. Encontrada no Cadastro: %s - %d",
                inscricoesDuplicadas.get(0).getTipoCadastro().getDescricao(),
                inscricoesDuplicadas.get(0).getCadastroGeral()));
        }
    }

    /**
     * Uses the same active parts and order as setInscricaoCadastral but leaves out the unit, so
     * units of one lot share this prefix. It expects every active part to be set on the record and
     * does not check lengths.
     */
    public String montaInscricaoCadastralSemUnidade(final CadastroImobiliario cadastroImobiliario) {

        final ConfiguracaoInscricaoCadastral configuracao = configuracaoInscricaoCadastralService.getConfiguracao();
        configuracao.validaConfiguracao();

        final List<String> inscricaoCadastral = new ArrayList<>();

        if (Boolean.TRUE.equals(configuracao.getQuadricula().getAtivo())) {
            final String quadriculaFormatada = configuracao.getQuadricula()
                .formatarValor(cadastroImobiliario.getQuadriculaLocalizacao().getId());
            inscricaoCadastral.add(quadriculaFormatada);
        }

        if (Boolean.TRUE.equals(configuracao.getDistrito().getAtivo())) {
            final String distritoFormatado = configuracao.getDistrito()
                .formatarValor(cadastroImobiliario.getDistritoLocalizacao().getDistrito());
            inscricaoCadastral.add(distritoFormatado);
        }

        if (Boolean.TRUE.equals(configuracao.getSetor().getAtivo())) {
            final String setorFormatado = configuracao.getSetor()
                .formatarValor(cadastroImobiliario.getSetorLocalizacao().getSetor());
            inscricaoCadastral.add(setorFormatado);
        }

        if (Boolean.TRUE.equals(configuracao.getQuadra().getAtivo())) {
            final String quadraFormatada = configuracao.getQuadra()
                .formatarValor(cadastroImobiliario.getQuadraLocalizacao().getQuadra());
            inscricaoCadastral.add(quadraFormatada);
        }

        if (Boolean.TRUE.equals(configuracao.getLote().getAtivo())) {
            final String loteFormatado = configuracao.getLote()
                .formatarValor(cadastroImobiliario.getLoteLocalizacao());
            inscricaoCadastral.add(loteFormatado);
        }

        return String.join("", inscricaoCadastral);

    }

    /**
     * True when any record uses the given grid id.
     */
    public Boolean existsQuadriculaLocalizacao(final String quadricula) {
        return cadastroImobiliarioRepository.existsByQuadriculaLocalizacaoId(quadricula);
    }

    /**
     * Quick search. The text is fuzzily matched over person, owner, address, inscription and
     * descriptive fields, and only real-estate records are included.
     */
    public CadastroSearchDTO<CadastroImobiliarioRowDTO> searchCadastrosImobiliarios(final CadastroGeralSearchParamsDTO searchParams,
        final Pageable pageable) {

        final List<String> searchFields = Arrays.asList("cep", "pessoa.nome", "pessoa.cnpjCpf", "pessoa.nomeFantasia", "pessoa.rg",
            "proprietarios.pessoa.nome", "proprietarios.pessoa.cnpjCpf", "proprietarios.pessoa.nomeFantasia",
            "proprietarios.pessoa.rg", "enderecoFormatado", "loteamento.descricao", "complementoLote", "inscricaoCadastral",
            "quadraFiscalizacao", "loteFiscalizacao", "tipoLoteDescricao", "tipoImovelDescricao", "complementoLote",
            "situacaoDescricao", "complemento", "matricula");

        final HibernateSearchParams hibernateSearchParams = new HibernateSearchParams(this.getEm(), CadastroImobiliario.class,
            pageable, searchParams.getSearch(), searchFields, Arrays.asList(FacetCadastroImobiliario.values()));

        // The type clause is mandatory. The two should clauses weight the score, and an exact code
        // match is boosted 1.5 times relative to fuzzy text matches.
        final Query query = hibernateSearchParams.getQueryBuilder().bool()
            .must(hibernateSearchParams.createQueryWithSpecificField("tipoCadastroDescricao", TipoCadastro.IMOBILIARIO.getDescricao()))
            .should(new BoostQuery(hibernateSearchParams.createQueryWithSpecificField("cadastroGeral", searchParams.getSearch()), 1.5f))
            .should(hibernateSearchParams.createFuzzyQuery())
            .createQuery();

        // Builds the paged result with the requested facets and maps each hit to a row DTO.
        return hibernateSearchService.geraCadastroSearchDTO(query, hibernateSearchParams, searchParams.getFacets(),
            CadastroImobiliarioRowDTO::from);
    }

    /**
     * Advanced search: every item becomes a mandatory match on its named field, and the record
     * must also be not logically deleted and of real-estate type. An empty item list matches every
     * such record, and no facets are requested.
     */
    public CadastroSearchDTO<CadastroImobiliarioRowDTO> advancedSearchCadastros(final List<AdvancedSearchItemDTO> searchParams,
        final Pageable pageable) {

        // Uses the EntityManager of cadastroGeralService, passes empty free text, and takes its
        // field list from the item names.
        final HibernateSearchParams hibernateSearchParams = new HibernateSearchParams(cadastroGeralService.getEm(), CadastroImobiliario.class,
            pageable, "", searchParams.stream().map(AdvancedSearchItemDTO::getName).collect(Collectors.toList()),
            Arrays.asList(FacetCadastroImobiliario.values()));

        final BooleanJunction<?> bool = hibernateSearchParams.getQueryBuilder().bool();

        searchParams.forEach(item -> bool.must(hibernateSearchParams.createQueryWithSpecificField(item.getName(), item.getValue())));

        final Query query = bool
            .must(hibernateSearchParams.createQueryWithSpecificField(FacetCadastroGeral.EXCLUSAO_LOGICA.getName(), "false"))
            .must(hibernateSearchParams.createQueryWithSpecificField("tipoCadastroDescricao", TipoCadastro.IMOBILIARIO.getDescricao()))
            .createQuery();

        return hibernateSearchService.geraCadastroSearchDTO(query, hibernateSearchParams, new ArrayList<>(),
            CadastroImobiliarioRowDTO::from);
    }

    /**
     * True when any record references the given subdivision id.
     */
    public Boolean existsCadastroImobiliarioAssociadoLoteamento(final Long idLoteamento) {
        return cadastroImobiliarioRepository.existsByLoteamentoId(idLoteamento);
    }

    /**
     * True when any record has a frontage pointing at the given street-frontage id.
     */
    public Boolean existsCadastroImobiliarioAssociadoLogradouroTestada(final Long idLogradouroTestada) {
        return cadastroImobiliarioRepository.existsByTestadasLogradouroTestadaId(idLogradouroTestada);
    }

    /**
     * Resolves the record by real-estate type and code and builds a flat address DTO. Street, CEP,
     * district and subdivision are set only when present, and CEP is converted to text.
     */
    public CadastroImobiliarioEnderecoDTO getEnderecoByCadastroImobiliario(final Long CadastroGeralImobiliario) {

        final CadastroImobiliario cadastroImobiliario = Optional.ofNullable(this.findByTipoCadastroAndCadastroGeral(TipoCadastro.IMOBILIARIO, CadastroGeralImobiliario))
            .orElseThrow(() -> new EloValidationException("Cadastro Imobiliário não encontrado"));

        final CadastroImobiliarioEnderecoDTO cadastroImobiliarioEnderecoDTO = new CadastroImobiliarioEnderecoDTO();
        cadastroImobiliarioEnderecoDTO.setId(cadastroImobiliario.getId());
        cadastroImobiliarioEnderecoDTO.setTipoCadastro(cadastroImobiliario.getTipoCadastro());
        cadastroImobiliarioEnderecoDTO.setCadastroGeral(cadastroImobiliario.getCadastroGeral());
        cadastroImobiliarioEnderecoDTO.setCidade(cadastroImobiliario.getCidade());
        Optional.ofNullable(cadastroImobiliario.getLogradouro()).ifPresent(logradouro ->
            cadastroImobiliarioEnderecoDTO.setLogradouro(LogradouroDTO.from(logradouro)));
        cadastroImobiliarioEnderecoDTO.setNumero(cadastroImobiliario.getNumero());
        Optional.ofNullable(cadastroImobiliario.getCep()).ifPresent(cep -> cadastroImobiliarioEnderecoDTO.setCep(cep.toString()));
        cadastroImobiliarioEnderecoDTO.setComplemento(cadastroImobiliario.getComplemento());
        Optional.ofNullable(cadastroImobiliario.getBairro()).ifPresent(bairro ->
            cadastroImobiliarioEnderecoDTO.setBairro(BairroDTO.from(bairro)));
        Optional.ofNullable(cadastroImobiliario.getLoteamento()).ifPresent(loteamento ->
            cadastroImobiliarioEnderecoDTO.setLoteamento(LoteamentoDTO.from(cadastroImobiliario.getLoteamento())));

        return cadastroImobiliarioEnderecoDTO;
    }

    /**
     * Refused when the situation parameter is off. The record's own list is sorted in place,
     * newest sequence first, and returned.
     */
    public List<CadastroImobiliarioSituacao> getSituacoes(final Long id) {
        if (!this.parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.UTILIZA_SITUACAO_IMOBILIARIO)) {
            throw new EloValidationException("O sistema está configurado para nāo utilizar situaçāo no cadastro imobiliário");
        }
        return this.cadastroImobiliarioRepository.findById(id)
            .map(CadastroImobiliario::getSituacoes)
            .map(situacoes -> {
                situacoes.sort(Comparator.comparingLong(CadastroImobiliarioSituacao::getSequencia).reversed());
                return situacoes;
            })
            .orElseThrow(() -> new EloValidationException(String.format("Cadastro Imobiliário %s não encontrado", id)));
    }

    /**
     * Appends a new situation. The parameter and logical deletion are checked, the current
     * situation is unmarked with today's change date, the new one gets the next sequence, and the
     * record is saved. Example: a last sequence of 3 gives the new item 4, and the returned list
     * starts with it.
     */
    public List<CadastroImobiliarioSituacao> createSituacao(final Long id, final CadastroImobiliarioSituacao novaSituacao) {
        if (!this.parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.UTILIZA_SITUACAO_IMOBILIARIO)) {
            throw new EloValidationException("O sistema está configurado para nāo utilizar situaçāo no cadastro imobiliário");
        }
        final CadastroImobiliario cadastroImobiliario = this.cadastroImobiliarioRepository.findById(id)
            .orElseThrow(() -> new EloValidationException(String.format("Cadastro imobiliário com id %d não encontrado", id)));
        if (cadastroImobiliario.getExclusaoLogica()) {
            throw new EloValidationException(String.format("O cadastro imobiliário %d se encontra em exclusāo lógica.",
                cadastroImobiliario.getCadastroGeral()));
        }

        // Desmarca o atual
        final CadastroImobiliarioSituacao situacaoAtual = cadastroImobiliario.getSituacaoAtual();
        if (Objects.nonNull(situacaoAtual)) {
            situacaoAtual.setAtual(Boolean.FALSE);
            situacaoAtual.setDataAlteracao(LocalDate.now());
        }

        // Define novo item
        novaSituacao.setSequencia(cadastroImobiliario.getUltimaSequenciaSituacao() + 1L);
        novaSituacao.setUsuarioInclusao(SecurityUtils.getUserAise());
        novaSituacao.setDataInclusao(LocalDate.now());

        // Salva
        cadastroImobiliario.getSituacoes().add(novaSituacao);
        this.save(cadastroImobiliario, null);
        final List<CadastroImobiliarioSituacao> result = cadastroImobiliario.getSituacoes();
        // Sorting happens after the save, so the returned order is newest first regardless of
        // insertion order.
        result.sort(Comparator.comparingLong(CadastroImobiliarioSituacao::getSequencia).reversed());
        return result;
    }

    /**
     * Looks the record up first, so an unknown id yields this validation error with the id in its
     * message.
     */
    public void deleteById(final Long id) {
        final CadastroImobiliario cadastroImobiliario = this.cadastroImobiliarioRepository.findById(id)
            .orElseThrow(() -> new EloValidationException(
                String.format("Não foi possível encontrar o cadastro imobiliário com o id: %d, para realizar a exclusão.", id)));
        this.cadastroImobiliarioRepository.delete(cadastroImobiliario);
    }

    /**
     * Copies a record under a new code. In manual mode the code must come with the request;
     * otherwise it is drawn from the sequence and any code sent is ignored. The copy is saved
     * through the repository, and the DTO is built with CadastroImobiliarioDTO.from only, without
     * the correspondence and answer data that loadDTO adds.
     */
    public CadastroImobiliarioDTO copiar(final Long id, final CadastroImobiliarioCopiaDTO cadastroCopia) {
        final CadastroImobiliario cadastroImobiliarioToCopy = this.cadastroImobiliarioRepository.findById(id)
            .orElseThrow(() -> new EloValidationException(String.format("Cadastro Imobiliário %s não encontrado", id)));

        if (this.informaCadastroManual() && Objects.isNull(cadastroCopia.getCadastroGeral())) {
            throw new EloValidationException("O código do cadastro deve ser informado.");
        }

        final Long novoCodigoCadastroGeral = this.informaCadastroManual()
            ? cadastroCopia.getCadastroGeral()
            : this.getCadastroGeralBySequence();

        final CadastroImobiliario newCadastroImobiliario = cadastroImobiliarioToCopy.copy(novoCodigoCadastroGeral);

        return CadastroImobiliarioDTO.from(this.cadastroImobiliarioRepository.save(newCadastroImobiliario));
    }

    /**
     * Builds a throwaway entity typed as real estate only to ask which sequence applies, then
     * takes that sequence's next value, so each call consumes one value.
     */
    private Long getCadastroGeralBySequence() {
        final CadastroImobiliario cadastroImobiliario = new CadastroImobiliario();
        cadastroImobiliario.setTipoCadastro(TipoCadastro.IMOBILIARIO);

        final String sequenceNome = sequenceCadastroGeralService.getExpression(cadastroImobiliario);
        return sequenceGeneratorRepository.getNextVal(sequenceNome);
    }

    /**
     * Example: in automatic mode a null code returns a new sequence value. A supplied code is
     * returned unchanged, and in manual mode a null code returns null.
     */
    public Long validateAndGetCadastroGeralSequence(final Long cadastroGeral) {
        if (!this.informaCadastroManual() && Objects.isNull(cadastroGeral)) {
            return this.getCadastroGeralBySequence();
        }
        return cadastroGeral;
    }

    /**
     * Lists records in the same district, sector and block as the given one that the repository
     * returns as eligible for merging, each with its grouped open debts. debitosAbertos is true
     * only when the total is above zero.
     */
    public List<CadastroImobiliarioUnificacaoDTO> findImobiliariosElegiveisUnificacao(final Long idCadastro) {

        final CadastroImobiliario cadastroImobiliario = this.cadastroImobiliarioRepository.findById(idCadastro)
            .orElseThrow(() -> new EloValidationException(String.format("Cadastro imobiliário com %d não encontrado", idCadastro)));

        final List<CadastroImobiliario> cadastrosImobiliariosUnificacao = this.cadastroImobiliarioRepository.getImobiliariosElegiveisUnificacao(
            cadastroImobiliario.getCadastroGeral(),
            cadastroImobiliario.getDistritoLocalizacao().getDistrito(),
            cadastroImobiliario.getSetorLocalizacao().getSetor(),
            cadastroImobiliario.getQuadraLocalizacao().getQuadra());

        return cadastrosImobiliariosUnificacao.stream()
            .map(cadastroImobiliarioMap -> {
                final CadastroImobiliarioUnificacaoDTO cadastroImobiliarioUnificacaoDTO = CadastroImobiliarioUnificacaoDTO.from(cadastroImobiliarioMap);

                // The filter is built per candidate, so debts are loaded once for each record
                // listed.
                final String filtro = createStringFilter(cadastroImobiliarioUnificacaoDTO.getCadastroGeral(),
                    cadastroImobiliarioUnificacaoDTO.getTipoCadastro());

                final DebitosEmAbertoComTotalizadorDTO debitos = debitoEmAbertoService.loadDebitosAbertosAgrupados(filtro, Boolean.TRUE);

                cadastroImobiliarioUnificacaoDTO.setDebitos(debitos);

                cadastroImobiliarioUnificacaoDTO.setDebitosAbertos(debitos.getValorTotal().compareTo(BigDecimal.ZERO) > 0);

                return cadastroImobiliarioUnificacaoDTO;
            })
            .collect(Collectors.toList());
    }

    /**
     * Example: type 1 and code 42 give the fragment TRIBDEBITO.TIPOCADASTRO = 1 and
     * TRIBDEBITO.CADASTROGERAL = 42, with the spacing of the format string kept.
     */
    private String createStringFilter(final Long cadastroGeral, final Long tipoCadastro) {
        return
            String.format(" TRIBDEBITO.TIPOCADASTRO  = %d  and TRIBDEBITO.CADASTROGERAL  = %d ", tipoCadastro, cadastroGeral);
    }

}
