/*
 * Copies values from a Parcelamento, its ParamParcelamento and two instalment counts into a flat
 * object whose fields Jackson serialises under all-lowercase names. The full factory checks every
 * value it reads before building anything, so the caller gets either a complete object or an
 * exception carrying the Portuguese message. The single-argument factory skips all checks and
 * fills only the identifier. Lombok generates the accessors, equality and toString.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamento;
import br.com.ralronex.tributos.domain.parcelamento.Parcelamento;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.jsonwebtoken.lang.Assert;

import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ParcelamentoPassivelQuitacaoDTO {

    /**
     * The JSON names are all-lowercase with no separators, so a client must send and read
     * "tipocadastro" rather than the camelCase field name.
     */
    @JsonProperty("tipocadastro")
    private Long tipoCadastro;
    @JsonProperty("cadastrogeral")
    private Long cadastroGeral;
    @JsonProperty("numerocontrato")
    private Long numeroContrato;
    @JsonProperty("anocontrato")
    private Integer anoContrato;
    @JsonProperty("datacontrato")
    private LocalDate dataContrato;
    @JsonProperty("idparcelamento")
    private Long idParcelamento;
    @JsonProperty("idparametroparcelamento")
    private Long idParametroParcelamento;
    @JsonProperty("parcelaspagas")
    private Integer parcelasPagas;
    @JsonProperty("parcelasabertas")
    private Integer parcelasAbertas;
    @JsonProperty("tipojurosfinanciamento")
    private Long tipoJurosFinanciamento;
    @JsonProperty("descricao")
    private String descricao;

    /**
     * All assertions run before the object is created, so a missing value never yields a partly
     * filled DTO. The arguments themselves, and getCadastroGeral(), are dereferenced without a
     * check.
     */
    public static ParcelamentoPassivelQuitacaoDTO of(Parcelamento parcelamento, ParamParcelamento paramParcelamento, Integer parcelasEmAberto, Integer parcelasPagas) {

        Assert.notNull(parcelamento.getCadastroGeral().getTipoCadastro(), "Erro ao fazer conversão de dados: Tipo Cadastro está nulo.");
        Assert.notNull(parcelamento.getCadastroGeral().getCadastroGeral(), "Erro ao fazer conversão de dados: Cadastro Geral está nulo.");
        Assert.notNull(parcelamento.getNumeroContrato(), "Erro ao fazer conversão de dados: Número do Contrato de Parcelamento está nulo.");
        Assert.notNull(parcelamento.getAnoContrato(), "Erro ao fazer conversão de dados: Ano Contrato está nulo.");
        Assert.notNull(parcelamento.getDataParcelamento(), "Erro ao fazer conversão de dados: Data Parcelamento está nulo.");
        Assert.notNull(parcelamento.getId_2(), "Erro ao fazer conversão de dados: Id do Parcelamento está nulo.");
        Assert.notNull(parcelamento.getIdParametroParcelamento(), "Erro ao fazer conversão de dados: Id do Parâmetro do Parcelamento está nulo.");
        // Only null is rejected here. A count of zero passes and is copied as is.
        Assert.notNull(parcelasPagas, "Erro ao fazer conversão de dados: Não há parcelas pagas.");
        Assert.notNull(parcelasEmAberto, "Erro ao fazer conversão de dados: Não há parcelas em aberto.");
        Assert.notNull(paramParcelamento.getDescricao(), "Erro ao fazer conversão de dados: Descrição do Parâmetro está nulo.");
        Assert.notNull(paramParcelamento.getTipoJurosFinanciamento(), "Erro ao fazer conversão de dados: Tipo Juros Financiamento está nulo.");

        ParcelamentoPassivelQuitacaoDTO dto = new ParcelamentoPassivelQuitacaoDTO();

        // Both type fields are stored as the Long that getValue() returns, not as the source type.
        dto.setTipoCadastro(parcelamento.getCadastroGeral().getTipoCadastro().getValue());
        dto.setCadastroGeral(parcelamento.getCadastroGeral().getCadastroGeral());
        dto.setNumeroContrato(parcelamento.getNumeroContrato());
        // The source year is converted with intValue(), so the DTO always holds an Integer.
        dto.setAnoContrato(parcelamento.getAnoContrato().intValue());
        // The contract date is taken from the instalment-plan date, not from a separate contract
        // field.
        dto.setDataContrato(parcelamento.getDataParcelamento());
        dto.setIdParcelamento(parcelamento.getId_2());
        dto.setIdParametroParcelamento(parcelamento.getIdParametroParcelamento());
        dto.setParcelasPagas(parcelasPagas);
        dto.setParcelasAbertas(parcelasEmAberto);
        dto.setTipoJurosFinanciamento(paramParcelamento.getTipoJurosFinanciamento().getValue());
        dto.setDescricao(paramParcelamento.getDescricao());

        return dto;
    }

    /**
     * No checks run here. Every field except idParcelamento stays null, and the id itself may be
     * null.
     */
    public static ParcelamentoPassivelQuitacaoDTO of(Long idParcelamento) {

        ParcelamentoPassivelQuitacaoDTO dto = new ParcelamentoPassivelQuitacaoDTO();
        dto.setIdParcelamento(idParcelamento);

        return dto;
    }

}
