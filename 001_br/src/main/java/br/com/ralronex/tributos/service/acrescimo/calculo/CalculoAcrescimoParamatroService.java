/*
 * Read-only lookups of correction-entity settings and debt payment-form settings, each turning the
 * entity it finds into its DTO. Correction entities come either from EntidadeCorrecaoService or
 * from an RSQL query built here and run on EntidadeCorrecaoRepository. The payment form comes from
 * a derived query on DividaFormaPagamentoRepository. Single lookups return null, not an empty DTO,
 * when nothing matches.
 */
package br.com.ralronex.tributos.service.acrescimo.calculo;

import br.com.ralronex.core.rsql.RsqlSpecification;
import br.com.ralronex.tributos.domain.DividaFormaPagamento;
import br.com.ralronex.tributos.domain.EntidadeCorrecao;
import br.com.ralronex.tributos.dto.acrescimo.DividaFormaPagamentoDTO;
import br.com.ralronex.tributos.dto.acrescimo.EntidadeCorrecaoDTO;
import br.com.ralronex.tributos.repository.DividaFormaPagamentoRepository;
import br.com.ralronex.tributos.repository.DividaRepository;
import br.com.ralronex.tributos.repository.EntidadeCorrecaoRepository;
import br.com.ralronex.tributos.service.EntidadeCorrecaoService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class CalculoAcrescimoParamatroService {

    private final EntidadeCorrecaoService entidadeCorrecaoService;
    private final DividaRepository dividaRepository;
    private final EntidadeCorrecaoRepository entidadeCorrecaoRepository;
    private final DividaFormaPagamentoRepository dividaFormaPagamentoRepository;
    private final EntityManager entityManager;

    public CalculoAcrescimoParamatroService(EntidadeCorrecaoService entidadeCorrecaoService,
                                            DividaRepository dividaRepository,
                                            EntidadeCorrecaoRepository entidadeCorrecaoRepository,
                                            DividaFormaPagamentoRepository dividaFormaPagamentoRepository,
                                            EntityManager entityManager) {
        this.entidadeCorrecaoService = entidadeCorrecaoService;
        this.dividaRepository = dividaRepository;
        this.entidadeCorrecaoRepository = entidadeCorrecaoRepository;
        this.dividaFormaPagamentoRepository = dividaFormaPagamentoRepository;
        this.entityManager = entityManager;
    }

    /**
     * Passes the optional debt straight to EntidadeCorrecaoService; when it finds no entity the
     * result is null, so callers must check for null.
     */
    public EntidadeCorrecaoDTO getEntidadeCorrecao(Long entidade, Long exercicio, Optional<Long> divida) {
        EntidadeCorrecao entity = entidadeCorrecaoService.getEntidadeCorrecao(entidade, exercicio, divida);
        return Objects.nonNull(entity) ? EntidadeCorrecaoDTO.of(entity) : null;
    }

    /**
     * Maps each correction entity of the given entidade to a DTO, keeping the order the service
     * returns.
     */
    public List<EntidadeCorrecaoDTO> getAllEntidadesCorrecoes(Long entidade) {
        return entidadeCorrecaoService.getAllEntidadesCorrecao(entidade).stream()
                                      .map(EntidadeCorrecaoDTO::of).collect(Collectors.toList());
    }

    /**
     * The caller's filter is spliced in verbatim after a fixed entity condition, so it must
     * already be valid RSQL; for entidade 5 and filter X the query is "id.entidade == 5 and X".
     * Because RSQL binds "and" tighter than "or", an or-filter must be parenthesised to stay
     * within the entity.
     */
    public List<EntidadeCorrecaoDTO> getEntidadesCorrecaoByIdAndExercicioFilter(Long entidade, String exercicioFilter) {
        StringBuilder rsqlBuilder = new StringBuilder();
        rsqlBuilder.append(String.format("id.entidade == %d", entidade));
        // Only the first page of 20 rows is read, with no sort, so any matches beyond 20 are not
        // returned.
        Page<EntidadeCorrecao> result =
                entidadeCorrecaoRepository.findAll(new RsqlSpecification(entityManager,
                        rsqlBuilder.append(" and ").append(exercicioFilter).toString()), PageRequest.of(0, 20));

        return result.getContent().stream().map(EntidadeCorrecaoDTO::of).collect(Collectors.toList());
    }

    /**
     * The divida argument is used as the GuiaRecolhimento criterion of the derived repository
     * query, together with entidade, exercicio and the payment form id.
     */
    public DividaFormaPagamentoDTO getDividaFormaPagamento(final Long entidade, final Long exercicio,
                                                           final Long divida, final Long formaPagamento) {
        DividaFormaPagamento dividaFormaPagamento = this.dividaFormaPagamentoRepository
                .findByEntidadeAndExercicioAndGuiaRecolhimentoAndFormaPagamentoId(entidade, exercicio, divida,
                        formaPagamento);
        // A missing row maps to null rather than an exception.
        return Optional.ofNullable(dividaFormaPagamento)
                       .map(DividaFormaPagamentoDTO::of)
                       .orElse(null);
    }
}
