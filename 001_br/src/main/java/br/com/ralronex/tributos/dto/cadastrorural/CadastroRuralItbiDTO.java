/*
 * Flattens a CadastroRural entity into a transfer object for ITBI use through the static from
 * factory, which copies each value in one pass. Only two parts are converted: the cadastro type
 * becomes its numeric value and the owners become ProprietarioDTO instances. Areas, hectares,
 * alqueires and land value are copied as the entity holds them, with nothing computed here.
 */
package br.com.ralronex.tributos.dto.cadastrorural;

import br.com.ralronex.tributos.domain.rural.CadastroRural;
import br.com.ralronex.tributos.dto.cadastroimobiliario.ProprietarioDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * A rural cadastro with what an ITBI of it needs: identification, areas, land value and owners.
 */
@Data
public class CadastroRuralItbiDTO {

    private Long id;
    /**
     * Holds the type's numeric value instead of the enum, so the DTO carries a plain number.
     */
    private Long tipoCadastro;
    private Long cadastroGeral;
    private String nomePropriedade;
    private String codigoIncra;
    private String matricula;
    private String endereco;
    private BigDecimal areaTotal;
    private BigDecimal areaTotalConstruida;
    private BigDecimal quantidadeHectares;
    private BigDecimal quantidadeAlqueires;
    private BigDecimal valorTerreno;
    private List<ProprietarioDTO> proprietarios = new ArrayList<>();

    public static CadastroRuralItbiDTO from(CadastroRural cadastroRural) {
        CadastroRuralItbiDTO dto = new CadastroRuralItbiDTO();
        dto.setId(cadastroRural.getId());
        // A missing cadastro type becomes null here instead of failing on getValue.
        dto.setTipoCadastro(Objects.nonNull(cadastroRural.getTipoCadastro()) ? cadastroRural.getTipoCadastro().getValue() : null);
        dto.setCadastroGeral(cadastroRural.getCadastroGeral());
        dto.setNomePropriedade(cadastroRural.getNomePropriedade());
        dto.setCodigoIncra(cadastroRural.getCodigoIncra());
        dto.setMatricula(cadastroRural.getMatricula());
        // Takes the entity's already formatted address as one string, not its separate parts.
        dto.setEndereco(cadastroRural.getEnderecoFormatado());
        dto.setAreaTotal(cadastroRural.getAreaTotal());
        dto.setAreaTotalConstruida(cadastroRural.getAreaTotalConstruida());
        dto.setQuantidadeHectares(cadastroRural.getQuantidadeHectares());
        dto.setQuantidadeAlqueires(cadastroRural.getQuantidadeAlqueires());
        dto.setValorTerreno(cadastroRural.getValorTerreno());
        // Each owner is converted with ProprietarioDTO.from, and the new list replaces the empty
        // default.
        dto.setProprietarios(cadastroRural.getProprietarios().stream()
                .map(ProprietarioDTO::from)
                .collect(Collectors.toList()));
        return dto;
    }
}
