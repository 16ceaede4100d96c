/*
 * Builds a flat summary of a DevolucaoCredito entity for transfer outside the domain layer. The
 * static from factory copies scalar fields and entity references across directly. It turns the
 * situation into its description text, splits the correction form into a separate id and
 * description, and converts each item with DevolucaoCreditoItemDTO::from. Lombok supplies the
 * accessors and the empty constructor that from relies on.
 */
package br.com.ralronex.tributos.dto.devolucaocredito;

import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoDevolucaoCredito;
import br.com.ralronex.tributos.domain.devolucaocredito.DevolucaoCredito;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DevolucaoCreditoResumoDTO {

    private Long id;
    private Long devolucaocredito;
    private Long entidade;
    private Long exercicio;
    private Long idProcesso;
    private String usuario;
    private BigDecimal valorDevolucao;
    private String observacao;
    private String obsNotificacao;
    private String obsParecer;
    private LocalDate data;
    private LocalDate dataInclusao;
    private LocalDate dataCancelamento;
    /**
     * Holds the description text of the entity's situation, not the situation object itself, so
     * callers see a display value only.
     */
    private String situacao;

    private TipoDevolucaoCredito tipo;
    private MotivoDeducao motivoDesconto;
    private ContaBancaria contaBancaria;
    private Banco bancoCredito;
    private String agenciaCredito;
    private String contaCredito;
    private Pessoa pessoa;
    private String contaOperacao;

    /* Correcao */
    private Boolean efetuarCorrecao;
    private LocalDate dataCorrecao;
    /**
     * Together with descricaoFormaCorrecao, this carries the id and description of the entity's
     * correction form; both stay null when the entity has no form.
     */
    private Long idFormaCorrecao;
    private String descricaoFormaCorrecao;

    /**
     * Starts as an empty list so a DTO built with the no-argument constructor never exposes null
     * items; from replaces this list with the mapped one.
     */
    private List<DevolucaoCreditoItemDTO> itens = new ArrayList<>();

    /**
     * Expects a non-null entity with a non-null situation and item list, since both are
     * dereferenced without checks. Optional references such as the discount reason, credit person
     * and correction form may be null and are carried over as null.
     */
    public static DevolucaoCreditoResumoDTO from(final DevolucaoCredito devolucaoCredito) {
        final DevolucaoCreditoResumoDTO devolucaoCreditoResumoDTO = new DevolucaoCreditoResumoDTO();
        devolucaoCreditoResumoDTO.setId(devolucaoCredito.getId());
        devolucaoCreditoResumoDTO.setDevolucaocredito(devolucaoCredito.getDevolucaocredito());
        devolucaoCreditoResumoDTO.setEntidade(devolucaoCredito.getEntidade());
        devolucaoCreditoResumoDTO.setExercicio(devolucaoCredito.getExercicio());
        devolucaoCreditoResumoDTO.setIdProcesso(devolucaoCredito.getIdProcesso());
        devolucaoCreditoResumoDTO.setUsuario(devolucaoCredito.getUsuario());
        devolucaoCreditoResumoDTO.setValorDevolucao(devolucaoCredito.getValorDevolucao());
        devolucaoCreditoResumoDTO.setObservacao(devolucaoCredito.getObservacao());
        devolucaoCreditoResumoDTO.setObsNotificacao(devolucaoCredito.getObsNotificacao());
        devolucaoCreditoResumoDTO.setObsParecer(devolucaoCredito.getObsParecer());
        devolucaoCreditoResumoDTO.setData(devolucaoCredito.getData());
        devolucaoCreditoResumoDTO.setDataInclusao(devolucaoCredito.getDataInclusao());
        devolucaoCreditoResumoDTO.setDataCancelamento(devolucaoCredito.getDataCancelamento());
        // Only the situation's description is kept here, which is why the situacao field is a
        // String.
        devolucaoCreditoResumoDTO.setSituacao(devolucaoCredito.getSituacao().getDescricao());
        devolucaoCreditoResumoDTO.setTipo(devolucaoCredito.getTipo());
        final Boolean naoExisteMotivoDesconto = Objects.isNull(devolucaoCredito.getMotivoDesconto());
        devolucaoCreditoResumoDTO.setMotivoDesconto(naoExisteMotivoDesconto ? null : devolucaoCredito.getMotivoDesconto());
        devolucaoCreditoResumoDTO.setContaBancaria(devolucaoCredito.getContaBancaria());
        devolucaoCreditoResumoDTO.setBancoCredito(devolucaoCredito.getBancoCredito());
        devolucaoCreditoResumoDTO.setAgenciaCredito(devolucaoCredito.getAgenciaCredito());
        devolucaoCreditoResumoDTO.setContaCredito(devolucaoCredito.getContaCredito());
        final Boolean naoExistePessoa = Objects.isNull(devolucaoCredito.getPessoaCredito());
        devolucaoCreditoResumoDTO.setPessoa(naoExistePessoa ? null : devolucaoCredito.getPessoaCredito());
        devolucaoCreditoResumoDTO.setContaOperacao(devolucaoCredito.getContaOperacao());
        devolucaoCreditoResumoDTO.setEfetuarCorrecao(devolucaoCredito.getEfetuarCorrecao());
        devolucaoCreditoResumoDTO.setDataCorrecao(devolucaoCredito.getDataCorrecao());
        final Boolean naoExisteFormaCorrecao = Objects.isNull(devolucaoCredito.getFormaCorrecao());
        // The same null check guards both this line and the description on the next, so a missing
        // correction form leaves both fields null instead of failing.
        devolucaoCreditoResumoDTO.setIdFormaCorrecao(naoExisteFormaCorrecao ? null : devolucaoCredito.getFormaCorrecao().getId());
        devolucaoCreditoResumoDTO.setDescricaoFormaCorrecao(naoExisteFormaCorrecao ? null : devolucaoCredito.getFormaCorrecao().getDescricao());
        // Builds a new list of item DTOs in the entity's item order, so later changes to this list
        // do not touch the entity's own item collection.
        devolucaoCreditoResumoDTO.setItens(devolucaoCredito.getItens().stream().map(DevolucaoCreditoItemDTO::from).collect(Collectors.toList()));
        return devolucaoCreditoResumoDTO;
    }
}
