package br.com.ralronex.tributos.dto.atendimento;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * One entry of the history of an attendance: when, by whom, on which cadastro and what was done.
 */
@Data
public class AtendimentoHistoricoDTO {
    private Long id;
    private Long idAtendimento;
    private LocalDateTime data;
    private String atendenteCpfCnpj;
    private Long idCadastro;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private String descricao;
}
