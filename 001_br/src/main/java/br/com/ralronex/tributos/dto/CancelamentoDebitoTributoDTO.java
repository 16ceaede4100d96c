/*
 * Carries one cancelled tax component of a debt installment between the cancellation entities and
 * their callers. One static factory builds a new full-cancellation proposal from a
 * DebitoParcelaTributo. The other reads a saved CancelamentoDebitoItem back, with its amounts and
 * reversal data. toEntity and toEntityDebitoTributo turn the DTO back into a cancellation item and
 * a tax-component debt record. The static grouping method buckets DTOs per debt, and
 * equalsCancelamentoDebitoItem matches a DTO to a saved item by installment and tribute.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.DebitoTributo;
import br.com.ralronex.tributos.domain.DebitoTributoId;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebito;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebitoItem;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebitoItemPk;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.springframework.util.Assert;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString, and FieldDefaults makes
 * every field private, so the factories below go through setters.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class CancelamentoDebitoTributoDTO {

    Long id;
    Long idDebito;
    Long entidade;
    Long exercicio;
    Long tipoCadastro;
    Long cadastroGeral;
    Long divida;
    Long subDivida;
    Long parcela;

    /**
     * The amounts start at zero so that interest, fine and correction stay zero, not null, when
     * the parcel factory sets only valor.
     */
    BigDecimal valor = BigDecimal.ZERO;
    BigDecimal valorJuros = BigDecimal.ZERO;
    BigDecimal valorMulta = BigDecimal.ZERO;
    BigDecimal valorCorrecao = BigDecimal.ZERO;

    SituacaoLegal situacaoLegal;
    String tributo;
    /**
     * Only the parcel factory fills these three fields; the item factory leaves them null.
     */
    BigDecimal porcentagem;
    BigDecimal valorCancelamento;
    BigDecimal valorFinal;
    /**
     * Defaults to FALSE for new proposals; the item factory replaces it with the saved item's
     * flag, which may be null.
     */
    Boolean estornado = Boolean.FALSE;
    LocalDate dataEstorno;
    String usuarioEstorno;
    String programaEstorno;
    Long exercicioProcesso;
    Long idProcesso;
    String observacao;
    Long motivoEstorno;
    String motivoEstornoDescricao;

    /**
     * The composite key pairs the cancellation header with the tax component. Process number,
     * process year and reason are copied from the header, and only the legal situation comes from
     * this DTO. No amounts are copied onto the item.
     */
    public CancelamentoDebitoItem toEntity(CancelamentoDebito cancelamentoDebito, DebitoParcelaTributo debitoParcelaTributo) {
        CancelamentoDebitoItemPk pk = new CancelamentoDebitoItemPk();
        pk.setCancelamentoDebito(cancelamentoDebito);
        pk.setDebitoParcelaTributo(debitoParcelaTributo);

        CancelamentoDebitoItem item = new CancelamentoDebitoItem();
        item.setId(pk);
        item.setSituacaoLegal(getSituacaoLegal());
        item.setIdProcesso(cancelamentoDebito.getIdProcesso());
        item.setExercicioProcesso(cancelamentoDebito.getExercicioProcesso());
        item.setMotivoDesconto(cancelamentoDebito.getMotivoCancelamento());

        return item;
    }

    /**
     * Each assert runs before the getter chain below dereferences that level. Spring's Assert
     * throws IllegalArgumentException with the given message, so a broken entity fails here
     * instead of with a NullPointerException. The result is a whole cancellation: a component
     * worth 150.00 gives porcentagem 100, valorCancelamento 150.00 and valorFinal 0.
     */
    public static CancelamentoDebitoTributoDTO from(DebitoParcelaTributo debitoParcelaTributo) {
        Assert.notNull(debitoParcelaTributo, "Erro ao fazer converção de dados: entity null");
        Assert.notNull(debitoParcelaTributo.getDebitoParcela(), "Erro ao fazer converção de dados: entity sem débito parcela");
        Assert.notNull(debitoParcelaTributo.getDebitoParcela().getId(), "Erro ao fazer converção de dados: débito parcela da entity null");
        Assert.notNull(debitoParcelaTributo.getDebitoParcela().getDebito(), "Erro ao fazer converção de dados: débito da entity débito parcela null");

        CancelamentoDebitoTributoDTO dto = new CancelamentoDebitoTributoDTO();
        // id is the tax component's own id, and idDebito is the parent debt's id; key parts come
        // from the installment's composite id.
        dto.setId(debitoParcelaTributo.getId());
        dto.setIdDebito(debitoParcelaTributo.getDebitoParcela().getDebito().getId());
        dto.setEntidade(debitoParcelaTributo.getDebitoParcela().getId().getEntidade());
        dto.setExercicio(debitoParcelaTributo.getDebitoParcela().getId().getExercicio());
        dto.setTipoCadastro(debitoParcelaTributo.getDebitoParcela().getId().getTipoCadastro());
        dto.setCadastroGeral(debitoParcelaTributo.getDebitoParcela().getId().getCadastroGeral());
        dto.setDivida(debitoParcelaTributo.getDebitoParcela().getId().getDivida());
        dto.setSubDivida(debitoParcelaTributo.getDebitoParcela().getId().getSubDivida());
        dto.setParcela(debitoParcelaTributo.getDebitoParcela().getId().getParcela());
        dto.setValor(debitoParcelaTributo.getValor());
        // Legal situation is taken from the installment, not from the tax component.
        dto.setSituacaoLegal(debitoParcelaTributo.getDebitoParcela().getSituacaoLegal());
        dto.setTributo(debitoParcelaTributo.getTributo());
        dto.setPorcentagem(new BigDecimal("100"));
        dto.setValorCancelamento(debitoParcelaTributo.getValor());
        dto.setValorFinal(BigDecimal.ZERO);

        return dto;
    }

    /**
     * The key has no parcela, so it identifies a tribute of the debt rather than one installment,
     * and id fields are copied as they are, including nulls. For a DTO from the parcel factory,
     * 150.00 becomes the renounced value and 0 the remaining tribute value. A DTO from the item
     * factory has both values null.
     */
    public DebitoTributo toEntityDebitoTributo() {
        DebitoTributoId debitoTributoId = new DebitoTributoId();
        debitoTributoId.setEntidade(this.getEntidade());
        debitoTributoId.setExercicio(this.getExercicio());
        debitoTributoId.setTipoCadastro(this.getTipoCadastro());
        debitoTributoId.setCadastroGeral(this.getCadastroGeral());
        debitoTributoId.setDivida(this.getDivida());
        debitoTributoId.setSubDivida(this.getSubDivida());
        debitoTributoId.setTributo(this.getTributo());

        DebitoTributo debitoTributo = new DebitoTributo();
        debitoTributo.setId(debitoTributoId);
        debitoTributo.setValorRenuncia(valorCancelamento);
        debitoTributo.setValorTributo(valorFinal);

        return debitoTributo;
    }

    /**
     * Reads a saved item back. These asserts guard the header and component chains used below.
     * Entidade comes from the header's key; the other key fields are read straight from the
     * component. id, porcentagem, valorCancelamento and valorFinal are not set, and the saved
     * amounts overwrite the zero defaults, nulls included.
     */
    public static CancelamentoDebitoTributoDTO from(CancelamentoDebitoItem cancelamentoDebitoItem){
        Assert.notNull(cancelamentoDebitoItem, "Erro ao fazer a conversão de dados: Itens do cancelamento está nulo");
        Assert.notNull(cancelamentoDebitoItem.getId(), "Erro ao fazer a conversão de dados: Entidade PK no item está nula");
        Assert.notNull(cancelamentoDebitoItem.getId().getCancelamentoDebito(), "Erro ao fazer a conversão de dados: Entidade do cancelamento no item está nulo");
        Assert.notNull(cancelamentoDebitoItem.getId().getCancelamentoDebito().getId(), "Erro ao fazer a conversão de dados: Entidade PK da Entidade do cancelamento está nulo");
        Assert.notNull(cancelamentoDebitoItem.getId().getDebitoParcelaTributo(), "Erro ao fazer a conversão de dados: Dados do débito estão nulos no item do cancelamento");

        CancelamentoDebitoTributoDTO dto = new CancelamentoDebitoTributoDTO();
        dto.setEntidade(cancelamentoDebitoItem.getId().getCancelamentoDebito().getId().getEntidade());
        dto.setExercicio(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getExercicio());
        dto.setIdDebito(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getIdDebito());
        dto.setTipoCadastro(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getTipoCadastro());
        dto.setCadastroGeral(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getCadastroGeral());
        dto.setDivida(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getDivida());
        dto.setSubDivida(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getSubDivida());
        dto.setParcela(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getParcela());
        dto.setValor(cancelamentoDebitoItem.getValor());
        dto.setValorJuros(cancelamentoDebitoItem.getValorJuros());
        dto.setValorMulta(cancelamentoDebitoItem.getValorMulta());
        dto.setValorCorrecao(cancelamentoDebitoItem.getValorCorrecao());
        dto.setSituacaoLegal(cancelamentoDebitoItem.getSituacaoLegal());
        dto.setTributo(cancelamentoDebitoItem.getId().getDebitoParcelaTributo().getTributo());
        dto.setEstornado(cancelamentoDebitoItem.getEstornado());
        dto.setDataEstorno(cancelamentoDebitoItem.getDataEstorno());
        dto.setUsuarioEstorno(cancelamentoDebitoItem.getUsuarioEstorno());
        dto.setProgramaEstorno(cancelamentoDebitoItem.getProgramaEstorno());
        dto.setExercicioProcesso(cancelamentoDebitoItem.getExercicioProcesso());
        dto.setIdProcesso(cancelamentoDebitoItem.getIdProcesso());
        dto.setObservacao(cancelamentoDebitoItem.getObservacao());
        // A missing reason leaves both reason fields null instead of throwing.
        dto.setMotivoEstorno(Objects.nonNull(cancelamentoDebitoItem.getMotivoDesconto()) ? cancelamentoDebitoItem.getMotivoDesconto().getId() : null);
        dto.setMotivoEstornoDescricao(Objects.nonNull(cancelamentoDebitoItem.getMotivoDesconto()) ? cancelamentoDebitoItem.getMotivoDesconto().getDescricao() : null);

        return dto;
    }

    /**
     * The grouping key holds the debt id and six key fields but not parcela or tributo. Every
     * installment and tribute of one debt therefore lands in the same list, as far as DebitoIdDTO
     * equality tells keys apart. An empty list gives an empty map, and a null element throws
     * inside the key lambda.
     */
    @JsonIgnore
    public static Map<DebitoIdDTO, List<CancelamentoDebitoTributoDTO>> getItensCanceladosByDebitos(List<CancelamentoDebitoTributoDTO> parcelas) {
        return parcelas.stream()
                .collect(Collectors.groupingBy(cancelamentoDebitoTributoDTO ->
                        DebitoIdDTO.of(cancelamentoDebitoTributoDTO.getIdDebito(), cancelamentoDebitoTributoDTO.getEntidade(), cancelamentoDebitoTributoDTO.getExercicio(),
                                cancelamentoDebitoTributoDTO.getTipoCadastro(), cancelamentoDebitoTributoDTO.getCadastroGeral(), cancelamentoDebitoTributoDTO.getDivida(),
                                cancelamentoDebitoTributoDTO.getSubDivida()), Collectors.toList()));
    }

    /**
     * Compares eight key fields, parcela and tributo included, but not idDebito. equals is called
     * on the item's values, so a null there throws NullPointerException, while a null on this DTO
     * only yields false. A null item id also throws.
     */
    public Boolean equalsCancelamentoDebitoItem(CancelamentoDebitoItem item) {
        DebitoParcelaTributo debitoParcelaTributo = item.getId().getDebitoParcelaTributo();

        return debitoParcelaTributo.getEntidade().equals(this.entidade) &&
                debitoParcelaTributo.getExercicio().equals(this.exercicio) &&
                debitoParcelaTributo.getTipoCadastro().equals(this.tipoCadastro) &&
                debitoParcelaTributo.getCadastroGeral().equals(this.cadastroGeral) &&
                debitoParcelaTributo.getDivida().equals(this.divida) &&
                debitoParcelaTributo.getSubDivida().equals(this.subDivida) &&
                debitoParcelaTributo.getParcela().equals(this.parcela) &&
                debitoParcelaTributo.getTributo().equals(this.tributo);
    }
}
