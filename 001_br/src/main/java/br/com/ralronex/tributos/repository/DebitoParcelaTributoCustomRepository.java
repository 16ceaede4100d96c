/*
 * Declares the parcel-tax reads that need custom queries. Each one takes a debt filter and a list
 * of situação legal codes.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.tributos.dto.CancelamentoDebitoTributoDTO;
import br.com.ralronex.tributos.dto.TributoDTO;
import br.com.ralronex.tributos.params.DebitoFilterParams;
import br.com.ralronex.tributos.params.DebitoTributoPorcentagemParams;

import java.util.List;

/**
 * Parcel-tax queries written in plain SQL, implemented in DebitoParcelaTributoRepositoryImpl.
 */
public interface DebitoParcelaTributoCustomRepository {

	List<TributoDTO> findDebitoDescricao(DebitoFilterParams params, List<Integer> situacoesLegais);

	List<CancelamentoDebitoTributoDTO> findByDebitoAndAberto(DebitoFilterParams debito, List<Integer> situacoesLegal);

	/**
	 * Adds tributo percentages from DebitoTributoPorcentagemParams to the same debt filter and
	 * situação codes used by the other two methods.
	 */
	List<CancelamentoDebitoTributoDTO> findDebitoParcelaTributoCancelamento(DebitoFilterParams debitoFilterParams,
			DebitoTributoPorcentagemParams tributos, List<Integer> situacoesLegais);
}
