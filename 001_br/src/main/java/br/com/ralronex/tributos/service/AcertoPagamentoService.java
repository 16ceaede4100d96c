/*
 * Ties a wrongly applied payment to its replacements: the origin payment is loaded and checked,
 * the target boletos are checked, and only then is the origin reversed. After that a manual lote
 * is opened, paid and closed. One AcertoPagamento item per new payment links it to the origin.
 * Reversing an acerto walks those items the other way: it reverses the new payments and
 * rehabilitates the origin's open reversal. Both flows run in one transaction, so a failure in any
 * delegated step rolls back the whole operation.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RecordNotFoundException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.AcertoPagamento;
import br.com.ralronex.tributos.domain.AcertoPagamentoItem;
import br.com.ralronex.tributos.domain.AcertoPagamentoItemId;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.EstornoPagamento;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.PagamentoId;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.dto.BoletoDTO;
import br.com.ralronex.tributos.dto.pagamento.AcertoPagamentoNovoDTO;
import br.com.ralronex.tributos.dto.pagamento.AcertoPagamentoResponseDTO;
import br.com.ralronex.tributos.dto.pagamento.EstornoPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.EstornoPagamentoItemSelecionadoDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteManualDTO;
import br.com.ralronex.tributos.dto.pagamento.ReabilitacaoEstornoPagamentoDTO;
import br.com.ralronex.tributos.util.UsuarioUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Acerto de pagamento: um pagamento feito no boleto errado é estornado e o valor é baixado nos
 * boletos certos, num lote manual. O estorno do acerto desfaz as duas pontas: estorna os
 * pagamentos novos e reabilita o pagamento de origem.
 */
@Service
public class AcertoPagamentoService extends CrudService<AcertoPagamento, Long> {

    /**
     * Column limits applied with StringUtils.left before saving; longer values are cut, not
     * rejected.
     */
    private static final int TAMANHO_USUARIO = 15;
    private static final int TAMANHO_OBSERVACAO = 400;

    private final PagamentoService pagamentoService;
    private final BloquetoService bloquetoService;
    private final EstornoPagamentoService estornoPagamentoService;
    private final PagamentoLoteManualService pagamentoLoteManualService;
    private final PagamentoLoteService pagamentoLoteService;

    public AcertoPagamentoService(PagamentoService pagamentoService,
                                  BloquetoService bloquetoService,
                                  EstornoPagamentoService estornoPagamentoService,
                                  PagamentoLoteManualService pagamentoLoteManualService,
                                  PagamentoLoteService pagamentoLoteService) {
        this.pagamentoService = pagamentoService;
        this.bloquetoService = bloquetoService;
        this.estornoPagamentoService = estornoPagamentoService;
        this.pagamentoLoteManualService = pagamentoLoteManualService;
        this.pagamentoLoteService = pagamentoLoteService;
    }

