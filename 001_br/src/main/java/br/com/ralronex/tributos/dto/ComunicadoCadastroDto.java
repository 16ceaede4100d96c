/*
 * Builds a flat transfer object from a ComunicadoCadastro entity through the static from method.
 * It copies the sequence number, the linked registration, person and payment-slip data, and the
 * status. Each of those three related objects may be absent, and then its fields stay null.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.ComunicadoCadastro;

import java.util.Optional;

import lombok.Data;

@Data
public class ComunicadoCadastroDto {
    private Long sequencia;
    private Long idCadastro;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long pessoa;
    private String pessoaNome;
    private String cnpjCpf;
    private Long idBloqueto;
    private Long exercicioBloqueto;
    private Long bloqueto;
    private SituacaoComunicadoCadastro situacao;
    private String descricaoSituacao;

    /**
     * The entity and its id must be non-null, because the sequence is read from the id without a
     * check.
     */
    public static ComunicadoCadastroDto from(ComunicadoCadastro comunicadoCadastro) {
        ComunicadoCadastroDto dto = new ComunicadoCadastroDto();
        dto.setSequencia(comunicadoCadastro.getId().getSequencia());
        // When no registration is linked, idCadastro, tipoCadastro and cadastroGeral stay null
        // instead of failing.
        Optional.ofNullable(comunicadoCadastro.getCadastroGeral())
                .ifPresent(cadastro -> {
                    dto.setIdCadastro(cadastro.getId());
                    // Stores the numeric value behind the registration type, not the type object.
                    dto.setTipoCadastro(cadastro.getTipoCadastro().getValue());
                    dto.setCadastroGeral(cadastro.getCadastroGeral());
                });
        Optional.ofNullable(comunicadoCadastro.getPessoa())
                .ifPresent(pessoa -> {
                    dto.setPessoa(pessoa.getId());
                    dto.setPessoaNome(pessoa.getNome());
                    dto.setCnpjCpf(pessoa.getCnpjCpf());
                });
        // The entity's boleto supplies the three bloqueto fields, which remain null when no boleto
        // is linked.
        Optional.ofNullable(comunicadoCadastro.getBoleto())
                .ifPresent(boleto -> {
                    dto.setIdBloqueto(boleto.getId());
                    dto.setExercicioBloqueto(boleto.getExercicioBloqueto());
                    dto.setBloqueto(boleto.getBloqueto());
                });
        dto.setSituacao(comunicadoCadastro.getSituacao());
        dto.setDescricaoSituacao(comunicadoCadastro.getDescricaoSituacao());
        return dto;
    }
}
