/*
 * Turns a Carne entity into a transfer object, splitting its composite id into entidade, exercicio
 * and numeroCarne and copying the header fields. from copies the header only and leaves boletos as
 * the empty list created at construction. fromWithBoletos calls from and then replaces that list
 * with one BloquetoDTO per CarneBoleto, in the order the entity's collection yields them.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.CarneBoleto;
import br.com.ralronex.tributos.domain.SituacaoCarne;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Carnê gerado: a chave (entidade, exercício e número do carnê), o cadastro e, quando pedido, os
 * boletos.
 */
@Data
@NoArgsConstructor
public class CarneDTO {

    private Long entidade;
    private Long exercicio;
    private Long numeroCarne;
    private Long numero;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private LocalDate data;
    private String usuario;
    private String codigoBarras;
    private SituacaoCarne situacaoCarne;
    private LocalDate dataSituacao;
    /**
     * Starts empty, so a DTO built by from holds an empty list, not null.
     */
    private List<BloquetoDTO> boletos = new ArrayList<>();

    /**
     * Sem os boletos.
     */
    public static CarneDTO from(Carne carne) {
        CarneDTO dto = new CarneDTO();
        dto.setEntidade(carne.getId().getEntidade());
        dto.setExercicio(carne.getId().getExercicio());
        // The key's carne part goes to numeroCarne, which is separate from the numero copied on
        // the next line.
        dto.setNumeroCarne(carne.getId().getCarne());
        dto.setNumero(carne.getNumero());
        dto.setTipoCadastro(carne.getTipoCadastro());
        dto.setCadastroGeral(carne.getCadastroGeral());
        dto.setData(carne.getData());
        dto.setUsuario(carne.getUsuario());
        dto.setCodigoBarras(carne.getCodigoBarras());
        dto.setSituacaoCarne(carne.getSituacaoCarne());
        dto.setDataSituacao(carne.getDataSituacao());
        return dto;
    }

    public static CarneDTO fromWithBoletos(Carne carne) {
        CarneDTO dto = from(carne);
        // Each CarneBoleto link is unwrapped to its Bloqueto, which builds its own DTO; the
        // resulting list replaces the empty default.
        dto.setBoletos(carne.getBoletos().stream()
                .map(CarneBoleto::getBoleto)
                .map(boleto -> boleto.toBloquetoDTO())
                .collect(Collectors.toList()));
        return dto;
    }
}
