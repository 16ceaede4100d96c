/*
 * Records a manual batch of boleto payments. salvarPagamentoLote rejects an empty boleto list,
 * validates the day's movement record for the entity and date, then loads and checks every boleto
 * before it creates an open manual batch, generates one payment per boleto and closes the batch,
 * all inside one transaction. The other public methods are these steps on their own. Validation
 * comes before any save, so a rejected boleto stops the request before a batch is written.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.MovimentacaoDiariaId;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.movimentacaodiaria.MovimentacaoDiaria;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.domain.pagamento.SituacaoPagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.TipoPagamentoLote;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteManualDTO;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PagamentoLoteManualService {

    private final PagamentoLoteService pagamentoLoteService;
    private final MovimentacaoDiariaService movimentacaoDiariaService;
    private final ValidaDataMovimentacaoService validaDataMovimentacaoService;
    private final PagamentoService pagamentoService;
    private final BloquetoService boletoService;
    private final ConvenioService convenioService;
    private final TransferenciaItbiService transferenciaItbiService;
    private final ParcelamentoService parcelamentoService;
    private final ProtestoService protestoService;

    /**
     * The order matters: the movement and boleto checks run before createPagamentoLote saves
     * anything, and fecharLote runs only after every payment has been generated.
     */
    @Transactional
    public PagamentoLoteDTO salvarPagamentoLote(PagamentoLoteManualDTO lote) {
        // A null boleto list fails here with a NullPointerException rather than this message.
        if (lote.getBoletos().isEmpty()) {
            throw new EloValidationException("Lote pagamento deve possuir pelo menos um boleto.");
        }

        validaMovimentacaoDiaria(lote);
        List<Bloqueto> boletos = validaBoletos(lote);

        PagamentoLote pagamentoLote = createPagamentoLote(lote);
        geraPagamentos(pagamentoLote, boletos, Boolean.TRUE);
        return PagamentoLoteDTO.of(pagamentoLoteService.fecharLote(pagamentoLote));
    }

    public void validaMovimentacaoDiaria(PagamentoLoteManualDTO lote) {
        // The movement record is found or created for the entity and movement date, so a missing
        // record is created first and then checked by verificaMovimentacaoDiaria.
        MovimentacaoDiariaId movimentacaoDiariaId = new MovimentacaoDiariaId();
        movimentacaoDiariaId.setEntidade(lote.getEntidade());
        movimentacaoDiariaId.setData(lote.getDataMovimento());
        MovimentacaoDiaria movimentacaoDiaria = movimentacaoDiariaService.findOrCreateMovimentacaoDiaria(movimentacaoDiariaId);
        validaDataMovimentacaoService.verificaMovimentacaoDiaria(movimentacaoDiaria.getId());
    }

    public List<Pagamento> geraPagamentos(PagamentoLote pagamentoLote, List<Bloqueto> boletos,
            Boolean acrescimoPagamento) {
        // For each boleto, in list order: create the manual payment, run the ITBI transfer check,
        // settle any installment contract, then constitute the payment's debts; the first
        // exception stops the rest.
        return boletos.stream().map(boleto -> {
            Pagamento pagamento = pagamentoService.geraPagamentoBaixaManual(pagamentoLote, boleto, acrescimoPagamento);
            transferenciaItbiService.validaTransferenciaItbi(pagamento);
            parcelamentoService.quitarContratoParcelamento(pagamento);
            pagamentoService.constituirDebitosDoPagamento(pagamento);
            return pagamento;
        }).collect(Collectors.toList());
    }

    public PagamentoLote createPagamentoLote(PagamentoLoteManualDTO lote) {
        // A convenio id with no record is rejected before the batch is built.
        Convenio convenio = convenioService.findById(lote.getConvenio())
                .orElseThrow(() -> new EloValidationException("Convênio não encontrado."));

        PagamentoLoteId id = new PagamentoLoteId();
        id.setEntidade(lote.getEntidade());
        // The batch's fiscal year is the year of the movement date, not of the credit or batch
        // date.
        id.setExercicio((long) lote.getDataMovimento().getYear());

        PagamentoLote pagamentoLote = new PagamentoLote();
        pagamentoLote.setId(id);
        pagamentoLote.setDataMovimento(lote.getDataMovimento());
        pagamentoLote.setDataCredito(lote.getDataCredito());
        pagamentoLote.setDataLote(lote.getDataLote());
        pagamentoLote.setSituacao(SituacaoPagamentoLote.ABERTO);
        pagamentoLote.setTipo(TipoPagamentoLote.MANUAL);
        pagamentoLote.setConvenio(convenio);
        // The bank account and bank are copied from the convenio, not taken from the request.
        pagamentoLote.setContaBancaria(convenio.getContaBancaria());
        pagamentoLote.setBanco(convenio.getBanco());
        pagamentoLote.setObservacao(lote.getObservacao());
        // The batch is saved as ABERTO and MANUAL, and the saved instance is the one returned for
        // payment generation.
        return pagamentoLoteService.save(pagamentoLote, null);
    }

    private List<Bloqueto> validaBoletos(PagamentoLoteManualDTO lote) {
        return lote.getBoletos().stream()
                .map(boletoDTO -> {
                    Bloqueto boleto = boletoService.findById(boletoDTO.getId())
                            .orElseThrow(() -> new EloValidationException("Boleto não encontrado."));

                    // A boleto already paid, or with a paid installment, is rejected first;
                    // otherwise a movement date after the due date is rejected, while a due date
                    // on the movement date itself passes because isAfter is strict.
                    if (boleto.getPago() || boleto.validaSeBoletoComParcelaPaga()) {
                        throw new EloValidationException(
                                String.format("Boleto %d/%d pago ou com parcelas pagas.",
                                        boleto.getBloqueto(), boleto.getExercicioBloqueto()));
                    } else if (lote.getDataMovimento().isAfter(boleto.getDataVencimento())) {
                        throw new EloValidationException(
                                String.format("Boleto %d/%d vencido em relação a Data Movimento.",
                                        boleto.getBloqueto(), boleto.getExercicioBloqueto()));
                    }

                    // The protest check runs only on boletos that passed both checks above;
                    // boletos are checked in list order and the first failure aborts the rest.
                    protestoService.validaDebitoProtestado(boleto.getDebitos());
                    return boleto;
                })
                .collect(Collectors.toList());
    }

}
