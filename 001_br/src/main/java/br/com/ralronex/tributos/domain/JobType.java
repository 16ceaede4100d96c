/*
 * Enumerates job kinds, each constant holding a fixed string identifier that can differ from the
 * constant's name in case and wording. fromType looks a constant up by that identifier, fromName
 * by the constant name, and getAllJobs lists every identifier in declaration order. The two
 * lookups fail differently: fromType yields null, while fromName falls back to INVALIDO, so only
 * the result of fromType needs a null check.
 */
package br.com.ralronex.tributos.domain;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum JobType {

    BAIXA_AUTOMATICA("baixaAutomatica"),
    CREATE_LIVRO_DIVIDA_ATIVA("createLivroDividaAtiva"),
    SIMULACAO_CALCULO("simulacaoCalculo"),
    GERACAO_DEBITO_CALCULO("geracaoDebitoCalculo"),
    CALCULO_GERACAO_CARNE("calculoGeracaoCarne"),
    CALCULO_ALTERACAO_VENCIMENTO_PARCELA("calculoAlteracaoVencimentoParcela"),
    CONSULTA_DEBITO("consultaDebito"),
    SIMAM_IMPLANTACAO_SALDO("simamImplantacaoSaldo"),
    SIMAM_LANCAMENTO_CREDITO_IMPLANTACAO_SALDO("simamLancamentoCreditoImplantacaoSaldo"),
    SIMAM_LANCAMENTO_CREDITO("simamLancamentoCredito"),
    SIMAM_ESTORNO_LANCAMENTO_CREDITO("simamEstornoLancamentoCredito"),
    SIMAM_ESTORNO_INSCRICAO_DIVIDA_ATIVA("simamEstornoInscricaoDividaAtiva"),
    SIMAM_ESTORNO_ATUALIZACAO_CREDITO("simamEstornoAtualizacaoCredito"),
    SIMAM_ESTORNO_DEDUCAO_CREDITO_DIVIDA_ATIVA("simamEstornoDeducaoCreditoDividaAtiva"),
    SIMAM_ESTORNO_DEDUCAO_CREDITO_NAO_INSCRITO_EM_DA("simamEstornoDeducaoCreditoNaoInscritoDA"),
    SIMAM_ESTORNO_ATUALIZACAO_MONETARIA_CREDITO_DA("simamEstornoAtualizacaoMonetariaCreditoDA"),
    SIMAM_DEDUCAO_CREDITO_NAO_INSCRITO_EM_DA("simamDeducaoCreditoNaoInscritoDA"),
    SIMAM_ESTORNO_ARRECADACAO_CREDITO("simamEstornoArrecadacaoCredito"),
    SIMAM_ATUALIZACAO_CREDITO("simamAtualizacaoCredito"),
    SIMAM_INSCRICAO_DIVIDA_ATIVA("simamInscricaoDividaAtiva"),
    SIMAM_INSCRICAO_DIVIDA_ATIVA_IMPLANTACAO_SALDO("simamInscricaoDividaAtivaImplementacaoSaldo"),
    SIMAM_ATUALIZACAO_MONETARIA_CREDITO_DA("simamAtualizacaoMonetariaCreditoDA"),
    SIMAM_DEDUCAO_CREDITO_DIVIDA_ATIVA("simamDeducaoCreditoDividaAtiva"),
    SIMAM_ARRECADACAO_CREDITO("simamArrecadacaoCredito"),
    SIMAM_MOVIMENTACAO_MENSAL("simamMovimentacaoMensal"),
    SIMAM_IMPLANTACAO_SALDO_MOVIMENTACAO_MENSAL("simamImplantacaoSaldoMovimentacaoMensal"),
    SIMAM_RETENCAO_CONTABIL("simamRetencaoContabil"),
    COMUNICADO_VALIDACAO_ENDERECOS("comunicadoValidacaoEnderecos"),
    ENVIA_LOTE_PETICAO_PROCURADORIA("enviaLotePeticaoProcuradoria"),
    /**
     * Its identifier is all lower case, unlike the camel-case identifiers around it, so fromType
     * matches only the exact string alteracodigobarrasqrcode.
     */
    ALTERA_CODIGO_BARRAS_QR_CODE("alteracodigobarrasqrcode"),
    SIMULACAO_LOTE_CDA("simulacaoLoteCda"),
    COMUNICADO_DEBITO("comunicadoDebito"),
    COMUNICADO_LIVRO_DIVIDA_ATIVA("comunicadoLivroDa"),
    CORRECAO_CARNE_CALCULO("correcaoCarneCalculo"),
    /**
     * Sentinel that fromName returns when no constant name matches. It still has its own
     * identifier, so getAllJobs includes invalido and fromType("invalido") returns this constant.
     */
    INVALIDO("invalido"),
    SIMAM_ATUALIZA_REFERENCIA_PARCELAMENTO_DA("simamAtualizaReferenciaParcelamentoDA"),
    SIMAM_ATUALIZA_REFERENCIA_PARCELAMENTO("simamAtualizaReferenciaParcelamento"),
    IMPORTACAO_ARQUIVO_BAIXA_SANEPAR("importacaoArquivoBaixaSanepar"),
    GERACAO_PROTESTO_LOTE_CDA("geracaoProtestoLoteCda"),
    ENVIO_PROTESTO_REMESSA("envioProtestoRemessa"),
    PROCESSAMENTO_ARQUIVO_BAIXA_SANEPAR("processamentoArquivoBaixaSanepar"),
    VERIFICACAO_ARQUIVO_BAIXA_SANEPAR("verificacaoArquivoBaixaSanepar"),
    COMUNICADO_GERACAO_CDA("comunicadoGeracaoCDA"),
    COMUNICADO_SIMULACAO_CALCULO("comunicadoSimulacaoCalculo"),
    CONCEDER_DESCONTO_BAIXA_AUTOMATICA("concederDescontoBaixaAutomatica"),
    VALIDA_REGRAS_IMPORTACAO_SIMAM("validaRegrasImportacaoSimam"),
    VALIDA_REGRAS_LANCAMENTO_CREDITO("validaRegrasLancamentoCredito"),
    VALIDA_REGRAS_ESTORNO_LANCAMENTO_CREDITO("validaRegrasEstornoLancamentoCredito"),
    VALIDA_REGRAS_ATUALIZACAO_MONETARIA_DA("validaRegrasAtualizacaoMonetariaDA"),
    VALIDA_REGRAS_ATUALIZACAO_MONETARIA_DA_EST("validaRegrasAtualizacaoMonetariaDAEst"),
    VALIDA_REGRAS_DEDUCAO_CREDITO("validaRegrasDeducaoCredito"),
    VALIDA_REGRAS_ESTORNO_DEDUCAO_CREDITO("validaRegrasEstornoDeducaoCredito"),
    VALIDA_REGRAS_DEDUCAO_CREDITO_DA("validaRegrasDeducaoCreditoDA"),
    VALIDA_REGRAS_ESTORNO_DEDUCAO_CREDITO_DA("validaRegrasEstornoDeducaoCreditoDA"),
    VALIDA_REGRAS_ATUALIZACAO_MONETARIA_CREDITO("validaRegrasAtualizacaoMonetariaCredito"),
    VALIDA_REGRAS_ESTORNO_ATUALIZACAO_MONETARIA_CREDITO("validaRegrasEstornoAtualizacaoMonetariaCredito"),
    VALIDA_REGRAS_INSCRICAO_DIVIDA_ATIVA("validaRegrasInscricaoDividaAtiva"),
    VALIDA_REGRAS_ESTORNO_INSCRICAO_DIVIDA_ATIVA("validaRegrasEstornoInscricaoDividaAtiva"),
    VALIDA_REGRAS_ARRECADACAO_CREDITO("validaRegrasArrecadacaoCredito"),
    VALIDA_REGRAS_ESTORNO_ARRECADACAO_CREDITO("validaRegrasEstornoArrecadacaoCredito"),
    COMUNICADO_GERACAO_MANUAL("comunicadoGeracaoManual");

    /**
     * fromType matches against this identifier and getAllJobs returns it. The match uses equals,
     * so it is case-sensitive.
     */
    private final String tipo;

    JobType(String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return tipo;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose identifier equals
     * type exactly. For example, fromType("consultaDebito") gives CONSULTA_DEBITO, while
     * fromType("CONSULTA_DEBITO") gives null. A null type also gives null, because equals is
     * called on the identifier and not on the argument.
     */
    public static JobType fromType(String type) {
        return Stream.of(JobType.values())
                .filter(jobType -> jobType.tipo.equals(type))
                .findFirst()
                .orElse(null);
    }

    /**
     * Matches the argument against name(), the constant's Java name. So
     * fromName("CONSULTA_DEBITO") gives CONSULTA_DEBITO, while fromName("consultaDebito") or
     * fromName(null) gives INVALIDO instead of null.
     */
    public static JobType fromName(String type) {
        return Stream.of(JobType.values())
                .filter(jobType -> jobType.name().equals(type))
                .findFirst()
                .orElse(INVALIDO);
    }

    /**
     * Builds a new list holding one identifier per constant in declaration order, INVALIDO's
     * included, so the list is as long as values().
     */
    public static List<String> getAllJobs() {
        return Stream.of(JobType.values())
                .map(JobType::getTipo)
                .collect(Collectors.toList());
    }
}
