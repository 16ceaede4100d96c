/*
 * Validates and settles payments from a batch for the ISS Super Simples regime.
 * verificarLoteSequenciaSuperSimples finds the registration for the payment's nossoNumero, picks
 * the debt id from a general parameter according to the registration type, and checks that the
 * debt has a default revenue tribute; each outcome is written onto the BaixaAutomaticaDetalhe as a
 * situation, message type and text. gerarDebitoEBoleto repeats those lookups without the checks to
 * build a manual ISS debit and a boleto, then records both on the same detail. It therefore
 * expects a detail that already passed validation, since a missing registration would fail there
 * on dereference. The class is @Transactional, so each public call runs inside one transaction.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.DividaTributo;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.domain.TipoOperacaoDebito;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagem;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagemEnum;
import br.com.ralronex.tributos.dto.BaixaAutomaticaCadastroDTO;
import br.com.ralronex.tributos.dto.DebitoManualIssDTO;
import br.com.ralronex.tributos.dto.DebitoManualObservacaoDTO;
import br.com.ralronex.tributos.dto.DebitoManualParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class ProcessaPagamentoLoteSuperSimplesService {

  private final BaixaAutomaticaDetalheService baixaAutomaticaDetalheService;
  private final ParametroGeralService parametroGeralService;
  private final DividaService dividaService;
  private final TipoMensagemService tipoMensagemService;
  private final GeraDebitoService geraDebitoService;
  private final GeraBoletoService geraBoletoService;
  private final EntityManager entityManager;
  private final ExercicioService exercicioService;

  public BaixaAutomaticaDetalhe verificarLoteSequenciaSuperSimples(
      BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
    // The registration is resolved from the payment's nossoNumero; a null result is the only "not
    // found" signal handled here.
    BaixaAutomaticaCadastroDTO cadastro =
        baixaAutomaticaDetalheService.findCadastroSuperSimples(
            baixaAutomaticaDetalhe.getNossoNumero());

    if (Objects.isNull(cadastro)) {
      TipoMensagem tipoMensagem =
          tipoMensagemService.findTipoMensagem(TipoMensagemEnum.CADASTRO_MOBILIARIO_NAO_ENCONTRADO);
      baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
      baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
      baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.CADASTRO_MOBILIARIO_NAO_ENCONTRADO.getDescricao());
      return baixaAutomaticaDetalhe;
    }

    // The raw registration type is converted once so that getParametroGuiaIss can choose between
    // the established and non-established parameters.
    var tipoCadastro = TipoCadastro.fromValue(cadastro.getTipoCadastro());

    // Null means either the type is neither MOBILIARIO nor AVULSO or the matching parameter has no
    // value; both cases end up in the branch below.
    var dividaId = getParametroGuiaIss(tipoCadastro);
    if (Objects.isNull(dividaId)) {
      TipoMensagem tipoMensagem =
          tipoMensagemService.findTipoMensagem(TipoMensagemEnum.GUIA_NAO_ENCONTRADA);
      baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
      baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
      // The raw value is compared again only to pick a message naming which of the two parameters
      // is missing; any other type gets the generic "guide not found" text.
      if (TipoCadastro.MOBILIARIO.getValue().equals(cadastro.getTipoCadastro())) {
        baixaAutomaticaDetalhe.setMensagem(
            "Não há parametrização da Dívida do ISS Super Simples - Estabelecido");
      } else if (TipoCadastro.AVULSO.getValue().equals(cadastro.getTipoCadastro())) {
        baixaAutomaticaDetalhe.setMensagem(
            "Não há parametrização da Dívida do ISS Super Simples - Não Estabelecido");
      } else {
        baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.GUIA_NAO_ENCONTRADA.getDescricao());
      }
      return baixaAutomaticaDetalhe;
    }

    // getDividaTributo throws EloValidationException when the debt does not exist for the entity
    // and clamped year, so that case escapes as an exception instead of being recorded as a
    // message.
    if (getDividaTributo(dividaId, baixaAutomaticaDetalhe).isEmpty()) {
      TipoMensagem tipoMensagem =
          tipoMensagemService.findTipoMensagem(TipoMensagemEnum.RECEITA_PADRAO_NAO_ENCONTRADA);
      baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
      baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
      baixaAutomaticaDetalhe.setMensagem(TipoMensagemEnum.RECEITA_PADRAO_NAO_ENCONTRADA.getDescricao());
      return baixaAutomaticaDetalhe;
    }

    TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.BOLETO_VALIDADO);
    baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
    baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
    // Reached only when every lookup succeeded; the debt id is embedded in the message, for
    // example "Dívida 42 validada com sucesso".
    baixaAutomaticaDetalhe.setMensagem(String.format("Dívida %d validada com sucesso", dividaId));
    return baixaAutomaticaDetalhe;
  }

  /**
   * Generates the debit first and, only if the debit service returned one, a single boleto for it;
   * an empty result leaves the detail unchanged.
   */
  public void gerarDebitoEBoleto(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
    Optional<Debito> debitoGerado = geraDebitoSuperSimples(baixaAutomaticaDetalhe);
    debitoGerado.ifPresent(debito -> {
      // Flushes the new debit inside the current transaction before its id and parcel number are
      // handed to the boleto service.
      entityManager.flush();
      // Gera Boleto
      DebitoParcelaDTO debitoParcelaDTO = new DebitoParcelaDTO();
      debitoParcelaDTO.setIdDebito(debito.getId());
      debitoParcelaDTO.setParcela(debito.getNumeroParcela());

      GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();
      geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE);
      geraBoletoDTO.setTipoBoleto(TipoBloqueto.PARCELADO);
      geraBoletoDTO.setDebitos(Collections.singletonList(debitoParcelaDTO));
      Bloqueto boleto =
          geraBoletoService.geraBoletoSuperSimples(geraBoletoDTO).stream()
              .findFirst()
              .orElseThrow(() -> new IllegalStateException("Erro ao gerar boleto"));

      // Set before the detail reads getValorBloqueto, so the recorded value comes from the boleto.
      boleto.setUtilizaValorBloqueto(Boolean.TRUE);

      atualizaBaixaAutomaticaDetalhe(baixaAutomaticaDetalhe, debito, boleto);
    });

  }

  /**
   * Copies the debit and boleto results onto the detail; with 1 parcel the operation is
   * DEBITO_GERADO, with 3 parcels it is PARCELA_GERADA and parcelaOperacao becomes 3.
   */
  private void atualizaBaixaAutomaticaDetalhe(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe,
      Debito debitoGerado, Bloqueto boleto) {
    if (debitoGerado.getParcelas().size() == 1) {
      baixaAutomaticaDetalhe.setTipoOperacao(TipoOperacaoDebito.DEBITO_GERADO);
    } else {
      baixaAutomaticaDetalhe.setTipoOperacao(TipoOperacaoDebito.PARCELA_GERADA);
    }
    baixaAutomaticaDetalhe.setIdDebitoOperacao(debitoGerado.getId());
    baixaAutomaticaDetalhe.setParcelaOperacao(Long.valueOf(debitoGerado.getParcelas().size()));
    baixaAutomaticaDetalhe.setBoleto(boleto);
    baixaAutomaticaDetalhe.setValor(boleto.getValorBloqueto());
  }

  /**
   * Builds a one-parcel manual ISS debit from the payment data and returns the first debit the
   * service creates, or empty if it creates none.
   */
  private Optional<Debito> geraDebitoSuperSimples(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
    Long subDividaIssHomologado = 100L;
    var cadastro =
        baixaAutomaticaDetalheService.findCadastroSuperSimples(
            baixaAutomaticaDetalhe.getNossoNumero());
    var tipoCadastro = TipoCadastro.fromValue(cadastro.getTipoCadastro());

    var dividaId = getParametroGuiaIss(tipoCadastro);
    Optional<DividaTributo> dividaTributo = getDividaTributo(dividaId, baixaAutomaticaDetalhe);
    // The sub-debt starts from the movement month; for an ISS_HOMOLOGADO debt the offset above is
    // added, so month 3 becomes sub-debt 103.
    Long novaSubDivida = baixaAutomaticaDetalhe.getMesMovimento();

    DebitoManualIssDTO debitoManualIssDTO = new DebitoManualIssDTO();

    // When the debt has no default revenue tribute, the debit is still built, just without a
    // tribute and without the offset.
    if (dividaTributo.isPresent()) {
      if (TipoDivida.ISS_HOMOLOGADO.equals(dividaTributo.get().getDivida().getTipoDivida())) {
        novaSubDivida = novaSubDivida + subDividaIssHomologado;
      }
      debitoManualIssDTO.setTributo(dividaTributo.get());
    }

    // The year is clamped to the current exercise, using the same rule as getDividaTributo so both
    // refer to the same debt year.
    if (baixaAutomaticaDetalhe.getAnoMovimento() > exercicioService.getExercicio()) {
      debitoManualIssDTO.setExercicio(exercicioService.getExercicio());
    } else {
      debitoManualIssDTO.setExercicio(baixaAutomaticaDetalhe.getAnoMovimento());
    }

    debitoManualIssDTO.setBaixaAutomatica(Boolean.TRUE);
    debitoManualIssDTO.setTipoCadastro(tipoCadastro);
    debitoManualIssDTO.setCadastroGeral(cadastro.getCadastroGeral());
    debitoManualIssDTO.setDivida(dividaId);
    debitoManualIssDTO.setSubDivida(novaSubDivida);
    debitoManualIssDTO.setDataLancamento(
        baixaAutomaticaDetalhe.getPagamentoLote().getDataMovimento());
    debitoManualIssDTO.setDataInclusao(baixaAutomaticaDetalhe.getPagamentoLote().getDataMovimento());
    debitoManualIssDTO.setProgram("Baixa Automática");

    // The note identifies the source line as lot/exercise and file sequence, all taken from the
    // detail's composite id.
    DebitoManualObservacaoDTO debitoManualObservacaoDTO =
        DebitoManualObservacaoDTO.of(
            String.format(
                "Débito gerado pela baixa automática de lote %d/%d sequencia %d",
                baixaAutomaticaDetalhe.getId().getLote(),
                baixaAutomaticaDetalhe.getId().getExercicio(),
                baixaAutomaticaDetalhe.getId().getSequenciaArquivo()));
    debitoManualIssDTO.getObservacoes().add(debitoManualObservacaoDTO);

    DebitoManualParcelaDTO debitoManualParcelaDTO = new DebitoManualParcelaDTO();
    // The parcel value is the amount actually paid, and its reference month and year are the
    // unclamped movement values.
    debitoManualParcelaDTO.setDataVencimento(baixaAutomaticaDetalhe.getDataVencimento());
    debitoManualParcelaDTO.setValor(baixaAutomaticaDetalhe.getValorPago());
    debitoManualParcelaDTO.setDataSituacao(
        baixaAutomaticaDetalhe.getPagamentoLote().getDataMovimento());
    debitoManualParcelaDTO.setAnoReferencia(baixaAutomaticaDetalhe.getAnoMovimento());
    debitoManualParcelaDTO.setMesReferencia(baixaAutomaticaDetalhe.getMesMovimento());
    debitoManualIssDTO.getParcelas().add(debitoManualParcelaDTO);

    return geraDebitoService.geraDebitoManualIss(debitoManualIssDTO).stream().findFirst();
  }

  /**
   * Returns null for any registration type other than MOBILIARIO or AVULSO, which callers treat as
   * "no parameter".
   */
  private Long getParametroGuiaIss(TipoCadastro tipoCadastro) {
    if (TipoCadastro.MOBILIARIO.equals(tipoCadastro)) {
      return parametroGeralService.getParamValueAsLong(
          ParametroGeralEnum.GUIA_ISS_SIMPLES_ESTABELECIDO,
          ModuloEnum.MODULO_TRIBUTARIO.getValue());
    } else if (TipoCadastro.AVULSO.equals(tipoCadastro)) {
      return parametroGeralService.getParamValueAsLong(
          ParametroGeralEnum.GUIA_ISS_SIMPLES_NAO_ESTABELECIDO,
          ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }
    return null;
  }

  private Optional<DividaTributo> getDividaTributo(
      Long dividaId, BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
    // Debts are looked up per entity and exercise, so the same debt id can resolve differently
    // each year.
    var entidade = baixaAutomaticaDetalhe.getId().getEntidade();
    // A movement year later than the current exercise falls back to the current exercise; earlier
    // or equal years are used as they are.
    var exercicio =
        baixaAutomaticaDetalhe.getAnoMovimento() > exercicioService.getExercicio()
            ? exercicioService.getExercicio()
            : baixaAutomaticaDetalhe.getAnoMovimento();

    Divida divida =
        dividaService
            .findByEntidadeAndExercicioAndDivida(entidade, exercicio, dividaId)
            .orElseThrow(
                () ->
                    new EloValidationException(
                        String.format(
                            "Dívida %d não encontrada no exercício %d para entidade %d",
                            dividaId, exercicio, entidade)));

    // Only the first tribute flagged as default revenue counts; an empty Optional means the debt
    // has none.
    return divida.getTributos().stream().filter(DividaTributo::getReceitaPadrao).findFirst();
  }
}
