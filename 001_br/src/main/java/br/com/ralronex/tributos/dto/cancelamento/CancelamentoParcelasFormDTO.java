/*
 * Holds the request to cancel debt instalments. It can be validated, then turned into a
 * CancelamentoDebito header through toEntity. The form comes either from a client or from one of
 * two factories. One factory fills it from a contencioso decision. The other builds a
 * single-instalment cancellation for a debt partly settled during a negotiated payment. Apart from
 * the single instalment that factory adds, the parcelas list is left for the caller to fill.
 */
package br.com.ralronex.tributos.dto.cancelamento;

import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.PagamentoNegociado;
import br.com.ralronex.tributos.domain.TipoDeducao;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebito;
import br.com.ralronex.tributos.domain.cancelamento.CancelamentoDebitoPk;
import br.com.ralronex.tributos.dto.CancelamentoDebitoParcelaDTO;
import br.com.ralronex.tributos.dto.DadosPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.DebitoPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.contencioso.ContenciosoDebitosResponseDTO;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class CancelamentoParcelasFormDTO {

    @NotNull
    private Long entidade;
    @NotNull
    private Long exercicio;
    private String usuario;
    @NotNull
    private LocalDate dataCancelamento;
    private String motivo;
    @NotNull
    private MotivoDeducao motivoCancelamento;
    @NotNull
    private Long situacaoLegal;
    private Long idProcesso;
    private Long exercicioProcesso;
    @NotNull
    private TipoDeducao tipoDeducao;
    /**
     * Starts as false, so toEntity passes false rather than null when the client omits it.
     */
    private Boolean porTributo = false;

    /**
     * Validation requires at least one instalment. The contencioso factory leaves this list empty
     * and situacaoLegal null, so the caller must set both before that form passes validation.
     */
    @Size(min = 1)
    private List<CancelamentoDebitoParcelaDTO> parcelas = new ArrayList<>();

    private Boolean enviarEmail;
    private String mensagemEmail;

    /**
     * Copies only the header data. The key is entidade plus exercicio, and the parcelas and e-mail
     * fields are not carried over.
     */
    public CancelamentoDebito toEntity() {
        CancelamentoDebito cancelamentoDebito = new CancelamentoDebito();
        CancelamentoDebitoPk pk = new CancelamentoDebitoPk();
        pk.setEntidade(this.getEntidade());
        pk.setExercicio(this.getExercicio());
        cancelamentoDebito.setId(pk);
        // The inclusion date is always today, kept apart from the cancellation date the user
        // supplied.
        cancelamentoDebito.setDataInclusao(LocalDate.now());
        cancelamentoDebito.setDataCancelamento(this.getDataCancelamento());
        cancelamentoDebito.setSituacaoLegal(this.getSituacaoLegal());
        cancelamentoDebito.setIdProcesso(this.getIdProcesso());
        cancelamentoDebito.setExercicioProcesso(this.getExercicioProcesso());
        cancelamentoDebito.setMotivoCancelamento(this.getMotivoCancelamento());
        cancelamentoDebito.setMotivo(this.getMotivo());
        cancelamentoDebito.setUsuario(this.getUsuario());
        cancelamentoDebito.setTipoDeducao(this.getTipoDeducao());
        cancelamentoDebito.setPorTributo(this.getPorTributo());
        return cancelamentoDebito;
    }

    public static CancelamentoParcelasFormDTO from(ContenciosoDebitosResponseDTO dto) {
        CancelamentoParcelasFormDTO cancelamentoDebitosDTO = new CancelamentoParcelasFormDTO();
        cancelamentoDebitosDTO.setDataCancelamento(dto.getDataCancelamento());
        cancelamentoDebitosDTO.setEntidade(dto.getEntidade());
        cancelamentoDebitosDTO.setExercicio(dto.getExercicio());
        cancelamentoDebitosDTO.setUsuario(dto.getUsuario());
        cancelamentoDebitosDTO.setMotivoCancelamento(dto.getMotivoDeducao());
        // The deduction type comes from the motivo's own tipoDeducao. It stays null when the
        // decision has no motivo.
        Optional.ofNullable(dto.getMotivoDeducao()).map(MotivoDeducao::getTipoDeducao)
                .ifPresent(cancelamentoDebitosDTO::setTipoDeducao);
        // For example, contenciosoId 15 and exercicio 7 give "Exarado no Contencioso 15 / 7".
        cancelamentoDebitosDTO.setMotivo(String.format("Exarado no Contencioso %d / %d",
                dto.getContenciosoId(), dto.getExercicio()));

        return cancelamentoDebitosDTO;
    }

    public static CancelamentoParcelasFormDTO from(DadosPagamentoNegociadoDTO dadosPagamento,
            DebitoPagamentoNegociadoDTO debitoParcial, PagamentoNegociado pagamentoNegociado) {
        CancelamentoParcelasFormDTO cancelamentoParcelasFormDTO = new CancelamentoParcelasFormDTO();
        cancelamentoParcelasFormDTO.setEntidade(debitoParcial.getEntidade());
        cancelamentoParcelasFormDTO.setExercicio(debitoParcial.getExercicio());
        cancelamentoParcelasFormDTO.setUsuario(dadosPagamento.getUsuario());
        // The cancellation takes effect today, not on a date from the payment data.
        cancelamentoParcelasFormDTO.setDataCancelamento(LocalDate.now());
        cancelamentoParcelasFormDTO.setMotivoCancelamento(dadosPagamento.getMotivo());
        // longValue() throws NullPointerException if the partial debt has no situacaoLegal.
        cancelamentoParcelasFormDTO.setSituacaoLegal(debitoParcial.getSituacaoLegal().longValue());
        // Only motivoCancelamento and the type derived from it are set from the payment motive.
        // The free-text motivo field stays null.
        Optional.ofNullable(dadosPagamento.getMotivo())
                .ifPresent(motivo -> cancelamentoParcelasFormDTO.setTipoDeducao(motivo.getTipoDeducao()));

        // The single instalment copies the debt's identifying keys, from entidade and exercicio
        // through divida, subDivida and parcela, so it points at the partly paid instalment.
        CancelamentoDebitoParcelaDTO debitoParcelaDTO = new CancelamentoDebitoParcelaDTO();
        debitoParcelaDTO.setIdDebito(debitoParcial.getIdDebito());
        debitoParcelaDTO.setEntidade(debitoParcial.getEntidade());
        debitoParcelaDTO.setExercicio(debitoParcial.getExercicio());
        debitoParcelaDTO.setTipoCadastro(debitoParcial.getTipoCadastro());
        debitoParcelaDTO.setCadastroGeral(debitoParcial.getCadastroGeral());
        debitoParcelaDTO.setDivida(debitoParcial.getDivida());
        debitoParcelaDTO.setSubDivida(debitoParcial.getSubDivida());
        debitoParcelaDTO.setParcela(debitoParcial.getParcela());
        // For a negotiated payment with id 42, this reads "Parcela parcialmente baixada durante o
        // pagamento negociado número 42".
        debitoParcelaDTO.setObservacao(String.format("Parcela parcialmente baixada durante o pagamento " +
                "negociado número %s", pagamentoNegociado.getId()));
        cancelamentoParcelasFormDTO.getParcelas().add(debitoParcelaDTO);

        return cancelamentoParcelasFormDTO;
    }
}
