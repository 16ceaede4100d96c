package br.com.ralronex.tributos.batch.descontobaixaautomatica;

import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagemEnum;
import br.com.ralronex.tributos.service.BaixaAutomaticaDetalheService;
import br.com.ralronex.tributos.service.PagamentoLoteService;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.support.ListItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the ids of the sequences of the lote (parameters entidade, exercicio and lote) left as
 * BOLETO_PAGO_A_MENOR by the verification, i.e. paid short by more than the convênio tolerance, in
 * file order. The lote must be open; concederDesconto checks each sequence again.
 */
@Component
@StepScope
public class DescontoBaixaAutomaticaBatchReader extends ListItemReader<BaixaAutomaticaDetalheId> {

    public DescontoBaixaAutomaticaBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                              PagamentoLoteService pagamentoLoteService,
                                              BaixaAutomaticaDetalheService baixaAutomaticaDetalheService) {
        super(findSequencias(jobParameters, pagamentoLoteService, baixaAutomaticaDetalheService));
    }

    private static List<BaixaAutomaticaDetalheId> findSequencias(Map<String, Object> jobParameters,
                                                                 PagamentoLoteService pagamentoLoteService,
                                                                 BaixaAutomaticaDetalheService baixaAutomaticaDetalheService) {
        PagamentoLote pagamentoLote = pagamentoLoteService.findByPagamentoLote(
                (Long) jobParameters.get("entidade"), (Long) jobParameters.get("exercicio"), (Long) jobParameters.get("lote"));
        pagamentoLote.verificaSituacaoLote();

        return baixaAutomaticaDetalheService.findByPagamentoLote(pagamentoLote)
                .stream()
                // Only the id of the (lazy) tipoMensagem is read, which needs no session.
                .filter(detalhe -> Objects.nonNull(detalhe.getTipoMensagem())
                        && TipoMensagemEnum.BOLETO_PAGO_A_MENOR.getCodigo().equals(detalhe.getTipoMensagem().getId()))
                .map(BaixaAutomaticaDetalhe::getId)
                .sorted(Comparator.comparing(BaixaAutomaticaDetalheId::getSequenciaArquivo))
                .collect(Collectors.toList());
    }
}
