package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.MovimentacaoDiariaId;
import br.com.ralronex.tributos.domain.movimentacaodiaria.MovimentacaoDiaria;
import br.com.ralronex.tributos.domain.movimentacaodiaria.SituacaoMovimentacaoDiaria;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Movimentação de cada dia da entidade e a sua situação perante a contabilidade: o dia fica na
 * tributação até ser enviado (EM_INTEGRACAO) e integrado (CONTABILIDADE); uma integração que falha
 * ou é estornada devolve o dia à tributação.
 */
@Service
public class MovimentacaoDiariaService extends CrudService<MovimentacaoDiaria, MovimentacaoDiariaId> {

    private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final ContextService contextService;

    public MovimentacaoDiariaService(ContextService contextService) {
        this.contextService = contextService;
    }

    /**
     * A movimentação do dia; um dia ainda sem registro é criado na situação TRIBUTACAO.
     */
    public MovimentacaoDiaria findOrCreateMovimentacaoDiaria(MovimentacaoDiariaId id) {
        return findById(id).orElseGet(() -> {
            MovimentacaoDiaria movimentacaoDiaria = new MovimentacaoDiaria();
            movimentacaoDiaria.setId(id);
            movimentacaoDiaria.setSituacao(SituacaoMovimentacaoDiaria.TRIBUTACAO);
            return getCrudRepository().save(movimentacaoDiaria);
        });
    }

    /**
     * Reserva para a integração contábil os dias selecionados da entidade principal: todos precisam
     * estar na tributação; passam a EM_INTEGRACAO com o usuário que pediu a integração.
     */
    public List<MovimentacaoDiaria> verificaSituacaoParaIntegracaoContabil(List<LocalDate> datas, String usuario) {
        Long entidade = contextService.getEntidadePrincipal();
        List<MovimentacaoDiaria> movimentacoes = datas.stream()
                .map(data -> findOrCreateMovimentacaoDiaria(getId(entidade, data)))
                .collect(Collectors.toList());

        String datasIndisponiveis = movimentacoes.stream()
                .filter(movimentacao -> !SituacaoMovimentacaoDiaria.TRIBUTACAO.equals(movimentacao.getSituacao()))
                .map(movimentacao -> String.format("%s (%s)", movimentacao.getId().getData().format(FORMATO_DATA),
                        movimentacao.getSituacao().getDescricao()))
                .collect(Collectors.joining(", "));
        if (!datasIndisponiveis.isEmpty()) {
            throw new EloValidationException(String.format(
                    "As seguintes datas não estão na situação %s e não podem ser integradas: %s.",
                    SituacaoMovimentacaoDiaria.TRIBUTACAO.getDescricao(), datasIndisponiveis));
        }

        movimentacoes.forEach(movimentacao -> {
            movimentacao.setSituacao(SituacaoMovimentacaoDiaria.EM_INTEGRACAO);
            movimentacao.setUsuarioIntegracao(usuario);
        });
        return getCrudRepository().saveAll(movimentacoes);
    }

    /**
     * Marca os dias como integrados na contabilidade, agora.
     */
    public void integrarData(List<MovimentacaoDiaria> movimentacoesDiarias) {
        LocalDateTime agora = LocalDateTime.now();
        movimentacoesDiarias.forEach(movimentacao -> {
            movimentacao.setSituacao(SituacaoMovimentacaoDiaria.CONTABILIDADE);
            movimentacao.setDataIntegracao(agora);
        });
        getCrudRepository().saveAll(movimentacoesDiarias);
    }

    public void updateSituacaoMovimentacoesDiarias(List<MovimentacaoDiaria> movimentacoesDiarias, SituacaoMovimentacaoDiaria situacao) {
        movimentacoesDiarias.forEach(movimentacao -> movimentacao.setSituacao(situacao));
        getCrudRepository().saveAll(movimentacoesDiarias);
    }

    /**
     * Devolve à tributação o dia da entidade principal cuja integração foi estornada na
     * contabilidade; um dia sem registro fica como está.
     */
    public void reverterIntegracaoData(LocalDate data) {
        findById(getId(contextService.getEntidadePrincipal(), data)).ifPresent(movimentacao -> {
            movimentacao.setSituacao(SituacaoMovimentacaoDiaria.TRIBUTACAO);
            movimentacao.setDataIntegracao(null);
            movimentacao.setUsuarioIntegracao(null);
            getCrudRepository().save(movimentacao);
        });
    }

    private MovimentacaoDiariaId getId(Long entidade, LocalDate data) {
        MovimentacaoDiariaId id = new MovimentacaoDiariaId();
        id.setEntidade(entidade);
        id.setData(data);
        return id;
    }
}
