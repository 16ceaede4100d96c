package br.com.ralronex.tributos.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * O que a tela envia para gerar o pagamento negociado: o filtro usado na consulta, os débitos já
 * rateados pela simulação e os dados do pagamento.
 */
@Data
public class ParametrosPagamentoNegociadoDTO {

    private FiltroPagamentoNegociadoDTO filtro;
    private List<DebitoPagamentoNegociadoDTO> debitos = new ArrayList<>();
    private DadosPagamentoNegociadoDTO dadosPagamento;

}
