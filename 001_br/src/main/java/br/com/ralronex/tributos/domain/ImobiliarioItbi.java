/*
 * Holds one ITBI record with its parties, transmitted segments and observations, all cascaded and
 * orphan-removed with it. from turns a request into a record. addProprietario, addSegmento and
 * addObservacao then attach the children and set the back-link each child needs for its key or
 * join column. validar checks the assembled record and throws EloValidationException at the first
 * broken rule, so it belongs after the type and every party are set.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.dto.itbi.ImobiliarioItbiDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * ITBI de um imóvel: a transmissão (tipo, valores e bases de cálculo), as partes, os segmentos
 * transmitidos e o débito em que é lançado (entidade, exercício, cadastro, dívida e subdívida).
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "entidade", "exercicio", "codigoItbi"})
@Entity
@Table(name = "tribimobiliarioitbi")
public class ImobiliarioItbi implements EloEntity<Long>, Serializable {

    // The target for the buyers' sum. validar compares against it with compareTo, so both 100.00
    // and 100 match, which equals would not.
    private static final BigDecimal CEM = BigDecimal.valueOf(100);

    @Id
    @Column(name = "idsequencia")
    @EloSequence
    private Long id;

    private Long entidade;

    private Long exercicio;

    /**
     * Number of the ITBI within the entidade and exercício.
     */
    @Column(name = "codigoitbi")
    private Long codigoItbi;

    /**
     * Read-only view of codigoItbi, the number the ITBI is searched by.
     */
    @JsonIgnore
    @Column(name = "codigoitbi", insertable = false, updatable = false)
    private Long numero;

    private TipoCadastro tipoCadastro;

    // A plain register id, not a mapped link as in Imobiliaria.
    private Long cadastroGeral;

    private Long guiaRecolhimento;

    private Long subDivida;

    private Long idParcelamento;

    @ManyToOne
    @JoinColumn(name = "idtipoitbi", referencedColumnName = "idtipoitbi")
    private TipoItbi tipoItbi;

    @ManyToOne
    @JoinColumn(name = "parametroitbi", referencedColumnName = "parametroitbi")
    private ParametroItbi parametroItbi;

    /**
     * T when transferred, A while waiting for the transfer, C when cancelled.
     */
    @Column(name = "transferido", length = 1)
    private TipoSituacaoImobiliarioItbi situacao;

    /**
     * The property is transferred to the buyers as soon as the ITBI is paid.
     */
    private Boolean transfereAutomatico = Boolean.FALSE;

    private Boolean debitoGerado = Boolean.FALSE;

    private LocalDate dataLancamento;

    private LocalDate dataVencimento;

    private LocalDate dataSituacao;

    private LocalDate dataInclusao;

    // Amounts and areas start at zero, but from overwrites them with the request values, which may
    // be null.
    private BigDecimal valor = BigDecimal.ZERO;

    private BigDecimal valorFinanciado = BigDecimal.ZERO;

    private BigDecimal baseCalculo = BigDecimal.ZERO;

    private BigDecimal baseCalculoFinanciado = BigDecimal.ZERO;

    private BigDecimal areaTerreno = BigDecimal.ZERO;

    private BigDecimal areaConstruida = BigDecimal.ZERO;

    // Mapped through the embedded key's imobiliarioItbi field, so a party belongs to this record
    // only once addProprietario has filled its id.
    @OneToMany(mappedBy = "id.imobiliarioItbi", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProprietarioItbi> proprietarios = new ArrayList<>();

    // Each of the three child lists cascades every operation and removes orphans. Dropping a child
    // from a list therefore deletes its row when the ITBI is flushed.
    @OneToMany(mappedBy = "imobiliarioItbi", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ImobiliarioItbiSegmento> segmentos = new ArrayList<>();

    @OneToMany(mappedBy = "imobiliarioItbi", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ImobiliarioItbiObs> observacoes = new ArrayList<>();

    /**
     * A new ITBI with the cadastro, values and areas of the request; its note, when given, becomes
     * the first observation. Parties, segments, type and parameter are set apart.
     */
    public static ImobiliarioItbi from(ImobiliarioItbiDTO dto) {
        final ImobiliarioItbi itbi = new ImobiliarioItbi();
        // The request carries the type as a code, which TipoCadastro.fromValue converts here.
        itbi.setTipoCadastro(TipoCadastro.fromValue(dto.getTipoCadastro()));
        itbi.setCadastroGeral(dto.getCadastroGeral());
        itbi.setValor(dto.getValor());
        itbi.setValorFinanciado(dto.getValorFinanciado());
        itbi.setBaseCalculo(dto.getBaseCalculo());
        itbi.setBaseCalculoFinanciado(dto.getBaseCalculoFinanciado());
        itbi.setAreaTerreno(dto.getAreaTerreno());
        itbi.setAreaConstruida(dto.getAreaConstruida());
        // A blank note adds nothing. For example, "  " is skipped, while "Escritura" becomes the
        // first observation.
        if (StringUtils.isNotBlank(dto.getObservacao())) {
            itbi.addObservacao(new ImobiliarioItbiObs(dto.getObservacao()));
        }
        return itbi;
    }

    /**
     * Adds the person as a party of the given role.
     */
    public void addProprietario(ProprietarioItbi proprietario, Pessoa pessoa, TipoProprietarioItbi tipo) {
        // The id binds this ITBI, the person and the role, so the same person can appear once as
        // buyer and once as seller. The proprietario passed in keeps its other fields, such as
        // percentual and principal.
        final ProprietarioItbiId proprietarioId = new ProprietarioItbiId();
        proprietarioId.setImobiliarioItbi(this);
        proprietarioId.setPessoa(pessoa);
        proprietarioId.setTipoProprietario(tipo);
        proprietario.setId(proprietarioId);
        proprietarios.add(proprietario);
    }

    public void addSegmento(ImobiliarioItbiDTO.SegmentoItbiDTO dto) {
        final ImobiliarioItbiSegmento segmento = new ImobiliarioItbiSegmento();
        segmento.setImobiliarioItbi(this);
        segmento.setSequencia(dto.getSequencia());
        // With no segment type, the link stays null. Otherwise a new TipoSegmento holding only the
        // id is attached, not a loaded one.
        if (Objects.nonNull(dto.getTipoSegmento())) {
            final TipoSegmento tipoSegmento = new TipoSegmento();
            tipoSegmento.setId(dto.getTipoSegmento());
            segmento.setTipoSegmento(tipoSegmento);
        }
        segmento.setAreaConstruida(dto.getAreaConstruida());
        segmento.setValorVenal(dto.getValorVenal());
        segmentos.add(segmento);
    }

    public void addObservacao(ImobiliarioItbiObs observacao) {
        // Sets the back-link first, because the observation row takes its ITBI from that field.
        observacao.setImobiliarioItbi(this);
        observacoes.add(observacao);
    }

    @JsonIgnore
    public List<ProprietarioItbi> getProprietarios(TipoProprietarioItbi tipo) {
        // Builds a new list on each call, so adding to the result does not add a party.
        return proprietarios.stream()
            .filter(proprietario -> proprietario.isTipo(tipo))
            .collect(Collectors.toList());
    }

    /**
     * The buyer flagged as principal, or null when there is none.
     */
    @JsonIgnore
    public ProprietarioItbi getCompradorPrincipal() {
        // Returns the first principal buyer in list order. Only validar checks that exactly one
        // exists.
        return getProprietarios(TipoProprietarioItbi.COMPRADOR).stream()
            .filter(comprador -> Boolean.TRUE.equals(comprador.getPrincipal()))
            .findFirst()
            .orElse(null);
    }

    /**
     * An ITBI needs a type, at least one buyer and one seller, exactly one principal buyer, buyers'
     * fractions summing 100% and no negative value or base.
     */
    public void validar() {
        // Each check stops at the first failure, so a record missing both the type and its buyers
        // reports only the type.
        if (Objects.isNull(tipoItbi)) {
            throw new EloValidationException("O tipo do ITBI é obrigatório.");
        }
        final List<ProprietarioItbi> compradores = getProprietarios(TipoProprietarioItbi.COMPRADOR);
        if (compradores.isEmpty()) {
            throw new EloValidationException("É necessário informar ao menos um comprador.");
        }
        if (getProprietarios(TipoProprietarioItbi.VENDEDOR).isEmpty()) {
            throw new EloValidationException("É necessário informar ao menos um vendedor.");
        }
        // A null principal counts as false. Flags true and null pass; true and true fail.
        if (compradores.stream().filter(comprador -> Boolean.TRUE.equals(comprador.getPrincipal())).count() != 1) {
            throw new EloValidationException("É necessário definir um único comprador principal.");
        }
        // Null percentages are skipped. Buyers with 60, 40 and null sum to 100 and pass; 60 and 30
        // give 90, and the message reports 90.
        final BigDecimal percentualCompradores = compradores.stream()
            .map(ProprietarioItbi::getPercentual)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (percentualCompradores.compareTo(CEM) != 0) {
            throw new EloValidationException(String.format(
                "A soma dos percentuais dos compradores deve ser 100%%. Informado: %s%%.", percentualCompradores.toPlainString()));
        }
        // A null value or base passes, because negativo counts only a non-null value below zero.
        if (negativo(valor) || negativo(valorFinanciado) || negativo(baseCalculo) || negativo(baseCalculoFinanciado)) {
            throw new EloValidationException("Os valores e bases de cálculo do ITBI não podem ser negativos.");
        }
    }

    private static boolean negativo(BigDecimal valor) {
        return Objects.nonNull(valor) && valor.signum() < 0;
    }
}
