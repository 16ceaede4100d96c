package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.RecordNotFoundException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagem;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagemEnum;

import org.springframework.stereotype.Service;

@Service
public class TipoMensagemService extends CrudService<TipoMensagem, Long> {

    /**
     * O tipo de mensagem gravado com o código da constante; sem ele a baixa não tem como
     * classificar o item, por isso a ausência é erro.
     */
    public TipoMensagem findTipoMensagem(TipoMensagemEnum tipoMensagemEnum) {
        return findById(tipoMensagemEnum.getValue())
                .orElseThrow(() -> new RecordNotFoundException(String.format(
                        "Tipo de mensagem %d (%s) não encontrado.", tipoMensagemEnum.getValue(), tipoMensagemEnum.name())));
    }
}
