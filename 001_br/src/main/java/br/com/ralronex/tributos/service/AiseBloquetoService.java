/*
 * Contract for building a boleto from several kinds of input: marked débitos with or without a
 * payment date, mobile débitos, an ITBI débito, or a payment-form request. Each of them answers a
 * BloquetoDTO.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.DebitoBloquetoMobileDTO;
import br.com.ralronex.tributos.dto.DebitoDTO;
import br.com.ralronex.tributos.dto.GeraBoletoPorFormaPagamentoDTO;
import br.com.ralronex.tributos.ws.rest.dto.DebitoItbiDTO;

import java.time.LocalDate;
import java.util.List;

/**
 * Geração de bloquetos (boletos) pedida pelas integrações do AISE.
 */
public interface AiseBloquetoService {

    BloquetoDTO geraBloquetoPorDataPagamento(List<DebitoDTO> debitosMarcados, LocalDate dataPagamento);

    BloquetoDTO geraBloqueto(List<DebitoDTO> debitosMarcados);

    BloquetoDTO geraBloquetoPorListaDebito(List<DebitoBloquetoMobileDTO> debitosMarcados);

    BloquetoDTO geraBloquetoItbi(DebitoItbiDTO debitoItbi);

    BloquetoDTO geraBoletoPorFormaPagamento(GeraBoletoPorFormaPagamentoDTO geraBoletoPorFormaPagamentoDTO);
}
