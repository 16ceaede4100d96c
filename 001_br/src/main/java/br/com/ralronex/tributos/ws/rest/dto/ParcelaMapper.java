/*
 * Copies the instalment list between the two carnê DTOs in either direction, field by field, into
 * newly built Parcela objects of the target type. Only the instalments are touched; debt-level
 * fields are left as they are.
 */
package br.com.ralronex.tributos.ws.rest.dto;

import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Copies the instalments of a carnê debt between the web-service and the internal DTOs. The
 * target's list is replaced; a null source list leaves the target empty.
 */
@Component
public class ParcelaMapper {

    /**
     * A null source or target does nothing, not even clearing. Otherwise the target list is
     * cleared first, so calling twice does not duplicate instalments.
     */
    public void mapperParcelas(DebitoCarneResponseDTO origem, DebitoCarneAiseDTO destino) {
        if (Objects.isNull(origem) || Objects.isNull(destino)) {
            return;
        }
        // The target's list must be non-null and mutable; the field starts as an ArrayList.
        destino.getParcelas().clear();
        if (Objects.nonNull(origem.getParcelas())) {
            destino.getParcelas().addAll(origem.getParcelas().stream().map(parcelaOrigem -> {
                DebitoCarneAiseDTO.Parcela parcela = new DebitoCarneAiseDTO.Parcela();
                parcela.setParcela(parcelaOrigem.getParcela());
                parcela.setVencimento(parcelaOrigem.getVencimento());
                // Values are shared, not copied. A null valor in the source replaces the new
                // Parcela's zero default with null.
                parcela.setValor(parcelaOrigem.getValor());
                parcela.setSituacao(parcelaOrigem.getSituacao());
                return parcela;
            }).collect(Collectors.toList()));
        }
    }

    /**
     * Mirror of mapperParcelas, with the same null and clearing rules.
     */
    public void mapperDtoParcelas(DebitoCarneAiseDTO origem, DebitoCarneResponseDTO destino) {
        if (Objects.isNull(origem) || Objects.isNull(destino)) {
            return;
        }
        destino.getParcelas().clear();
        if (Objects.nonNull(origem.getParcelas())) {
            destino.getParcelas().addAll(origem.getParcelas().stream().map(parcelaOrigem -> {
                DebitoCarneResponseDTO.Parcela parcela = new DebitoCarneResponseDTO.Parcela();
                parcela.setParcela(parcelaOrigem.getParcela());
                parcela.setVencimento(parcelaOrigem.getVencimento());
                parcela.setValor(parcelaOrigem.getValor());
                parcela.setSituacao(parcelaOrigem.getSituacao());
                return parcela;
            }).collect(Collectors.toList()));
        }
    }
}
