/*
 * Builds the summary of a cadastro offered for merging from its entity. from leaves debitosAbertos
 * false and debitos null, so a caller must fill them.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.dto.DebitosEmAbertoComTotalizadorDTO;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Data;

/**
 * A real-estate cadastro that can be merged into another (same district, sector and block), with
 * its open debts.
 */
@Data
public class CadastroImobiliarioUnificacaoDTO {

    private Long id;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private String inscricaoCadastral;
    private String proprietario;
    private BigDecimal areaLote;
    private BigDecimal areaTotalConstruida;
    private Boolean debitosAbertos = Boolean.FALSE;
    private DebitosEmAbertoComTotalizadorDTO debitos;

    public static CadastroImobiliarioUnificacaoDTO from(CadastroImobiliario entity) {
        CadastroImobiliarioUnificacaoDTO dto = new CadastroImobiliarioUnificacaoDTO();
        dto.setId(entity.getId());
        // Holds the type's numeric value, or null when the entity has no type.
        dto.setTipoCadastro(Objects.nonNull(entity.getTipoCadastro()) ? entity.getTipoCadastro().getValue() : null);
        dto.setCadastroGeral(entity.getCadastroGeral());
        dto.setInscricaoCadastral(entity.getInscricaoCadastral());
        // Takes the name from the first owner flagged principal in iteration order; a null flag
        // counts as not principal. If none is flagged, or that owner has no person, proprietario
        // stays null.
        entity.getProprietarios().stream()
                .filter(proprietario -> Boolean.TRUE.equals(proprietario.getPrincipal()))
                .findFirst()
                .map(Proprietario::getPessoa)
                .ifPresent(pessoa -> dto.setProprietario(pessoa.getNome()));
        dto.setAreaLote(entity.getAreaLote());
        dto.setAreaTotalConstruida(entity.getAreaTotalConstruida());
        return dto;
    }
}
