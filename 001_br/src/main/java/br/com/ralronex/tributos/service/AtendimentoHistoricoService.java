/*
 * Stores atendimento history entries and lists those of one atendimento as DTOs. The class-level
 * @Transactional makes every public method run in a writing transaction, except the listing, which
 * is marked read-only. The DTO mapping flattens the optional cadastro into plain fields.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.atendimento.AtendimentoHistorico;
import br.com.ralronex.tributos.dto.atendimento.AtendimentoHistoricoDTO;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Histórico dos atendimentos.
 */
@Service
@Transactional
public class AtendimentoHistoricoService extends CrudService<AtendimentoHistorico, Long> {

    /**
     * Saves with null as the second argument of the inherited save.
     */
    public AtendimentoHistorico save(AtendimentoHistorico atendimentoHistorico) {
        return save(atendimentoHistorico, null);
    }

    /**
     * As entradas do atendimento, da mais antiga para a mais recente.
     */
    @Transactional(readOnly = true)
    public List<AtendimentoHistoricoDTO> findByAtendimentoId(Long idAtendimento) {
        // Sorting by data and then id gives entries with equal data a stable order; both keys
        // ascend.
        return getRepository().findAll((root, query, cb) -> cb.equal(root.get("atendimento").get("id"), idAtendimento),
                        Sort.by("data", "id"))
                .stream()
                .map(this::toDTO)
                .collect(Collectors.toList());
    }

    private AtendimentoHistoricoDTO toDTO(AtendimentoHistorico historico) {
        AtendimentoHistoricoDTO dto = new AtendimentoHistoricoDTO();
        dto.setId(historico.getId());
        // Every entry must have an atendimento, or this line throws NullPointerException.
        dto.setIdAtendimento(historico.getAtendimento().getId());
        dto.setData(historico.getData());
        dto.setAtendenteCpfCnpj(historico.getAtendenteCpfCnpj());
        dto.setDescricao(historico.getDescricao());
        // Without a cadastroGeral, the cadastro fields of the DTO stay null.
        Optional.ofNullable(historico.getCadastroGeral()).ifPresent(cadastro -> {
            dto.setIdCadastro(cadastro.getId());
            dto.setTipoCadastro(Optional.ofNullable(cadastro.getTipoCadastro()).map(tipo -> tipo.getValue()).orElse(null));
            dto.setCadastroGeral(cadastro.getCadastroGeral());
        });
        return dto;
    }
}
