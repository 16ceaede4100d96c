/*
 * Persistent payment slip stored in table TRIBBLOQUETO, holding barcode pieces, dates, status
 * flags and stored value totals, plus a cascaded list of BoletoDebito rows joined on entidade,
 * exercicioBloqueto and bloqueto. Totals come from folding the debit list with BoletoDebito::add.
 * atualizaValoresBoleto copies the folded parts into the stored value fields, which
 * getValorBloqueto and toBloquetoDTO then read, so it must run after debits change for those
 * results to match. Before the first insert, prePersist sets a random validation code. The
 * remaining methods derive the typed line, barcode and QR images, due-date checks and DTOs for
 * authenticated documents and API output.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.core.utils.GeraImagemCodigoBarras;
import br.com.ralronex.tributos.converter.OrigemEmissaoConverter;
import br.com.ralronex.tributos.converter.TipoBloquetoConverter;
import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.dto.DocumentoAutenticadoDTO;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoPixUtil;
import br.com.ralronex.tributos.util.DateUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.codec.digest.DigestUtils;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "TRIBBLOQUETO")
@DynamicUpdate
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Bloqueto implements EloEntity<Long>, Serializable {

  /**
   * Fixed document-type code written into every authenticated-document DTO built here.
   */
  private static final Long TIPODOCUMENTO_BLOQUETO = 100L;

  @Id
  @Column(name = "idkey")
  @EloSequence(sequenceName = "S_TRIBBLOQUETO_ID")
  Long id;

  @NotNull
  Long entidade;

  @NotNull
  Long exercicioBloqueto;

  @NotNull
  @EloSequence(sequenceName = "s05bloqueto_#{entidade}_#{exercicioBloqueto}")
  Long bloqueto;

  @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH}, fetch = FetchType.LAZY)
  @JoinColumn(name = "pessoa", referencedColumnName = "pessoa", updatable = false, nullable = false)
  Pessoa pessoa;

  @Length(max = 20)
  String campo1;

  @Length(max = 20)
  String campo2;

  @Length(max = 20)
  String campo3;

  @Length(max = 20)
  String campo4;

  @Length(max = 20)
  String campo5;

  @Column(name = "codigo_baixa")
  BigDecimal codigoBaixa;

  @Length(max = 100)
  String codigoBarras;

  @Length(max = 100)
  String codigoBarrasExterno;

  @Length(max = 60)
  String codigoBarrasFormatado;

  /**
   * Copies the full barcode and all five typed-line fields at once. A null field in the DTO
   * overwrites the stored value with null.
   */
  public void setCodigoBarras(final CodigoBarrasDTO codigoBarrasDTO) {
    this.codigoBarras = codigoBarrasDTO.getCodigoBarras();
    this.campo1 = codigoBarrasDTO.getCampo1();
    this.campo2 = codigoBarrasDTO.getCampo2();
    this.campo3 = codigoBarrasDTO.getCampo3();
    this.campo4 = codigoBarrasDTO.getCampo4();
    this.campo5 = codigoBarrasDTO.getCampo5();
  }

  /**
   * Sets only the barcode and leaves campo1 to campo5 untouched, so the typed line can drift from
   * it.
   */
  public void setCodigoBarras(final String codigoBarras) {
    this.codigoBarras = codigoBarras;
  }

  @Length(max = 2)
  String modalidadeCarteira;

  @Length(max = 1)
  String dvNossoNumero;

  @Convert(converter = BooleanToStringConverter.class)
  @Caption("Corrigido")
  Boolean corrigido = Boolean.FALSE;

  LocalDate dataEmissao;

  LocalDate dataLimitePagamento;

  LocalDate dataVencimento;

  Boolean direitoDescontoCotaUnica = Boolean.FALSE;

  Long formaPagamento;

  @Convert(converter = BooleanToStringConverter.class)
  @Caption("Impresso")
  Boolean impresso = Boolean.FALSE;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "modelobloqueto")
  ModeloBoleto modeloBloqueto;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "motivodesconto", referencedColumnName = "motivodesconto")
  MotivoDeducao motivoDeducao;

  @Length(max = 40)
  String nossoNumero;

  /**
   * Every flag and counter starts at FALSE or zero, so a new slip is unpaid, unprinted and
   * uncorrected until set otherwise.
   */
  Integer numeroImpressao = 0;

  @Length(max = 4000)
  String observacao;

  @Convert(converter = OrigemEmissaoConverter.class)
  OrigemEmissao origemEmissao;

  @Convert(converter = BooleanToStringConverter.class)
  @Caption("Pago")
  Boolean pago = Boolean.FALSE;

  @Column(name = "sub_seq_pref")
  Integer subSeqPref;

  @Convert(converter = TipoBloquetoConverter.class)
  TipoBloqueto tipoBloqueto;

  @Length(max = 250)
  String usuario;

  Boolean utilizaValorBloqueto = Boolean.FALSE;

  @Column(name = "ano_div_pref")
  Integer anoDivPref;

  Boolean bloquetoGeradoBaixaAutomatica = Boolean.FALSE;

  Integer cadastroInvalido;

  /**
   * The value parts start at zero so getValorBloqueto works on a fresh instance. A null in any of
   * them makes that sum throw.
   */
  BigDecimal valorCorrecao = BigDecimal.ZERO;

  BigDecimal valorDesconto = BigDecimal.ZERO;

  BigDecimal valorJuros = BigDecimal.ZERO;

  BigDecimal valorMulta = BigDecimal.ZERO;

  BigDecimal valorPrincipal = BigDecimal.ZERO;

  @Length(max = 100)
  String codigoValidacao;

  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
  @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade", updatable = false, insertable = false),
    @JoinColumn(name = "exercicioBloqueto", referencedColumnName = "exercicioBloqueto", updatable = false, insertable = false),
    @JoinColumn(name = "bloqueto", referencedColumnName = "bloqueto", updatable = false, insertable = false)})
  List<BoletoDebito> debitos = new ArrayList<>();

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumns({@JoinColumn(name = "tipoCadastro", referencedColumnName = "tipoCadastro"), @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral")})
  @JsonIgnore
  @MetaModelIgnore
  CadastroGeral cadastroGeral;

  Long parcelaCotaUnica = 0L;

  Long diasAdiadosVencimento = 0L;

  Boolean registroOnline = Boolean.FALSE;

  @Column(name = "textoqrcode")
  String textoQrCode;

  @Column(name = "txidpix")
  String txidPix;

  @Column(name = "anoprocesso")
  Long anoProcesso;

  @Column(name = "numeroprocesso")
  Long numeroProcesso;

  @PrePersist
  public void prePersist(){
    // An MD5 hex digest of a random UUID, uppercased, gives 32 characters within the 100 limit. It
    // overwrites any code set before persisting.
    this.codigoValidacao = DigestUtils.md5Hex(UUID.randomUUID().toString())
      .toUpperCase();
  }

  public BigDecimal calculaValorBoleto() {
    // The reduce starts from a fresh BoletoDebito as identity. With no debits, the result is
    // whatever total that empty accumulator reports.
    return debitos.stream()
      .reduce(new BoletoDebito(), BoletoDebito::add)
      .getValorTotal();
  }

  public BigDecimal calculaValorBoletoComAcrescimos() {
    // Same fold as calculaValorBoleto, but reads the total including surcharges from the combined
    // debit.
    return debitos.stream()
      .reduce(new BoletoDebito(), BoletoDebito::add)
      .getValorTotalComAcrescimos();
  }

  public void atualizaValoresBoleto() {
    // One fold supplies every part, so the stored fields stay consistent with each other. The
    // discount comes from the debits' total discount.
    final BoletoDebito valoresAcumulados = debitos.stream()
      .reduce(new BoletoDebito(), BoletoDebito::add);

    this.valorPrincipal = valoresAcumulados.getValorPrincipal();
    this.valorJuros = valoresAcumulados.getValorJuros();
    this.valorMulta = valoresAcumulados.getValorMulta();
    this.valorCorrecao = valoresAcumulados.getValorCorrecao();
    this.valorDesconto = valoresAcumulados.getValorTotalDesconto();
  }

  public String getLinhaDigitavel() {
    // Uses the null-safe getters, so a missing field adds nothing. For example, "123" and null and
    // "456" give "123456".
    return this.getCampo1().concat(this.getCampo2()).concat(this.getCampo3()).concat(this.getCampo4()).concat(this.getCampo5());
  }

  /**
   * Renders the stored barcode as PNG bytes. Because it is a getter, bean-based serializers treat
   * it as a property.
   */
  public byte[] getCodigoBarrasImagem() {
    return GeraImagemCodigoBarras.getImagemAsPNG(this.codigoBarras);
  }

  public byte[] getQrCodeImagem() {
    return IntegracaoPixUtil.gerarImagemQrCodePix(this.textoQrCode);
  }

  public String getCampo1() {
    // Null becomes an empty string so concatenation and DTO copying never see null.
    return Optional.ofNullable(this.campo1).orElse("");
  }

  public String getCampo2() {
    return Optional.ofNullable(this.campo2).orElse("");
  }

  public String getCampo3() {
    return Optional.ofNullable(this.campo3).orElse("");
  }

  public String getCampo4() {
    return Optional.ofNullable(this.campo4).orElse("");
  }

  public String getCampo5() {
    return Optional.ofNullable(this.campo5).orElse("");
  }

  public BigDecimal getValorBloqueto() {
    // The result is principal + fine + interest + correction − discount. For example, 100 + 2 + 1
    // + 0.50 − 10 gives 93.50.
    return this.getValorPrincipal()
      .add(this.getValorMulta())
      .add(this.getValorJuros())
      .add(this.getValorCorrecao())
      .subtract(this.getValorDesconto());
  }

  public Boolean getVencido() {
    // The overdue rule lives in DateUtils; this only passes the due date.
    return DateUtils.isVencido(this.dataVencimento);
  }

  public boolean validaSeBoletoComParcelaPaga() {
    // Compares the situation values instead of the enum constants. Walking the chain loads each
    // debit's lazy parcel and situation.
    return this.getDebitos().stream()
      .anyMatch(boletoDebito -> boletoDebito.getId().getDebitoParcelaTributo().getDebitoParcela()
        .getSituacaoDebito().getTipoSituacaoParcela().getValue().equals(TipoSituacaoParcela.PAGO.getValue()));
  }

  public DocumentoAutenticadoDTO toDocumentoAutenticadoDTO() {

    final DocumentoAutenticadoDTO documentoAutenticado = new DocumentoAutenticadoDTO();

    documentoAutenticado.setExercicio(this.exercicioBloqueto);
    documentoAutenticado.setTipoDocumento(TIPODOCUMENTO_BLOQUETO);
    documentoAutenticado.setDescricao("BLOQUETO");
    documentoAutenticado.setDocumento(this.nossoNumero);

    // The requester name and CPF/CNPJ are filled only when a person is linked; otherwise they stay
    // unset.
    if (Objects.nonNull(this.pessoa)) {
      documentoAutenticado.setRequerente(this.pessoa.getNome());
      documentoAutenticado.setCpfRequerente(this.pessoa.getCnpjCpf());
    }

    documentoAutenticado.setDataEmissao(this.dataEmissao);
    documentoAutenticado.setDataValidade(this.dataVencimento);
    documentoAutenticado.setCodigoBarras(this.codigoBarras);
    // Uses the stored parts, so atualizaValoresBoleto must have run for this to reflect the
    // current debits.
    documentoAutenticado.setValorBloqueto(this.getValorBloqueto());

    return documentoAutenticado;
  }


  public boolean validaSePossuiDescontoSemMotivoDeducao() {

    // Any single debit with a discount above zero counts. An empty list gives false.
    final Boolean possuiDesconto = this.getDebitos().stream()
      .anyMatch(boletoDebito -> boletoDebito.getValorTotalDesconto().compareTo(BigDecimal.ZERO) > 0);

    // True only when there is a discount but no deduction reason recorded.
    return possuiDesconto && Objects.isNull(this.motivoDeducao);
  }

  public boolean isCotaUnica(){
    // The call runs on the constant, so a null tipoBloqueto gives false instead of throwing.
    return TipoBloqueto.COTA_UNICA.equals(this.tipoBloqueto);
  }

  public boolean permitePagamentoAposVencimento(){
    // Only single-payment and remaining-balance slips pass; any other type, or null, gives false.
    return TipoBloqueto.COTA_UNICA.equals(this.tipoBloqueto) || TipoBloqueto.RESTANTE.equals(this.tipoBloqueto);
  }

  public String generateTxIdPix(){
    // An MD5 hex of the current timestamp plus the agreement's Pix key gives 32 characters. It
    // needs modeloBloqueto and its convenio to be non-null.
    return DigestUtils.md5Hex(LocalDateTime.now().toString() + this.getModeloBloqueto().getConvenio().getChavePix());
  }

  /**
   * Excluded from JSON so serializing the entity does not embed this DTO.
   */
  @JsonIgnore
  public BloquetoDTO toBloquetoDTO() {
    final BloquetoDTO boletoDTO = new BloquetoDTO();
    boletoDTO.setId(this.getId());
    boletoDTO.setEntidade(this.getEntidade());
    boletoDTO.setExercicioBloqueto(this.getExercicioBloqueto());
    boletoDTO.setBloqueto(this.getBloqueto());
    boletoDTO.setCodigoBarras(this.getCodigoBarras());
    boletoDTO.setDataEmissao(this.getDataEmissao());
    boletoDTO.setDataVencimento(this.getDataVencimento());
    boletoDTO.setValorPrincipal(this.getValorPrincipal());
    boletoDTO.setValorJuros(this.getValorJuros());
    boletoDTO.setValorMulta(this.getValorMulta());
    boletoDTO.setValorCorrecao(this.getValorCorrecao());
    boletoDTO.setValorDesconto(this.getValorDesconto());
    // Copied through the null-safe getters, so the DTO gets empty strings instead of nulls.
    boletoDTO.setCampo1(this.getCampo1());
    boletoDTO.setCampo2(this.getCampo2());
    boletoDTO.setCampo3(this.getCampo3());
    boletoDTO.setCampo4(this.getCampo4());
    boletoDTO.setCampo5(this.getCampo5());
    boletoDTO.setCodigoValidacao(this.getCodigoValidacao());
    boletoDTO.setNossoNumero(this.getNossoNumero());
    boletoDTO.setLinhaDigitavel(this.getLinhaDigitavel());
    // Repeats the getValorBloqueto formula over the stored parts, so both give the same amount.
    boletoDTO.setValorAPagar(this.getValorPrincipal().add(this.getValorJuros()).add(this.getValorMulta()).add(this.getValorCorrecao()).subtract(this.getValorDesconto()));
    boletoDTO.setTextoQrCode(this.getTextoQrCode());
    return boletoDTO;
  }

  public boolean naoVencido(LocalDate dataReferencia){
    // True when the due date is on or after the reference. A due date of the 10th gives true on
    // the 10th and false on the 11th. A null due date throws.
    return this.dataVencimento.isAfter(dataReferencia) || this.dataVencimento.isEqual(dataReferencia);
  }
}