    /**
     * Estorna o pagamento de origem e paga os boletos informados num lote manual do convênio,
     * na data de movimento informada; um item do acerto liga a origem a cada pagamento novo.
     */
    @Transactional
    public AcertoPagamentoResponseDTO salvarAcertoPagamento(AcertoPagamentoNovoDTO novoPagamento) {
        // The origin payment's composite key is entidade, exercicio and payment number, all taken
        // from the request.
        PagamentoId idOrigem = new PagamentoId();
        idOrigem.setEntidade(novoPagamento.getEntidade());
        idOrigem.setExercicioPagamento(novoPagamento.getExercicio());
        idOrigem.setPagamento(novoPagamento.getPagamentoOrigem());
        Pagamento origem = pagamentoService.findById(idOrigem)
                .orElseThrow(() -> new EloValidationException(String.format("Pagamento de origem %d/%d não encontrado.",
                        novoPagamento.getPagamentoOrigem(), novoPagamento.getExercicio())));
        // An origin already reversed cannot be reversed again, so the acerto stops here before any
        // change is made.
        if (Boolean.TRUE.equals(origem.validatePagamentoEstornado())) {
            throw new EloValidationException(String.format("O pagamento de origem %d/%d já está estornado.",
                    novoPagamento.getPagamentoOrigem(), novoPagamento.getExercicio()));
        }

        // Every boleto is resolved and checked before the origin is reversed; one missing or
        // already paid boleto aborts the whole acerto.
        List<Bloqueto> boletos = novoPagamento.getBoletos().stream()
                .map(this::findBoletoParaPagar)
                .collect(Collectors.toList());

        // Only the date part of dataMovimento is kept; without it today's date is used, and it
        // also defaults the credit and lote dates.
        LocalDate dataMovimento = Optional.ofNullable(novoPagamento.getDataMovimento())
                .map(LocalDateTime::toLocalDate)
                .orElseGet(LocalDate::now);
        String observacao = String.format("Acerto do pagamento %d/%d", idOrigem.getPagamento(), idOrigem.getExercicioPagamento());

        // The origin is reversed first, with the same date and observation that the new lote will
        // carry.
        estornoPagamentoService.estornarPagamento(estornoDe(List.of(origem), dataMovimento, observacao));

        PagamentoLoteManualDTO loteManual = new PagamentoLoteManualDTO();
        loteManual.setEntidade(novoPagamento.getEntidade());
        // The lote's exercicio follows the movement date's year, not the origin payment's
        // exercicio.
        loteManual.setExercicio((long) dataMovimento.getYear());
        loteManual.setConvenio(novoPagamento.getConvenio());
        loteManual.setDataMovimento(dataMovimento);
        loteManual.setDataCredito(Optional.ofNullable(novoPagamento.getDataCredito()).map(LocalDateTime::toLocalDate).orElse(dataMovimento));
        loteManual.setDataLote(Optional.ofNullable(novoPagamento.getDataLote()).map(LocalDateTime::toLocalDate).orElse(dataMovimento));
        loteManual.setObservacao(observacao);
        // The daily-movement check runs before the lote is created, so a rejected day leaves no
        // lote behind in this transaction.
        pagamentoLoteManualService.validaMovimentacaoDiaria(loteManual);
        PagamentoLote lote = pagamentoLoteManualService.createPagamentoLote(loteManual);
        List<Pagamento> novos = pagamentoLoteManualService.geraPagamentos(lote, boletos, Boolean.FALSE);
        // The lote is closed right after its payments are generated; the acerto is recorded only
        // after that.
        pagamentoLoteService.fecharLote(lote);

        AcertoPagamento acerto = new AcertoPagamento();
        acerto.setDataAcerto(LocalDateTime.now());
        acerto.setUsuario(StringUtils.left(UsuarioUtils.getUsuarioAise(), TAMANHO_USUARIO));
        acerto.setObservacao(StringUtils.left(observacao, TAMANHO_OBSERVACAO));
        acerto.setEstornado(Boolean.FALSE);
        // Sequence numbers start at 1 and grow per new payment. Three new payments give items 1, 2
        // and 3, all pointing at the same origin.
        long sequencia = 1;
        for (Pagamento novo : novos) {
            AcertoPagamentoItemId itemId = new AcertoPagamentoItemId();
            itemId.setAcertoPagamento(acerto);
            itemId.setSequencia(sequencia++);
            AcertoPagamentoItem item = new AcertoPagamentoItem();
            item.setId(itemId);
            item.setPagamentoOrigem(origem);
            item.setPagamentoNovo(novo);
            acerto.getAcertoPagamentoItemList().add(item);
        }
        return AcertoPagamentoResponseDTO.of(save(acerto, null));
    }

