/*
 * Models a rural property registration as a JPA entity stored in its own table and joined to the
 * parent registration by primary key. It is audited by Envers and indexed by Hibernate Search.
 * `merge` folds an edited copy with the same id into this managed instance: it copies scalar
 * fields directly and merges the owner, answer and water-registration collections in place. The
 * two description getters expose derived, faceted index fields. `toEnderecoCadastroGeralDTO` adds
 * rural address data on top of the parent's DTO.
 */
package br.com.ralronex.tributos.domain.rural;

import static java.util.Optional.ofNullable;

import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.Bairro;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Distrito;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.Setor;
import br.com.ralronex.tributos.domain.TipoCondicaoPessoaImovel;
import br.com.ralronex.tributos.domain.TipoOrigemInscricao;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaRural;
import br.com.ralronex.tributos.dto.EnderecoCadastroGeralDTO;
import br.com.ralronex.tributos.util.HibernateSearchDummyStringBridge;
import br.com.ralronex.tributos.util.ListUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Facet;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.Fields;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.SortableField;
import org.springframework.util.Assert;

/**
 * Cadastro de imóvel rural.
 */
@Audited
@Indexed
@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "tribcadastrorural")
@PrimaryKeyJoinColumn(name = "tribcadastrogeral_idkey")
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public class CadastroRural extends CadastroGeral {
	@Caption("Número Imóvel Receita")
	private Long numeroImovelReceita;

	@Caption("Código Incra")
	private String codigoIncra;

	@Caption("Nome")
	@Column(name = "nome")
	@Fields({
		// The property is indexed twice, once with an index analyzer and once with a query
		// analyzer plus a bridge, and it is also made sortable.
		@Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBranco_index")),
		@Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBranco_query"), bridge = @FieldBridge(impl = HibernateSearchDummyStringBridge.class))
	})
	@SortableField
	private String nomePropriedade;

	/**
	 * Area and value fields start at zero rather than null, so a record built with the no-arg
	 * constructor has numeric values; `merge` can still overwrite them with null from the
	 * argument.
	 */
	@Caption("Área Total")
	private BigDecimal areaTotal = BigDecimal.ZERO;

	@Caption("Área Total Construída")
	private BigDecimal areaTotalConstruida = BigDecimal.ZERO;

	@Caption("Área Arrendada")
	private BigDecimal areaArrendada = BigDecimal.ZERO;

	@Caption("Área Cultivo")
	private BigDecimal areaCultivo = BigDecimal.ZERO;

	@Caption("Área Pasto")
	private BigDecimal areaPasto = BigDecimal.ZERO;

	@Caption("Valor Terreno")
	private BigDecimal valorTerreno = BigDecimal.ZERO;

	/**
	 * The column name differs from the field name, so queries against the table must use
	 * `qtdeAlqueires`.
	 */
	@Caption("Quantidade Alqueires")
	@Column(name = "qtdeAlqueires")
	private BigDecimal quantidadeAlqueires = BigDecimal.ZERO;

	@Caption("Lote")
	@Field(analyzer = @Analyzer(definition = "consideraSomenteAlfaNumericos"))
	@SortableField
	private String lote;

	@Caption("Matrícula")
	@Field(analyzer = @Analyzer(definition = "consideraSomenteAlfaNumericos"))
	private String matricula;

	@Caption("Ofício")
	private Long oficio;

	@Caption("Origem Inscrição")
	private TipoOrigemInscricao origemInscricao;

	@Caption("Condição Pessoa Imóvel")
	private TipoCondicaoPessoaImovel condicaoPessoaImovel;

	@Caption("Reside Imóvel")
	@Convert(converter = BooleanToStringConverter.class)
	private Boolean resideImovel;

	@Caption("Data Aquisição")
	private LocalDate dataAquisicao;

	@Caption("Data")
	private LocalDate data;

	@Caption("Endereço")
	@Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao"))
	@SortableField
	private String endereco;

	@Caption("Quantidade Hectares")
	@Column(name = "qtdeHectares")
	private BigDecimal quantidadeHectares = BigDecimal.ZERO;

	/**
	 * Envers records only the reference here, because the target entity is marked `NOT_AUDITED`;
	 * the district's `setores` are left out of JSON output.
	 */
	@Caption("Distrito")
	@IndexedEmbedded
	@ManyToOne
	@JoinColumn(name = "distrito")
	@JsonIgnoreProperties("setores")
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@DiffRevisionIgnoreProperties({ "setores", "id" })
	private Distrito distrito;

	@Caption("Setor")
	@IndexedEmbedded
	@ManyToOne
	@JoinColumn(name = "tribsetor_idkey")
	@JsonIgnoreProperties("quadras")
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@DiffRevisionIgnoreProperties({ "id", "distrito" })
	private Setor setor;

	/**
	 * This side is `mappedBy`, so the link is persisted from each `RespostaRural.cadastroRural`.
	 * With `orphanRemoval`, an answer dropped from this list is deleted. The list is final, so
	 * merges replace its contents in place instead of swapping the instance Hibernate tracks.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "cadastroRural")
	@Caption("Boletim Rural")
	@DiffRevisionIgnoreProperties({ "id" })
	private final List<RespostaRural> respostasRurais = new ArrayList<>();

	@JsonIgnore
	@Facet(name = "logradouroDescricaoFacet", forField = "logradouroDescricaoFacet")
	@Fields({
		@Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao")),
		@Field(name = "logradouroDescricaoFacet", analyze = Analyze.NO)
	})
	public String getLogradouroDescricao() {
		// Returns an empty string when there is no street. The facet field is stored unanalyzed so
		// the whole description groups as one value.
		return ofNullable(getLogradouro()).map(Logradouro::getDescricao).orElse("");
	}

	@JsonIgnore
	@Facet(name = "bairroDescricaoFacet", forField = "bairroDescricaoFacet")
	@Fields({
		@Field(analyzer = @Analyzer(definition = "dividePalavrasNoEspacoEmBrancoEPontuacao")),
		@Field(name = "bairroDescricaoFacet", analyze = Analyze.NO)
	})
	public String getBairroDescricao() {
		// Same pattern as the street description: an empty string when there is no neighbourhood,
		// and an unanalyzed copy for faceting.
		return ofNullable(getBairro()).map(Bairro::getDescricao).orElse("");
	}

	/**
	 * Faz o merge dos atributos de um {@link CadastroRural} com ele mesmo.
	 *
	 * @param cadastroRuralToMerge {@link CadastroRural} a ser mergeado.
	 * @return O próprio {@link CadastroRural} com os atributos atualizados do cadastro recebido como argumento.
	 */
	public CadastroRural merge(final CadastroRural cadastroRuralToMerge) {
		// The id comparison calls `equals` on the argument's id, so a null id there throws
		// `NullPointerException` before the assertion runs. Mismatched ids fail with
		// `IllegalArgumentException` from `Assert`.
		Assert.isTrue(cadastroRuralToMerge.getId().equals(getId()), "Para fazer o merge, os cadastros devem ter o mesmo id");

		// Scalar values are copied as they are, nulls included, so the argument's state wins for
		// every field set here.
		this.setCadastroGeralAnterior(cadastroRuralToMerge.getCadastroGeralAnterior());
		this.setDistrito(cadastroRuralToMerge.getDistrito());
		this.setSetor(cadastroRuralToMerge.getSetor());
		this.setBairro(cadastroRuralToMerge.getBairro());
		this.setLogradouro(cadastroRuralToMerge.getLogradouro());
		this.setLote(cadastroRuralToMerge.getLote());
		this.setComplemento(cadastroRuralToMerge.getComplemento());
		this.setEndereco(cadastroRuralToMerge.getEndereco());
		this.setMatricula(cadastroRuralToMerge.getMatricula());
		this.setOficio(cadastroRuralToMerge.getOficio());
		this.setResideImovel(cadastroRuralToMerge.getResideImovel());
		this.setNomePropriedade(cadastroRuralToMerge.getNomePropriedade());
		this.setQuantidadeAlqueires(cadastroRuralToMerge.getQuantidadeAlqueires());
		this.setQuantidadeHectares(cadastroRuralToMerge.getQuantidadeHectares());
		this.setAreaArrendada(cadastroRuralToMerge.getAreaArrendada());
		this.setAreaCultivo(cadastroRuralToMerge.getAreaCultivo());
		this.setAreaPasto(cadastroRuralToMerge.getAreaPasto());
		this.setAreaTotal(cadastroRuralToMerge.getAreaTotal());
		this.setAreaTotalConstruida(cadastroRuralToMerge.getAreaTotalConstruida());
		this.setValorTerreno(cadastroRuralToMerge.getValorTerreno());
		this.setCodigoIncra(cadastroRuralToMerge.getCodigoIncra());
		this.setNumeroImovelReceita(cadastroRuralToMerge.getNumeroImovelReceita());
		this.setOrigemInscricao(cadastroRuralToMerge.getOrigemInscricao());
		this.setCondicaoPessoaImovel(cadastroRuralToMerge.getCondicaoPessoaImovel());

		// Collections are merged rather than replaced, which keeps the managed list instances this
		// entity owns.
		this.mergeProprietarios(cadastroRuralToMerge.getProprietarios());
		this.mergeRespostasRural(cadastroRuralToMerge);
		this.mergeSaneparMatriculas(cadastroRuralToMerge.getSaneparMatriculas());
		this.addObservacoes(cadastroRuralToMerge.getObservacoes());

		return this;
	}

	@Override
	public void mergeProprietarios(final List<Proprietario> novosProprietarios) {
		// Owners are matched by person id and combined with `Proprietario::merge`. The result is
		// written back into the existing list with clear and addAll, so the list reference never
		// changes.
		List<Proprietario> merged = ListUtils.merge(getProprietarios(), novosProprietarios, Proprietario::getIdPessoa, Proprietario::merge);
		this.getProprietarios().clear();
		this.getProprietarios().addAll(merged);
	}

	private void mergeRespostasRural(final CadastroRural cadastroRural) {
		// Answers are matched by their id. Each merged answer is then pointed at this instance,
		// because answers taken from the argument may still reference the other object, and the
		// foreign key comes from that field.
		List<RespostaRural> merged = ListUtils.merge(this.getRespostasRurais(), cadastroRural.getRespostasRurais(), Resposta::getId, RespostaRural::merge);
		merged.forEach(resposta -> resposta.setCadastroRural(this));

		this.getRespostasRurais().clear();
		this.getRespostasRurais().addAll(merged);
	}

	/**
	 * Fills only missing back-references and leaves answers already linked elsewhere untouched.
	 * Without it, an answer added to the list with a null `cadastroRural` would be saved with no
	 * link to this record.
	 */
	public void updateReferenciaRespostaRural() {
		respostasRurais.forEach(respostaRural -> {
			if (Objects.isNull(respostaRural.getCadastroRural())) {
				respostaRural.setCadastroRural(this);
			}
		});
	}

	@Override
	public EnderecoCadastroGeralDTO toEnderecoCadastroGeralDTO() {
		// Starts from the parent's DTO and overlays rural data. Each `ofNullable` guard means a
		// null here leaves the parent's value in place; for example, with no sector, `setor` and
		// `setorDescricao` stay as the parent set them.
		EnderecoCadastroGeralDTO dto = super.toEnderecoCadastroGeralDTO();

		ofNullable(getNomePropriedade()).ifPresent(dto::setNomePropriedade);
		ofNullable(getEndereco()).ifPresent(dto::setEnderecoCompleto);
		ofNullable(getDistrito()).map(Distrito::getId).ifPresent(dto::setDistrito);
		ofNullable(getDistrito()).map(Distrito::getDescricao).ifPresent(dto::setDistritoDescricao);
		// The sector's `getSetor` value goes to the code field and its `getApelido` to the
		// description field.
		ofNullable(getSetor()).map(Setor::getSetor).ifPresent(dto::setSetor);
		ofNullable(getSetor()).map(Setor::getApelido).ifPresent(dto::setSetorDescricao);
		ofNullable(getLote()).ifPresent(dto::setLote);

		return dto;
	}
}
