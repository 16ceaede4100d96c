/*
 * Copies a DocumentoTipoAssinatura entity field by field through from; the @NotNull on
 * periodoInicial is checked only when Bean Validation runs on the DTO, not by from.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DocumentoTipoAssinatura;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Assinatura impressa num tipo de documento durante um período. Sem sequência, é uma assinatura
 * nova.
 */
@Data
public class DocumentoTipoAssinaturaDTO {

    private Long sequencia;
    private String nome;
    private String cargo;
    @NotNull
    private LocalDate periodoInicial;
    private LocalDate periodoFinal;

    /**
     * A null assinatura throws at its first getter; a null sequencia from the entity passes
     * through unchanged.
     */
    public static DocumentoTipoAssinaturaDTO from(DocumentoTipoAssinatura assinatura) {
        DocumentoTipoAssinaturaDTO dto = new DocumentoTipoAssinaturaDTO();
        dto.setSequencia(assinatura.getSequencia());
        dto.setNome(assinatura.getNome());
        dto.setCargo(assinatura.getCargo());
        dto.setPeriodoInicial(assinatura.getPeriodoInicial());
        dto.setPeriodoFinal(assinatura.getPeriodoFinal());
        return dto;
    }
}
