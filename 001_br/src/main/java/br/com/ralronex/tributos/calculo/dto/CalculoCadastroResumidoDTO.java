/*
 * Flattens a CalculoCadastro into flat fields for a listing, reading its cadastro, debt, totals,
 * carnê data and inconsistencies. Missing associations leave their fields null rather than
 * failing.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Divida;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * One cadastro of a calculation with its totals and inconsistencies, for the listing of the
 * calculation's cadastros.
 */
@Data
public class CalculoCadastroResumidoDTO {

    private Long id;
    private Long idCadastro;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long idDivida;
    private Long divida;
    private String descricaoDivida;
    private BigDecimal valorCalculado;
    private BigDecimal valorDeducoes;
    private BigDecimal valorTotal;
    private BigDecimal aliquota;
    private Long entidadeCarne;
    private Long exercicioCarne;
    private Long numeroCarne;
    private String situacaoCarne;
    private String erroEmissaoBoleto;
    private Boolean possuiInconsistencia;
    private List<String> inconsistencias = new ArrayList<>();

    public static CalculoCadastroResumidoDTO from(CalculoCadastro calculoCadastro) {
        CalculoCadastroResumidoDTO dto = new CalculoCadastroResumidoDTO();
        dto.setId(calculoCadastro.getId());
        CadastroGeral cadastro = calculoCadastro.getCadastro();
        // Without a cadastro, idCadastro, tipoCadastro and cadastroGeral stay null. The nested
        // check also protects against a null tipoCadastro.
        if (Objects.nonNull(cadastro)) {
            dto.setIdCadastro(cadastro.getId());
            dto.setTipoCadastro(Objects.nonNull(cadastro.getTipoCadastro()) ? cadastro.getTipoCadastro().getValue() : null);
            dto.setCadastroGeral(cadastro.getCadastroGeral());
        }
        Divida divida = calculoCadastro.getDivida();
        // Without a debt, the three debt fields stay null.
        if (Objects.nonNull(divida)) {
            dto.setIdDivida(divida.getId());
            dto.setDivida(divida.getDivida());
            dto.setDescricaoDivida(divida.getDescricao());
        }
        // The totals are copied from the entity's getters and not recomputed here.
        dto.setValorCalculado(calculoCadastro.getValorCalculado());
        dto.setValorDeducoes(calculoCadastro.getValorDeducoes());
        dto.setValorTotal(calculoCadastro.getValorTotal());
        dto.setAliquota(calculoCadastro.getAliquota());
        dto.setEntidadeCarne(calculoCadastro.getEntidadeCarne());
        dto.setExercicioCarne(calculoCadastro.getExercicioCarne());
        dto.setNumeroCarne(calculoCadastro.getNumeroCarne());
        // Sent as the constant name rather than a description.
        dto.setSituacaoCarne(Objects.nonNull(calculoCadastro.getSituacaoCarne()) ? calculoCadastro.getSituacaoCarne().name() : null);
        dto.setErroEmissaoBoleto(calculoCadastro.getErroEmissaoBoleto());
        // Only the texts are kept, already cut to 4000 characters by
        // CalculoInconsistencia.setDescricao.
        dto.setInconsistencias(calculoCadastro.getInconsistencias().stream()
                .map(inconsistencia -> inconsistencia.getDescricao())
                .collect(Collectors.toList()));
        // The flag comes from the entity's hasInconsistencia, not from the size of the list built
        // above.
        dto.setPossuiInconsistencia(calculoCadastro.hasInconsistencia());
        return dto;
    }
}
