package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.domain.calculo.CalculoTributoScript;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * What the script editor offers: functions, value tables, fixed and dynamic fields, and the
 * dynamic fields other taxes store.
 */
@Data
public class AuxiliaresCalculoDTO {
    private List<FuncaoDetalheDTO> funcoes = new ArrayList<>();
    private List<FuncaoDetalheDTO> tabelasValor = new ArrayList<>();
    private List<CampoDetalheDTO> camposFixos = new ArrayList<>();
    private List<CampoDetalheDTO> camposDinamicos = new ArrayList<>();
    private List<CalculoTributoScript> camposDinamicosOutrosTributos = new ArrayList<>();
}
