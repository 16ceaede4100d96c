/*
 * Holds a manually entered debit with Bean Validation rules and turns it into a Debito entity
 * through toEntity. The entity gets its header fields, an optional process link, and the tributos,
 * parcelas and observacoes lists, each item converted by its own DTO. The static factories build
 * instances with validaPermissaoDivida set to false; from copies header fields out of a
 * GerarDebitoRequestDTO. Lombok @Data generates the accessors the conversion reads.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoProcesso;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.TipoCadastro;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

@Data
public class DebitoManualDTO {

    @NotNull(message = "Exercício é obrigatório")
    private Long exercicio;

    @NotNull(message = "Tipo cadastro é obrigatório")
    private TipoCadastro tipoCadastro;

    @NotNull(message = "Cadastro é obrigatório")
    private Long cadastroGeral;

    @NotNull(message = "Dívida é obrigatória")
    private Long divida;

    @NotNull(message = "Subdivida é obrigatória")
    private Long subDivida;

    @NotNull(message = "Data de lançamento é obrigatória")
    private LocalDate dataLancamento;

    private LocalDate dataInclusao;

    @NotNull(message = "Forma de correção é obrigatória")
    private Long formaCorrecao;

    private String tipoDebito;
    private Long exercicioProcesso;
    private Long processo;
    private String programa;
    /**
     * Defaults to true, so plain construction keeps the permission check on; both static factories
     * turn it off.
     */
    private Boolean validaPermissaoDivida = true;

    private String observacao;

    private String usuario;

    @NotEmpty(message = "Informe ao menos uma parcela")
    private List<DebitoManualParcelaDTO> parcelas = new ArrayList<>();

    @NotEmpty(message = "Informe ao menos um tributo")
    private List<DebitoManualTributoDTO> tributos = new ArrayList<>();

    private List<DebitoManualObservacaoDTO> observacoes = new ArrayList<>();

    /**
     * Only validaPermissaoDivida is set; every other field keeps its default, so callers must
     * still fill the required ones.
     */
    public static DebitoManualDTO getDebitoNaoValidaPermissaoDivida() {
        DebitoManualDTO debitoManualDTO = new DebitoManualDTO();
        debitoManualDTO.setValidaPermissaoDivida(Boolean.FALSE);
        return debitoManualDTO;
    }

    /**
     * The usuario parameter, not the usuario field, is stored on the debit and passed to every
     * parcela and observation.
     */
    public Debito toEntity(final Long entidade, final String usuario) {
        final Debito debito = new Debito();
        debito.setEntidade(entidade);
        debito.setDataLancamento(this.getDataLancamento());
        // A missing dataInclusao falls back to the current date at conversion time.
        debito.setDataInclusao(Optional.ofNullable(this.getDataInclusao()).orElse(LocalDate.now()));
        debito.setExercicio(this.getExercicio());
        if (Objects.nonNull(this.getTipoCadastro())) {
            debito.setTipoCadastro(this.getTipoCadastro().getValue());
        }
        debito.setCadastroGeralId(this.getCadastroGeral());
        debito.setGuiaRecolhimento(this.getDivida());
        debito.setSubDivida(this.getSubDivida());
        debito.setUsuario(usuario);
        if (Objects.nonNull(observacao)) {
            debito.setObservacao(observacao);
        }
        // StringUtils.isBlank treats null, empty and whitespace-only values alike, so any of them
        // yields "DebitoManual".
        if (StringUtils.isBlank(this.getPrograma())) {
            debito.setPrograma("DebitoManual");
        } else {
            debito.setPrograma(programa);
        }
        // The link is added only when processo is present; exercicioProcesso is passed as it is,
        // even if null.
        if (Objects.nonNull(this.getProcesso())) {
            debito.getProcessos().add(DebitoProcesso.of(this.getExercicioProcesso(), this.getProcesso(), "Processo informado durante geração de débito manual."));
        }

        // Lombok setters can replace the lists with null, so each list is checked before
        // streaming.
        if (Objects.nonNull(this.getTributos())) {
            this.getTributos().stream()
                    .map(DebitoManualTributoDTO::toEntity)
                    .forEach(debito.getTributos()::add);
        }

        if (Objects.nonNull(this.getParcelas())) {
            this.getParcelas().stream()
                    .map(parcela -> parcela.toEntity(usuario, debito.getDataLancamento()))
                    .forEach(debito.getParcelas()::add);
        }

        if (Objects.nonNull(this.getObservacoes())) {
            this.getObservacoes().stream()
                    .map(observacao -> observacao.toEntity(usuario))
                    .forEach(debito.getObservacoes()::add);
        }

        return debito;
    }

    public static DebitoManualDTO from(final GerarDebitoRequestDTO debito, final Divida divida, final Long subdivida, final FormaCorrecao formaCorrecao){
        DebitoManualDTO debitoManualDTO = new DebitoManualDTO();
        debitoManualDTO.setExercicio(debito.getExercicio());
        debitoManualDTO.setTipoCadastro(TipoCadastro.fromValue(debito.getTipoCadastro()));
        debitoManualDTO.setCadastroGeral(debito.getCadastroGeral());
        debitoManualDTO.setDivida(divida.getDivida());
        debitoManualDTO.setSubDivida(subdivida);
        debitoManualDTO.setDataLancamento(debito.getDataLancamento());
        // The correction form is stored by the value of getId_2, not as the FormaCorrecao object.
        debitoManualDTO.setFormaCorrecao(formaCorrecao.getId_2());
        debitoManualDTO.setPrograma(debito.getTelaOrigemDebito());
        debitoManualDTO.setObservacao(debito.getObservacao());
        debitoManualDTO.setValidaPermissaoDivida(Boolean.FALSE);
        return debitoManualDTO;
    }
}
