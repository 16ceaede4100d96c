/*
 * Declares the debt reads that need custom queries. They cover the consultation of one debt and
 * its parcelas and tributos, and per-parcela credits, tributos and cancellations. They also cover
 * lookups feeding CDA and dívida ativa avulsa generation, the debitos constituídos listing with
 * its total, and revenue lookups for comunicados. No state is kept and no call order is declared;
 * each method stands alone.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.dto.ComunicadoConsultaReceitas;
import br.com.ralronex.tributos.dto.DebitoConstituidoItemDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaCancelamentoPorParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaCreditoPorParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaDTO;
import br.com.ralronex.tributos.dto.DebitoConsultaTributoPorParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoDTO;
import br.com.ralronex.tributos.dto.DebitoDetalheParcelasDTO;
import br.com.ralronex.tributos.dto.DebitoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DebitoGeracaoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoParcelasConsultaDTO;
import br.com.ralronex.tributos.dto.DebitoTributoConsultaDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.documento.cda.DebitoGeracaoCdaDTO;

import java.util.List;

/**
 * Debt queries written in plain SQL, implemented in DebitoRepositoryImpl and merged into
 * DebitoRepository.
 */
public interface DebitoCustomRepository {

	/**
	 * Addressed by the debt's Long id, like the two list queries below it.
	 */
	DebitoConsultaDTO findDebitoConsulta(Long id);

	/**
	 * Narrows the same debt to a single parcela number.
	 */
	DebitoDetalheParcelasDTO findDebitosParcelasByIdAndParcela(Long id, Long parcela);

	List<DebitoParcelasConsultaDTO> findDebitosParcelasConsulta(Long id);

	List<DebitoTributoConsultaDTO> findDebitosTributosConsulta(Long id);

	/**
	 * The per-parcela queries here and below take the Debito entity itself, not its id, plus the
	 * parcela number.
	 */
	List<DebitoConsultaCreditoPorParcelaDTO> findCreditosPorParcelas(Debito debito, Long parcela);

	List<DebitoConsultaTributoPorParcelaDTO> findTributosPorParcelas(Debito debito, Long parcela);

	/**
	 * Keyed by a CPF or CNPJ string rather than a debt id. The result is a Boolean wrapper.
	 */
	Boolean possuiDebitosVencidos(String cpfCnpj);

	List<Long> findPagos(List<Long> ids);

	List<DebitoDTO> findDebitoComParcelaEmAberto(Long idParcelamento);

	List<DebitoConsultaCancelamentoPorParcelaDTO> findCancelamentosPorParcela(Debito debito, Long parcela);

	/**
	 * Unlike the other filtered queries, the filter arrives as a String alongside the entidade.
	 */
	List<DebitoGeracaoCdaDTO> findDebitosGeracaoCDA(String filtro, Long entidade);

	List<DebitoIdDTO> findDebitosIdRelacionadosPagamento(Long entidade, Long exercicioPagamento, Long pagamento);

	/**
	 * Takes the same FiltroConsultaDebitoDTO as findAllDebitosConstituidos, so a total and its
	 * list come from one filter.
	 */
	Long totalDebitosConstituidos(FiltroConsultaDebitoDTO filtro);

	List<DebitoConstituidoItemDTO> findAllDebitosConstituidos(FiltroConsultaDebitoDTO filtro);

	/**
	 * The same filter narrowed to one debt id.
	 */
	List<DebitoConstituidoItemDTO> findAllDebitoConstituidoById(FiltroConsultaDebitoDTO filtro, Long idDebito);

	List<DebitoDividaAtivaAvulsaDTO> findDebitosDividaAtivaAvulsa(FiltroConsultaDebitoDividaAtivaAvulsaDTO filtro);

	/**
	 * Starts from a DebitoDividaAtivaAvulsaDTO, the item type returned by
	 * findDebitosDividaAtivaAvulsa.
	 */
	List<DebitoGeracaoDividaAtivaAvulsaDTO> findDebitogeracaoCDAAvulsa(DebitoDividaAtivaAvulsaDTO debito, Long entidade);

	/**
	 * The cadastro is given by tipoCadastro and cadastroGeral, together with livro and exercicio.
	 */
	List<ComunicadoConsultaReceitas> findIdDebitoParcelaAndValoresTributoByIdDebito(Long tipoCadastro, Long cadastroGeral, Long livro, Long exercicio);

	/**
	 * Starts from a stored debt query id instead of livro and exercicio.
	 */
	List<ComunicadoConsultaReceitas> findReceitasIdConsultaDebito(Long idConsultaDebito, Long tipoCadastro, Long cadastroGeral);
}
