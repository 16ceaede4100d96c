/*
 * Turns one imported Sanepar batch item into a manual debt and then a payment slip (boleto),
 * recording each outcome on the item itself. gerarDebitoEBoleto runs debt creation first. Boleto
 * creation then runs only if the item holds a debt, either one just created or one it already had.
 * Each stage catches its own exceptions and writes an error status and message to the item instead
 * of rethrowing. The debt is built from the configuration for the batch's launch year, the
 * matricula's cadastro, the default correction form and the next sub-debt number, and both stages
 * flush the EntityManager after generating.
 */
package br.com.ralronex.tributos.service.sanepar;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.domain.sanepar.BaixaSaneparItem;
import br.com.ralronex.tributos.domain.sanepar.SaneparConfiguracao;
import br.com.ralronex.tributos.domain.sanepar.SaneparMatricula;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoManualDTO;
import br.com.ralronex.tributos.dto.DebitoManualParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoManualTributoDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.enums.sanepar.SituacaoItemSanepar;
import br.com.ralronex.tributos.params.NextSubdividaValueParams;
import br.com.ralronex.tributos.service.DebitoService;
import br.com.ralronex.tributos.service.FormaCorrecaoService;
import br.com.ralronex.tributos.service.GeraBoletoService;
import br.com.ralronex.tributos.service.GeraDebitoService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
@Slf4j
public class GeracaoDebitoBoletoSaneparService {

    private final GeraDebitoService geraDebitoService;
    private final DebitoService debitoService;
    private final GeraBoletoService geraBoletoService;
    private final SaneparConfiguracaoService saneparConfiguracaoService;
    private final SaneparMatriculaService saneparMatriculaService;
    private final FormaCorrecaoService formaCorrecaoService;
    private final EntityManager entityManager;
    private final VerificacaoSaneparService verificacaoSaneparService;

    /**
     * Filled with "Débito" or "Boleto", giving for example "Débito Gerado"; the error template
     * takes the lowercase stage name plus the exception message.
     */
    private final String SUCCESS_MESSAGE_TEMPLATE = "%s Gerado";
    private final String ERROR_MESSAGE_TEMPLATE = "Erro ao gerar %s. Erro: %s";

    /**
     * The item is changed in place and nothing in this class saves it, so persisting the new
     * status, message, debt and boleto is up to the caller.
     */
    public void gerarDebitoEBoleto(BaixaSaneparItem item) {
        geraNovoDebito(item);
        if (temDebitoGerado(item)) geraNovoBoleto(item);
    }

    private void geraNovoDebito(BaixaSaneparItem item) {
        // Skips items whose status forbids debt generation or that already carry a debt, so
        // running again does not create a second debt; a null from permiteGerarDebito is not FALSE
        // and therefore counts as allowed.
        if (Boolean.FALSE.equals(item.getSituacao().permiteGerarDebito()) || item.getDebito() != null) return;

        try {
            log.debug("Gerando débito para o registro: Lote: [{}] Matrícula: [{}] Linha: [{}]", item.getBaixa().getId(), item.getMatricula(), item.getLinha());
            Debito debito = novoDebito(item);
            atualizaItemComDebitoGerado(item, debito);
        } catch (Exception e) {
            log.error("Erro ao gerar débito para o registro: Lote: [{}] Matrícula: [{}] Linha: [{}]. Erro: [{}] ", item.getBaixa().getId(), item.getMatricula(), item.getLinha(), e.getMessage(), e);
            // Clearing the debt here makes temDebitoGerado false, so no boleto is attempted for a
            // failed item.
            atualizaItemComErroNaGeracaoDeDebito(item, e);
        }
    }

    /**
     * The batch launch year selects the configuration, e.g. a launch date of 2023-05-10 calls
     * getConfiguracao(2023L). The flush pushes pending changes before the new debt is read back by
     * the returned id.
     */
    private Debito novoDebito(BaixaSaneparItem item) {
        SaneparConfiguracao configuracao = saneparConfiguracaoService.getConfiguracao((long) item.getBaixa().getDataLancamento().getYear());
        List<DebitoManualParcelaDTO> parcelas = geraParcelasDTO(item);
        List<DebitoManualTributoDTO> tributos = geraTributosDTO(item, configuracao);
        DebitoManualDTO dto = geraDebitoDTO(item, configuracao);
        dto.setParcelas(parcelas);
        dto.setTributos(tributos);
        dto.setUsuario(item.getBaixa().getUsuario());
        DebitoIdDTO idDTO = geraDebitoService.geraDebitoManualSanepar(dto);
        entityManager.flush();
        return debitoService.findOne(idDTO.getIdDebito());
    }

