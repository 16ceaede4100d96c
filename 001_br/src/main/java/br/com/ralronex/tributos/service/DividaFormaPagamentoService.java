package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DividaFormaPagamento;
import br.com.ralronex.tributos.dto.DividaFormaPagamentoConvenioDTO;
import br.com.ralronex.tributos.repository.DividaFormaPagamentoRepository;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Formas de pagamento das dívidas (guias de recolhimento) por exercício.
 */
@Service
public class DividaFormaPagamentoService extends CrudService<DividaFormaPagamento, Long> {

    private final DividaFormaPagamentoRepository dividaFormaPagamentoRepository;

    public DividaFormaPagamentoService(DividaFormaPagamentoRepository dividaFormaPagamentoRepository) {
        this.dividaFormaPagamentoRepository = dividaFormaPagamentoRepository;
    }

    /**
     * A forma de pagamento da dívida no exercício, ou null quando a dívida não a tem.
     */
    public DividaFormaPagamento findByEntidadeAndExercicioAndDividaAndFormaPagamentoId(Long entidade, Long exercicio,
                                                                                       Long divida, Long formaPagamento) {
        return dividaFormaPagamentoRepository.findByEntidadeAndExercicioAndGuiaRecolhimentoAndFormaPagamentoId(
                entidade, exercicio, divida, formaPagamento);
    }

    /**
     * Para cada débito, a sua dívida, a forma de pagamento pedida quando a dívida a tem no
     * exercício (nula quando não tem) e o convênio do modelo de boleto dessa forma de pagamento.
     */
    public List<DividaFormaPagamentoConvenioDTO> findDividaFormaPagamentoByIdDebitoAndFormaPagamentoAndExercicio(
            List<Long> idsDebito, Long formaPagamento, Long exercicio) {
        if (idsDebito.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object[]> linhas = getEm().createQuery("select d.id, d.guiaRecolhimento, fp.id, c.convenio "
                        + "from Debito d "
                        + "left join DividaFormaPagamento dfp on dfp.entidade = d.entidade and dfp.exercicio = :exercicio "
                        + "and dfp.guiaRecolhimento = d.guiaRecolhimento and dfp.formaPagamento.id = :formaPagamento "
                        + "left join dfp.formaPagamento fp "
                        + "left join dfp.modeloBoleto mb "
                        + "left join mb.convenio c "
                        + "where d.id in :ids", Object[].class)
                .setParameter("exercicio", exercicio)
                .setParameter("formaPagamento", formaPagamento)
                .setParameter("ids", idsDebito)
                .getResultList();
        return linhas.stream()
                .map(linha -> new DividaFormaPagamentoConvenioDTO((Long) linha[0], (Long) linha[1], (Long) linha[2], (Long) linha[3]))
                .collect(Collectors.toList());
    }
}
