package br.com.ralronex.tributos.service.sanepar;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.BoletoDebito;
import br.com.ralronex.tributos.domain.BoletoDebitoID;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.sanepar.BaixaSaneparItem;
import br.com.ralronex.tributos.enums.sanepar.SituacaoItemSanepar;
import br.com.ralronex.tributos.service.BloquetoService;
import br.com.ralronex.tributos.service.DebitoParcelaService;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Processing of a line of a Sanepar write-off lot: the debit and its boleto are generated for the
 * cadastro of the matrícula, and then, since Sanepar already collected the amount on its bills,
 * the boleto is settled. Each step that fails leaves its error situation on the item and a later
 * run resumes from it.
 */
@RequiredArgsConstructor
@Service
@Slf4j
public class ProcessamentoSaneparService {

    private static final String SUCCESS_MESSAGE = "Pago";
    private static final String ERROR_MESSAGE_TEMPLATE = "Erro ao gerar pagamento. Erro: %s";

    private final GeracaoDebitoBoletoSaneparService geracaoDebitoBoletoSaneparService;
    private final DebitoParcelaService debitoParcelaService;
    private final BloquetoService bloquetoService;

    /**
     * Works on the item in place; the caller saves it.
     */
    public void processarBaixaBatch(BaixaSaneparItem item) {
        geracaoDebitoBoletoSaneparService.gerarDebitoEBoleto(item);
        if (Objects.nonNull(item.getSituacao()) && item.getSituacao().permiteBaixa()) {
            baixarBoleto(item);
        }
    }

    private void baixarBoleto(BaixaSaneparItem item) {
        Bloqueto boleto = item.getBoleto();
        try {
            log.debug("Baixando boleto: [{}] Lote: [{}] Matrícula: [{}] Linha: [{}]", boleto.getId(), item.getBaixa().getId(), item.getMatricula(), item.getLinha());
            boleto.getDebitos().stream()
                    .map(BoletoDebito::getId)
                    .map(BoletoDebitoID::getDebitoParcelaTributo)
                    .map(DebitoParcelaTributo::getDebitoParcela)
                    .distinct()
                    .forEach(debitoParcelaService::pagarParcela);
            boleto.setPago(Boolean.TRUE);
            bloquetoService.save(boleto);
            item.setSituacao(SituacaoItemSanepar.PAGO);
            item.setMensagem(SUCCESS_MESSAGE);
        } catch (Exception e) {
            log.error("Erro ao baixar boleto do registro: Lote: [{}] Matrícula: [{}] Linha: [{}]. Erro: [{}]", item.getBaixa().getId(), item.getMatricula(), item.getLinha(), e.getMessage(), e);
            item.setSituacao(SituacaoItemSanepar.ERRO_GERACAO_PAGAMENTO);
            item.setMensagem(String.format(ERROR_MESSAGE_TEMPLATE, e.getMessage()));
        }
    }
}
