/*
 * Holds a special boleto request: a due date, a deduction reason and an observation checked by
 * bean validation, plus one line per debit built from open debits. Totals for principal, interest,
 * fine, correction, discounts and the overall value are computed on demand by summing the matching
 * field of every line. The registration shown for the boleto comes from the first line, and a
 * separate check reports whether any line belongs to a different registration.
 */
package br.com.ralronex.tributos.dto.boleto;

import br.com.ralronex.tributos.domain.protocolo.Processo;
import br.com.ralronex.tributos.dto.CadastroGeralResumidoDTO;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@ToString
public class BoletoEspecialDTO {

    private Processo processo;

    @NotNull
    private LocalDate dataVencimento;

    @NotNull
    private Long motivoDeducao;

    @NotNull
    @Length(max = 4000)
    private String observacao;

    /**
     * Starts as an empty list, so the totals and getCadastroGeral can be called on a DTO that has
     * no lines yet.
     */
    List<BoletoEspecialDebitoDTO> debitos = new ArrayList<>();

    /**
     * Fills only the debit lines, one converted line per open debit in the same order; the due
     * date, reason and observation stay null until set, so validation fails until then.
     */
    public static BoletoEspecialDTO from (List<DebitoEmAbertoDTO> debitos) {
        BoletoEspecialDTO boletoEspecialDTO = new BoletoEspecialDTO();
        boletoEspecialDTO.debitos = debitos
                .stream()
                .map(BoletoEspecialDebitoDTO::from)
                .collect(Collectors.toList());
        return boletoEspecialDTO;
    }

    /**
     * Reduces from BigDecimal.ZERO, so an empty list gives zero; for example, principals of 10.00
     * and 5.50 give 15.50. The other totals below work the same way.
     */
    public BigDecimal getTotalPrincipal () {
        return this.debitos
                .stream()
                .map(BoletoEspecialDebitoDTO::getValorPrincipal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    public BigDecimal getTotalJuros () {
        return this.debitos
                .stream()
                .map(BoletoEspecialDebitoDTO::getValorJuros)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    public BigDecimal getTotalMulta () {
        return this.debitos
                .stream()
                .map(BoletoEspecialDebitoDTO::getValorMulta)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    public BigDecimal getTotalCorrecao () {
        return this.debitos
                .stream()
                .map(BoletoEspecialDebitoDTO::getValorCorrecao)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    public BigDecimal getTotalDesconto () {
        return this.debitos
                .stream()
                .map(BoletoEspecialDebitoDTO::getValorDescontos)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    public BigDecimal getValorTotal () {
        return this.debitos
                .stream()
                .map(BoletoEspecialDebitoDTO::getValorTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Kept out of JSON because it is derived; returns null when there are no lines, otherwise
     * builds from the first line's registration type and registration.
     */
    @JsonIgnore
    public CadastroGeralResumidoDTO getCadastroGeral() {
        if (this.debitos.isEmpty()) {
            return null;
        }

        final BoletoEspecialDebitoDTO firstDebito = this.debitos.get(0);
        return CadastroGeralResumidoDTO.from(
                firstDebito.getTipoCadastro(), firstDebito.getCadastroGeral()
        );
    }

    /**
     * A null list or fewer than two lines gives FALSE. Otherwise every line is compared with the
     * first, so lines A, A, B give TRUE as soon as B fails sameCadastroGeral against A.
     */
    public Boolean hasDebitoWithCadastroDiferente () {
        if (Objects.isNull(this.debitos) || this.debitos.size() < 2) {
            return Boolean.FALSE;
        }
        final BoletoEspecialDebitoDTO firstDebito = this.debitos.get(0);
        return this.debitos.stream().anyMatch(boletoEspecialDebitoDTO -> !firstDebito.sameCadastroGeral(boletoEspecialDebitoDTO));
    }
}
