/*
 * Pairs each kind of debt statement with a display label and a SQL predicate fragment over the
 * aliases ttsp, tdp, td and tsp, which the query receiving the fragment must define.
 */
package br.com.ralronex.tributos.domain;

public enum TipoExtratoDebitoEnum {
	DEVEDOR_GERAL("Devedor Geral", " ttsp.tipo = 'A' "),
	/**
	 * DEVEDOR_VENCIDO and DEVEDOR_A_VENCER split the same ttsp.tipo = 'A' rows at :DATAATUAL with
	 * < and >=, so the query must bind that named parameter.
	 */
	DEVEDOR_VENCIDO("Devedor Vencido", " ttsp.tipo = 'A' and tdp.datavencimento < :DATAATUAL "),
	DEVEDOR_A_VENCER("Devedor A Vencer", " ttsp.tipo = 'A' and tdp.datavencimento >= :DATAATUAL "),
	DEVEDOR_PARCELADO("Devedor Parcelado", " ttsp.tipo = 'A' and ( td.parcelado = 'S' or td.reparcelado = 'S') "),
	PAGOS("Pagos", " tsp.tiposituacaoparcela = 2 "),
	TODOS("Todos", "");
	
	private final String descricao;
	private final String filtro;

	TipoExtratoDebitoEnum(String descricao, String filtro) {
		this.descricao = descricao;
		this.filtro = filtro;
		
	}

	public String getDescricao() {
		return descricao;
	}

	public String getFiltro() {
		return filtro;
	}
	
}
