/*
 * Creates and maintains ITBI records. gerarItbi copies a request DTO into a record and stamps it
 * with the principal entity, the current exercise, today's dates and values taken from a validated
 * ITBI parameter. It then resolves every owner through PessoaService, which may create or update
 * people remotely, validates the record, assigns the next code and saves it. The remaining methods
 * report paid ids in chunked queries, look records up by id or debt key, mark a record
 * transferred, assemble a print request for the exemption term and append observations while
 * skipping duplicates.
 */
package br.com.ralronex.tributos.service.impl;

import br.com.ralronex.core.common.service.EntidadeService;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.ImobiliarioItbi;
import br.com.ralronex.tributos.domain.ImobiliarioItbiObs;
import br.com.ralronex.tributos.domain.ParametroItbi;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.ProprietarioItbi;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoProprietarioItbi;
import br.com.ralronex.tributos.domain.TipoSituacaoImobiliarioItbi;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.domain.relatorio.RelatorioPK;
import br.com.ralronex.tributos.domain.relatorio.TipoRelatorio;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.IdItbiDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.PessoaDTO;
import br.com.ralronex.tributos.dto.SubReportDTO;
import br.com.ralronex.tributos.dto.SubReportItemDTO;
import br.com.ralronex.tributos.dto.itbi.ImobiliarioItbiDTO;
import br.com.ralronex.tributos.dto.itbi.ProprietarioItbiDTO;
import br.com.ralronex.tributos.repository.ImobiliarioItbiRepository;
import br.com.ralronex.tributos.service.ExercicioService;
import br.com.ralronex.tributos.service.ItbiService;
import br.com.ralronex.tributos.service.ParametroItbiService;
import br.com.ralronex.tributos.service.PessoaService;
import br.com.ralronex.tributos.service.RelatorioService;
import br.com.ralronex.tributos.service.TipoItbiService;
import br.com.ralronex.tributos.service.exception.ImobiliarioItbiNotFound;
import br.com.ralronex.tributos.ws.rest.dto.ImobiliarioItbiObsDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaRequestDTO;

import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

import static br.com.ralronex.core.enumerable.common.ModuloEnum.MODULO_TRIBUTARIO;
import static br.com.ralronex.tributos.domain.TipoProprietarioItbi.ANUENTE;
import static br.com.ralronex.tributos.domain.TipoProprietarioItbi.ATUAL;
import static br.com.ralronex.tributos.domain.TipoProprietarioItbi.COMPRADOR;
import static br.com.ralronex.tributos.domain.TipoProprietarioItbi.VENDEDOR;
import static br.com.ralronex.tributos.domain.TipoSituacaoImobiliarioItbi.TRANSFERIDO;
import static com.google.common.collect.Lists.partition;
import static java.util.stream.Collectors.toList;

@Service
public class ItbiServiceImpl implements ItbiService {

    /**
     * Chunk size for paid-id lookups: 2,500 ids are split into lists of 999, 999 and 502, each
     * sent as one repository query.
     */
    private static final Integer IN_STATEMENT_MAX_LENGTH = 999;

    private final EntidadeService entidadeService;
    private final ExercicioService exercicioService;
    private final ImobiliarioItbiRepository imobiliarioItbiRepository;
    private final PessoaService pessoaService;
    private final TipoItbiService tipoItbiService;
    private final ParametroItbiService parametroItbiService;
    private final RelatorioService relatorioService;

    public ItbiServiceImpl(EntidadeService entidadeService,
                           ExercicioService exercicioService,
                           ImobiliarioItbiRepository imobiliarioItbiRepository,
                           PessoaService pessoaService,
                           TipoItbiService tipoItbiService,
                           ParametroItbiService parametroItbiService,
                           RelatorioService relatorioService) {
        this.entidadeService = entidadeService;
        this.exercicioService = exercicioService;
        this.imobiliarioItbiRepository = imobiliarioItbiRepository;
        this.pessoaService = pessoaService;
        this.tipoItbiService = tipoItbiService;
        this.parametroItbiService = parametroItbiService;
        this.relatorioService = relatorioService;
    }

