package br.com.ralronex.tributos.dto.cadastroimobiliario;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Request to merge cadastros into an origin cadastro. The merged ones are either excluded
 * logically or receive the exemption given by isencaoId.
 */
@Data
public class UnificarCadastroImobiliarioDTO {
    private Long idCadastroOrigem;
    private List<CadastroImobiliarioUnificacaoDTO> cadastrosSelecionados = new ArrayList<>();
    private Boolean exclusaoLogica;
    private Long isencaoId;
}
