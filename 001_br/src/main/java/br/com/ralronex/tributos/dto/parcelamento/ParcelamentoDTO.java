/*
 * Carries the summary of one instalment plan as plain data with generated accessors; the four
 * lists start empty rather than null, so callers can append to them or stream them without a null
 * check.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Summary of an instalment plan: the contract, its requester, the debts it included and created,
 * its instalments and reversals.
 */
@Data
public class ParcelamentoDTO {

    private Long id;
    private Long entidade;
    private String tipo;
    private String tipoDescricao;
    private Long anoContrato;
    private Long numeroContrato;
    private LocalDate dataParcelamento;
    private LocalDate dataInclusao;
    private LocalDate dataEntrada;
    private Long numeroParcela;
    private String observacao;
    private BigDecimal valorEntrada;
    private String usuario;
    private Long anoProcessoPrazo;
    private Long numeroProcessoPrazo;
    private Long idParametroParcelamento;
    private String descricaoParametroParcelamento;
    private Boolean estornado;
    private Boolean conversao;
    private Long situacaoId;
    private String situacaoDescricao;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private RequerenteDTO requerente;
    /**
     * debitosOrigem holds the debts the plan absorbed and debitosNovos those it created, both as
     * ParcelamentoDebitoDTO, so each item offers getValorTotal for summing.
     */
    private List<ParcelamentoDebitoDTO> debitosOrigem = new ArrayList<>();
    private List<ParcelamentoDebitoDTO> debitosNovos = new ArrayList<>();
    /**
     * Each instalment carries its own aberto flag and works out whether it is overdue from its due
     * date at the moment it is asked.
     */
    private List<ParcelamentoDebitoParcelasDTO> parcelas = new ArrayList<>();
    private List<EstornoParcelamentoRowDTO> estornos = new ArrayList<>();
}
