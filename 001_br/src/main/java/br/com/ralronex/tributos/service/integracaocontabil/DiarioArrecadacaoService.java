/*
 * Reads daily revenue-collection records from DiarioArrecadacaoRepository for one entity and
 * reshapes them for accounting. Each public method first resolves an Entidade: by id for the two
 * list exports, or the principal entity for the paged listing and the totals. Any entity whose
 * federation unit is not "PR" (ignoring case) is rejected with EloValidationException.
 * findAllDiariosArrecadacao and the paged listing also look up the default TCE operation type for
 * that unit and pass it to each row's conversion. Collaborators come in through the constructor,
 * and no state is kept between calls.
 */
package br.com.ralronex.tributos.service.integracaocontabil;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.TipoOperacaoTce;
import br.com.ralronex.tributos.dto.diarioarrecadacao.DiarioArrecadacaoDTO;
import br.com.ralronex.tributos.dto.diarioarrecadacao.DiarioArrecadacaoEstornoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.DiarioArrecadacaoConsultaDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.DiarioArrecadacaoItemDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.FiltroDiarioArrecadacaoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;
import br.com.ralronex.tributos.dto.integracaocontabil.TipoMovimento;
import br.com.ralronex.tributos.dto.integracaocontabil.TotalizadorDiarioArrecadacaoDTO;
import br.com.ralronex.tributos.repository.integracaocontabil.DiarioArrecadacaoRepository;
import br.com.ralronex.tributos.service.TipoOperacaoTceService;
import br.com.ralronex.tributos.service.impl.EntidadeServiceImpl;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DiarioArrecadacaoService {

    private final DiarioArrecadacaoRepository diarioArrecadacaoRepository;
    private final EntidadeServiceImpl entidadeServiceImpl;
    private final TipoOperacaoTceService tipoOperacaoTceService;

    public DiarioArrecadacaoService(DiarioArrecadacaoRepository diarioArrecadacaoRepository,
                                    EntidadeServiceImpl entidadeServiceImpl,
                                    TipoOperacaoTceService tipoOperacaoTceService) {
        this.diarioArrecadacaoRepository = diarioArrecadacaoRepository;
        this.entidadeServiceImpl = entidadeServiceImpl;
        this.tipoOperacaoTceService = tipoOperacaoTceService;
    }

    /**
     * Builds its own filter from the date range and the CONTABILIZADO situation. Unlike the
     * reversal export, it adds no movement types. The entity check runs before the TCE lookup, so
     * a non-PR entity fails without querying operation types.
     */
    public List<DiarioArrecadacaoDTO> findAllDiariosArrecadacao(Long idEntidade, LocalDate dataInicial, LocalDate dataFinal) {
        Entidade entidade = findEntidade(idEntidade);
        verifyUnidadeFederacaoPermitida(entidade.getUnidadeFederacao());
        TipoOperacaoTce tipoOperacaoTcePadrao = tipoOperacaoTceService.findTipoOperacaoTcePadrao(entidade.getUnidadeFederacao());
        FiltroDiarioArrecadacaoDTO filtroDiario = new FiltroDiarioArrecadacaoDTO();
        filtroDiario.setDataArrecadacaoInicial(dataInicial);
        filtroDiario.setDataArrecadacaoFinal(dataFinal);
        filtroDiario.setSituacaoIntegracaoContabil(SituacaoIntegracaoContabil.CONTABILIZADO);

        log.debug("Iniciando busca do diario do arrecadação da entidade {} com as datas {} até {}", idEntidade, dataInicial, dataFinal);
        // The query uses the id of the loaded entity, so an unknown idEntidade has already thrown
        // before the repository is reached.
        List<DiarioArrecadacaoConsultaDTO> dadosDiarioArrecadacao = diarioArrecadacaoRepository.findAllDiariosArrecadacao(filtroDiario, entidade.getId());
        log.debug("Finalizou a busca do diario do arrecadação");
        List<DiarioArrecadacaoDTO> result = dadosDiarioArrecadacao.stream()
                .map(consultaDTO -> consultaDTO.toDiarioArrecadacaoDTO(tipoOperacaoTcePadrao))
                .collect(Collectors.toList());
        log.debug("Finalizou a transformação dos dados para o formato esperado na contabilidade.");
        return result;
    }

    /**
     * Uses the same date and situation filter as findAllDiariosArrecadacao, narrowed to the two
     * reversal movement types. Rows are converted without a default TCE operation type.
     */
    public List<DiarioArrecadacaoEstornoDTO> findAllDiariosArrecadacaoEstornos(Long idEntidade, LocalDate dataInicial, LocalDate dataFinal) {
        Entidade entidade = findEntidade(idEntidade);
        verifyUnidadeFederacaoPermitida(entidade.getUnidadeFederacao());
        FiltroDiarioArrecadacaoDTO filtroDiario = new FiltroDiarioArrecadacaoDTO();
        filtroDiario.setDataArrecadacaoInicial(dataInicial);
        filtroDiario.setDataArrecadacaoFinal(dataFinal);
        // addAll needs the list from getTiposMovimento to be non-null and modifiable. The filter
        // is new here, so it starts with only what its constructor puts in that list.
        filtroDiario.getTiposMovimento().addAll(Arrays.asList(TipoMovimento.ESTORNO_PAGAMENTO, TipoMovimento.ESTORNO_CREDITO));
        filtroDiario.setSituacaoIntegracaoContabil(SituacaoIntegracaoContabil.CONTABILIZADO);
        return diarioArrecadacaoRepository
                .findAllDiariosArrecadacao(filtroDiario, entidade.getId()).stream()
                .map(DiarioArrecadacaoConsultaDTO::toDiarioArrecadacaoEstornoDTO)
                .collect(Collectors.toList());
    }

    /**
     * The caller's filter is passed through unchanged, and the entity is always the principal one,
     * never chosen by the caller. Page.map converts only the current page's rows and keeps the
     * paging totals.
     */
    public Page<DiarioArrecadacaoItemDTO> findDiariosArrecadacao(FiltroDiarioArrecadacaoDTO filtro, Pageable pageable) {
        Entidade entidade = getEntidadePrincipal();
        TipoOperacaoTce tipoOperacaoTcePadrao = tipoOperacaoTceService.findTipoOperacaoTcePadrao(entidade.getUnidadeFederacao());
        return diarioArrecadacaoRepository
                .findDiariosArrecadacao(filtro, entidade.getId(), pageable)
                .map(consultaDTO -> DiarioArrecadacaoItemDTO.of(consultaDTO, tipoOperacaoTcePadrao));
    }

    /**
     * No TCE lookup is needed here, because the repository returns the totals already built for
     * the filter and the principal entity.
     */
    public TotalizadorDiarioArrecadacaoDTO getTotalizador(FiltroDiarioArrecadacaoDTO filtro) {
        Entidade entidade = getEntidadePrincipal();
        return diarioArrecadacaoRepository.getTotalizador(filtro, entidade.getId());
    }

    /**
     * For example, "pr" and "PR" pass, while "SC" throws. A null uf also throws, because
     * equalsIgnoreCase returns false for null, and the message then shows "null".
     */
    private void verifyUnidadeFederacaoPermitida(String uf){
        String ufParana = "PR";
        if (!ufParana.equalsIgnoreCase(uf)){
            throw new EloValidationException(String.format("Não é possível listar o diário de arrecadação para unidade de federação \"%s\".", uf));
        }
    }

    /**
     * Runs the federation-unit check itself, so the paged listing and the totals get it without
     * calling the check again.
     */
    private Entidade getEntidadePrincipal() {
        Entidade entidade = entidadeServiceImpl.getEntidadePrincipal()
                .orElseThrow(() -> new EloValidationException("Entidade principal não encontrada."));
        verifyUnidadeFederacaoPermitida(entidade.getUnidadeFederacao());
        return entidade;
    }

    /**
     * Does no federation-unit check, so each caller runs verifyUnidadeFederacaoPermitida right
     * after this. A null id would print as "null" in the message.
     */
    private Entidade findEntidade(Long idEntidade) {
        return entidadeServiceImpl.findById(idEntidade)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado entidade com id %d.", idEntidade)));
    }

}
