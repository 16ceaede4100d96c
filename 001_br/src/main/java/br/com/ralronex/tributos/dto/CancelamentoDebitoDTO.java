/*
 * Converts a CancelamentoDebito domain object into a flat transfer object, copying its identifier
 * parts, flags, dates and the id and description of its optional related records. Its items become
 * either tributo DTOs or parcela DTOs, depending on porTributo, with null treated as false. In the
 * parcela case the DTOs are grouped by their full parcela key. Each group collapses into its first
 * element carrying the summed valor, juros, multa and correção, and the result is sorted by that
 * key.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebito;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Lombok generates the accessors, an equals and hashCode over every field, and toString; the
 * fields themselves are package-private.
 */
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CancelamentoDebitoDTO {

    Long entidade;
    Long exercicio;
    Long id;
    Boolean alterado;
    Boolean cancelamentoAutomatico;
    LocalDate dataCancelamento;
    LocalDate dataInclusao;
    String motivo;
    String situacao;
    Long motivoCancelamento;
    String motivoCancelamentoDescricao;
    Long situacaoLegal;
    Long tipoDeducao;
    String tipoDeducaoDescricao;
    String usuario;
    Boolean porTributo;
    /**
     * Starting both lists empty means a debit with no items, or with items of only one kind,
     * exposes an empty list rather than null.
     */
    List<CancelamentoDebitoParcelaDTO> parcelas = new ArrayList<>();
    List<CancelamentoDebitoTributoDTO> tributos = new ArrayList<>();

    /**
     * The source and its composite id must be non-null, because getId() is dereferenced three
     * times before any check.
     */
    public static CancelamentoDebitoDTO from(CancelamentoDebito cancelamentoDebito) {
        CancelamentoDebitoDTO dto = new CancelamentoDebitoDTO();
        dto.setEntidade(cancelamentoDebito.getId().getEntidade());
        dto.setExercicio(cancelamentoDebito.getId().getExercicio());
        dto.setId(cancelamentoDebito.getId().getId());
        dto.setAlterado(cancelamentoDebito.getAlterado());
        dto.setCancelamentoAutomatico(cancelamentoDebito.getCancelamentoAutomatico());
        dto.setDataCancelamento(cancelamentoDebito.getDataCancelamento());
        dto.setDataInclusao(cancelamentoDebito.getDataInclusao());
        dto.setSituacao(cancelamentoDebito.getSituacao());
        dto.setMotivo(cancelamentoDebito.getMotivo());
        // When the related record is absent, both its id and its description stay null, so a
        // client sees them as a pair.
        dto.setMotivoCancelamento(Objects.nonNull(cancelamentoDebito.getMotivoCancelamento()) ? cancelamentoDebito.getMotivoCancelamento().getId() : null);
        dto.setMotivoCancelamentoDescricao(Objects.nonNull(cancelamentoDebito.getMotivoCancelamento()) ? cancelamentoDebito.getMotivoCancelamento().getDescricao() : null);
        dto.setSituacaoLegal(cancelamentoDebito.getSituacaoLegal());
        dto.setTipoDeducao(Objects.nonNull(cancelamentoDebito.getTipoDeducao()) ? cancelamentoDebito.getTipoDeducao().getId() : null);
        dto.setTipoDeducaoDescricao(Objects.nonNull(cancelamentoDebito.getTipoDeducao()) ? cancelamentoDebito.getTipoDeducao().getDescricao() : null);
        dto.setUsuario(cancelamentoDebito.getUsuario());
        dto.setPorTributo(cancelamentoDebito.getPorTributo());
        // With null items, neither list is filled and both remain empty.
        if (Objects.nonNull(cancelamentoDebito.getItens())) {
            if (ObjectUtils.defaultIfNull(cancelamentoDebito.getPorTributo(), Boolean.FALSE)) {
                dto.setTributos(cancelamentoDebito.getItens()
                        .stream()
                        .map(CancelamentoDebitoTributoDTO::from)
                        .collect(Collectors.toList()));
            } else {
                dto.setParcelas(cancelamentoDebito.getItens()
                            .stream()
                            .map(CancelamentoDebitoParcelaDTO::from)
                            .collect(Collectors.toList()));
                // Grouping must run after setParcelas, because it reads the parcelas just mapped
                // through this.getParcelas().
                dto.agrupaCancelamentoDebitoParcelaDTOPorParcela();
            }
        }
        return dto;
    }

    /**
     * Example: parcela DTOs with valor 10 and 5 for one key and 7 for another give two entries,
     * valued 15 and 7. The first DTO of each group is modified in place, so its non-summed fields
     * come from that first item.
     */
    private void agrupaCancelamentoDebitoParcelaDTOPorParcela() {

        List<CancelamentoDebitoParcelaDTO> parcelasCancelamento = new ArrayList<>();
        final Map<DebitoParcelaId, List<CancelamentoDebitoParcelaDTO>> listaAgrupadaPorParcela = this.agrupaPorParcela();
        listaAgrupadaPorParcela.forEach((debitoParcelaId, parcelasDTO) -> {
            CancelamentoDebitoParcelaDTO cancelamentoDebitoParcelaDTO = parcelasDTO.get(0);
            CancelamentoDebitoParcelaDTO acumulado = this.getValorAcumulado(parcelasDTO);
            cancelamentoDebitoParcelaDTO.setValor(acumulado.getValor());
            cancelamentoDebitoParcelaDTO.setValorJuros(acumulado.getValorJuros());
            cancelamentoDebitoParcelaDTO.setValorMulta(acumulado.getValorMulta());
            cancelamentoDebitoParcelaDTO.setValorCorrecao(acumulado.getValorCorrecao());
            parcelasCancelamento.add(cancelamentoDebitoParcelaDTO);
        });

        // The ungrouped list is emptied and then replaced by the merged one.
        this.getParcelas().clear();
        this.setParcelas(parcelasCancelamento);
        // groupingBy gives no ordering guarantee on the map it returns, so this sort makes the
        // output order depend only on the key fields.
        this.getParcelas().sort(getComparatorParcela());
    }

    /**
     * Two DTOs fall into the same group when the DebitoParcelaId values built from their seven key
     * fields are equal.
     */
    private Map<DebitoParcelaId, List<CancelamentoDebitoParcelaDTO>> agrupaPorParcela() {
        return this.getParcelas()
                .stream()
                .collect(Collectors.groupingBy(cancelamentoDebitoParcelaDTO -> DebitoParcelaId.builder()
                        .entidade(cancelamentoDebitoParcelaDTO.getEntidade())
                        .exercicio(cancelamentoDebitoParcelaDTO.getExercicio())
                        .tipoCadastro(cancelamentoDebitoParcelaDTO.getTipoCadastro())
                        .cadastroGeral(cancelamentoDebitoParcelaDTO.getCadastroGeral())
                        .divida(cancelamentoDebitoParcelaDTO.getDivida())
                        .subDivida(cancelamentoDebitoParcelaDTO.getSubDivida())
                        .parcela(cancelamentoDebitoParcelaDTO.getParcela())
                        .build(), Collectors.toList()));
    }

    /**
     * The fresh DTO is the reduction's starting total. Every item's four amounts must be non-null,
     * since each is passed to add.
     */
    private CancelamentoDebitoParcelaDTO getValorAcumulado(List<CancelamentoDebitoParcelaDTO> parcelasDTO) {
        return parcelasDTO.stream()
                .reduce(new CancelamentoDebitoParcelaDTO(), (total, parcela) -> {
                    // The accumulator mutates the shared total and returns it, so that one object
                    // ends up holding the sums of the whole group.
                    total.setValor(total.getValor().add(parcela.getValor()));
                    total.setValorJuros(total.getValorJuros().add(parcela.getValorJuros()));
                    total.setValorMulta(total.getValorMulta().add(parcela.getValorMulta()));
                    total.setValorCorrecao(total.getValorCorrecao().add(parcela.getValorCorrecao()));
                    return total;
                });
    }

    /**
     * Orders lexicographically by the same seven fields used as the grouping key; a null in any
     * compared field makes comparing throw during the sort.
     */
    private Comparator<CancelamentoDebitoParcelaDTO> getComparatorParcela() {
        return Comparator.comparing(CancelamentoDebitoParcelaDTO::getEntidade)
                .thenComparing(CancelamentoDebitoParcelaDTO::getExercicio)
                .thenComparing(CancelamentoDebitoParcelaDTO::getTipoCadastro)
                .thenComparing(CancelamentoDebitoParcelaDTO::getCadastroGeral)
                .thenComparing(CancelamentoDebitoParcelaDTO::getDivida)
                .thenComparing(CancelamentoDebitoParcelaDTO::getSubDivida)
                .thenComparing(CancelamentoDebitoParcelaDTO::getParcela);
    }

}
