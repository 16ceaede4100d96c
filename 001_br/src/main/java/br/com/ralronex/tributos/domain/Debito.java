/*
 * Models one tax debt as a JPA entity, identified by entidade, exercício, tipo de cadastro,
 * cadastro geral, guia de recolhimento and subdívida, and it owns its parcelas, tributos,
 * observações and processos by cascade. setChildrenId copies those header fields into each child's
 * key. generateDebitoParcelaTributo spreads every tributo's values across the parcelas.
 * validaGeracaoDebitoManual checks the result against the linked Divida. The verify methods then
 * enforce the Divida's minimum debt value, minimum parcela value and minimum parcela count, and
 * toGerarDebitoResponseDTO reports the final key.
 */
package br.com.ralronex.tributos.domain;

import static br.com.ralronex.tributos.util.CalculoValoresConstants.QUANTIDADE_CASAS_DECIMAIS;
import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static java.util.Objects.isNull;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.dto.CadastroGeralResumidoDTO;
import br.com.ralronex.tributos.dto.GerarDebitoResponseDTO;
import br.com.ralronex.tributos.exception.ParametroEntidadeExercicioNotFoundException;
import br.com.ralronex.tributos.service.exception.GeracaoDebitoManualException;
import br.com.ralronex.tributos.util.CalculoUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.validator.constraints.Length;

/**
 * Lombok builds equality, hash code and toString from id alone, so two instances whose id is still
 * null compare equal.
 */
@Entity
@Table(name = "TRIBDEBITO")
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
public class Debito implements Serializable, EloEntity<Long> {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled from the S05IDDEBITO sequence through EloSequence; it is the only single-column key,
	 * while the children use composite keys built from the header fields below.
	 */
	@Id
	@EloSequence(sequenceName = "S05IDDEBITO")
	@Column(name = "iddebito")
	@Getter
	@Setter
	private Long id;

	@NotNull (message = "Entidade é obrigatória")
	@Getter
	@Setter
	private Long entidade;

	@NotNull (message = "Exercício é obrigatório")
	@Getter
	@Setter
	private Long exercicio;

	@NotNull (message = "Tipo Cadastro é obrigatório")
	@Getter
	@Setter
	private Long tipoCadastro;

	@NotNull (message = "Cadastro Geral é obrigatório")
	@Column(name = "cadastroGeral")
	@Getter
	@Setter
	private Long cadastroGeralId;

	/**
	 * Copied into the "divida" slot of every child key and used as the guiarecolhimento term of
	 * the divida join formula.
	 */
	@NotNull(message = "Dívida é obrigatória")
	@Getter
	@Setter
	private Long guiaRecolhimento;

	/**
	 * The link is computed by formula from the tipoCadastro and cadastroGeral columns, so it
	 * follows tipoCadastroId/cadastroGeralId; to point elsewhere, change those scalar fields.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumnsOrFormulas(value = {
		@JoinColumnOrFormula(formula = @JoinFormula(value = "tipoCadastro", referencedColumnName = "tipoCadastro")),
		@JoinColumnOrFormula(formula = @JoinFormula(value = "cadastroGeral", referencedColumnName = "cadastroGeral"))
	})
	@Getter
	@Setter
	@JsonIgnore
	@MetaModelIgnore
	private CadastroGeral cadastroGeral;

	/**
	 * Resolved by formula from entidade, exercicio and guiarecolhimento; the three verify methods
	 * read their limits from it and dereference it without a null check.
	 */
	@ManyToOne
	@JoinColumnsOrFormulas(value = {
		@JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
		@JoinColumnOrFormula(formula = @JoinFormula(value = "exercicio", referencedColumnName = "exercicio")),
		@JoinColumnOrFormula(formula = @JoinFormula(value = "guiarecolhimento", referencedColumnName = "guiarecolhimento"))
	})
	@Getter
	@Setter
	@JsonIgnore
	private Divida divida;

	@NotNull (message = "Subdivida é obrigatória")
	@Getter
	@Setter
	private Long subDivida;