    /**
     * Builds exactly one parcel, number 1, for the full item value, due on the launch date; the
     * reference period comes from that date, so 2023-05-10 gives month 5 and year 2023.
     */
    private List<DebitoManualParcelaDTO> geraParcelasDTO(BaixaSaneparItem item) {
        DebitoManualParcelaDTO parcela = new DebitoManualParcelaDTO();
        parcela.setParcela(1L);
        parcela.setSituacao(1L);
        parcela.setSituacaoLegal(Long.valueOf(SituacaoLegal.NO_EXERCICIO.getCodigo()));
        parcela.setValor(item.getValor());
        parcela.setDataVencimento(item.getBaixa().getDataLancamento());
        parcela.setDataSituacao(item.getBaixa().getDataLancamento());
        parcela.setMesReferencia(Long.valueOf(item.getBaixa().getDataLancamento().getMonth().getValue()));
        parcela.setAnoReferencia(Long.valueOf(item.getBaixa().getDataLancamento().getYear()));

        parcela.setObservacao(String.format("Parcela gerada para %s do lote de Importação Sanepar %s, matrícula %s, linha %s",
                item.getBaixa().getTipo().getDescricao().toLowerCase(), item.getBaixa().getId(), item.getMatricula(), item.getLinha()));

        return List.of(parcela);
    }

    /**
     * One tribute at order 1 carrying the full item value, so it matches the single parcel; the
     * tribute code is chosen by the batch type in the configuration.
     */
    private List<DebitoManualTributoDTO> geraTributosDTO(BaixaSaneparItem item, SaneparConfiguracao configuracao) {
        String tributoConfigurado = configuracao.getTributo(item.getBaixa().getTipo()).getTributo();
        DebitoManualTributoDTO tributo = new DebitoManualTributoDTO();
        tributo.setOrdem(1L);
        tributo.setTributo(tributoConfigurado);
        tributo.setValorTributo(item.getValor());
        return List.of(tributo);
    }

    /**
     * getMatricula runs the full validation first and throws on any inconsistency, which
     * geraNovoDebito records as a debt error. The exercise comes from the launch year, while
     * sub-debt and correction form use the configuration's exercise; launch and inclusion dates
     * are both the batch launch date.
     */
    private DebitoManualDTO geraDebitoDTO(BaixaSaneparItem item, SaneparConfiguracao configuracao) {
        Long dividaConfigurada = configuracao.getDivida(item.getBaixa().getTipo()).getDivida();
        SaneparMatricula matricula = getMatricula(item);
        CadastroGeral cadastroGeral = matricula.getCadastroGeral();
        FormaCorrecao formaCorrecao = getFormaCorrecao(dividaConfigurada, configuracao);
        Long subDivida = getSubDivida(cadastroGeral, configuracao, dividaConfigurada);

        String observacao = String.format("Débito gerado para %s por meio do lote de Importação Sanepar %s, matrícula %s, linha %s",
                item.getBaixa().getTipo().getDescricao().toLowerCase(), item.getBaixa().getId(), item.getMatricula(), item.getLinha());

        DebitoManualDTO debito = new DebitoManualDTO();
        debito.setExercicio(Long.valueOf(item.getBaixa().getDataLancamento().getYear()));
        debito.setTipoCadastro(cadastroGeral.getTipoCadastro());
        debito.setCadastroGeral(cadastroGeral.getCadastroGeral());
        debito.setDivida(dividaConfigurada);
        debito.setSubDivida(subDivida);
        debito.setDataLancamento(item.getBaixa().getDataLancamento());
        debito.setDataInclusao(item.getBaixa().getDataLancamento());
        debito.setFormaCorrecao(formaCorrecao.getId());
        debito.setObservacao(observacao);
        debito.setPrograma("BaixaSanepar");
        return debito;
    }

    /**
     * The debt is read before the status check; temDebitoGerado in the caller ensures it is not
     * null, and a null permiteGerarBoleto counts as allowed.
     */
    private void geraNovoBoleto(BaixaSaneparItem item) {
        Debito debito = item.getDebito();

        if (Boolean.FALSE.equals(item.getSituacao().permiteGerarBoleto())) return;

        try {
            log.debug("Gerando boleto do Débito: [{}] Lote: [{}] Matrícula: [{}] Linha: [{}] ", debito.getId(), item.getBaixa().getId(), item.getMatricula(), item.getLinha());
            Bloqueto boleto = novoBoleto(item);
            atualizaItemComBoletoGerado(item, boleto);
        } catch (Exception e) {
            log.error("Erro ao gerar boleto do Débito: [{}] Lote: [{}] Matrícula: [{}] Linha: [{}]. Erro: [{}]  ", debito.getId(), item.getBaixa().getId(), item.getMatricula(), item.getLinha(), e.getMessage(), e);
            // Only the boleto is cleared on failure; the item keeps its debt and parcel, so a
            // later run can retry just the boleto.
            atualizaItemComErroNaGeracaoDeBoleto(item, e);
        }
    }

