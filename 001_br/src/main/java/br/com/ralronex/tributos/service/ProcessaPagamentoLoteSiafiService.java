/*
 * Validates and settles the lines of a SIAFI payment batch. verificarLoteSequencia looks up a
 * line's cadastro by nosso número, reads the SIAFI debt code from a tributário parameter, and
 * finds that debt's default revenue. It records the outcome on the line as a TipoMensagem, a
 * situação and a message. gerarDebitoEBoleto then builds a one-parcel manual debit for the paid
 * amount, flushes it, issues a boleto for that parcel, and links the debit, parcel, boleto and
 * value back onto the line. Both methods change and return the same detail object;
 * gerarDebitoEBoleto repeats the lookups but throws on a miss, so it relies on a prior successful
 * validation.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.DividaTributo;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoOperacaoDebito;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagem;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagemEnum;
import br.com.ralronex.tributos.dto.BaixaAutomaticaCadastroDTO;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoManualDTO;
import br.com.ralronex.tributos.dto.DebitoManualObservacaoDTO;
import br.com.ralronex.tributos.dto.DebitoManualParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoManualTributoDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Public methods run inside a Spring transaction, so the debit insert, the flush and the boleto
 * generation in gerarDebitoEBoleto share one unit of work.
 */
@Service
@Transactional
public class ProcessaPagamentoLoteSiafiService {

    private final BaixaAutomaticaDetalheService baixaAutomaticaDetalheService;
    private final TipoMensagemService tipoMensagemService;
    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;
    private final DividaService dividaService;
    private final GeraBoletoService geraBoletoService;
    /**
     * Used only to flush pending changes between debit generation and boleto generation.
     */
    private final EntityManager entityManager;
    private final GeraDebitoService geraDebitoService;

    public ProcessaPagamentoLoteSiafiService(BaixaAutomaticaDetalheService baixaAutomaticaDetalheService,
                                             TipoMensagemService tipoMensagemService,
                                             ParametroEntidadeExercicioService parametroEntidadeExercicioService,
                                             DividaService dividaService,
                                             GeraBoletoService geraBoletoService,
                                             EntityManager entityManager,
                                             GeraDebitoService geraDebitoService) {
        this.baixaAutomaticaDetalheService = baixaAutomaticaDetalheService;
        this.tipoMensagemService = tipoMensagemService;
        this.parametroEntidadeExercicioService = parametroEntidadeExercicioService;
        this.dividaService = dividaService;
        this.geraBoletoService = geraBoletoService;
        this.entityManager = entityManager;
        this.geraDebitoService = geraDebitoService;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: cadastro, then the SIAFI debt
     * parameter, then the default revenue. Each failure stores the matching TipoMensagem, its
     * classification as situação and the enum description as message. A configured debt code with
     * no Divida for the entity and movement year throws EloValidationException from
     * getDividaTributo instead of producing a message.
     */
    public BaixaAutomaticaDetalhe verificarLoteSequencia(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        BaixaAutomaticaCadastroDTO cadastro = baixaAutomaticaDetalheService.findCadastroSiafi(baixaAutomaticaDetalhe.getNossoNumero());

        if (Objects.isNull(cadastro)) {
            TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.CADASTRO_MOBILIARIO_NAO_ENCONTRADO);
            baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
            baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
            baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.CADASTRO_MOBILIARIO_NAO_ENCONTRADO.getDescricao());
            return baixaAutomaticaDetalhe;
        }

        // Resolved only after the cadastro check, so a missing cadastro is reported even when this
        // parameter is also missing.
        final Optional<Long> dividaSiafi = getCodigoDividaSiafi();

