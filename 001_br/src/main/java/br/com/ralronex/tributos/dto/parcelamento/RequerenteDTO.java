package br.com.ralronex.tributos.dto.parcelamento;

import lombok.Data;

/**
 * The person who requested an instalment plan.
 */
@Data
public class RequerenteDTO {
    private Long id;
    private String nome;
    private String nomeFantasia;
    private String atividadePrincipal;
    private String inscricaoEstadual;
    private String cnpjCpf;
    private String rg;
}