    /**
     * The boleto covers only the debt's last parcel and is issued for the debt's own exercise.
     * Only the first returned Bloqueto is kept; an empty result makes get(0) throw, which is
     * recorded as a boleto error.
     */
    private Bloqueto novoBoleto(BaixaSaneparItem item) {
        Debito debito = item.getDebito();
        GeraBoletoDTO dto = new GeraBoletoDTO();
        dto.setTipoBoleto(TipoBloqueto.PARCELADO);
        dto.setOrigemEmissao(OrigemEmissao.AISE);
        dto.setDebitos(Collections.singletonList(DebitoParcelaDTO.fromUltimaParcelaDebito(debito)));
        dto.setDataReferencia(item.getBaixa().getDataLancamento());
        dto.setUsuario(item.getBaixa().getUsuario());
        dto.setExercicio(debito.getExercicio());
        dto.setObservacao(String.format("Boleto referente ao débito %s para %s do lote de Importação Sanepar %s, matrícula %s, linha %s",
                debito.getId(), item.getBaixa().getTipo().getDescricao(), item.getBaixa().getId(), item.getMatricula(), item.getLinha()));
        dto.setUsaExercicioEspecificado(Boolean.TRUE);

        Bloqueto boleto = geraBoletoService.geraBoletoSanepar(dto).get(0);
        entityManager.flush();
        return boleto;
    }

    /**
     * Validation guarantees the matricula is registered and not duplicated, so the first element
     * of the lookup is the only match.
     */
    private SaneparMatricula getMatricula(BaixaSaneparItem item) {
        verificacaoSaneparService.validate(item);
        List<SaneparMatricula> matriculas = saneparMatriculaService.findAllByMatricula(item.getMatricula());
        return matriculas.get(0);
    }

    private FormaCorrecao getFormaCorrecao(Long idDivida, SaneparConfiguracao configuracao) {
        return formaCorrecaoService.getFormaCorrecaoPadrao(idDivida, configuracao.getEntidade(), configuracao.getExercicio());
    }

    /**
     * Asks the debt service for the next sub-debt number for this cadastro type, cadastro,
     * configured exercise and debt code.
     */
    private Long getSubDivida(CadastroGeral cadastroGeral, SaneparConfiguracao configuracao, Long dividaConfigurada) {
        NextSubdividaValueParams params = NextSubdividaValueParams.of(cadastroGeral.getTipoCadastro().getValue(), cadastroGeral.getCadastroGeral(), configuracao.getExercicio(), dividaConfigurada);
        return debitoService.getNextValueSubdivida(params);
    }

    /**
     * The parcel number stored on the item is taken from the reloaded debt.
     */
    private void atualizaItemComDebitoGerado(BaixaSaneparItem item, Debito debito) {
        item.setDebito(debito);
        item.setParcela(debito.getNumeroParcela());
        item.setSituacao(SituacaoItemSanepar.DEBITO_GERADO);
        item.setMensagem(String.format(SUCCESS_MESSAGE_TEMPLATE, "Débito"));
    }

    private void atualizaItemComErroNaGeracaoDeDebito(BaixaSaneparItem item, Exception exception) {
        item.setDebito(null);
        item.setParcela(null);
        item.setSituacao(SituacaoItemSanepar.ERRO_GERACAO_DEBITO);
        item.setMensagem(String.format(ERROR_MESSAGE_TEMPLATE, "débito", exception.getMessage()));
    }

    private void atualizaItemComBoletoGerado(BaixaSaneparItem item, Bloqueto boleto) {
        item.setBoleto(boleto);
        item.setSituacao(SituacaoItemSanepar.BOLETO_GERADO);
        item.setMensagem(String.format(SUCCESS_MESSAGE_TEMPLATE, "Boleto"));
    }

    private void atualizaItemComErroNaGeracaoDeBoleto(BaixaSaneparItem item, Exception exception) {
        item.setBoleto(null);
        item.setSituacao(SituacaoItemSanepar.ERRO_GERACAO_BOLETO);
        item.setMensagem(String.format(ERROR_MESSAGE_TEMPLATE, "boleto", exception.getMessage()));
    }

    private boolean temDebitoGerado(BaixaSaneparItem item) {
        return !Objects.isNull(item.getDebito());
    }

}