    @Override
    public ImobiliarioItbi gerarItbi(ImobiliarioItbiDTO dto) {
        // Relies on a principal entity existing; findEntidadePrincipal returns an info object even
        // when none does, and then this id is unset.
        Long entidade = entidadeService.findEntidadePrincipal().getId();
        Long exercicio = exercicioService.getExercicio();

        // Upper-casing runs before the record is built from the DTO, so the values copied into it
        // are already converted.
        dto.convertToUpperCase();

        ImobiliarioItbi itbi = ImobiliarioItbi.from(dto);
        itbi.setEntidade(entidade);
        itbi.setExercicio(exercicio);
        itbi.setDataLancamento(LocalDate.now());
        itbi.setDataSituacao(LocalDate.now());
        itbi.setDataInclusao(LocalDate.now());
        itbi.setTipoItbi(tipoItbiService.findOne(dto.getTipoItbi()));
        // Must run before the next two lines, which read the parameter's debt code and payment
        // term; a term of 30 sets the due date 30 days after today.
        itbi.setParametroItbi(validateParametroItbi(dto.getParametroItbi()));
        itbi.setGuiaRecolhimento(itbi.getParametroItbi().getDivida());
        itbi.setDataVencimento(LocalDate.now().plusDays(itbi.getParametroItbi().getPrazoPagamento()));
        itbi.setSituacao(TipoSituacaoImobiliarioItbi.AGUARDANDO_TRANSFERENCIA);
        // Owners are resolved before validar(), so people created or updated remotely for this
        // request stay changed even if validation then throws.
        carregarListasProprietarios(itbi, dto);

        // getSegmentos() must be non-null; each segment is added through the record itself.
        if (!dto.getSegmentos().isEmpty()) {
            dto.getSegmentos().forEach(itbi::addSegmento);
        }

        itbi.validar();
        // The code is fetched only after validation passes, as the next value for this entity and
        // exercise, just before the save.
        itbi.setCodigoItbi(imobiliarioItbiRepository.findNextCodigoItbiByExercicio(entidade, exercicio));

        return imobiliarioItbiRepository.save(itbi);
    }

    /**
     * Fails with EloValidationException in three cases: the id is null, no parameter exists for
     * it, or the parameter is not active.
     */
    private ParametroItbi validateParametroItbi(Long idParametroItbi) {
        if (Objects.isNull(idParametroItbi)) {
            throw new EloValidationException("O parâmetro de ITBI é obrigatório.");
        }
        ParametroItbi parametroItbi = parametroItbiService.findById(idParametroItbi)
            .orElseThrow(
                () -> new EloValidationException(
                    String.format("Não foi possível encontrar parâmetro de ITBI com o id %d.", idParametroItbi)));
        if (!parametroItbi.getAtivo()) {
            throw new EloValidationException(String.format("O parâmetro de ITBI %d não está ativo.", idParametroItbi));
        }
        return parametroItbi;
    }

    /**
     * Processes buyers, sellers, consenting parties and new owners in that order; every list must
     * be non-null.
     */
    private void carregarListasProprietarios(ImobiliarioItbi itbi, ImobiliarioItbiDTO dto) {
        carregarProprietarios(itbi, dto.getCompradores(), COMPRADOR);
        carregarProprietarios(itbi, dto.getVendedores(), VENDEDOR);
        carregarProprietarios(itbi, dto.getAnuentes(), ANUENTE);
        carregarProprietarios(itbi, dto.getNovosProprietarios(), ATUAL);
    }

