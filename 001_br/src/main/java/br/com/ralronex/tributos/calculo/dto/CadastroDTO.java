package br.com.ralronex.tributos.calculo.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the objects a calculation script reads (cadastro, segmento, testada). Holds the answers
 * of the dynamic fields (boletim), keyed by identifier, and the exemptions of the cadastro.
 */
@Getter
@Setter
public abstract class CadastroDTO {
    private Map<String, RespostaDTO> boletim = new HashMap<>();
    private List<CadastroIsencaoDTO> isencoes = new ArrayList<>();
}
