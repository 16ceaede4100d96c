/*
 * Declares fetch operations that each return a String, for carnês, bloquetos, requests, documents,
 * debts and registration status. OxyAiseBloquetoService stores the results of
 * fetchBloquetoByExercicio and fetchBloquetoItbi as a slip's print URL.
 */
package br.com.ralronex.tributos.service.ws;

import java.util.List;

public interface AisePdfService {

	String fetchCarne(final Long idCarne);
	
	String fetchCarnePorFormaPagamento(final Long idCarne, final Long formaPagamento);
	
	String fetchBloquetoByExercicio(final Long bloqueto, final Long exercicioBloqueto);	
	
	String fetchBloquetoParceladoByExercicio(final List<Long> bloqueto, final Long exercicio, final Long idParcelamento);
	
	String fetchBoletoRequerimento(final Long idEmpresa, final Long numeroBloqueto, final Long idRequerimento, final String codigoHash);
	
	String fetchBloquetoItbi(Long bloqueto, Long idSequencia, String tipoRelatorio, Long relatorioBloqueto);

	String fetchDocumento(Long idEmpresa, Long idDocumento, Long patriSeq);
	 
	/**
	 * The company id is an Integer for debts and cadastro status but a String in the CNPJ lookup.
	 */
	String fetchDebitos(Integer idEmpresa, Long cadastro);

	String fetchSituacaoCadastralByCadastro(Integer idEmpresa, Long cadastro);

	String fetchSituacaoCadastralByCnpj(String idEmpresa, String cnpj);
}
