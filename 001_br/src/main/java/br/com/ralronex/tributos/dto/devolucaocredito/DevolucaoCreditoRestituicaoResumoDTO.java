/*
 * Builds a flat summary of a DevolucaoCredito entity by copying its fields one by one in from(),
 * reducing a few nested objects to simple values and converting each item to a
 * DevolucaoCreditoItemDTO. Lombok's @Data supplies the getters and setters that from() calls. The
 * stored valorDevolucao is copied from the entity, while the overloaded getValorDevolucao(dto)
 * computes a total from a DTO's items instead, so the two values can differ.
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

/**
 * Lombok generates a no-argument getValorDevolucao() returning the stored field; it sits alongside
 * the one-argument overload declared below.
 */
@Data
public class DevolucaoCreditoRestituicaoResumoDTO {

  private Long id;
  private Long devolucaocredito;
  private Long entidade;
  private Long exercicio;
  private Long idProcesso;
  private String usuario;
  /**
   * Copied from the entity as is in from() and never recomputed from itens.
   */
  private BigDecimal valorDevolucao;
  private String observacao;
  private String obsNotificacao;
  private String obsParecer;
  private LocalDate data;
  private LocalDate dataInclusao;
  private LocalDate dataCancelamento;
  /**
   * Holds only the description text of the entity's situation object, not the object itself.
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
  private Boolean efetuarCorrecao;
  private LocalDate dataCorrecao;
  private Long idFormaCorrecao;
  private String descricaoFormaCorrecao;
  /**
   * Starts as an empty list so a DTO built by hand sums to zero; from() replaces it with the
   * converted entity items.
   */
  private List<DevolucaoCreditoItemDTO> itens = new ArrayList<DevolucaoCreditoItemDTO>();

  /**
   * Sums the items of the DTO passed in, not of this instance, starting from BigDecimal.ZERO, so
   * an empty list yields 0. For example, items of 10.50 and 4.50 give 15.00. Each item's value
   * must be non-null, since BigDecimal.add rejects a null argument.
   */
  public BigDecimal getValorDevolucao(DevolucaoCreditoRestituicaoResumoDTO devolucaoCreditoRestituicaoDTO) {
    return devolucaoCreditoRestituicaoDTO.getItens().stream()
      .map(DevolucaoCreditoItemDTO::getValorDevolucao)
      .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  /**
   * The entity must be non-null, and so must its getSituacao() and getItens() results, because
   * both are dereferenced without a check.
   */
  public static DevolucaoCreditoRestituicaoResumoDTO from(DevolucaoCredito devolucaoCredito) {

    DevolucaoCreditoRestituicaoResumoDTO devolucaoCreditoRestituicaoResumoDTO = new DevolucaoCreditoRestituicaoResumoDTO();

    devolucaoCreditoRestituicaoResumoDTO.setId(devolucaoCredito.getId());
    devolucaoCreditoRestituicaoResumoDTO.setDevolucaocredito(devolucaoCredito.getDevolucaocredito());
    devolucaoCreditoRestituicaoResumoDTO.setEntidade(devolucaoCredito.getEntidade());
    devolucaoCreditoRestituicaoResumoDTO.setExercicio(devolucaoCredito.getExercicio());
    devolucaoCreditoRestituicaoResumoDTO.setIdProcesso(devolucaoCredito.getIdProcesso());
    devolucaoCreditoRestituicaoResumoDTO.setUsuario(devolucaoCredito.getUsuario());
    devolucaoCreditoRestituicaoResumoDTO.setValorDevolucao(devolucaoCredito.getValorDevolucao());
    devolucaoCreditoRestituicaoResumoDTO.setObservacao(devolucaoCredito.getObservacao());
    devolucaoCreditoRestituicaoResumoDTO.setObsNotificacao(devolucaoCredito.getObsNotificacao());
    devolucaoCreditoRestituicaoResumoDTO.setObsParecer(devolucaoCredito.getObsParecer());
    devolucaoCreditoRestituicaoResumoDTO.setData(devolucaoCredito.getData());
    devolucaoCreditoRestituicaoResumoDTO.setDataInclusao(devolucaoCredito.getDataInclusao());
    devolucaoCreditoRestituicaoResumoDTO.setDataCancelamento(devolucaoCredito.getDataCancelamento());
    // Stores only the description of the situation, so callers get the text rather than the
    // situation object.
    devolucaoCreditoRestituicaoResumoDTO.setSituacao(devolucaoCredito.getSituacao().getDescricao());
    devolucaoCreditoRestituicaoResumoDTO.setTipo(devolucaoCredito.getTipo());

    Boolean naoExisteMotivoDesconto = Objects.isNull(devolucaoCredito.getMotivoDesconto());
    devolucaoCreditoRestituicaoResumoDTO.setMotivoDesconto(
      naoExisteMotivoDesconto ? null : devolucaoCredito.getMotivoDesconto()
    );

    devolucaoCreditoRestituicaoResumoDTO.setContaBancaria(devolucaoCredito.getContaBancaria());
    devolucaoCreditoRestituicaoResumoDTO.setBancoCredito(devolucaoCredito.getBancoCredito());
    devolucaoCreditoRestituicaoResumoDTO.setAgenciaCredito(devolucaoCredito.getAgenciaCredito());
    devolucaoCreditoRestituicaoResumoDTO.setContaCredito(devolucaoCredito.getContaCredito());

    Boolean naoExistePessoa = Objects.isNull(devolucaoCredito.getPessoaCredito());
    devolucaoCreditoRestituicaoResumoDTO.setPessoa(
      naoExistePessoa ? null : devolucaoCredito.getPessoaCredito()
    );

    devolucaoCreditoRestituicaoResumoDTO.setContaOperacao(devolucaoCredito.getContaOperacao());
    devolucaoCreditoRestituicaoResumoDTO.setEfetuarCorrecao(devolucaoCredito.getEfetuarCorrecao());
    devolucaoCreditoRestituicaoResumoDTO.setDataCorrecao(devolucaoCredito.getDataCorrecao());

    // The correction form is checked once. When it is absent, both idFormaCorrecao and
    // descricaoFormaCorrecao become null. When it is present, both values come from the same form
    // object.
    Boolean naoExisteFormaCorrecao = Objects.isNull(devolucaoCredito.getFormaCorrecao());
    devolucaoCreditoRestituicaoResumoDTO.setIdFormaCorrecao(
      naoExisteFormaCorrecao ? null : devolucaoCredito.getFormaCorrecao().getId()
    );
    devolucaoCreditoRestituicaoResumoDTO.setDescricaoFormaCorrecao(
      naoExisteFormaCorrecao ? null : devolucaoCredito.getFormaCorrecao().getDescricao()
    );
    // Converts each entity item with DevolucaoCreditoItemDTO.from, keeping the entity's order, and
    // collects the results into a new list.
    devolucaoCreditoRestituicaoResumoDTO.setItens(
      devolucaoCredito.getItens().stream()
        .map(DevolucaoCreditoItemDTO::from).collect(Collectors.toList())
    );

    return devolucaoCreditoRestituicaoResumoDTO;
  }
}
