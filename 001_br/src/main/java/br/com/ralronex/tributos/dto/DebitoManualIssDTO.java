/*
 * Holds a manual ISS debt request, checked by bean-validation constraints, and turns it into one
 * Debito for each requested installment. toEntity copies the shared header fields onto each
 * Debito. It then builds a DebitoTributo and a DebitoParcela from that installment and links them
 * through a DebitoParcelaTributo that carries the tax value. getParcelaByNumeroParcela finds an
 * installment by its number and fills in a missing reference year and month from the due date,
 * changing the stored installment itself.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.DebitoProcesso;
import br.com.ralronex.tributos.domain.DebitoTributo;
import br.com.ralronex.tributos.domain.DividaTributo;
import br.com.ralronex.tributos.domain.TipoCadastro;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class DebitoManualIssDTO {

    @NotNull(message = "Exercício é obrigatório")
    private Long exercicio;
    @NotNull(message = "Tipo cadastro é obrigatório")
    private TipoCadastro tipoCadastro;
    @NotNull(message = "Cadastro é obrigatório")
    private Long cadastroGeral;
    @NotNull(message = "Dívida é obrigatória")
    private Long divida;
    /**
     * Optional; when null, toEntity derives a separate subdivision for each installment.
     */
    private Long subDivida;
    @NotNull(message = "Data de lançamento é obrigatória")
    private LocalDate dataLancamento;
    /**
     * When null, toEntity stamps the current date instead.
     */
    private LocalDate dataInclusao;
    @NotNull(message = "Forma de correção é obrigatória")
    private Long formaCorrecao;
    private Long exercicioProcesso;
    private Long processo;
    /**
     * When set, replaces the default program name written by toEntity.
     */
    private String program;
    private Boolean baixaAutomatica = Boolean.FALSE;

    @NotEmpty(message = "Informe ao menos uma parcela")
    private List<DebitoManualParcelaDTO> parcelas = new ArrayList<>();

    @NotNull(message = "O tributo é obrigatório")
    private DividaTributo tributo;

    private List<DebitoManualObservacaoDTO> observacoes = new ArrayList<>();

    @JsonIgnore
    public Optional<DebitoManualParcelaDTO> getParcelaByNumeroParcela(Long numeroParcela) {
        return this.getParcelas().stream()
            .filter(parcela -> parcela.getParcela().equals(numeroParcela))
            .map(parcela -> {

                if (Objects.isNull(parcela.getAnoReferencia())) {
                    // The due date must be set. It supplies the year when no reference year was
                    // given.
                    parcela.setAnoReferencia((long) parcela.getDataVencimento().getYear());
                }

                // the reference month is the month before the due date
                if (Objects.isNull(parcela.getMesReferencia())) {

                    final int JANEIRO = 1;

                    // A March due date gives month 2 in the same year.
                    if (parcela.getDataVencimento().getMonthValue() > JANEIRO) {
                        parcela.setMesReferencia((long) (parcela.getDataVencimento().getMonthValue() - 1));
                    }
                    // A January due date gives month 12 of the previous year, overwriting any
                    // reference year set or supplied before.
                    if (parcela.getDataVencimento().getMonthValue() == JANEIRO) {
                        parcela.setAnoReferencia((long) (parcela.getDataVencimento().getYear() - 1));
                        parcela.setMesReferencia(12L);
                    }
                }

                return parcela;
            })
            .findFirst();
    }

    public List<Debito> toEntity(Long entidade, String usuario) {

        // Base for derived subdivisions; installment 3 gives 100 + 3 = 103.
        Long subDividaIssHomologado = 100L;

        return this.parcelas.stream()
            .map(parcela -> {
                Debito debito = new Debito();
                debito.setEntidade(entidade);
                debito.setExercicio(this.getExercicio());
                debito.setTipoCadastro(this.getTipoCadastro().getValue());
                debito.setCadastroGeralId(this.getCadastroGeral());
                debito.setGuiaRecolhimento(this.getDivida());

                if (Objects.isNull(subDivida)) {
                    debito.setSubDivida(subDividaIssHomologado + parcela.getParcela());
                } else {
                    debito.setSubDivida(subDivida);
                }

                // Every Debito built in one call reads the clock separately, so they could differ
                // only if the call spans midnight.
                debito.setDataInclusao(Optional.ofNullable(this.getDataInclusao()).orElse(LocalDate.now()));
                debito.setDataLancamento(this.getDataLancamento());
                debito.setUsuario(usuario);
                debito.setPrograma("DebitoManualISS");

                // Runs after the default so that a supplied program name wins.
                Optional.ofNullable(program).ifPresent(debito::setPrograma);

                if (Objects.nonNull(this.getProcesso())) {
                    // The process year is passed as is, even when null.
                    debito.getProcessos().add(
                        DebitoProcesso.of(this.getExercicioProcesso(), this.getProcesso(), "Processo informado durante geração de débito manual."));
                }

                if (Objects.nonNull(this.getObservacoes())) {
                    // Observations are converted again for each installment, so every Debito gets
                    // its own entities.
                    this.getObservacoes().stream()
                        .map(observacao -> observacao.toEntity(usuario))
                        .forEach(debito.getObservacoes()::add);
                }

                final DebitoTributo debitoTributo = parcela.toDebitoTributo(this.getTributo());
                final DebitoParcela debitoParcela = parcela.toDebitoParcelaISS(usuario, this.getDataLancamento(), this.getExercicio());

                debito.getTributos().add(debitoTributo);
                debito.getParcelas().add(debitoParcela);

                DebitoParcelaTributo parcelaTributo = new DebitoParcelaTributo();
                parcelaTributo.setDebitoParcela(debitoParcela);
                // Relies on toDebitoTributo having set the id with its tax code.
                parcelaTributo.setTributo(debitoTributo.getId().getTributo());
                parcelaTributo.setValor(debitoTributo.getValorTributo());
                // Value and original value start equal, both taken from the installment's tax
                // amount.
                parcelaTributo.setValorOriginal(debitoTributo.getValorTributo());
                debitoParcela.getTributos().add(parcelaTributo);

                // Each Debito carries exactly one installment, hence the count of 1.
                debito.setNumeroParcela(1L);
                debito.setDataPrimeiraParcela();
                debito.setChildrenId();

                return debito;
            })
            .collect(Collectors.toList());
    }
}