    private void carregarProprietarios(ImobiliarioItbi itbi,
                                       List<ProprietarioItbiDTO> proprietariosDto,
                                       TipoProprietarioItbi tipo) {
        // For each owner, an active person is looked up by CNPJ/CPF. If one is found, its address
        // is updated remotely for every role except ATUAL, and for ATUAL only when the owner was
        // inserted manually. If none is found, the person is created remotely.
        proprietariosDto.forEach(proprietarioDto -> {
            ProprietarioItbi proprietarioItbi = ProprietarioItbi.from(proprietarioDto);
            Pessoa pessoa = pessoaService.findByCnpjCpf(proprietarioDto.getCnpjCpf());
            // Set before any toPessoaDTO() call below, so both the address update and the creation
            // request carry this origin label.
            proprietarioDto.setActiveFormOrigem("ITBI Online");
            if (Objects.nonNull(pessoa)) {
                if (!ATUAL.equals(tipo) || proprietarioDto.getInseridoManual()) {
                    pessoaService.alterarEnderecoPessoa(proprietarioDto.toPessoaDTO());
                }
            } else {
                pessoa = carregarPessoa(proprietarioDto.toPessoaDTO());
            }

            // Only buyers get their RG data refreshed, and this applies to both found and newly
            // created people.
            if (COMPRADOR.equals(tipo)) {
                pessoaService.alterarRgPessoa(pessoa, proprietarioDto.toPessoaDTO());
            }

            // Links the converted owner record, the resolved person and the role on the ITBI
            // record.
            itbi.addProprietario(proprietarioItbi, pessoa, tipo);
        });
    }

    /**
     * Converts the DTO into the remote inclusion request; the returned person is the local row
     * reloaded after the remote service created it.
     */
    private Pessoa carregarPessoa(PessoaDTO pessoaDTO) {
        IncluirPessoaRequestDTO requestPessoaDTO = IncluirPessoaRequestDTO.from(pessoaDTO);
        return pessoaService.incluirPessoa(requestPessoaDTO);
    }

    @Override
    public List<IdItbiDTO> verificarPagos(List<IdItbiDTO> listIdItbi) {
        // Queries in chunks to stay within the database limit for IN clauses
        List<List<Number>> partitions = partition(listIdItbi
                .stream()
                .map(IdItbiDTO::getIdItbi)
                .filter(Objects::nonNull)
                .collect(toList()), IN_STATEMENT_MAX_LENGTH);

        // Only ids the repository reports as paid come back, each wrapped in a new IdItbiDTO;
        // unpaid ids are simply absent.
        return partitions
                .stream()
                .map(imobiliarioItbiRepository::findIdItbiPagoById)
                .flatMap(Collection::stream)
                .map(IdItbiDTO::new)
                .collect(toList());
    }

    @Override
    public ImobiliarioItbi findImobiliarioItbiById(Long idSequencia) {
        // Throws ImobiliarioItbiNotFound carrying the id when no record exists.
        return imobiliarioItbiRepository.findById(idSequencia)
            .orElseThrow(() -> new ImobiliarioItbiNotFound(idSequencia));
    }

    @Override
    public ImobiliarioItbi findImobiliarioItbiByDebito(DebitoIdDTO debitoIdDTO) {
        // The debt key is passed field by field, with the numeric cadastre type converted through
        // TipoCadastro.fromValue.
        return imobiliarioItbiRepository.findImobiliarioItbiByDebito(debitoIdDTO.getEntidade(),
                debitoIdDTO.getExercicio(),
                TipoCadastro.fromValue(debitoIdDTO.getTipoCadastro()),
                debitoIdDTO.getCadastroGeral(),
                debitoIdDTO.getDivida(),
                debitoIdDTO.getSubDivida());
    }

    @Override
    public ImobiliarioItbi atualizaSituacaoItbiParaTransferido(ImobiliarioItbi imobiliarioItbi) {
        // Sets the status and its date together before saving; the returned object is the one the
        // repository hands back from save.
        imobiliarioItbi.setSituacao(TRANSFERIDO);
        imobiliarioItbi.setDataSituacao(LocalDate.now());
        return imobiliarioItbiRepository.save(imobiliarioItbi);
    }

