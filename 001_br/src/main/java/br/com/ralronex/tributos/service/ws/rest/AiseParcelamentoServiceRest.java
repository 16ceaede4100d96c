/*
 * Forwards installment-plan operations to a remote REST service under the configured web-service
 * base URL and fills in local data around those calls. The operations are listing debts,
 * simulating, generating, settling and printing plans. Every remote call first gets authorization
 * headers from aiseLoginServiceRest, then POSTs a JSON body to a tparcelamentos path and uses the
 * response body as the result. Before a remote call, local rules are checked against the
 * ParamParcelamento record: minimum value, down payment, installment limits, interest-charging
 * form and due dates. Generation can run asynchronously, with its progress tracked through
 * TarefaAssincronaService and NotificacaoService. Several methods change the DTO they receive
 * (entry value, header fields, parameter ids) before sending it on.
 */
package br.com.ralronex.tributos.service.ws.rest;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.config.HttpEntityFactory;
import br.com.ralronex.tributos.config.TributosProperties;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.parcelamento.FormaCobrancaJurosParcelamento;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamento;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamentoEntrada;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamentoEntradaId;
import br.com.ralronex.tributos.domain.parcelamento.Parcelamento;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.parcelamento.AiseDebitoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.AiseParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.BuscarNumeroParcelasImpressaoBoletoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ImpressaoBoletoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.NumeroParcelasImpressaoBoletoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoParcelasDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoPassivelQuitacaoDTO;
import br.com.ralronex.tributos.dto.parcelamento.RequestParcelamentoPassivelQuitacaoDTO;
import br.com.ralronex.tributos.dto.parcelamento.RequestSimularQuitarContratoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ResumoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimulacaoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimulacaoParcelamentoRequestDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimularQuitarContratoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ValorEntradaDTO;
import br.com.ralronex.tributos.enums.TipoAcaoAtendimento;
import br.com.ralronex.tributos.exception.GeracaoParcelamentoException;
import br.com.ralronex.tributos.exception.ImpressaoBoletoParcelamentoException;
import br.com.ralronex.tributos.exception.SimulacaoParcelamentoException;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.FormaPagamentoService;
import br.com.ralronex.tributos.service.HistoricoAtendimentoService;
import br.com.ralronex.tributos.service.NotificacaoService;
import br.com.ralronex.tributos.service.ParamParcelamentoService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.ParcelamentoService;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.service.ws.AiseParcelamentoService;
import br.com.ralronex.tributos.ws.rest.dto.ParamDebitosPassiveisParcelamentoDTO;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.lang.Assert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.transaction.Transactional;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import static br.com.ralronex.core.enumerable.common.ModuloEnum.MODULO_TRIBUTARIO;
import static br.com.ralronex.tributos.domain.ParametroGeralEnum.GERACAO_CARNEPARCELAMENTO_OXY;
import static br.com.ralronex.tributos.domain.ParametroGeralEnum.GERA_CARNE_PARCELAMENTO_AUTO;
import static br.com.ralronex.tributos.domain.ParametroGeralEnum.VALIDACAO_EMISSAO_BLOQUETO_REPARC;
import static br.com.ralronex.tributos.util.CalculoValoresConstants.QUANTIDADE_CASAS_DECIMAIS;
import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static java.math.BigDecimal.ZERO;
import static java.time.LocalDate.now;
import static java.util.Objects.nonNull;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;

/**
 * Spring service whose dependencies are all final fields injected through the Lombok-generated
 * constructor. It keeps no mutable state between calls, so everything shared is request data
 * carried in the DTOs.
 */
@Service
@RequiredArgsConstructor
public class AiseParcelamentoServiceRest implements AiseParcelamentoService {

    /**
     * Upper bound for the installment count suggested for printing, applied by
     * getNumeroParcelaImpressaoBoleto only when VALIDACAO_EMISSAO_BLOQUETO_REPARC is "S".
     */
    private static final Integer NUMERO_PADRAO_PARCELAS_IMPRESSAO = 6;
    /**
     * Largest quantidadeParcelas accepted for slip printing, checked only when
     * VALIDACAO_EMISSAO_BLOQUETO_REPARC is "S".
     */
    private static final Integer LIMITE_PARCELAS_IMPRESSAO_BOLETO = 12;

    private static final Logger LOGGER = LoggerFactory.getLogger(AiseParcelamentoServiceRest.class);

    /**
     * Shared client for every POST to the remote tparcelamentos endpoints.
     */
    private final RestTemplate restTemplate;
    /**
     * Supplies fresh authorization headers, requested once per remote call.
     */
    private final AiseLoginServiceRest aiseLoginServiceRest;
    private final TributosProperties tributosProperties;
    private final ParamParcelamentoService paramParcelamentoService;
    private final ParcelamentoService parcelamentoService;
    private final ParametroGeralService parametroGeralService;
    private final FormaPagamentoService formaPagamentoService;
    private final ContextService contextService;
    /**
     * Consulted only to detect the "onpremise" profile during generation.
     */
    private final ConfigurableEnvironment environment;
    private final TarefaAssincronaService tarefaAssincronaService;
    private final NotificacaoService notificacaoService;
    /**
     * Used only to serialize request and response bodies for debug logging in gerarParcelamento.
     */
    private final ObjectMapper objectMapper;
    private final HistoricoAtendimentoService historicoAtendimentoService;

    /**
     * Gets the debts that can go into a plan, sorts them by exercicio, then guiaRecolhimento, then
     * subDivida, and marks each one with whether the plan parameter grants a payment discount.
     */
    @Override
    public List<AiseDebitoParcelamentoDTO> findDebitosPassiveisParcelamento(ParamDebitosPassiveisParcelamentoDTO param) {
        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        // The remote list is sorted in place below, so the response body must be a mutable list.
        List<AiseDebitoParcelamentoDTO> debitos = restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/DebitosPassiveisParcelamento",
                POST,
                HttpEntityFactory.createHttpEntity(param, headers),
                new ParameterizedTypeReference<List<AiseDebitoParcelamentoDTO>>() {
                }).getBody();

        debitos.sort(Comparator.comparing(AiseDebitoParcelamentoDTO::getExercicio)
                        .thenComparing(AiseDebitoParcelamentoDTO::getGuiaRecolhimento)
                        .thenComparing(AiseDebitoParcelamentoDTO::getSubDivida));