        if (!dividaSiafi.isPresent()) {
            TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.DIVIDA_SIAFI_NAO_ENCONTRADA);
            baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
            baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
            baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.DIVIDA_SIAFI_NAO_ENCONTRADA.getDescricao());
            return baixaAutomaticaDetalhe;
        }

        // The detail's entity and movement year choose the exercise in which the debt is searched.
        final Optional<DividaTributo> dividaTributoPadrao = getDividaTributo(baixaAutomaticaDetalhe.getId().getEntidade(), baixaAutomaticaDetalhe.getAnoMovimento(),
                dividaSiafi.get());

        if(!dividaTributoPadrao.isPresent()) {
            TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.RECEITA_PADRAO_NAO_ENCONTRADA);
            baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
            baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
            baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.RECEITA_PADRAO_NAO_ENCONTRADA.getDescricao());
            return baixaAutomaticaDetalhe;
        }

        TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.BOLETO_VALIDADO);
        baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
        baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
        // On success the message carries the debt code; for example, code 42 gives "Dívida 42
        // validada com sucesso".
        baixaAutomaticaDetalhe.setMensagem(String.format("Dívida %d validada com sucesso", dividaSiafi.get()));
        return baixaAutomaticaDetalhe;
    }

    /**
     * Empty when the DIVIDA_BAIXA_SIAFI parameter is absent; a value that is not a decimal integer
     * makes Long.valueOf throw NumberFormatException.
     */
    private Optional<Long> getCodigoDividaSiafi() {
        return parametroEntidadeExercicioService.findByModuloAndParametro(ModuloEnum.MODULO_TRIBUTARIO, ParametroEntidadeExercicioEnum.DIVIDA_BAIXA_SIAFI)
                .map(ParametroEntidadeExercicio::getValor)
                .map(Long::valueOf);
    }

    /**
     * Throws when the debt itself does not exist, but returns empty when the debt exists and no
     * tributo is flagged as receita padrão. If several are flagged, the first in the collection's
     * iteration order wins.
     */
    private Optional<DividaTributo> getDividaTributo(Long entidade, Long exercicio, Long codigoDivida) {
        final Divida divida = dividaService.findByEntidadeAndExercicioAndDivida(entidade, exercicio, codigoDivida)
                .orElseThrow(() -> new EloValidationException(
                    String.format("Dívida %d não encontrada no exercício %d para entidade %d", codigoDivida, exercicio, entidade)));

        return divida.getTributos()
                .stream()
                .filter(DividaTributo::getReceitaPadrao)
                .findFirst();
    }

    /**
     * Expects a detail already accepted by verificarLoteSequencia, since geraDebito uses the
     * cadastro lookup result without a null check.
     */
    public BaixaAutomaticaDetalhe gerarDebitoEBoleto(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        final DebitoIdDTO debitoGerado = geraDebito(baixaAutomaticaDetalhe);
        // Writes the new debit to the database so that queries made by geraBoletoService in this
        // transaction can see it.
        entityManager.flush();
        DebitoParcelaDTO debitoParcelaDTO = new DebitoParcelaDTO();
        debitoParcelaDTO.setIdDebito(debitoGerado.getIdDebito());
        // Parcel 1 is the only parcel geraDebito creates, so the boleto covers the whole debit.
        debitoParcelaDTO.setParcela(1L);
        GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();
        geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE);
        geraBoletoDTO.setTipoBoleto(TipoBloqueto.PARCELADO);
        geraBoletoDTO.setDebitos(Collections.singletonList(debitoParcelaDTO));

        // Only the first boleto returned is used; an empty result aborts with
        // IllegalStateException.
        final Bloqueto boleto = geraBoletoService.geraBoletoSuperSimples(geraBoletoDTO).stream()
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Erro ao gerar boleto"));

        boleto.setUtilizaValorBloqueto(Boolean.TRUE);

        baixaAutomaticaDetalhe.setTipoOperacao(TipoOperacaoDebito.DEBITO_GERADO);
        baixaAutomaticaDetalhe.setIdDebitoOperacao(debitoGerado.getIdDebito());
        baixaAutomaticaDetalhe.setParcelaOperacao(1L);
        baixaAutomaticaDetalhe.setBoleto(boleto);
        // The detail's value is replaced by the boleto's value rather than the amount computed in
        // geraDebito.
        baixaAutomaticaDetalhe.setValor(boleto.getValorBloqueto());
        return baixaAutomaticaDetalhe;
    }

    /**
     * Builds a manual debit with one tributo, one parcel and one observation, all for the same
     * amount, and delegates creation to geraDebitoService, whose returned id is used by
     * gerarDebitoEBoleto.
     */
    private DebitoIdDTO geraDebito(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        final BaixaAutomaticaCadastroDTO cadastro = baixaAutomaticaDetalheService.findCadastroSiafi(
            baixaAutomaticaDetalhe.getNossoNumero()
        );

        // Unlike verificarLoteSequencia, missing configuration here throws EloValidationException
        // instead of being recorded on the detail.
        final Long dividaSiafi = getCodigoDividaSiafi()
            .orElseThrow(() -> new EloValidationException(
                "Não foi possível encontrar a dívida do SIAFI."
            ));

        final DividaTributo dividaTributo = getDividaTributo(baixaAutomaticaDetalhe.getId().getEntidade(),
                baixaAutomaticaDetalhe.getAnoMovimento(),
                dividaSiafi)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi possível encontrar o tributo padrão da dívida %d/%d.",
                    dividaSiafi,
                    baixaAutomaticaDetalhe.getAnoMovimento())));

        // Paid fine and interest are subtracted from the paid principal; for example, principal
        // 150.00, multa 10.00 and juros 5.00 give a debit of 135.00.
        final BigDecimal valor = baixaAutomaticaDetalhe.getValorPagoPrincipal()
            .subtract(baixaAutomaticaDetalhe.getValorPagoMulta())
            .subtract(baixaAutomaticaDetalhe.getValorPagoJuros());

        DebitoManualTributoDTO tributo = new DebitoManualTributoDTO();
        tributo.setTributo(dividaTributo.getTributo().getTributo());
        tributo.setOrdem(dividaTributo.getOrdem());
        // The tributo value and the parcel value are the same amount because the debit has exactly
        // one tributo and one parcel.
        tributo.setValorTributo(valor);

        DebitoManualParcelaDTO parcela = new DebitoManualParcelaDTO();
        parcela.setParcela(1L);
        parcela.setMesReferencia(baixaAutomaticaDetalhe.getMesMovimento());
        parcela.setAnoReferencia(baixaAutomaticaDetalhe.getAnoMovimento());
        parcela.setDataVencimento(getDataVencimento(baixaAutomaticaDetalhe));
        parcela.setValor(valor);

        final DebitoManualObservacaoDTO observacao = new DebitoManualObservacaoDTO();
        final BaixaAutomaticaDetalheId idBaixaAutomatica = baixaAutomaticaDetalhe.getId();

        // Records the batch key so the debit can be traced back to its source line; for example,
        // lote 7, exercício 3 and sequência 12 give "lote 7/3 sequencia 12".
        observacao.setObservacao(String.format("Débito gerado pela baixa automática de lote %d/%d sequencia %d",
            idBaixaAutomatica.getLote(),
            idBaixaAutomatica.getExercicio(),
            idBaixaAutomatica.getSequenciaArquivo()));

        DebitoManualDTO debitoManualDTO = new DebitoManualDTO();
        debitoManualDTO.setExercicio(baixaAutomaticaDetalhe.getId().getExercicio());
        // The launch date comes from the batch header's movement date, not from the individual
        // line.
        debitoManualDTO.setDataLancamento(baixaAutomaticaDetalhe.getPagamentoLote().getDataMovimento());
        debitoManualDTO.setDivida(dividaSiafi);
        // The raw type code from the SIAFI cadastro lookup is mapped through
        // TipoCadastro.fromValue.
        debitoManualDTO.setTipoCadastro(TipoCadastro.fromValue(cadastro.getTipoCadastro()));
        debitoManualDTO.setCadastroGeral(cadastro.getCadastroGeral());
        // Tags the debit as created by the automatic settlement job.
        debitoManualDTO.setPrograma(JobType.BAIXA_AUTOMATICA.getTipo());
        debitoManualDTO.getTributos().add(tributo);
        debitoManualDTO.getParcelas().add(parcela);
        debitoManualDTO.getObservacoes().add(observacao);

        return geraDebitoService.geraDebitoManual(debitoManualDTO);
    }

    /**
     * Uses the due date from the file only when UTILIZA_VENCIMENTO_ARQUIVO_SIAFI is exactly "S";
     * any other value or an absent parameter falls back to the computed date.
     */
    private LocalDate getDataVencimento(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        final Boolean usaDataVencimentoDoArquivo = parametroEntidadeExercicioService.findByModuloAndParametro(ModuloEnum.MODULO_TRIBUTARIO,
                ParametroEntidadeExercicioEnum.UTILIZA_VENCIMENTO_ARQUIVO_SIAFI)
                .map(ParametroEntidadeExercicio::getValor)
                .map((valor) -> "S".equals(valor))
                .orElse(Boolean.FALSE);

        // In the fallback, plusMonths rolls the year over, so movement month 12 gives the 20th of
        // January of the following year. A movement month outside 1 to 12 makes LocalDate.of throw
        // DateTimeException.
        if (usaDataVencimentoDoArquivo) {
            return baixaAutomaticaDetalhe.getDataVencimento();
        }
        // Otherwise due on the 20th of the month following the movement
        return LocalDate.of(baixaAutomaticaDetalhe.getAnoMovimento().intValue(),
                baixaAutomaticaDetalhe.getMesMovimento().intValue(),
                20)
                .plusMonths(1L);
    }

}
