package br.com.ralronex.tributos.batch.baixaautomatica;

import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.service.BaixaAutomaticaDetalheService;
import br.com.ralronex.tributos.service.PagamentoLoteService;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.support.ListItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the ids of the sequences of the lote (parameters entidade, exercicio and lote) whose
 * situação allows a baixa, in file order. The lote checks baixarSequencia makes for every
 * sequence (lote open, file type with baixa) are made here first, so a lote that fails them stops
 * the step before any sequence is paid.
 */
@Component
@StepScope
public class BaixaAutomaticaBatchReader extends ListItemReader<BaixaAutomaticaDetalheId> {

    public BaixaAutomaticaBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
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
        pagamentoLote.verificaTipoDeArquivoRetorno();

        return baixaAutomaticaDetalheService.findByPagamentoLote(pagamentoLote)
                .stream()
                .filter(detalhe -> detalhe.getSituacao().permiteBaixa())
                .map(BaixaAutomaticaDetalhe::getId)
                .sorted(Comparator.comparing(BaixaAutomaticaDetalheId::getSequenciaArquivo))
                .collect(Collectors.toList());
    }
}
