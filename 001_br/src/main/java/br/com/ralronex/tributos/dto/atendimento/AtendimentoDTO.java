/*
 * Converts attendance records between entity and DTO. from flattens the entity and its cadastro
 * into the nested DTO, while toEntity rebuilds an attendance around a CadastroGeral the caller
 * passes in. The DTO keeps only ids of the cadastro, so the caller must load that cadastro before
 * calling toEntity.
 */
package br.com.ralronex.tributos.dto.atendimento;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.atendimento.Atendimento;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * An attendance of a taxpayer: the cadastro attended, the attendant and the start and end times.
 */
@Data
public class AtendimentoDTO {

    private Long id;
    @Valid
    @NotNull
    private CadastroAtendimentoDTO cadastroGeral;
    private String atendenteCpfCnpj;
    private LocalDateTime horarioInicio;
    private LocalDateTime horarioFim;

    public static AtendimentoDTO from(Atendimento atendimento) {
        AtendimentoDTO dto = new AtendimentoDTO();
        dto.setId(atendimento.getId());
        // An entity with no cadastro yields a null cadastroGeral here, because
        // CadastroAtendimentoDTO.from returns null for it.
        dto.setCadastroGeral(CadastroAtendimentoDTO.from(atendimento.getCadastroGeral()));
        dto.setAtendenteCpfCnpj(atendimento.getAtendenteCpfCnpj());
        dto.setHorarioInicio(atendimento.getHorarioInicio());
        dto.setHorarioFim(atendimento.getHorarioFim());
        return dto;
    }

    /**
     * The cadastro argument is used as given, not derived from cadastroGeral; the id is copied as
     * is, null included.
     */
    public Atendimento toEntity(CadastroGeral cadastro) {
        Atendimento atendimento = new Atendimento();
        atendimento.setId(getId());
        atendimento.setCadastroGeral(cadastro);
        atendimento.setAtendenteCpfCnpj(getAtendenteCpfCnpj());
        atendimento.setHorarioInicio(getHorarioInicio());
        atendimento.setHorarioFim(getHorarioFim());
        return atendimento;
    }

    /**
     * The cadastro of an attendance, by id with its type, code and owner name.
     */
    @Data
    public static class CadastroAtendimentoDTO {
        @NotNull
        private Long idCadastro;
        private Long tipoCadastro;
        private Long cadastroGeral;
        private String nome;

        public static CadastroAtendimentoDTO from(CadastroGeral cadastro) {
            if (Objects.isNull(cadastro)) {
                return null;
            }
            CadastroAtendimentoDTO dto = new CadastroAtendimentoDTO();
            dto.setIdCadastro(cadastro.getId());
            // Type and owner name fall back to null when the cadastro lacks a type or a person,
            // instead of failing.
            dto.setTipoCadastro(Objects.nonNull(cadastro.getTipoCadastro()) ? cadastro.getTipoCadastro().getValue() : null);
            dto.setCadastroGeral(cadastro.getCadastroGeral());
            dto.setNome(Objects.nonNull(cadastro.getPessoa()) ? cadastro.getPessoa().getNome() : null);
            return dto;
        }
    }
}