	/**
	 * Persisted as text through BooleanToStringConverter and starts as FALSE on new instances.
	 */
	@Convert(converter = BooleanToStringConverter.class)
	@Getter
	@Setter
	private Boolean reparcelado = Boolean.FALSE;

	@Convert(converter = BooleanToStringConverter.class)
	@Getter
	@Setter
	private Boolean parcelado = Boolean.FALSE;

	@NotNull (message = "Forma de correção é obrigatória") @ManyToOne
	@Getter @Setter
	private FormaCorrecao formaCorrecao;

	@Getter @Setter
	private LocalDate dataLancamento;

	@Length(max = 4000, message = "Tamanho máximo da observação é 4000 caracteres")
	@Getter
	@Setter
	private String observacao;

	@Length(max = 1000, message = "Tamanho máximo da observação de revisão é 1000 caracteres")
	@Getter
	@Setter
	private String observacaoRevisao;

	@Length(max = 250, message = "Tamanho máximo do usuário é 250 caracteres")
	@Getter @Setter
	private String usuario;

	@Getter @Setter
	private LocalDate dataInclusao;

	@Getter @Setter
	private LocalDate dataPrimeiraParcela;

	@Getter @Setter
	private BigDecimal descontoImposto = BigDecimal.ZERO;

	@Getter @Setter
	private BigDecimal descontoLei2004 = BigDecimal.ZERO;