    /**
     * Estorna os pagamentos novos do acerto e reabilita o pagamento de origem.
     */
    @Transactional
    public AcertoPagamento estornoAcerto(Long id) {
        AcertoPagamento acerto = findById(id)
                .orElseThrow(() -> new RecordNotFoundException(String.format("Não encontrado Acerto de Pagamento com %d", id)));
        // A reversed acerto cannot be reversed twice; the flag is set only at the end of this
        // method.
        if (Boolean.TRUE.equals(acerto.getEstornado())) {
            throw new EloValidationException(String.format("O acerto de pagamento %d já está estornado.", id));
        }
        LocalDate hoje = LocalDate.now();
        String motivo = String.format("Estorno do acerto de pagamento %d", id);

        // Duplicate and null new payments are dropped, so each payment is listed once in the
        // reversal request.
        List<Pagamento> novos = acerto.getAcertoPagamentoItemList().stream()
                .map(AcertoPagamentoItem::getPagamentoNovo)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        // The reversal service is called only when there is something to reverse.
        if (!novos.isEmpty()) {
            estornoPagamentoService.estornarPagamento(estornoDe(novos, hoje, motivo));
        }

        // Each distinct origin gets its latest non-rehabilitated reversal rehabilitated; an origin
        // with no such reversal is left untouched.
        acerto.getAcertoPagamentoItemList().stream()
                .map(AcertoPagamentoItem::getPagamentoOrigem)
                .filter(Objects::nonNull)
                .distinct()
                .forEach(origem -> findEstornoNaoReabilitado(origem).ifPresent(estorno -> {
                    ReabilitacaoEstornoPagamentoDTO reabilitacao = new ReabilitacaoEstornoPagamentoDTO();
                    reabilitacao.setData(hoje);
                    reabilitacao.setMotivo(motivo);
                    estornoPagamentoService.reabilitarEstorno(estorno.getId(), reabilitacao);
                }));

        acerto.setEstornado(Boolean.TRUE);
        return save(acerto, null);
    }

    /**
     * Rejects a boleto that is marked paid or that has a paid parcela, since paying it again would
     * duplicate the payment.
     */
    private Bloqueto findBoletoParaPagar(BoletoDTO boletoDTO) {
        Bloqueto boleto = bloquetoService.findById(boletoDTO.getId())
                .orElseThrow(() -> new EloValidationException("Boleto não encontrado."));
        if (Boolean.TRUE.equals(boleto.getPago()) || boleto.validaSeBoletoComParcelaPaga()) {
            throw new EloValidationException(String.format("Boleto %d/%d pago ou com parcelas pagas.",
                    boleto.getBloqueto(), boleto.getExercicioBloqueto()));
        }
        return boleto;
    }

    private EstornoPagamentoDTO estornoDe(List<Pagamento> pagamentos, LocalDate data, String motivo) {
        EstornoPagamentoDTO estorno = new EstornoPagamentoDTO();
        estorno.setData(data);
        estorno.setMotivoEstorno(motivo);
        estorno.setTodosSelecionados(Boolean.FALSE);
        pagamentos.forEach(pagamento -> {
            EstornoPagamentoItemSelecionadoDTO selecionado = new EstornoPagamentoItemSelecionadoDTO();
            selecionado.setEntidade(pagamento.getId().getEntidade());
            selecionado.setExercicio(pagamento.getId().getExercicioPagamento());
            selecionado.setPagamento(pagamento.getId().getPagamento());
            estorno.getSelecionados().add(selecionado);
        });
        return estorno;
    }

    /**
     * Picks the most recent reversal of the payment whose reabilitado is null or false, ordered by
     * dataEstorno descending and limited to one row. An empty Optional means nothing is left to
     * rehabilitate.
     */
    private Optional<EstornoPagamento> findEstornoNaoReabilitado(Pagamento pagamento) {
        return getEm().createQuery("select e from EstornoPagamento e "
                        + "where e.pagamento.id.entidade = :entidade "
                        + "and e.pagamento.id.exercicioPagamento = :exercicio "
                        + "and e.pagamento.id.pagamento = :pagamento "
                        + "and (e.reabilitado is null or e.reabilitado = :reabilitado) "
                        + "order by e.dataEstorno desc", EstornoPagamento.class)
                .setParameter("entidade", pagamento.getId().getEntidade())
                .setParameter("exercicio", pagamento.getId().getExercicioPagamento())
                .setParameter("pagamento", pagamento.getId().getPagamento())
                .setParameter("reabilitado", Boolean.FALSE)
                .setMaxResults(1)
                .getResultStream()
                .findFirst();
    }
}
