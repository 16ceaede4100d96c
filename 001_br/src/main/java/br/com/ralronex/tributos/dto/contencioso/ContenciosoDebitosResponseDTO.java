/*
 * Builds a flat response view of a contentious case and its debts. The static factory copies
 * selected values from the domain object and turns both situation fields into plain strings. The
 * other fields stay null until a caller fills them through the Lombok-generated setters.
 */
package br.com.ralronex.tributos.dto.contencioso;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Contencioso;
import br.com.ralronex.tributos.domain.ContenciosoDebito;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.SituacaoContenciosoDebito;
import br.com.ralronex.tributos.domain.contencioso.Parecerista;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

@Data
public class ContenciosoDebitosResponseDTO {

    private Long id;
    private Long contenciosoId;
    private Long entidade;
    private Long exercicio;
    private LocalDate data;
    private Long instancia;
    private CadastroGeral cadastroGeral;
    private String situacao;
    private Parecerista parecerista;
    private String observacao;
    private String situacaoContencioso;
    private ContenciosoProcessoProtocoloDTO processo;
    private List<ContenciosoDebito> debitos;
    private TipoContenciosoResponseDTO tipoContencioso;
    private String usuario;
    private SituacaoContenciosoDebito parecer;
    private LocalDate dataCancelamento;
    private MotivoDeducao motivoDeducao;

    /**
     * Copies the id from getId_2, plus the entity, year, instance, notes, registry record and debt
     * list; contenciosoId, data, parecerista, processo, tipoContencioso, usuario, parecer,
     * dataCancelamento and motivoDeducao are left null.
     */
    public static ContenciosoDebitosResponseDTO of(Contencioso contencioso) {
        ContenciosoDebitosResponseDTO dto = new ContenciosoDebitosResponseDTO();
        dto.setId(contencioso.getId_2());
        dto.setEntidade(contencioso.getEntidade());
        dto.setExercicio(contencioso.getExercicio());
        dto.setInstancia(contencioso.getInstancia());
        dto.setObservacao(contencioso.getObservacao());
        dto.setCadastroGeral(contencioso.getCadastroGeral());
        // Both situation fields must be non-null on the source, because their description and
        // value are read without a check and a null would throw a NullPointerException.
        dto.setSituacao(contencioso.getSituacao().getDescricao());
        dto.setSituacaoContencioso(contencioso.getSituacaoContencioso().getValue());
        dto.setDebitos(contencioso.getDebitos());
        return dto;
    }

    public ContenciosoDebitosResponseDTO() {
    }
}