    @Override
    public ImprimirRelatorioDTO printTermoIsencao(ImobiliarioItbiDTO imobiliarioItbiDTO) {
        ImprimirRelatorioDTO dto = new ImprimirRelatorioDTO();
        // An unknown parameter id stops the print with an EloValidationException before any report
        // lookup.
        ParametroItbi parametroItbi = parametroItbiService.findById(imobiliarioItbiDTO.getParametroItbi())
                .orElseThrow(() -> new EloValidationException(
                        String.format("Não foi encontrado parâmetro ITBI com id %d", imobiliarioItbiDTO.getParametroItbi())));

        // The report key combines the tax module constant with the report type and number
        // configured on the parameter's exemption term; if no such report exists, the method
        // throws.
        Relatorio relatorio = relatorioService.findById(
                RelatorioPK
                        .builder()
                        .modulo(MODULO_TRIBUTARIO.getValue())
                        .tipoRelatorio(TipoRelatorio.fromValue(parametroItbi.getTermoIsencao().getTipoRelatorio().getValue()))
                        .relatorio(parametroItbi.getTermoIsencao().getRelatorio().intValue())
                        .build()
        ).orElseThrow(() ->
                new EloValidationException(
                        String.format("Não foi possível encontrar relatório com os parâmetros: Módulo: [%s], " +
                                        "Tipo Relatório: [%s], Relatório: [%s].",
                                MODULO_TRIBUTARIO.getValue(),
                                TipoRelatorio.fromValue(parametroItbi.getTermoIsencao().getTipoRelatorio().getDescricao()),
                                parametroItbi.getTermoIsencao().getRelatorio()
                        )
                )
        );

        dto.setRelatorio(relatorio.getRelatorio());
        dto.setTipoRelatorioFromEnum(TipoRelatorio.fromValue(relatorio.getTipoRelatorio().getValue()));
        // Each value is normalised by valorNumericoFiltro before it is placed into the SQL filter
        // text; a null value becomes the literal text null through String.format.
        dto.setFiltro(
                String.format(" TII.CadastroGeral = %s AND TII.TipoCadastro = %s AND TII.codigoitbi = %s",
                        valorNumericoFiltro(imobiliarioItbiDTO.getCadastroGeral()),
                        valorNumericoFiltro(imobiliarioItbiDTO.getTipoCadastro()),
                        valorNumericoFiltro(imobiliarioItbiDTO.getCodigoItbi())));

        // Every exemption-term print gets the same fixed set of sub-reports.
        dto.setSubReports(createSubReportDTO());

        return dto;
    }

    @Override
    public ImobiliarioItbiObsDTO novaObservacao(Long idItbi, ImobiliarioItbiObsDTO obsDTO) {
        // Throws ImobiliarioItbiNotFound for an unknown id before any comparison.
        ImobiliarioItbi itbi = findImobiliarioItbiById(idItbi);
        // When the text already exists, the record is not saved; the request DTO is returned
        // unchanged in both branches.
        if (jaExisteObservacao(itbi, obsDTO)) {
            return obsDTO;
        }
        itbi.addObservacao(new ImobiliarioItbiObs(obsDTO.getObservacao()));
        imobiliarioItbiRepository.save(itbi);
        return obsDTO;
    }

    /**
     * Parses the trimmed text as a long and prints it back, so " 0042 " becomes "42"; text that is
     * not a number throws NumberFormatException.
     */
    private static String valorNumericoFiltro(Object valor) {
        if (Objects.isNull(valor)) {
            return null;
        }
        return String.valueOf(Long.parseLong(String.valueOf(valor).trim()));
    }

    /**
     * Compares trimmed texts case-sensitively, so "Pago " matches "Pago" but not "pago"; a null
     * observation on either side would throw.
     */
    private boolean jaExisteObservacao(ImobiliarioItbi itbi, ImobiliarioItbiObsDTO obsDTO) {
        return itbi.getObservacoes()
            .stream()
            .anyMatch(savedObs -> Objects.equals(savedObs.getObservacao().trim(), obsDTO.getObservacao().trim()));
    }

    private SubReportDTO createSubReportDTO() {
        SubReportDTO subReportDTO = new SubReportDTO();
        // Six named sub-report entries, each with an empty second value; because they are held in
        // a HashSet, their order is not kept.
        subReportDTO.setItems(
                Sets.newHashSet(
                        new SubReportItemDTO("Cabecalho", ""),
                        new SubReportItemDTO("AdquirenteIsencao", ""),
                        new SubReportItemDTO("TransmitenteIsencao", ""),
                        new SubReportItemDTO("AnuenteIsencao", ""),
                        new SubReportItemDTO("AreaConstruidaIsencao", ""),
                        new SubReportItemDTO("ITBIIsencao", "")
                )
        );

        return subReportDTO;
    }
}
