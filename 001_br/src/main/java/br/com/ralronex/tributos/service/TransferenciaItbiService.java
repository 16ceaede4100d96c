package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.ImobiliarioItbi;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.service.ws.AiseItbiService;
import br.com.ralronex.tributos.util.UsuarioUtils;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Transferência automática do imóvel ao quitar a guia de ITBI.
 */
@Service
public class TransferenciaItbiService {

    private final ItbiService itbiService;
    private final AiseItbiService aiseItbiService;
    private final PagamentoService pagamentoService;
    private final DebitoParcelaService debitoParcelaService;

    public TransferenciaItbiService(ItbiService itbiService, AiseItbiService aiseItbiService,
                                    PagamentoService pagamentoService, DebitoParcelaService debitoParcelaService) {
        this.itbiService = itbiService;
        this.aiseItbiService = aiseItbiService;
        this.pagamentoService = pagamentoService;
        this.debitoParcelaService = debitoParcelaService;
    }

    /**
     * Para cada débito quitado pelo pagamento que é a guia de um ITBI com transferência automática
     * aguardando transferência, pede a transferência ao AISE e marca o ITBI como transferido. Um
     * débito com parcelas ainda não pagas não transfere.
     */
    public void validaTransferenciaItbi(Pagamento pagamento) {
        String usuario = Optional.ofNullable(StringUtils.trimToNull(UsuarioUtils.getUsuarioAise())).orElse(pagamento.getUsuario());
        // Read by query: the payment of a baixa automática comes from its own (REQUIRES_NEW)
        // transaction, so its debts' lazy collections can no longer be loaded here.
        pagamentoService.findIdDebitoItbiListByPagamento(pagamento).stream()
                .filter(this::isQuitado)
                .forEach(debito -> {
                    ImobiliarioItbi itbi = itbiService.findImobiliarioItbiByDebito(debito);
                    if (Objects.nonNull(itbi)) {
                        aiseItbiService.transferir(itbi.getId(), usuario);
                        itbiService.atualizaSituacaoItbiParaTransferido(itbi);
                    }
                });
    }

    private boolean isQuitado(DebitoIdDTO debito) {
        return debitoParcelaService.findByDebitoAndAberto(debito.getEntidade(), debito.getExercicio(), debito.getTipoCadastro(),
                debito.getCadastroGeral(), debito.getDivida(), debito.getSubDivida()).isEmpty();
    }
}
