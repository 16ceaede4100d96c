package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Feriado;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.MudancaMonetaria;
import br.com.ralronex.tributos.domain.Tributo;
import br.com.ralronex.tributos.dto.acrescimo.DividaFormaPagamentoDTO;
import br.com.ralronex.tributos.dto.acrescimo.EntidadeCorrecaoDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Listas de referência do cálculo de acréscimos, carregadas uma vez e reaproveitadas em vários
 * cálculos. Os caches de tributo e de dívida começam vazios e se enchem ao longo dos cálculos que
 * usam esta instância.
 */
@Getter
public class ListasNecessariasCalculaAcrescimoDTO {

    private final List<EntidadeCorrecaoDTO> entidadesCorrecoes;
    private final List<FormaCorrecao> formasCorrecoes;
    private final List<FormaPagamento> formasPagamentos;
    private final List<MudancaMonetaria> mudancasMonetarias;
    private final List<Feriado> feriados;
    private final Map<String, Tributo> cacheTributos = new HashMap<>();
    private final Map<String, DividaFormaPagamentoDTO> cacheDivida = new HashMap<>();

    public ListasNecessariasCalculaAcrescimoDTO(List<EntidadeCorrecaoDTO> entidadesCorrecoes,
                                                List<FormaCorrecao> formasCorrecoes,
                                                List<FormaPagamento> formasPagamentos,
                                                List<MudancaMonetaria> mudancasMonetarias,
                                                List<Feriado> feriados) {
        this.entidadesCorrecoes = entidadesCorrecoes;
        this.formasCorrecoes = formasCorrecoes;
        this.formasPagamentos = formasPagamentos;
        this.mudancasMonetarias = mudancasMonetarias;
        this.feriados = feriados;
    }
}