        // True when at least one per-installment discount rule has concedeDescontoNoPagamento set
        // to TRUE. A null flag counts as false, and an empty list gives false.
        var concedeDescontoNoPagamento = paramParcelamentoService.findOne(param.getIdParametroParcelamento().longValue())
                .getDescontosPorParcela()
                .stream()
                .anyMatch(desconto -> Boolean.TRUE.equals(desconto.getConcedeDescontoNoPagamento()));
        debitos.forEach(debito -> {
            // agruparValores runs before the flag is set on each debt, one debt at a time.
            debito.agruparValores();
            debito.setConcedeDescontoNoPagamento(concedeDescontoNoPagamento);
        });
        return debitos;
    }

    /**
     * Public simulation entry point: validation runs first and may rewrite valorEntrada, then the
     * remote simulation runs on the adjusted DTO.
     */
    @Override
    public SimulacaoParcelamentoDTO simularParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO) {
        validaParcelamento(simulacaoParcelamentoDTO);
        return internalSimularParcelamento(simulacaoParcelamentoDTO);
    }

    /**
     * Copies each debt's idDebito down to all of its parcelaReceita entries, so each revenue
     * installment can be traced to its debt after the remote response is read.
     */
    private void atualizarReferenciaDebitoParcela(AiseParcelamentoDTO parcelamentoDTO) {
        parcelamentoDTO.getDebitos().forEach(debito -> {
            debito.getParcelaReceita().forEach(parcela -> parcela.setIdDebito(debito.getIdDebito()));
        });
    }

    /**
     * Runs the remote simulation without validation, so callers must validate first, as
     * simularParcelamento and getSimulacoesCidadao do. It also applies the parameter's
     * payment-discount flag to each returned debt before building the result from the response and
     * the original request.
     */
    private SimulacaoParcelamentoDTO internalSimularParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO) {
        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        var parcelamentoDTO = restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/simularparcelamento",
                POST,
                HttpEntityFactory.createHttpEntity(simulacaoParcelamentoDTO, headers),
                AiseParcelamentoDTO.class).getBody();

        // Must run before the debts are regrouped and before the result DTO is built, so that
        // installment rows carry their debt id.
        atualizarReferenciaDebitoParcela(parcelamentoDTO);

        var concedeDescontoNoPagamento = paramParcelamentoService.findOne(simulacaoParcelamentoDTO.getIdParametroParcelamento().longValue())
                .getDescontosPorParcela()
                .stream()
                .anyMatch(desconto -> Boolean.TRUE.equals(desconto.getConcedeDescontoNoPagamento()));
        parcelamentoDTO.getDebitos().forEach(debito -> {
            debito.agruparValores();
            debito.setConcedeDescontoNoPagamento(concedeDescontoNoPagamento);
        });
        return SimulacaoParcelamentoDTO.from(parcelamentoDTO, simulacaoParcelamentoDTO);
    }

    /**
     * Persists a plan through the remote gerarparcelamento endpoint, then records local side
     * effects: contract file upload, process number and year, and an attendance history entry. It
     * returns a summary. JsonProcessingException comes from the debug serialization, which runs
     * whatever the log level is.
     */
    @Override
    public ResumoParcelamentoDTO gerarParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO, UserSecurityDTO userSecurityDTO) throws JsonProcessingException {
        // A simulation that fails its own integrity check is rejected with BAD_REQUEST before any
        // remote call, so the user has to simulate again.
        if (!simulacaoParcelamentoDTO.verificaIntegridadeSimulacao()) {
            throw new GeracaoParcelamentoException(BAD_REQUEST, "Não foi possível gravar o parcelamento, faça novamente a simulação!");
        }
        // Only the minimum-value rule is checked again here; the entry and installment rules ran
        // when the plan was simulated.
        validaValorMinimoParametrizadoParaParcelamento(simulacaoParcelamentoDTO);
        // Under the "onpremise" Spring profile the request always asks the remote side to execute
        // the movement; otherwise the value sent by the caller is kept.
        if (environment.acceptsProfiles("onpremise")) {
            simulacaoParcelamentoDTO.setExecutaMovimentacao(true);
        }
        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        // Passes the caller's preferred username to the remote service in the usuario-aise header
        // on top of the authorization headers.
        headers.set("usuario-aise", userSecurityDTO.getPreferredUsername());
        var url = String.format("%s/datasnap/rest/tparcelamentos/gerarparcelamento", tributosProperties.getAise().getWsBaseUrl());
        LOGGER.debug("Requesto to {} with {}", url, objectMapper.writeValueAsString(simulacaoParcelamentoDTO));
        var parcelamentoDTO = restTemplate.exchange(url,
                POST,
                HttpEntityFactory.createHttpEntity(simulacaoParcelamentoDTO, headers),
                AiseParcelamentoDTO.class).getBody();
        LOGGER.debug("Response of {} with {}", url, objectMapper.writeValueAsString(parcelamentoDTO));
        // Both helpers reload the Parcelamento by the id the remote call returned, so they must
        // run after the remote call and in this order only by convention; each one skips itself
        // when the response is null.
        saveArquivoContratoParcelamento(simulacaoParcelamentoDTO, parcelamentoDTO);
        saveProcesso(simulacaoParcelamentoDTO, parcelamentoDTO);
        // The reference fix-up happens after persistence because only the returned summary needs
        // it.
        atualizarReferenciaDebitoParcela(parcelamentoDTO);
        // The history text has the form "Gerado parcelamento numero/ano" and is linked to the
        // attendance header carried by the simulation.
        historicoAtendimentoService.createHistoricoAtendimento(String.format("Gerado parcelamento %s/%s", parcelamentoDTO.getNumeroContrato(), parcelamentoDTO.getAnoContrato()), TipoAcaoAtendimento.GERACAO_PARCELAMENTO, simulacaoParcelamentoDTO.getHeaderAtendimento());
        return ResumoParcelamentoDTO.from(parcelamentoDTO);
    }

    /**
     * Runs on Spring's async executor inside a transaction. It creates an execution record keyed
     * by the simulation's chave, sends a STARTED notification and then generates the plan; the
     * returned notification id lets later messages update the same notification.
     */
    @Override
    @Async
    @Transactional
    public void createGeracaoParcelamentoAssincrono(SimulacaoParcelamentoDTO param, UserSecurityDTO userSecurityDTO) {
        LOGGER.debug("Criação da tarefa GERACAO_PARCELAMENTO_ASSINCROCNO para o parcelamento tipo cadastro:{}, cadastro geral:{}, data Contrato: {}]",
                param.getTipoCadastro(),
                param.getCadastroGeral(),
                param.getDataParcelamento());
        var execucao = tarefaAssincronaService.createTarefaAssincronaGeracaoParcelamento(SimulacaoParcelamentoDTO.getChaveParcelamentoAssincrono(param));
        var tarefa = execucao.getTarefaAssincrona().getId();
        var notificacaoId = notificacaoService.send("Geração Parcelamento Assíncrono",
                String.format("Iniciando a geração do parcelamento %s", tarefa),
                execucao.getTarefaAssincrona(),
                Optional.empty(),
                userSecurityDTO,
                NotificationStatus.STARTED);

        // The task id and notification id are passed on so that the success and failure messages
        // refer to the same task and notification.
        generateParcelamentoAssincrono(param, userSecurityDTO, execucao, tarefa, notificacaoId);
    }

    /**
     * Success path: generate, finalize the execution, send COMPLETED, then try carne generation.
     * Any Exception thrown in the try block, including one from generateImpressaoCarne after
     * COMPLETED was sent, marks the execution with the exception message and sends FAILED. Nothing
     * is rethrown.
     */
    private void generateParcelamentoAssincrono(SimulacaoParcelamentoDTO param, UserSecurityDTO userSecurityDTO, TarefaAssincronaExecucao execucao, Long tarefa, Optional<UUID> notificacaoId) {
        try {
            LOGGER.debug("Iniciando Geração do parcelamento [tipo cadastro:{}, cadastro geral:{}, data Contrato: {}]", param.getTipoCadastro(), param.getCadastroGeral(), param.getDataParcelamento());
            var resumoParcelamentoDTO = gerarParcelamento(param, userSecurityDTO);
            LOGGER.debug("Finalizada com sucesso a Geração do parcelamento da tarefa {}", tarefa);
            tarefaAssincronaService.finalizarExecucao(execucao);
            notificacaoService.send("Geração Parcelamento Assíncrono",
                    String.format("Finalizada com sucesso a Geração do parcelamento da tarefa %s.", tarefa),
                    execucao.getTarefaAssincrona(),
                    notificacaoId,
                    userSecurityDTO,
                    NotificationStatus.COMPLETED);
            generateImpressaoCarne(resumoParcelamentoDTO);
        } catch (Exception exception) {
            LOGGER.debug("Ocorreu um erro na Geração do parcelamento da tarefa {}", tarefa);
            // exception.getMessage() may be null for some exceptions and is stored as given.
            tarefaAssincronaService.marcarExecucaoComErro(execucao, exception.getMessage());
            notificacaoService.send("Geração Parcelamento Assíncrono",
                    String.format("Ocorreu um erro na Geração do parcelamento da tarefa %s", tarefa),
                    execucao.getTarefaAssincrona(),
                    notificacaoId,
                    userSecurityDTO,
                    NotificationStatus.FAILED);
        }
    }

    /**
     * Asks for automatic carne generation only when the plan has an id, both general parameters
     * GERACAO_CARNEPARCELAMENTO_OXY and GERA_CARNE_PARCELAMENTO_AUTO read as TRUE, and the
     * summary's installment count is above 15. With 15 or fewer, nothing is generated here.
     */
    private void generateImpressaoCarne(ResumoParcelamentoDTO resumoParcelamentoDTO) {
        if (Objects.nonNull(resumoParcelamentoDTO.getIdParcelamento())) {
            if (Boolean.TRUE.equals(parametroGeralService.getParamValueAsBoolean(GERACAO_CARNEPARCELAMENTO_OXY)) &&
                    Boolean.TRUE.equals(parametroGeralService.getParamValueAsBoolean(GERA_CARNE_PARCELAMENTO_AUTO)) &&
                    resumoParcelamentoDTO.getNumeroParcela() > 15) {
                LOGGER.debug("Iniciado geração do carne de parcelamento com idparcelamento {}", resumoParcelamentoDTO.getIdParcelamento());
                // The second argument passed to gerarOuImprimirBoleto is true.
                parcelamentoService.gerarOuImprimirBoleto(resumoParcelamentoDTO.getIdParcelamento(), true);
            }
        }
    }

    /**
     * Uploads the contract document for the new plan only when the simulation carries a tenant and
     * the remote response was not null. The local Parcelamento is loaded by the remote id.
     */
    private void saveArquivoContratoParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO, AiseParcelamentoDTO parcelamentoDTO) {
        if (Objects.nonNull(simulacaoParcelamentoDTO.getTenant()) && Objects.nonNull(parcelamentoDTO)) {
            var parcelamento = parcelamentoService.findOne(parcelamentoDTO.getIdParcelamento());
            parcelamentoService.uploadContratoParcelamento(simulacaoParcelamentoDTO.getTenant(), parcelamento);
        }
    }

    /**
     * Stores the process number and year on the local plan when the simulation has either of them.
     * Both fields are written, so a missing one is saved as null. The second argument to save is
     * null.
     */
    private void saveProcesso(SimulacaoParcelamentoDTO simulacao, AiseParcelamentoDTO aiseParcelamento) {
        if (Objects.nonNull(aiseParcelamento) && (Objects.nonNull(simulacao.getNumeroProcesso()) || Objects.nonNull(simulacao.getAnoProcesso()))) {
            Parcelamento parcelamento = parcelamentoService.findOne(aiseParcelamento.getIdParcelamento());
            parcelamento.setNumeroProcesso(simulacao.getNumeroProcesso());
            parcelamento.setAnoProcesso(simulacao.getAnoProcesso());
            parcelamentoService.save(parcelamento, null);
        }
    }

    /**
     * Loads the plan parameter by id and delegates to the public overload.
     */
    private void validaParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO) {
        var parametro = paramParcelamentoService.findOne(simulacaoParcelamentoDTO.getIdParametroParcelamento());
        validaParcelamento(simulacaoParcelamentoDTO, parametro);
    }

    /**
     * Validation order matters: date check, minimum value, then the entry check (which can change
     * valorEntrada and calls the remote service), then the installment-count limits. The first
     * rule that fails throws a BAD_REQUEST SimulacaoParcelamentoException, except that a null
     * entry calculation from the remote side gives INTERNAL_SERVER_ERROR.
     */
    public void validaParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO, ParamParcelamento parametro) {
        // The same day is accepted; only an entry date strictly before the plan date is rejected.
        if (simulacaoParcelamentoDTO.getDataEntrada().isBefore(simulacaoParcelamentoDTO.getDataParcelamento())) {
            throw new SimulacaoParcelamentoException(BAD_REQUEST, "A data de entrada deve ser maior ou igual a data do parcelamento.");
        }
        validaValorMinimoParametrizadoParaParcelamento(simulacaoParcelamentoDTO, parametro);
        validaEntradaParcelamento(simulacaoParcelamentoDTO, parametro);
        validaParcelasParcelamento(simulacaoParcelamentoDTO, parametro);
    }

    /**
     * Checks the down payment against the selected total, against the percentage set for the
     * chosen entrada, and against the remote entry calculation. It may overwrite valorEntrada on
     * the DTO along the way.
     */
    private void validaEntradaParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO, ParamParcelamento parametro) {
        if (simulacaoParcelamentoDTO.getValorEntrada().compareTo(simulacaoParcelamentoDTO.getTotalSelecionado()) > 0) {
            throw new SimulacaoParcelamentoException(
                    BAD_REQUEST,
                    format("Valor de entrada %.2f maior que o total selecionado %.2f.",
                            simulacaoParcelamentoDTO.getValorEntrada(),
                            simulacaoParcelamentoDTO.getTotalSelecionado()));
        }

        // Finds the ParamParcelamentoEntrada whose id matches the simulation's entrada. When none
        // matches, it fails with BAD_REQUEST; a null percentage is treated as zero below.
        var percentualEntrada = parametro.getEntradas().stream()
                .filter(e -> simulacaoParcelamentoDTO.getEntrada().equals(e.getId().getEntrada()))
                .findFirst()
                .map(ParamParcelamentoEntrada::getPercentualEntrada)
                .orElseThrow(() -> new SimulacaoParcelamentoException(
                        BAD_REQUEST,
                        "Entrada não encontrada para o parâmetro de parcelamento."));

        // Minimum entry = total × percentage / 100, rounded HALF_EVEN to QUANTIDADE_CASAS_DECIMAIS
        // places. For example, 1234.50 at 10% gives 123.45. Division by 100 always ends, so divide
        // needs no MathContext.
        var entradaMinimaCalculada = simulacaoParcelamentoDTO.getTotalSelecionado()
                .multiply(Optional.ofNullable(percentualEntrada).orElse(BigDecimal.ZERO))
                .divide(BigDecimal.valueOf(100))
                .setScale(QUANTIDADE_CASAS_DECIMAIS, RoundingMode.HALF_EVEN);

        //Ajustar a entrada caso tenha sido parametrizado o tipo do percentual
        if (entradaMinimaCalculada.compareTo(ZERO) > 0 &&
                simulacaoParcelamentoDTO.getValorEntrada().compareTo(ZERO) == 0) {
            // A zero entry is replaced by the computed minimum, so the minimum check at the end
            // passes. For example, a total of 1000 at 10% turns an entry of 0 into 100.
            simulacaoParcelamentoDTO.setValorEntrada(entradaMinimaCalculada);
        }

        // Remote lookup of the entry value and the maximum installment count for this simulation,
        // using the possibly adjusted valorEntrada. A null body becomes an INTERNAL_SERVER_ERROR.
        var valorEntradaDTO = Optional.ofNullable(buscarValorEntrada(simulacaoParcelamentoDTO))
                .orElseThrow(() -> new SimulacaoParcelamentoException(
                        INTERNAL_SERVER_ERROR,
                        "Não foi possível calcular o valor de entrada do parcelamento."));

        if (nonNull(valorEntradaDTO)) {
            // The remote side returns the largest count that keeps each installment above its
            // minimum. Asking for more fails, and the message names the count to use.
            if (simulacaoParcelamentoDTO.getNumeroParcelas() > valorEntradaDTO.getNumeroParcela()) {
                throw new SimulacaoParcelamentoException(
                        BAD_REQUEST,
                        format("O número de parcelas deve ser alterado para %d afim de adequar o valor mínimo da parcela.",
                                valorEntradaDTO.getNumeroParcela()));
            }
            // An entry equal to the computed minimum, including one filled in above, counts as not
            // typed by the user. Any other value counts as typed.
            var digitouValorEntrada = simulacaoParcelamentoDTO.getValorEntrada().compareTo(entradaMinimaCalculada) != 0;
            // ajustarValorEntrada decides the final entry from the typed flag, the parameter and
            // the remote value, so the check below sees the adjusted amount.
            simulacaoParcelamentoDTO.ajustarValorEntrada(digitouValorEntrada, parametro, valorEntradaDTO.getValorEntrada());
        }
        // Final guard after adjustment: the entry can't end below the percentage-based minimum.
        if (simulacaoParcelamentoDTO.getValorEntrada().compareTo(entradaMinimaCalculada) < 0) {
            throw new SimulacaoParcelamentoException(
                    BAD_REQUEST,
                    format("O valor da entrada deve ser no mínimo %.2f.", entradaMinimaCalculada));
        }
    }

    /**
     * The installment limit depends on whether the simulation has a deadline process. Without one,
     * numeroParcela is the limit; with one, numeroParcelaRequerimento is. A null limit becomes 0,
     * so any positive count then fails. For example, with a limit of 60, asking for 72 is
     * rejected.
     */
    private void validaParcelasParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO, ParamParcelamento parametro) {
        var numeroParcela = Optional.ofNullable(parametro.getNumeroParcela()).orElse(0L);
        if (simulacaoParcelamentoDTO.getNumeroParcelas() > numeroParcela && !simulacaoParcelamentoDTO.hasProcessoPrazo()) {
            throw new SimulacaoParcelamentoException(
                    BAD_REQUEST,
                    format("Número de parcelas informado %d é superior ao máximo permitido %d.",
                            simulacaoParcelamentoDTO.getNumeroParcelas(), numeroParcela));
        }
        var numeroParcelaRequerimento = Optional.ofNullable(parametro.getNumeroParcelaRequerimento()).orElse(0L);
        if (simulacaoParcelamentoDTO.getNumeroParcelas() > numeroParcelaRequerimento && simulacaoParcelamentoDTO.hasProcessoPrazo()) {
            throw new SimulacaoParcelamentoException(
                    BAD_REQUEST,
                    format("Número de parcelas informado %d é superior ao máximo permitido %d.",
                            simulacaoParcelamentoDTO.getNumeroParcelas(), numeroParcelaRequerimento));
        }
    }

    /**
     * Returns the remote entry calculation for the simulation as is, which can be null when the
     * response has no body.
     */
    @Override
    public ValorEntradaDTO buscarValorEntrada(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO) {
        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        return restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/buscarvalorentrada",
                POST,
                HttpEntityFactory.createHttpEntity(simulacaoParcelamentoDTO, headers),
                ValorEntradaDTO.class).getBody();
    }

    /**
     * Lists other plans that can be settled along with the given one. The request is built from
     * the stored plan's cadastro, type and date; Long ids are narrowed with intValue, which keeps
     * only the low 32 bits.
     */
    @Override
    public List<ParcelamentoPassivelQuitacaoDTO> findParcelamentosCompativeis(Long idParcelamento) {
        var parcelamento = parcelamentoService.findOne(idParcelamento);
        var request = new RequestParcelamentoPassivelQuitacaoDTO();
        request.setTipoCadastro(parcelamento.getCadastroGeral().getTipoCadastro().getValue().intValue());
        request.setCadastroGeral(parcelamento.getCadastroGeral().getCadastroGeral().intValue());
        request.setTipoParcelamento(parcelamento.getTipo().getCodigo());
        request.setDataParcelamento(parcelamento.getDataParcelamento());
        request.setIdParcelamento(idParcelamento.intValue());

        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        return restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/ParcelamentosPassiveisQuitacao",
                POST,
                HttpEntityFactory.createHttpEntity(request, headers),
                new ParameterizedTypeReference<List<ParcelamentoPassivelQuitacaoDTO>>() {
                }).getBody();
    }

    /**
     * Simulates settling a contract. The payment method is the remaining one if present, otherwise
     * the default for the current exercise; its id, or null when neither exists, is written into
     * the request before the POST.
     */
    @Override
    public SimularQuitarContratoDTO simularQuitarContrato(RequestSimularQuitarContratoDTO request) {
        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        var formaPagamento = formaPagamentoService.getFormaPagamentoRestante()
                .orElseGet(() -> formaPagamentoService.findFormaPagamentoPadrao(of(contextService.getExercicioAtual())));
        request.setFormaPagamento(Optional.ofNullable(formaPagamento).map(FormaPagamento::getId).orElse(null));
        return restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/SimularQuitarContrato",
                POST,
                HttpEntityFactory.createHttpEntity(request, headers),
                SimularQuitarContratoDTO.class).getBody();
    }

    /**
     * Sends the settlement simulation to the remote service and returns the printed document as
     * raw bytes.
     */
    @Override
    public byte[] imprimirSimulacaoQuitarContrato(SimularQuitarContratoDTO request) {
        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        return restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/ImprimirSimulacaoQuitarContrato",
                POST,
                HttpEntityFactory.createHttpEntity(request, headers),
                byte[].class).getBody();
    }

    /**
     * Settles a contract and returns the remote payment slip. The payment method is chosen as in
     * simularQuitarContrato and set on the request before sending.
     */
    @Override
    public BloquetoDTO quitarContrato(RequestSimularQuitarContratoDTO request) {
        var formaPagamento = formaPagamentoService.getFormaPagamentoRestante()
                .orElseGet(() -> formaPagamentoService.findFormaPagamentoPadrao(of(contextService.getExercicioAtual())));
        request.setFormaPagamento(Optional.ofNullable(formaPagamento).map(FormaPagamento::getId).orElse(null));
        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        return restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/QuitarContrato",
                POST,
                HttpEntityFactory.createHttpEntity(request, headers),
                BloquetoDTO.class).getBody();
    }

    /**
     * The first listed plan supplies tipoCadastro, cadastroGeral and the contract date for the
     * whole request; an empty list fails with BAD_REQUEST. Validation runs after these fields are
     * set and before printing.
     */
    @Override
    public byte[] imprimirBoleto(ImpressaoBoletoParcelamentoDTO request) {
        var parcelamentoDTO = request.getParcelamentos()
                .stream()
                .findFirst()
                .orElseThrow(() -> new ImpressaoBoletoParcelamentoException(BAD_REQUEST,
                        "Não foi informado parcelamento."));
        request.setTipoCadastro(parcelamentoDTO.getTipoCadastro());
        request.setCadastroGeral(parcelamentoDTO.getCadastroGeral());
        request.setDataParcelamento(parcelamentoDTO.getDataContrato());
        validaImpressaoBoletoParcelamento(request);

        return imprimirBoletoAise(request);
    }

    /**
     * Shared remote print call, used both after validation in imprimirBoleto and directly by
     * imprimirCarne.
     */
    private byte[] imprimirBoletoAise(ImpressaoBoletoParcelamentoDTO request) {
        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        return restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/ImprimirBoleto",
                POST,
                HttpEntityFactory.createHttpEntity(request, headers),
                byte[].class).getBody();
    }

    /**
     * The interest-form rule runs first, then the date and quantity rules; the first failure
     * throws.
     */
    private void validaImpressaoBoletoParcelamento(ImpressaoBoletoParcelamentoDTO request) {
        validaFormaCobrancaJurosParcelamento(request);
        validaParcelasImpressaoBoleto(request);
    }

    /**
     * Rejects a mix of plans where some, but not all, use TAXA_INDIVIDUAL_POR_PARCELA interest. A
     * request where all plans or none use it passes. Each listed plan costs one parameter lookup.
     */
    private void validaFormaCobrancaJurosParcelamento(ImpressaoBoletoParcelamentoDTO request) {
        List<ParcelamentoPassivelQuitacaoDTO> parcelamentosTaxaIndividualPorParcela = new ArrayList<>();
        request.getParcelamentos().forEach(parcelamento -> {
            var parametro = paramParcelamentoService.findOne(parcelamento.getIdParametroParcelamento());
            if (parametro.getTipoJurosFinanciamento().equals(FormaCobrancaJurosParcelamento.TAXA_INDIVIDUAL_POR_PARCELA)) {
                parcelamentosTaxaIndividualPorParcela.add(parcelamento);
            }
        });
        // Throws only when the TAXA_INDIVIDUAL_POR_PARCELA group is non-empty and smaller than the
        // full list, which is a mixed request.
        if (!parcelamentosTaxaIndividualPorParcela.isEmpty() && request.getParcelamentos().size() > parcelamentosTaxaIndividualPorParcela.size()) {
            // Builds the message list as "numero/ano" pairs joined by ", ". The orElse branch
            // gives an empty string only for an empty group, which the condition above excludes.
            var constratosTaxaIndividual = parcelamentosTaxaIndividualPorParcela.stream()
                    .map(elemento -> String.format("%d/%d", elemento.getNumeroContrato(), elemento.getAnoContrato()))
                    .reduce((accum, elemento) -> accum + ", " + String.format("%s", elemento))
                    .orElse("");
            throw new ImpressaoBoletoParcelamentoException(
                    BAD_REQUEST,
                    String.format("Contratos configurados com o Tipo de Juros de Financiamento  'Taxa Individual por Parcela' " +
                            "não podem ser quitados juntamente  com outros contratos que não possuem essa configuração. " +
                            " Contratos que estão configurados com Taxa Individual por Parcela: %s.", constratosTaxaIndividual));
        }
    }

    /**
     * Checks the requested initial due date against today, then the open-installment counts and
     * dates returned by the remote service. When VALIDACAO_EMISSAO_BLOQUETO_REPARC is exactly "S",
     * it also applies the 12-installment cap and the final due-date limit.
     */
    private void validaParcelasImpressaoBoleto(ImpressaoBoletoParcelamentoDTO request) {
        var pattern = "dd/MM/yyyy";
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(pattern);
        // Today is allowed; only dates strictly before now() fail. The dd/MM/yyyy formatter is
        // used only for messages.
        if (request.getVencimentoInicial().isBefore(now())) {
            throw new ImpressaoBoletoParcelamentoException(BAD_REQUEST,
                    format("O vencimento inicial informado %s é inferior a data atual %s.",
                            dateFormatter.format(request.getVencimentoInicial()), dateFormatter.format(now())));
        }

        var buscarNumeroParcelasDTO = new BuscarNumeroParcelasImpressaoBoletoDTO();
        buscarNumeroParcelasDTO.setTipoCadastro(request.getTipoCadastro());
        buscarNumeroParcelasDTO.setCadastroGeral(request.getCadastroGeral());
        buscarNumeroParcelasDTO.setDataParcelamento(request.getDataParcelamento());
        buscarNumeroParcelasDTO.getParcelamentos().addAll(request.getParcelamentos());

        // The public overload replaces the cadastro, date and type fields set above with values
        // from the stored record of the first listed plan.
        var numeroParcelas = buscarNumeroParcelasImpressaoBoleto(buscarNumeroParcelasDTO);
        if (nonNull(numeroParcelas)) {
            // A null response skips these three checks; with a response, zero open installments
            // fail first, then a request above the open count, then an open due date already in
            // the past.
            if (numeroParcelas.getQuantidadeParcelaAberta() == 0) {
                throw new ImpressaoBoletoParcelamentoException(BAD_REQUEST,
                        "Não existem parcelas abertas para o(s) contrato(s).");
            }
            if (request.getQuantidadeParcelas() > numeroParcelas.getQuantidadeParcelaAberta()) {
                throw new ImpressaoBoletoParcelamentoException(BAD_REQUEST,
                        format("Quantidade de parcelas %d maior que a quantidade de parcelas em aberto %d.",
                                request.getQuantidadeParcelas(), numeroParcelas.getQuantidadeParcelaAberta()));
            }
            if (numeroParcelas.getDataVencimentoInicio().isBefore(now())) {
                throw new ImpressaoBoletoParcelamentoException(BAD_REQUEST,
                        "As parcelas para o(s) contrato(s) já estão vencidas. Utilize a central de atendimento.");
            }
        }

        ParametroGeral parametroImpressaoParcelamento = parametroGeralService
                .findByParametroAndModulo(ParametroGeralEnum.VALIDACAO_EMISSAO_BLOQUETO_REPARC, MODULO_TRIBUTARIO.getValue());
        // The parameter must exist and its valor must equal "S" exactly (case-sensitive); any
        // other value turns off both extra checks below.
        if (nonNull(parametroImpressaoParcelamento) && parametroImpressaoParcelamento.getValor().equals("S")) {

            if (request.getQuantidadeParcelas() > LIMITE_PARCELAS_IMPRESSAO_BOLETO) {
                throw new ImpressaoBoletoParcelamentoException(BAD_REQUEST,
                        format("Quantidade de parcelas %d maior que a quantidade máxima permitida %d.",
                                request.getQuantidadeParcelas(), LIMITE_PARCELAS_IMPRESSAO_BOLETO));
            }

            // The end date is checked only when the remote count lookup returned data; an end date
            // equal to the limit is accepted.
            if (nonNull(numeroParcelas) &&
                    request.getVencimentoFinal().isAfter(numeroParcelas.getDataLimiteVencimento())) {
                throw new ImpressaoBoletoParcelamentoException(BAD_REQUEST,
                        format("O vencimento final informado %s excede o limite de vencimento %s antes da atualização monetária do débito.",
                                dateFormatter.format(request.getVencimentoFinal()),
                                dateFormatter.format(numeroParcelas.getDataLimiteVencimento())));
            }
        }
    }

    /**
     * Loads the stored plan of the first listed item, copies its cadastro, date and type into the
     * request, asks the remote service for the open installment data and then fills
     * dataVencimentoFim. The request is changed in place.
     */
    @Override
    public NumeroParcelasImpressaoBoletoDTO buscarNumeroParcelasImpressaoBoleto(BuscarNumeroParcelasImpressaoBoletoDTO request) {
        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        var parcelamentoDTO = request.getParcelamentos()
                .stream()
                .findFirst()
                .orElseThrow(() -> new ImpressaoBoletoParcelamentoException(BAD_REQUEST,
                        "Não foi informado parcelamento."));
        var parcelamento = parcelamentoService.findOne(parcelamentoDTO.getIdParcelamento());
        request.setTipoCadastro(parcelamento.getCadastroGeral().getTipoCadastro().getValue());
        request.setCadastroGeral(parcelamento.getCadastroGeral().getCadastroGeral());
        request.setDataParcelamento(parcelamento.getDataParcelamento());
        request.setTipo(parcelamento.getTipo().getValue());
        var numeroParcelasImpressaoBoletoDTO = restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/BuscarNumeroParcelaImpressao",
                POST,
                HttpEntityFactory.createHttpEntity(request, headers),
                NumeroParcelasImpressaoBoletoDTO.class).getBody();
        // By default the end date equals the remote limit date; the branch below can replace it
        // with an earlier date.
        numeroParcelasImpressaoBoletoDTO.setDataVencimentoFim(numeroParcelasImpressaoBoletoDTO.getDataLimiteVencimento());

        ParametroGeral parametroImpressaoParcelamento = parametroGeralService.findByParametroAndModulo(VALIDACAO_EMISSAO_BLOQUETO_REPARC, MODULO_TRIBUTARIO.getValue());
        if (Objects.nonNull(parametroImpressaoParcelamento) && parametroImpressaoParcelamento.getValor().equals("S")) {
            // The count is capped first, so the end-date calculation on the next line uses the
            // capped count. For example, a remote count of 10 becomes 6, and the end date is start
            // + 6 months unless the limit is earlier.
            numeroParcelasImpressaoBoletoDTO.setNumeroParcela(getNumeroParcelaImpressaoBoleto(numeroParcelasImpressaoBoletoDTO));
            numeroParcelasImpressaoBoletoDTO.setDataVencimentoFim(getDataVencimentoFimImpressaoBoleto(numeroParcelasImpressaoBoletoDTO));
        }
        return numeroParcelasImpressaoBoletoDTO;
    }

    /**
     * Builds a one-plan lookup from local data. It counts open and paid installments by their
     * aberto flag, wraps the plan, its parameter and both counts in a
     * ParcelamentoPassivelQuitacaoDTO, and reuses the public remote lookup.
     */
    private NumeroParcelasImpressaoBoletoDTO buscarNumeroParcelasImpressaoBoleto(Parcelamento parcelamento,
                                                                                 ParamParcelamento paramParcelamento,
                                                                                 List<ParcelamentoDebitoParcelasDTO> parcelas) {
        List<ParcelamentoDebitoParcelasDTO> parcelasEmAberto
                = parcelas.stream().filter(ParcelamentoDebitoParcelasDTO::getAberto).collect(Collectors.toList());
        List<ParcelamentoDebitoParcelasDTO> parcelasPagas
                = parcelas.stream().filter(Predicate.not(ParcelamentoDebitoParcelasDTO::getAberto)).collect(Collectors.toList());
        var parcelamentoPassivelQuitacaoDTO = ParcelamentoPassivelQuitacaoDTO
                .of(parcelamento, paramParcelamento, parcelasEmAberto.size(), parcelasPagas.size());
        var buscarNumeroParcelasDTO = new BuscarNumeroParcelasImpressaoBoletoDTO();
        buscarNumeroParcelasDTO.setTipoCadastro(parcelamento.getCadastroGeral().getTipoCadastro().getValue());
        buscarNumeroParcelasDTO.setCadastroGeral(parcelamento.getCadastroGeral().getCadastroGeral());
        buscarNumeroParcelasDTO.setDataParcelamento(parcelamento.getDataParcelamento());
        buscarNumeroParcelasDTO.getParcelamentos().addAll(Collections.singletonList(parcelamentoPassivelQuitacaoDTO));
        return buscarNumeroParcelasImpressaoBoleto(buscarNumeroParcelasDTO);
    }

    /**
     * Prints the carne for all open installments of a stored plan. An unknown id gives
     * EloValidationException. The payment method comes from the plan parameter or the current
     * exercise's default. This path calls imprimirBoletoAise directly, without
     * validaImpressaoBoletoParcelamento.
     */
    @Override
    public byte[] imprimirCarne(Long idParcelamento) {
        var parcelamento = parcelamentoService.findById(idParcelamento)
                .orElseThrow(() -> new EloValidationException(format("Parcelamento %d não encontrado", idParcelamento)));
        var paramParcelamento = paramParcelamentoService.findOne(parcelamento.getIdParametroParcelamento());
        var formaPagamento = ofNullable(paramParcelamento.getFormaPagamento())
                .orElseGet(() -> formaPagamentoService.findFormaPagamentoPadrao(of(contextService.getExercicioAtual())));

        var parcelamentoDebitoParcelasDTO = parcelamentoService.findParcelamentoDebitoParcelas(idParcelamento);

        // The open-installment count from this lookup becomes quantidadeParcelas; a null lookup
        // result would fail at the dereference below.
        var numeroParcelas = buscarNumeroParcelasImpressaoBoleto(parcelamento, paramParcelamento, parcelamentoDebitoParcelasDTO);

        ImpressaoBoletoParcelamentoDTO impressaoBoletoParcelamentoDTO = ImpressaoBoletoParcelamentoDTO
                .of(parcelamento, paramParcelamento, parcelamentoDebitoParcelasDTO, formaPagamento);
        impressaoBoletoParcelamentoDTO.setQuantidadeParcelas(numeroParcelas.getQuantidadeParcelaAberta());

        return imprimirBoletoAise(impressaoBoletoParcelamentoDTO);
    }

    /**
     * Citizen-facing simulation: checks the required request fields, builds a simulation from the
     * plan parameter with today as the correction date, validates it, applies the negotiated-entry
     * override and runs the remote simulation. It then sets the discount flag and the cash total
     * on the result.
     */
    @Override
    public SimulacaoParcelamentoDTO getSimulacoesCidadao(SimulacaoParcelamentoRequestDTO request) {

        // Each failing check throws IllegalArgumentException with the given message before any
        // lookup.
        Assert.notNull(request.getTipoCadastro(), "Parâmetro tipo cadastro está nulo.");
        Assert.notNull(request.getCadastroGeral(), "Parâmetro cadastro geral está nulo.");
        Assert.notNull(request.getIdParamParcelamento(), "Parâmetro id do parâmetro parcelamento está nulo.");
        Assert.notNull(request.getNumeroParcela(), "Parâmetro numero de parcela é obrigatório.");
        Assert.notEmpty(request.getIdDebitos(), "Lista de débitos está vazia.");

        // Fails unless the parameter exists and has at most one entrada; zero entradas pass this
        // check.
        var paramParcelamento = getParamParcelamentoComApenasUmaEntrada(request.getIdParamParcelamento());
        var concedeDescontoNoPagamento = paramParcelamento.getDescontosPorParcela()
                .stream()
                .anyMatch(desconto -> Boolean.TRUE.equals(desconto.getConcedeDescontoNoPagamento()));
        var dataCorrecao = LocalDate.now();
        LOGGER.info("Iniciando simulações para o parcelamento da lei {} cadastro {} com {} parcelas",
                request.getIdParamParcelamento(), request.getCadastroGeral(), request.getNumeroParcela());
        var simulacaoParam = getSimulacaoParcelamentoDTO(request, paramParcelamento, dataCorrecao);
        // Validation may change valorEntrada and calls the remote entry lookup, so it runs before
        // the override below.
        validaParcelamento(simulacaoParam, paramParcelamento);
        paramParcelamento.getEntradas()
                .stream()
                .findFirst()
                .ifPresent(paramParcelamentoEntrada -> {
                    // When the single entrada has entradaValorNegociado TRUE, the simulation is
                    // forced to 1 installment with a zero entry. This happens after validation, so
                    // the limits were checked against the requested count.
                    if (TRUE.equals(paramParcelamentoEntrada.getEntradaValorNegociado())) {
                        simulacaoParam.setNumeroParcelas(1);
                        simulacaoParam.setValorEntrada(ZERO);
                    }
                });
        // The internal path is used because validation already ran above.
        var retorno = internalSimularParcelamento(simulacaoParam);
        retorno.setConcedeDescontoNoPagamento(concedeDescontoNoPagamento);
        retorno.setValorTotalAvista();
        return retorno;
    }

    /**
     * Loads the parameter or throws EloValidationException. More than one entrada is logged and
     * rejected because the citizen simulation always uses the first entrada.
     */
    private ParamParcelamento getParamParcelamentoComApenasUmaEntrada(Long idParamParcelamento) {
        var paramParcelamento = paramParcelamentoService.findById(idParamParcelamento)
                .orElseThrow(() -> new EloValidationException(format("Não foi encontrado parâmetro de parcelamento %s", idParamParcelamento)));
        if(paramParcelamento.getEntradas().size() > 1) {
            LOGGER.error("Parâmetro Parcelado {} possui {} entradas configuradas", idParamParcelamento, paramParcelamento.getEntradas().size());
            throw new EloValidationException(format("Parâmetro Parcelamento %s possui mais de uma entrada configurada", idParamParcelamento));
        }
        return paramParcelamento;
    }

    /**
     * Maps the citizen request and plan parameter onto a new simulation DTO. The entrada code
     * comes from the first configured entrada, or is null when none is configured;
     * totalSelecionado is the request's valorTotal.
     */
    private SimulacaoParcelamentoDTO getSimulacaoParcelamentoDTO(
            SimulacaoParcelamentoRequestDTO request,
            ParamParcelamento paramParcelamento,
            LocalDate dataCorrecao) {
        var simulacaoParam = new SimulacaoParcelamentoDTO();

        simulacaoParam.setTipoCadastro(request.getTipoCadastro().intValue());
        simulacaoParam.setCadastroGeral(request.getCadastroGeral());
        simulacaoParam.setTipo(paramParcelamento.getTipo());
        simulacaoParam.setIdParametroParcelamento(paramParcelamento.getId());
        simulacaoParam.setDataCorrecao(dataCorrecao);
        simulacaoParam.setNumeroParcelas(request.getNumeroParcela().intValue());
        simulacaoParam.setEntrada(paramParcelamento.getEntradas().stream()
                .findFirst()
                .map(ParamParcelamentoEntrada::getId)
                .map(ParamParcelamentoEntradaId::getEntrada)
                .orElse(null));
        simulacaoParam.setRequerente(request.getRequerente());
        simulacaoParam.setDebitos(request.getIdDebitos());
        simulacaoParam.setTotalSelecionado(request.getValorTotal());
        simulacaoParam.setTipoDesconto(paramParcelamento.getTipoDesconto().getValue());
        return simulacaoParam;
    }

    /**
     * Returns the earlier of start + numeroParcela months and the remote limit date. For example,
     * with a start at the beginning of a month, 6 installments and a limit 4 months out, the limit
     * wins.
     */
    private LocalDate getDataVencimentoFimImpressaoBoleto(NumeroParcelasImpressaoBoletoDTO dto) {
        var dataVencimentoCalculada = dto.getDataVencimentoInicio().plusMonths(dto.getNumeroParcela());
        return Stream.of(dataVencimentoCalculada, dto.getDataLimiteVencimento())
                .min(LocalDate::compareTo)
                .orElse(dto.getDataLimiteVencimento());
    }

    /**
     * Caps the suggested count at NUMERO_PADRAO_PARCELAS_IMPRESSAO, so a remote count of 10
     * becomes 6 and a count of 4 stays 4.
     */
    private Integer getNumeroParcelaImpressaoBoleto(NumeroParcelasImpressaoBoletoDTO dto) {
        return Integer.min(NUMERO_PADRAO_PARCELAS_IMPRESSAO, dto.getNumeroParcela());
    }

    /**
     * Fills each listed item's idParametroParcelamento from its stored plan (one lookup per item),
     * then asks the remote service to print the carne and returns the bytes. No validation runs
     * here.
     */
    @Override
    public byte[] imprimirCarneParcelamentoAise(ImpressaoBoletoParcelamentoDTO request) {
        request.getParcelamentos().forEach(p -> {
            Parcelamento parcelamento = parcelamentoService.findOne(p.getIdParcelamento());
            p.setIdParametroParcelamento(parcelamento.getIdParametroParcelamento());
        });
        var headers = aiseLoginServiceRest.getHttpAuthorizationHeaders();
        return restTemplate.exchange(
                tributosProperties.getAise().getWsBaseUrl() + "/datasnap/rest/tparcelamentos/ImprimirCarneParcelamento",
                POST,
                HttpEntityFactory.createHttpEntity(request, headers),
                byte[].class).getBody();
    }

    /**
     * Loads the plan parameter by id and delegates, for callers such as gerarParcelamento that
     * hold no parameter.
     */
    private void validaValorMinimoParametrizadoParaParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO) {
        var paramParcelamento = paramParcelamentoService.findOne(simulacaoParcelamentoDTO.getIdParametroParcelamento());
        validaValorMinimoParametrizadoParaParcelamento(simulacaoParcelamentoDTO, paramParcelamento);
    }

    /**
     * Rejects a selected total below the parameter's minimum; equal is accepted. The minimum in
     * the message is rounded up with CEILING to QUANTIDADE_CASAS_DECIMAIS places and uses a comma
     * separator, so with a scale of 2 a minimum of 150.001 is shown as 150,01.
     */
    private void validaValorMinimoParametrizadoParaParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO,
                                                                ParamParcelamento paramParcelamento) {
        BigDecimal valorTotalParcelamento = simulacaoParcelamentoDTO.getTotalSelecionado();
        BigDecimal valorMinimoExigido = paramParcelamento.getValorMinimoParcelamento();
        if (valorTotalParcelamento.compareTo(valorMinimoExigido) < 0) {
            String valorComDuasCasasDecimais = valorMinimoExigido.setScale(QUANTIDADE_CASAS_DECIMAIS, RoundingMode.CEILING).toString()
                    .replace(".", ",");
            throw new SimulacaoParcelamentoException(
                    BAD_REQUEST,
                    String.format("O valor da dívida a ser parcelada não pode ser inferior a R$ %s", valorComDuasCasasDecimais)
            );
        }
    }
}
