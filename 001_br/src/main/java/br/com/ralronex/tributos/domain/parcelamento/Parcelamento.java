package br.com.ralronex.tributos.domain.parcelamento;

import static java.math.BigDecimal.ZERO;
import static java.util.Objects.nonNull;
import static javax.persistence.FetchType.LAZY;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.converter.TipoParcelamentoConverter;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.SituacaoParcelamento;
import br.com.ralronex.tributos.dto.CadastroGeralResumidoDTO;
import br.com.ralronex.tributos.dto.DocumentoAutenticadoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.RequerenteDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.Generated;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.validator.constraints.Length;

@Data
@Entity
@Table(name = "tribparcelamento")
public class Parcelamento implements EloEntity<Long>, Serializable {

	@Serial
	private static final long serialVersionUID = 4789269775384604027L;

	private static final Long TIPODOCUMENTO_PARCELAMENTO = 999L;

	@Id
	@Column(name = "idparcelamento")
	@EloSequence(sequenceName = "S05IDPARCELAMENTO")
	private Long id;

	private Long entidade;

	@Convert(converter = TipoParcelamentoConverter.class)
	private TipoParcelamento tipo;

	private Long anoContrato;

	private Long numeroContrato;

	private LocalDate dataParcelamento;

	private LocalDate dataInclusao;

	private LocalDate dataEntrada;

	private Long numeroParcela;

	@Length(max = 1000)
	private String observacao;

	@Length(max = 4000)
	private String observacaoUsuario;

	private BigDecimal valorEntrada = ZERO;

	private String usuario;

	private Long anoProcesso;

	private Long numeroProcesso;

	private Long anoProcessoQuitacao;

	private Long processoQuitacao;

	private Long anoProcessoPrazo;

	private Long numeroProcessoPrazo;

	@Column(name = "idparametroparcelamento")
	private Long idParametroParcelamento;

	@ManyToOne(fetch = LAZY)
	@JoinColumnOrFormula(formula = @JoinFormula(value = "idparametroparcelamento"))
	private ParamParcelamento paramParcelamento;

	@Convert(converter = BooleanToStringConverter.class)
	private Boolean estornado;

	@ManyToOne
	@JoinColumn(name = "REQUERENTE")
	private Pessoa requerente;

	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "tipoCadastro", referencedColumnName = "tipoCadastro"),
			@JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral") })
	@JsonIgnore
	@MetaModelIgnore
	private CadastroGeral cadastroGeral;

	@Convert(converter = BooleanToStringConverter.class)
	private Boolean conversao;

	@ManyToOne
	private SituacaoParcelamento situacao;

	private LocalDate dataQuitacao;

	@JsonIgnore
	@ManyToMany(cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH }, fetch = LAZY)
	@JoinTable(
			name = "tribparcelamentodebito",
			joinColumns = @JoinColumn(name = "idparcelamento", insertable = false, updatable = false),
			inverseJoinColumns = @JoinColumn(name = "iddebito"))
	private List<Debito> debitos;

	@Length(max = 100)
	private String codigoValidacao;

	private UUID idArquivo;

	@Length(max = 60)
	private String tenant;

	@Generated
	public Parcelamento() {
	}

	public CadastroGeralResumidoDTO getCadastroGeralResumido() {
		return CadastroGeralResumidoDTO.from(cadastroGeral);
	}

	public ParcelamentoDTO toDto() {
		var dto = new ParcelamentoDTO();
		dto.setId(getId());
		dto.setEntidade(getEntidade());
		dto.setTipo(getTipo().getCodigo());
		dto.setTipoDescricao(getTipo().getDescricao());
		dto.setAnoContrato(getAnoContrato());
		dto.setNumeroContrato(getNumeroContrato());
		dto.setDataParcelamento(getDataParcelamento());
		dto.setDataInclusao(getDataInclusao());
		dto.setDataEntrada(getDataEntrada());
		dto.setNumeroParcela(getNumeroParcela());
		dto.setObservacao(getObservacao());
		dto.setValorEntrada(getValorEntrada());
		dto.setUsuario(getUsuario());
		dto.setAnoProcessoPrazo(getAnoProcessoPrazo());
		dto.setNumeroProcessoPrazo(getNumeroProcessoPrazo());
		dto.setIdParametroParcelamento(getIdParametroParcelamento());
		dto.setEstornado(getEstornado());
		dto.setConversao(getConversao());
		if (nonNull(getSituacao())) {
			dto.setSituacaoId(getSituacao().getId());
			dto.setSituacaoDescricao(getSituacao().getDescricao());
		}
		if (nonNull(getCadastroGeral())) {
			dto.setTipoCadastro(getCadastroGeral().getTipoCadastro().getValue());
			dto.setCadastroGeral(getCadastroGeral().getCadastroGeral());
		}
		if (nonNull(getRequerente())) {
			var requerenteDTO = new RequerenteDTO();
			requerenteDTO.setId(getRequerente().getId());
			requerenteDTO.setNome(getRequerente().getNome());
			requerenteDTO.setNomeFantasia(getRequerente().getNomeFantasia());
			requerenteDTO.setAtividadePrincipal(getRequerente().getAtividadePrincipal());
			requerenteDTO.setInscricaoEstadual(getRequerente().getInscricaoEstadual());
			requerenteDTO.setCnpjCpf(getRequerente().getCnpjCpf());
			requerenteDTO.setRg(getRequerente().getRg());
			dto.setRequerente(requerenteDTO);
		}
		return dto;
	}

	@JsonIgnore
	public BigDecimal getValorTotal() {
		if (nonNull(getDebitos())) {
			return getDebitos().stream()
					.map(Debito::getValorTotalDebito)
					.reduce(ZERO, BigDecimal::add);
		}
		return ZERO;
	}

	public DocumentoAutenticadoDTO toDocumentoAutenticadoDTO() {
		var documentoAutenticadoDTO = new DocumentoAutenticadoDTO();
		documentoAutenticadoDTO.setNumeroContrato(numeroContrato);
		documentoAutenticadoDTO.setAnoContrato(anoContrato);
		if (nonNull(cadastroGeral)) {
			documentoAutenticadoDTO.setTipoCadastro(cadastroGeral.getTipoCadastro().getValue());
			documentoAutenticadoDTO.setCadastroGeral(cadastroGeral.getCadastroGeral());
		}
		documentoAutenticadoDTO.setParcelas(numeroParcela);
		documentoAutenticadoDTO.setDataEntrada(dataEntrada);
		documentoAutenticadoDTO.setDataParcelamento(dataParcelamento);
		documentoAutenticadoDTO.setValorEntrada(valorEntrada);
		if (nonNull(requerente)) {
			documentoAutenticadoDTO.setCpfRequerente(requerente.getCnpjCpf());
			documentoAutenticadoDTO.setRequerente(requerente.getNome());
		}
		if (nonNull(paramParcelamento)) {
			documentoAutenticadoDTO.setDescricaoParametro(paramParcelamento.getDescricao());
		}
		documentoAutenticadoDTO.setTipoDocumento(TIPODOCUMENTO_PARCELAMENTO);
		documentoAutenticadoDTO.setDescricao("PARCELAMENTO");
		if (nonNull(situacao)) {
			documentoAutenticadoDTO.setDescricaoSituacao(situacao.getDescricao());
		}
		documentoAutenticadoDTO.setValorTotalParcelamento(getValorTotal());
		documentoAutenticadoDTO.setIdParcelamento(getId());

		return documentoAutenticadoDTO;
	}
}
