/*
 * Converts a Projeto entity into a flat transfer object, with Lombok supplying accessors and a
 * builder. The single static factory copies the three parts of the composite id and the plain
 * fields directly. Each related entity is converted through its own DTO's from method, or left
 * null when the relation is absent. Collections are mapped element by element, and debits are
 * flattened into one entry per installment.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.projeto.Projeto;
import br.com.ralronex.tributos.domain.projeto.ProjetoDebito;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

/**
 * Data generates getters, setters, equals, hashCode and toString, and Builder supplies the builder
 * that from relies on.
 */
@Data
@Builder
public class ProjetoDTO {

    /**
     * entidade, exercicio and projeto together mirror the entity's composite id, read from
     * e.getId().
     */
    private Long entidade;

    private Long exercicio;

    private Long projeto;

    /**
     * Holds only the value of the CadastroGeral's type, not the type object, and stays null when
     * the project has no CadastroGeral.
     */
    private Long tipoCadastro;

    private Long cadastroGeral;

    private ProjetoPessoaDTO contribuinte;

    private ProjetoProcessoDTO processo;

    /**
     * Reuses the same DTO type as processo, filled from the entity's separate exemption process.
     */
    private ProjetoProcessoDTO processoIsencao;

    private TipoProjetoDTO tipoProjeto;

    private String art;

    private String rrt;

    private SituacaoProjetoDTO situacao;

    private ProjetoSubstituidoDTO substituido;

    private ProjetoIsencaoDTO isencao;

    private BigDecimal area;

    private TipoVinculoProjetoDTO tipoVinculo;

    private ProjetoPessoaDTO responsavel;

    private String nomeObra;

    private List<ProjetoItemDTO> itens;

    private List<ProjetoResponsavelDTO> responsaveis;

    private List<ProjetoObservacaoDTO> observacoes;

    /**
     * Each element is one installment, not one debit: a project with two debits of three and two
     * parcelas yields five entries, each tagged with its debit's id.
     */
    private List<ProjetoDebitoParcelaDTO> debitos;

    /**
     * Copied from the entity's getValorTotalDebitos rather than summed from debitos here, so the
     * two are not reconciled by this class.
     */
    private BigDecimal totalDebitos;

    /**
     * The entity and its id must be non-null, since getId() is dereferenced without a guard.
     */
    public static ProjetoDTO from(Projeto e) {
        // Single relations are wrapped in Optional so an absent one becomes null, but itens,
        // responsaveis, observacoes, debitos and each debit's parcelas are streamed directly and
        // must be non-null.
        return ProjetoDTO.builder()
                .entidade(e.getId().getEntidade())
                .exercicio(e.getId().getExercicio())
                .projeto(e.getId().getProjeto())
                .tipoCadastro(Optional.ofNullable(e.getCadastroGeral())
                        .map(CadastroGeral::getTipoCadastro)
                        .map(TipoCadastro::getValue)
                        .orElse(null))
                .cadastroGeral(Optional.ofNullable(e.getCadastroGeral())
                        .map(CadastroGeral::getCadastroGeral)
                        .orElse(null))
                .contribuinte(Optional.ofNullable(e.getPessoa())
                        .map(ProjetoPessoaDTO::from)
                        .orElse(null))
                .processo(Optional.ofNullable(e.getProcesso())
                        .map(ProjetoProcessoDTO::from)
                        .orElse(null))
                .processoIsencao(Optional.ofNullable(e.getProcessoIsencao())
                        .map(ProjetoProcessoDTO::from)
                        .orElse(null))
                .tipoProjeto(Optional.ofNullable(e.getTipoProjeto())
                        .map(TipoProjetoDTO::from)
                        .orElse(null))
                .art(e.getArt())
                .rrt(e.getRrt())
                .situacao(Optional.ofNullable(e.getSituacao())
                        .map(SituacaoProjetoDTO::from)
                        .orElse(null))
                .substituido(Optional.ofNullable(e.getProjetoSubstituido())
                        .map(ProjetoSubstituidoDTO::from)
                        .orElse(null))
                .isencao(Optional.ofNullable(e.getIsencao())
                        .map(ProjetoIsencaoDTO::from)
                        .orElse(null))
                .area(e.getArea())
                .tipoVinculo(Optional.ofNullable(e.getTipoVinculo())
                        .map(TipoVinculoProjetoDTO::from)
                        .orElse(null))
                .responsavel(Optional.ofNullable(e.getResponsavel())
                        .map(ProjetoPessoaDTO::from)
                        .orElse(null))
                .nomeObra(e.getNomeObra())
                .itens(e.getItens().stream()
                        .map(ProjetoItemDTO::from)
                        .collect(Collectors.toList()))
                .responsaveis(e.getResponsaveis().stream()
                        .map(ProjetoResponsavelDTO::from)
                        .collect(Collectors.toList()))
                .observacoes(e.getObservacoes().stream()
                        .map(ProjetoObservacaoDTO::from)
                        .collect(Collectors.toList()))
                .debitos(e.getDebitos().stream()
                        .map(ProjetoDebito::getDebito)
                        .flatMap(debito -> debito.getParcelas().stream()
                                .map(parcela -> ProjetoDebitoParcelaDTO.from(debito.getId(), parcela)))
                        .collect(Collectors.toList()))
                .totalDebitos(e.getValorTotalDebitos())
                .build();
    }
}
