package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.ImobiliarioItbi;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.PagamentoDebito;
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

    public TransferenciaItbiService(ItbiService itbiService, AiseItbiService aiseItbiService) {
        this.itbiService = itbiService;
        this.aiseItbiService = aiseItbiService;
    }

    /**
     * Para cada débito quitado pelo pagamento que é a guia de um ITBI com transferência automática
     * aguardando transferência, pede a transferência ao AISE e marca o ITBI como transferido. Um
     * débito com parcelas ainda não pagas não transfere.
     */
    public void validaTransferenciaItbi(Pagamento pagamento) {
        String usuario = Optional.ofNullable(StringUtils.trimToNull(UsuarioUtils.getUsuarioAise())).orElse(pagamento.getUsuario());
        pagamento.getPagamentoBoleto().getPagamentosDebito().stream()
                .map(PagamentoDebito::getId)
                .map(id -> id.getDebitoParcelaTributo().getDebitoParcela().getDebito())
                .distinct()
                .filter(this::isQuitado)
                .forEach(debito -> {
                    ImobiliarioItbi itbi = itbiService.findImobiliarioItbiByDebito(DebitoIdDTO.from(debito));
                    if (Objects.nonNull(itbi)) {
                        aiseItbiService.transferir(itbi.getId(), usuario);
                        itbiService.atualizaSituacaoItbiParaTransferido(itbi);
                    }
                });
    }

    private boolean isQuitado(Debito debito) {
        return !debito.getParcelas().isEmpty() && debito.getParcelas().stream()
                .map(DebitoParcela::getSituacaoDebito)
                .allMatch(situacao -> Objects.nonNull(situacao) && Boolean.TRUE.equals(situacao.isPago()));
    }
}
