/*
 * Looks up payment methods (FormaPagamento) through its repository, including the entity's default
 * method, which is stored as an entidade/exercício parameter of the tax module and resolved to a
 * FormaPagamento id. ExercicioService supplies the current year when no exercício is given, and
 * EntidadeRepository supplies the entidade principal.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.TipoFormaPagamento;
import br.com.ralronex.tributos.exception.ParametroEntidadeExercicioNotFoundException;
import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.repository.FormaPagamentoRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class FormaPagamentoService extends CrudService<FormaPagamento, Long> {

    private final FormaPagamentoRepository formaPagamentoRepository;
    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;
    private final ExercicioService exercicioService;
    private final EntidadeRepository entidadeRepository;

    public FormaPagamentoService(final FormaPagamentoRepository formaPagamentoRepository, final ParametroEntidadeExercicioService parametroEntidadeExercicioService,
                                 final ExercicioService exercicioService, final EntidadeRepository entidadeRepository) {
        this.formaPagamentoRepository = formaPagamentoRepository;
        this.parametroEntidadeExercicioService = parametroEntidadeExercicioService;
        this.exercicioService = exercicioService;
        this.entidadeRepository = entidadeRepository;
    }

    /**
     * Delegates to the repository's own findOne rather than the base CrudService lookup.
     */
    @Override
    public FormaPagamento findOne(Long id) {
        return formaPagamentoRepository.findOne(id);
    }

    /**
     * Passes the parcelamento ids straight to the repository query that returns their payment
     * methods.
     */
    public List<FormaPagamento> findFormaPagamentoParcelamento(final List<Long> parcelamentos) {
        return formaPagamentoRepository.findFormaPagamentoParametroParcelamento(parcelamentos);
    }

    public List<FormaPagamento> findAll() {
        return formaPagamentoRepository.findAll();
    }

    /**
     * The entidade is null when no entidade principal exists, and the exercício falls back to the
     * current year, which orElse computes even when one is given. The parameter's valor must be a
     * numeric id: "3" loads FormaPagamento 3, a non-numeric value throws NumberFormatException,
     * and a missing parameter or empty value throws ParametroEntidadeExercicioNotFoundException
     * naming the exercício.
     */
    public FormaPagamento findFormaPagamentoPadrao(final Optional<Long> exercicio) {
        final Long entidade = Optional.ofNullable(entidadeRepository.findByEntidadeprincipal()).map(Entidade::getId).orElse(null);
        final Long exercicioLong = exercicio.orElse(exercicioService.getExercicio());
        final ParametroEntidadeExercicio parametroEntidadeExercicio = parametroEntidadeExercicioService.findByKey(entidade, exercicioLong, ModuloEnum.MODULO_TRIBUTARIO.getValue(), ParametroEntidadeExercicioEnum.FORMA_PAGAMENTO_PADRAO.getValue());

        if(!Objects.isNull(parametroEntidadeExercicio) && !parametroEntidadeExercicio.getValor().isEmpty()){
            return formaPagamentoRepository.findOne(Long.valueOf(parametroEntidadeExercicio.getValor()));
        }
        throw new ParametroEntidadeExercicioNotFoundException(String.format("Parâmetro %s não encontrado para o exercício %d", ParametroEntidadeExercicioEnum.FORMA_PAGAMENTO_PADRAO.getValue(), exercicioLong));

    }

    /**
     * Returns the RESTANTE-type method with the lowest id, or an empty Optional when none exists.
     */
    public Optional<FormaPagamento> getFormaPagamentoRestante() {
        return formaPagamentoRepository.findByTipoFormaPagamentoOrderById(TipoFormaPagamento.RESTANTE).stream().findFirst();
    }
}
