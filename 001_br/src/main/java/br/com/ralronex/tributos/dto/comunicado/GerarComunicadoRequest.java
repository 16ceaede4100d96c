/*
 * Carries the inputs of a manual notice-generation request as a mutable bean; Lombok's @Data
 * supplies getters, setters, equals, hashCode and toString, so callers fill and read each field by
 * name.
 */
package br.com.ralronex.tributos.dto.comunicado;

import br.com.ralronex.tributos.calculo.dto.CalculoGeracaoLoteFiltroDTO;
import br.com.ralronex.tributos.domain.TipoNotificacaoComunicado;
import br.com.ralronex.tributos.enums.comunicado.TipoComunicadoGeracaoManual;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

@Data
public class GerarComunicadoRequest {

    private LocalDate dataGeracao;
    private LocalDate dataValidade;
    private String usuario;
    private TipoNotificacaoComunicado tipoNotificacao;
    private String descricao;
    private List<CalculoGeracaoLoteFiltroDTO> filtrosCamposDinamicos;
    private TipoComunicadoGeracaoManual tipoComunicadoGeracaoManual;

}