	/**
	 * With orphanRemoval, an entry dropped from this list, as removeUltimaParcela does, is deleted
	 * when the session flushes.
	 */
	@Getter @Setter
	@OneToMany(mappedBy = "debito", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<DebitoParcela> parcelas = new ArrayList<>();

	@Getter @Setter
	@OneToMany(mappedBy = "debito", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<DebitoTributo> tributos = new ArrayList<>();

	/**
	 * An entry's position in this list becomes its key sequence in setObservacoesId.
	 */
	@Getter @Setter
	@OneToMany(mappedBy = "debito", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<DebitoObservacao> observacoes = new ArrayList<>();

	@Getter @Setter
	@OneToMany(mappedBy = "debito", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<DebitoProcesso> processos = new ArrayList<>();

	@ManyToOne
	@JoinColumn(name = "isencaoIptu", referencedColumnName = "isencao")
	@Getter
	@Setter
	private Isencao isencao;

	@ManyToOne
	@JoinColumn(name = "idcontenciosoorigem", referencedColumnName = "idcontencioso")
	@Getter
	@Setter
	private Contencioso contencioso;

	/**
	 * Not kept in step with the list; it only changes when setNumeroParcela() is called.
	 */
	@Getter
	@Setter
	private Long numeroParcela;

	@Getter
	@Setter
	@Convert(converter = BooleanToStringConverter.class)
	private Boolean constituido = Boolean.FALSE;

	@Getter
	@Setter
	private String programa;

	@Getter
	@Setter
	private Long idParcelamento;

	@Getter
	@Setter
	private LocalDate dataContabilizacao;

	/**
	 * Returns null when no cadastro geral is linked; otherwise it builds the DTO from the lazily
	 * loaded association, which may trigger a load.
	 */
	public CadastroGeralResumidoDTO getCadastroGeralResumido() {
		if (isNull(cadastroGeral)) {
			return null;
		}
		return CadastroGeralResumidoDTO.from(cadastroGeral);
	}

	/**
	 * Counts the current parcelas, so call it after any step that adds or removes parcelas, such
	 * as verifyAndApplyValorMinimoParcela.
	 */
	public void setNumeroParcela() {
		this.numeroParcela = (long) parcelas.size();
	}

	/**
	 * Each call creates a key only where one is missing, then overwrites the six header fields, so
	 * calling it again after the header changes realigns the existing parcelas; it also cascades
	 * to each parcela's observations.
	 */
	private void setParcelasId() {
		for (DebitoParcela parcela : parcelas) {
			if (Objects.isNull(parcela.getId())) {
				DebitoParcelaId debitoParcelaId = new DebitoParcelaId();
				parcela.setId(debitoParcelaId);
			}

			parcela.getId().setEntidade(getEntidade());
			parcela.getId().setExercicio(getExercicio());
			parcela.getId().setTipoCadastro(getTipoCadastro());
			parcela.getId().setCadastroGeral(getCadastroGeralId());
			parcela.getId().setDivida(getGuiaRecolhimento());
			parcela.getId().setSubDivida(getSubDivida());
			parcela.setObservacoesId();
		}
	}

	/**
	 * Only the header fields are overwritten; the tributo code already set in each key is kept,
	 * and each tributo then propagates the ids to its isenções.
	 */
	private void setTributosId() {
		for (DebitoTributo tributo : tributos) {
			if (Objects.isNull(tributo.getId())) {
				DebitoTributoId debitoTributoId = new DebitoTributoId();
				tributo.setId(debitoTributoId);
			}

			tributo.getId().setEntidade(getEntidade());
			tributo.getId().setExercicio(getExercicio());
			tributo.getId().setTipoCadastro(getTipoCadastro());
			tributo.getId().setCadastroGeral(getCadastroGeralId());
			tributo.getId().setDivida(getGuiaRecolhimento());
			tributo.getId().setSubDivida(getSubDivida());

			tributo.setIsencaoId();
		}
	}

	/**
	 * The sequence is the 1-based list position, so removing or reordering entries renumbers every
	 * entry after it on the next call.
	 */
	public void setObservacoesId() {
		for (int sequencia = 0; sequencia < observacoes.size(); sequencia++) {
			DebitoObservacao debitoObservacao = observacoes.get(sequencia);

			if (Objects.isNull(debitoObservacao.getId())) {
				DebitoObservacaoId debitoObservacaoId = new DebitoObservacaoId();
				debitoObservacao.setId(debitoObservacaoId);
			}

			debitoObservacao.getId().setEntidade(getEntidade());
			debitoObservacao.getId().setExercicio(getExercicio());
			debitoObservacao.getId().setTipoCadastro(getTipoCadastro());
			debitoObservacao.getId().setCadastroGeral(getCadastroGeralId());
			debitoObservacao.getId().setDivida(getGuiaRecolhimento());
			debitoObservacao.getId().setSubDivida(getSubDivida());
			debitoObservacao.getId().setSequencia(sequencia+1L);
		}
	}

	/**
	 * The key only receives entidade when it is first created; the other header values go on the
	 * processo itself, together with the back-reference used by mappedBy.
	 */
	private void setProcessosId() {
		for (DebitoProcesso processo : processos) {
			if (Objects.isNull(processo.getId())) {
				DebitoProcessoId debitoProcessoId = new DebitoProcessoId();
				debitoProcessoId.setEntidade(getEntidade());
				processo.setId(debitoProcessoId);
			}

			processo.setExercicioDebito(getExercicio());
			processo.setTipoCadastro(getTipoCadastro());
			processo.setCadastroGeral(getCadastroGeralId());
			processo.setDivida(getGuiaRecolhimento());
			processo.setSubDivida(getSubDivida());
			processo.setDebito(this);
		}
	}

	/**
	 * Call this before persisting, so that every child key carries the current header values.
	 */
	public void setChildrenId() {
		setParcelasId();
		setTributosId();
		setObservacoesId();
		setProcessosId();
	}

	/**
	 * getPrimeiraParcela throws up front when there are no parcelas. Entries are appended without
	 * clearing, so a second call duplicates them unless the parcelas' tributo lists are emptied
	 * first, as verifyAndApplyValorMinimoParcela does. A zeroed tributo is split only when
	 * permiteValorZero is TRUE.
	 */
	public void generateDebitoParcelaTributo(final Boolean permiteValorZero) {
		DebitoParcela primeiraParcela = getPrimeiraParcela();

		for (DebitoParcela parcela : parcelas) {
			List<DebitoParcelaTributo> debitoParcelaTributos = tributos.stream()
				.filter(tributo -> !tributo.isZerado() || (tributo.isZerado() && permiteValorZero))
				.map(tributo -> {
					DebitoParcelaTributo parcelaTributo = new DebitoParcelaTributo();
					parcelaTributo.setDebitoParcela(parcela);
					parcelaTributo.setTributo(tributo.getId().getTributo());

					// a primeira parcela absorve a diferença de arredondamento da divisão
					if (primeiraParcela.getId().getParcela().equals(parcela.getId().getParcela())) {
						parcelaTributo.setValor(CalculoUtils.divideESomaValorDiferenca(tributo.getValorTotal(), parcelas.size(), QUANTIDADE_CASAS_DECIMAIS));
						parcelaTributo.setValorOriginal(CalculoUtils.divideESomaValorDiferenca(tributo.getValorTributo(), parcelas.size(), QUANTIDADE_CASAS_DECIMAIS));
						parcelaTributo.setValorDesconto(CalculoUtils.divideESomaValorDiferenca(tributo.getValorDesconto(), parcelas.size(), QUANTIDADE_CASAS_DECIMAIS));
					} else {
						parcelaTributo.setValor(CalculoUtils.divideETruncaValor(tributo.getValorTotal(), parcelas.size(), QUANTIDADE_CASAS_DECIMAIS));
						parcelaTributo.setValorOriginal(CalculoUtils.divideETruncaValor(tributo.getValorTributo(), parcelas.size(), QUANTIDADE_CASAS_DECIMAIS));
						parcelaTributo.setValorDesconto(CalculoUtils.divideETruncaValor(tributo.getValorDesconto(), parcelas.size(), QUANTIDADE_CASAS_DECIMAIS));
					}

					return parcelaTributo;
				}).collect(Collectors.toList());

			parcela.getTributos().addAll(debitoParcelaTributos);
		}
	}

	@JsonIgnore
	public List<DebitoParcelaTributo> getAllDebitoParcelaTributo() {
		return getParcelas()
			.stream()
			.map(DebitoParcela::getTributos)
			.flatMap(Collection::stream)
			.collect(Collectors.toList());
	}

	/**
	 * Reports the first code that occurs more than once; for codes [A, B, A] it throws for A.
	 */
	private void validaTributoDuplicado() {
		List<String> listaTributos = tributos.stream()
			.map(DebitoTributo::getId)
			.map(DebitoTributoId::getTributo)
			.collect(Collectors.toList());

		Optional<String> tributoDuplicado = listaTributos.stream()
			.filter(tributo -> Collections.frequency(listaTributos, tributo) > 1)
			.findFirst();

		if (tributoDuplicado.isPresent()) {
			throw GeracaoDebitoManualException.tributoDuplicado(tributoDuplicado.get());
		}
	}

	/**
	 * Totals are compared with compareTo, so 10.0 and 10.00 count as equal. Empty lists give zero
	 * on both sides, which then passes only if the divida allows zero-value debts.
	 */
	private void validaValoresDebito(Divida divida) {
		BigDecimal valorTotalParcelaTributo = getParcelas()
			.stream()
			.map(DebitoParcela::getValorTotal)
			.reduce(BigDecimal::add)
			.orElse(BigDecimal.ZERO);

		BigDecimal valorTotalTributo = getTributos()
			.stream()
			.map(DebitoTributo::getValorTotal)
			.reduce(BigDecimal::add)
			.orElse(BigDecimal.ZERO);

		if (valorTotalParcelaTributo.compareTo(valorTotalTributo) != 0) {
			throw GeracaoDebitoManualException.valorParcelaDifereTributo(valorTotalTributo, valorTotalParcelaTributo);
		}

		if (valorTotalTributo.compareTo(BigDecimal.ZERO) == 0 && !divida.getPermiteLancarValorZero()) {
			throw GeracaoDebitoManualException.tributoSemValor();
		}
	}

	@JsonIgnore
	public DebitoParcela getPrimeiraParcela() {
		return getParcelas()
			.stream()
			.min(Comparator.comparingLong(p -> p.getId().getParcela()))
			.orElseThrow(() -> new EloValidationException("Há uma inconsistência na quantidade de parcelas do débito."));
	}

	/**
	 * Needs at least one parcela, or getPrimeiraParcela throws.
	 */
	public void setDataPrimeiraParcela() {
		this.dataPrimeiraParcela = getPrimeiraParcela().getDataVencimento();
	}

	/**
	 * Every tributo code must be one the divida declares; the first that is not stops the check.
	 */
	private void validaDebitoTributo(Divida divida) {
		for (DebitoTributo debitoTributo : tributos) {
			if (!divida.hasTributo(debitoTributo.getId().getTributo())) {
				throw GeracaoDebitoManualException.tributoSemRelacaoDivida(debitoTributo.getId().getTributo(), divida.getDivida());
			}
		}
	}

	/**
	 * The checks run in a fixed order (duplicates, then totals, then the link to the divida), and
	 * only the first failure is thrown.
	 */
	public void validaGeracaoDebitoManual(Divida divida) {
		validaTributoDuplicado();
		validaValoresDebito(divida);
		validaDebitoTributo(divida);
	}

	@JsonIgnore
	public Long getNextNumeroParcela() {
		return getParcelas()
			.stream()
			.map(DebitoParcela::getId)
			.map(DebitoParcelaId::getParcela)
			.reduce(0L, Long::max) + 1L;
	}

	@JsonIgnore
	public Optional<DebitoTributo> getDebitoTributoByTributo(String tributo) {
		return getTributos()
			.stream()
			.filter(debitoTributo -> debitoTributo.getId().getTributo().equals(tributo))
			.findFirst();
	}

	@JsonIgnore
	public BigDecimal getValorTotalDebito() {
		return this.getTributos()
			.stream()
			.map(debitoTributo -> debitoTributo.getValorTributo().subtract(debitoTributo.getValorRenuncia()))
			.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Returns null when no parcela has that number; the argument must not be null because equals
	 * is called on it.
	 */
	public DebitoParcela getParcela(Long parcela) {
		return parcelas.stream()
			.filter(debitoParcela -> parcela.equals(debitoParcela.getId().getParcela()))
			.findFirst()
			.orElse(null);
	}

	/**
	 * Zero-value parcelas never count. With a minimum of 10 and totals [0, 5, 20], only the 5
	 * matches, so the result is true.
	 */
	public Boolean hasParcelaMenorValorMinimo(BigDecimal valorMinimo) {
		return this.getParcelas().stream().anyMatch(parcela ->
				parcela.getValorTotal().compareTo(valorMinimo) < 0 &&
				parcela.getValorTotal().compareTo(BigDecimal.ZERO) > 0);
	}

	/**
	 * Sorts the live list in place by parcela number, so its order stays changed for callers, then
	 * drops the highest number; an empty list is left untouched.
	 */
	public void removeUltimaParcela() {
		if (this.getParcelas().size() > 0) {
			this.getParcelas().sort(Comparator.comparing(debitoParcela -> debitoParcela.getId().getParcela()));
			this.getParcelas().remove(this.getParcelas().size()-1);
		}
	}

	/**
	 * Applies only when the total is above zero and below the divida's minimum (a minimum of 50
	 * and a total of 30 applies). The parameter value is parsed with Long.valueOf as the isenção
	 * code, so it must be numeric.
	 */
	public void verifyAndApplyValorMinimoDebito(ParametroEntidadeExercicio parametroIsencaoValorMinimoDebito) {
		if (this.getDivida().getValorMinimoDebito().compareTo(this.getValorTotalDebito()) > 0 &&
				getValorTotalDebito().compareTo(BigDecimal.ZERO) > 0) {
			if (Objects.isNull(parametroIsencaoValorMinimoDebito) ||
					StringUtils.isBlank(parametroIsencaoValorMinimoDebito.getValor())) {
				throw new ParametroEntidadeExercicioNotFoundException(
						format("Não há configuração de isenção para o valor mínimo do débito. " +
							   "Parâmetro %s não encontrado para o exercício %d.",
								ParametroEntidadeExercicioEnum.ISENCAO_VALORMINIMO_DEBITO.getValue(), getExercicio()));
			}
			// Only tributos with a positive valorTotal get an isenção for that full amount, added
			// to their renúncia as well.
			this.getTributos().stream().filter(debitoTributo -> debitoTributo.getValorTotal().compareTo(BigDecimal.ZERO) > 0).forEach(debitoTributo -> {

				DebitoTributoIsencaoId debitoTributoIsencaoId = new DebitoTributoIsencaoId();
				debitoTributoIsencaoId.setIsencao(Long.valueOf(parametroIsencaoValorMinimoDebito.getValor()));

				DebitoTributoIsencao debitoTributoIsencao = new DebitoTributoIsencao();
				debitoTributoIsencao.setId(debitoTributoIsencaoId);
				debitoTributoIsencao.setValorIsencao(debitoTributo.getValorTotal());
				debitoTributoIsencao.setTributo(debitoTributo);

				debitoTributo.setValorRenuncia(debitoTributo.getValorRenuncia().add(debitoTributo.getValorTotal()));
				debitoTributo.getIsencoes().add(debitoTributoIsencao);
			});
		}
	}

	/**
	 * Each pass drops the highest-numbered parcela and re-splits the tributos over the rest, now
	 * including zeroed ones. If a total of 100 splits evenly with a minimum of 40, 4 parcelas of
	 * 25 become 3 of about 33.33 and then 2 of 50, where the loop stops. It throws once a single
	 * parcela remains below the minimum. numeroParcela and dataPrimeiraParcela are not refreshed
	 * here.
	 */
	public void verifyAndApplyValorMinimoParcela() {
		while (TRUE.equals(this.hasParcelaMenorValorMinimo(this.getDivida().getValorMinimoParcela()))) {
			if (this.getParcelas().size() == 1) {
				throw new EloValidationException(
					format("Valor total do débito %.2f não atende a restrição de valor mínimo " +
							"da parcela %.2f para cadastro %d/%d e dívida %d - %s.",
							this.getValorTotalDebito(),
							this.getDivida().getValorMinimoParcela(),
							this.getTipoCadastro(),
							this.getCadastroGeralId(),
							this.getDivida().getDivida(),
							this.getDivida().getDescricao()));
			}
			this.removeUltimaParcela();
			this.getParcelas().forEach(parcela -> parcela.getTributos().clear());
			this.generateDebitoParcelaTributo(TRUE);
		}
	}

	/**
	 * Because verifyAndApplyValorMinimoParcela can drop parcelas, a count that passed before it
	 * may fail after it; with a minimum of 3, two parcelas throw.
	 */
	public void verifyNumeroMinimoParcela() {
		if (this.getDivida().getNumeroMinimoParcela() > parcelas.size()) {
			throw new EloValidationException(
					format("Quantidade de parcelas %d não atende a restrição de quantidade mínima " +
									"%d para cadastro %d/%d e dívida %d - %s.",
							parcelas.size(),
							this.getDivida().getNumeroMinimoParcela(),
							this.getTipoCadastro(),
							this.getCadastroGeralId(),
							this.getDivida().getDivida(),
							this.getDivida().getDescricao()));
		}
	}

	/**
	 * The parcela field receives numeroParcela, which stays null unless setNumeroParcela has been
	 * called.
	 */
	public GerarDebitoResponseDTO toGerarDebitoResponseDTO() {
		GerarDebitoResponseDTO gerarDebitoResponseDTO = new GerarDebitoResponseDTO();
		gerarDebitoResponseDTO.setIdDebito(this.getId());
		gerarDebitoResponseDTO.setCadastroGeral(this.getCadastroGeralId());
		gerarDebitoResponseDTO.setEntidade(this.getEntidade());
		gerarDebitoResponseDTO.setExercicio(this.getExercicio());
		gerarDebitoResponseDTO.setParcela(this.getNumeroParcela());
		gerarDebitoResponseDTO.setSubDivida(this.getSubDivida());
		gerarDebitoResponseDTO.setGuiaRecolhimento(this.getGuiaRecolhimento());
		gerarDebitoResponseDTO.setTipoCadastro(this.getTipoCadastro());

		return gerarDebitoResponseDTO;
	}
}
