/*
 * Builds a flat, serializable view of a property valuation from a CadastroImobiliarioAvaliacao
 * entity through the static factory from, which copies most fields unchanged. It also derives a
 * total venal value, and reduces the linked calculation to its id.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioAvaliacao;
import br.com.ralronex.tributos.enums.Origem;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class CadastroImobiliarioAvaliacaoDTO {

	private Long id;
	private Long sequencia;
	private LocalDate dataAvaliacao;
	private BigDecimal valorVenalTerritorial;
	private BigDecimal valorVenalPredial;
	private BigDecimal valorVenalTerritorialItbi;
	private BigDecimal valorVenalPredialItbi;
	private String usuario;
	private Boolean informadoManual;
	private Long entidade;
	private Long exercicio;
	private Long tipoCalculoDebito;
	private Long calculo;
	private BigDecimal valorVenalCondominio;
	private Long idCalculo;
	private Origem origem;
	private CadastroGeral cadastroGeral;
	/**
	 * Holds only the id of the entity's calculoOxy object, not the object itself; it stays null
	 * when the entity has none.
	 */
	private Long calculoOxy;
	/**
	 * Derived value, not copied: territorial plus predial venal value, excluding the ITBI and
	 * condominium values.
	 */
	private BigDecimal valorVenalTotal;

	/**
	 * Copies each field by its matching getter and setter; a null argument throws
	 * NullPointerException on the first getter call.
	 */
	public static CadastroImobiliarioAvaliacaoDTO from(CadastroImobiliarioAvaliacao cadastroImobiliarioAvaliacao) {
		CadastroImobiliarioAvaliacaoDTO avaliacaoDTO = new CadastroImobiliarioAvaliacaoDTO();

		avaliacaoDTO.setId(cadastroImobiliarioAvaliacao.getId());
		avaliacaoDTO.setSequencia(cadastroImobiliarioAvaliacao.getSequencia());
		avaliacaoDTO.setDataAvaliacao(cadastroImobiliarioAvaliacao.getDataAvaliacao());
		avaliacaoDTO.setValorVenalTerritorial(cadastroImobiliarioAvaliacao.getValorVenalTerritorial());
		avaliacaoDTO.setValorVenalPredial(cadastroImobiliarioAvaliacao.getValorVenalPredial());
		avaliacaoDTO.setValorVenalTerritorialItbi(cadastroImobiliarioAvaliacao.getValorVenalTerritorialItbi());
		avaliacaoDTO.setValorVenalPredialItbi(cadastroImobiliarioAvaliacao.getValorVenalPredialItbi());
		avaliacaoDTO.setUsuario(cadastroImobiliarioAvaliacao.getUsuario());
		avaliacaoDTO.setInformadoManual(cadastroImobiliarioAvaliacao.getInformadoManual());
		avaliacaoDTO.setEntidade(cadastroImobiliarioAvaliacao.getEntidade());
		avaliacaoDTO.setExercicio(cadastroImobiliarioAvaliacao.getExercicio());
		avaliacaoDTO.setTipoCalculoDebito(cadastroImobiliarioAvaliacao.getTipoCalculoDebito());
		avaliacaoDTO.setCalculo(cadastroImobiliarioAvaliacao.getCalculo());
		avaliacaoDTO.setValorVenalCondominio(cadastroImobiliarioAvaliacao.getValorVenalCondominio());
		avaliacaoDTO.setIdCalculo(cadastroImobiliarioAvaliacao.getIdCalculo());
		avaliacaoDTO.setOrigem(cadastroImobiliarioAvaliacao.getOrigem());
		// Both addends must be non-null or BigDecimal.add throws; for example, 100.00 territorial
		// plus 250.50 predial gives 350.50.
		avaliacaoDTO.setValorVenalTotal(cadastroImobiliarioAvaliacao.getValorVenalTerritorial().add(cadastroImobiliarioAvaliacao.getValorVenalPredial()));
		// Optional guards the null case, so only a present calculoOxy contributes its id.
		Optional.ofNullable(cadastroImobiliarioAvaliacao.getCalculoOxy()).ifPresent(avaliacao -> avaliacaoDTO.setCalculoOxy(avaliacao.getId()));
		return avaliacaoDTO;
	}
}
