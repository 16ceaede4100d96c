/*
 * Summarizes a Carne for listing. It copies the key parts and header fields, flattens the situação
 * enum into its value and description strings, and derives the count and total of the carnê's
 * boletos. All the work happens in the single static from, which reads the entity's boleto
 * collection twice: once for its size and once to sum the values.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.CarneBoleto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Resumo de um carnê: chave, cadastro, situação (com o motivo, se devolvido) e quantos boletos
 * tem e quanto somam.
 */
@Data
@NoArgsConstructor
public class CarneResumoDTO {

    private Long entidade;
    private Long exercicio;
    private Long carne;
    private Long numero;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private LocalDate data;
    private String usuario;
    private String situacaoCarne;
    private String descricaoSituacaoCarne;
    private LocalDate dataSituacao;
    private String motivoDevolucao;
    private String observacaoDevolucao;
    private Long quantidadeBoletos;
    private BigDecimal valorTotal;

    public static CarneResumoDTO from(Carne carne) {
        CarneResumoDTO dto = new CarneResumoDTO();
        dto.setEntidade(carne.getId().getEntidade());
        dto.setExercicio(carne.getId().getExercicio());
        dto.setCarne(carne.getId().getCarne());
        dto.setNumero(carne.getNumero());
        dto.setTipoCadastro(carne.getTipoCadastro());
        dto.setCadastroGeral(carne.getCadastroGeral());
        dto.setData(carne.getData());
        dto.setUsuario(carne.getUsuario());
        // A null situação leaves both string fields null instead of failing.
        Optional.ofNullable(carne.getSituacaoCarne()).ifPresent(situacao -> {
            dto.setSituacaoCarne(situacao.getValue());
            dto.setDescricaoSituacaoCarne(situacao.getDescricao());
        });
        dto.setDataSituacao(carne.getDataSituacao());
        dto.setMotivoDevolucao(carne.getMotivoDevolucao());
        dto.setObservacaoDevolucao(carne.getObservacaoDevolucao());
        // Counts the CarneBoleto links, so it matches the number of values summed below.
        dto.setQuantidadeBoletos((long) carne.getBoletos().size());
        // Sums each linked Bloqueto's valorBloqueto starting from BigDecimal.ZERO, so a carnê
        // without boletos reports 0, not null; boletos of 100.00 and 50.50 give 150.50.
        dto.setValorTotal(carne.getBoletos().stream()
                .map(CarneBoleto::getBoleto)
                .map(Bloqueto::getValorBloqueto)
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        return dto;
    }
}
