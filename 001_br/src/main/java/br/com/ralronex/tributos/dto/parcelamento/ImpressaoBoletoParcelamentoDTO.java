/*
 * Builds the request that says which installment-plan bills to print, from one of two sources. The
 * first factory takes a plan and its debt installments. It checks the registration, plan date and
 * payment form, keeps only the open installments, and takes the count and due-date range from
 * them. It then wraps the plan in a one-element list. The second factory copies the booklet's
 * identifiers and installment range and maps every plan linked to it. The field constraints apply
 * only when a Bean Validation validator checks the object.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.ParcelamentoCarne;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamento;
import br.com.ralronex.tributos.domain.parcelamento.Parcelamento;
import br.com.ralronex.tributos.dto.ImpressaoCarneParcelamentoDTO;

import io.jsonwebtoken.lang.Assert;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.val;

@Data
@NoArgsConstructor
public class ImpressaoBoletoParcelamentoDTO {

    private Long entidade;
    private Long tipoCadastro;
    private Long cadastroGeral;
    @Min(value = 1, message = "Informe a quantidade de parcelas")
    private Integer quantidadeParcelas;
    private LocalDate dataParcelamento;
    @NotNull(message = "Informe a data de vencimento inicial")
    private LocalDate vencimentoInicial;
    @NotNull(message = "Informe a data de vencimento final")
    private LocalDate vencimentoFinal;
    @NotNull(message = "Informe a forma de pagamento")
    private Long formaPagamento;
    @NotEmpty(message = "Informe ao menos um contrato")
    private List<ParcelamentoPassivelQuitacaoDTO> parcelamentos = new ArrayList<>();
    /**
     * The booklet fields from here to parcelaFinal are set only by the booklet-based factory.
     */
    private Long idCarne;
    private Long exercicioCarne;
    private Long parcelaInicial;
    private Long parcelaFinal;

    public static ImpressaoBoletoParcelamentoDTO of(
            Parcelamento parcelamento, ParamParcelamento paramParcelamento,
            List<ParcelamentoDebitoParcelasDTO> parcelasDTO, FormaPagamento formaPagamento
    ) {
        // Assert.notNull throws IllegalArgumentException, so a plan missing any of these fails
        // before the DTO is built.
        Assert.notNull(parcelamento.getCadastroGeral().getTipoCadastro(),
                "Erro ao fazer conversão de dados: Tipo Cadastro está nulo.");
        Assert.notNull(parcelamento.getCadastroGeral().getCadastroGeral(),
                "Erro ao fazer conversão de dados: Cadastro Geral está nulo.");
        Assert.notNull(parcelamento.getDataParcelamento(),
                "Erro ao fazer conversão de dados: Data Parcelamento está nulo.");
        Assert.notNull(formaPagamento, "Erro ao fazer conversão de dados: Forma Pagamento está nulo.");

        val dto = new ImpressaoBoletoParcelamentoDTO();
        dto.setTipoCadastro(parcelamento.getCadastroGeral().getTipoCadastro().getValue());
        dto.setCadastroGeral(parcelamento.getCadastroGeral().getCadastroGeral());
        dto.setDataParcelamento(parcelamento.getDataParcelamento());
        dto.setFormaPagamento(formaPagamento.getId());
        dto.setEntidade(parcelamento.getEntidade());

        // This check runs after the header fields are set, but a throw discards the partly filled
        // DTO.
        if (parcelasDTO.isEmpty()) {
            throw new EloValidationException("Não foi encontrado parcelas do débito para o parcelamento.");
        }

        val parcelasEmAberto = parcelasDTO.stream()
                .filter(ParcelamentoDebitoParcelasDTO::getAberto).collect(Collectors.toList());
        // With 10 installments of which 7 are open, parcelasPagas is 3 and quantidadeParcelas
        // becomes 7.
        Integer parcelasPagas = parcelasDTO.size() - parcelasEmAberto.size();
        if (parcelasEmAberto.isEmpty()) {
            throw new EloValidationException("Não foi encontrado parcelas em aberto para o parcelamento.");
        }

        dto.setQuantidadeParcelas(parcelasEmAberto.size());
        // The min and max always find a value because the open list was just checked for
        // emptiness. For example, open dues in March, April and May give an initial date in March
        // and a final date in May.
        parcelasEmAberto.stream().min(Comparator.comparing(ParcelamentoDebitoParcelasDTO::getDataVencimento))
                .map(ParcelamentoDebitoParcelasDTO::getDataVencimento).ifPresent(dto::setVencimentoInicial);
        parcelasEmAberto.stream().max(Comparator.comparing(ParcelamentoDebitoParcelasDTO::getDataVencimento))
                .map(ParcelamentoDebitoParcelasDTO::getDataVencimento).ifPresent(dto::setVencimentoFinal);

        // The plan summary gets the open and paid counts, not the total.
        ParcelamentoPassivelQuitacaoDTO parcelamentoPassivelQuitacaoDTO = ParcelamentoPassivelQuitacaoDTO.of(
                parcelamento, paramParcelamento, parcelasEmAberto.size(), parcelasPagas
        );

        // singletonList is immutable, so calling add on getParcelamentos() afterwards throws
        // UnsupportedOperationException.
        dto.setParcelamentos(Collections.singletonList(parcelamentoPassivelQuitacaoDTO));

        return dto;

    }

    /**
     * Performs no null checks and leaves entidade, dataParcelamento, both due dates and
     * formaPagamento unset.
     */
    public static ImpressaoBoletoParcelamentoDTO of(ImpressaoCarneParcelamentoDTO parcelamentoCarneDto) {
        ParcelamentoCarne parcelamentoCarne = parcelamentoCarneDto.getParcelamentoCarne();
        val dto = new ImpressaoBoletoParcelamentoDTO();
        dto.setQuantidadeParcelas(parcelamentoCarneDto.getQuantidadeParcelas());
        // The booklet's composite id supplies both its number and its fiscal year.
        dto.setIdCarne(parcelamentoCarne.getCarne().getId().getCarne());
        dto.setExercicioCarne(parcelamentoCarne.getCarne().getId().getExercicio());
        dto.setParcelaInicial(parcelamentoCarneDto.getParcelaInicial());
        dto.setParcelaFinal(parcelamentoCarneDto.getParcelaFinal());
        dto.setTipoCadastro(parcelamentoCarne.getCarne().getTipoCadastro());
        dto.setCadastroGeral(parcelamentoCarne.getCarne().getCadastroGeral());
        // Uses the single-argument ParcelamentoPassivelQuitacaoDTO.of overload for each plan
        // linked to the booklet.
        dto.setParcelamentos(parcelamentoCarne.getParcelamentos()
                .stream().map(ParcelamentoPassivelQuitacaoDTO::of).collect(Collectors.toList())
        );
        return dto;
    }
}
