/*
 * Enumerates document kinds, each with a camel-case key and a numeric code. A static EnumValues
 * table is built once from all constants and serves code lookups in fromValue, while fromString
 * matches the key ignoring case. getValue and getCodigo both return the code; getValue is the one
 * that overrides the EnumConverter method.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

public enum TipoDocumentoEnum implements EnumConverter<TipoDocumentoEnum, Long> {

    /**
     * Codes are not contiguous: 46, 48, 49 and 51 to 54 are unused, so a code cannot be derived
     * from ordinal().
     */
    AIDF("aidf", 1L),
    CERTIDAO_CADASTRO_MUNICIPAL("certidaoCadMunicipal", 2L),
    CERTIDAO_INSCRICAO("certidaoInscricao", 3L),
    NOTIFICACAO("notificacao", 4L),
    REQUERIMENTO("requerimento", 5L),
    IMPUGNACAO("impugnacao", 6L),
    CERTIDAO_ISENCAO("certidaoIsencao", 7L),
    ALVARA_LOCALIZACAO("alvaraLocalizacao", 8L),
    NOTIFICACAO_ACAO_FISCAL("notificacaoAcaoFiscal", 9L),
    AUTO_INFRACAO("autoInfracao", 10L),
    ALVARA_DE_DEMOLICAOO("alvaraDeDemolicao", 11L),
    CERTIDAO_ENCERRAMENTO("certidaoEncerramento", 12L),
    CERTIDAO_DE_REGISTRO("certidaoDeRegistro", 13L),
    ALVARA_DE_LICENCA_DE_CONSTRUCAO("alvaraDeLicencaDeConstrucao", 14L),
    HABITESE("habitese", 15L),
    CERTIDAO_DE_HABITESE("certidaoDeHabitase", 16L),
    CERTIDAO_DE_CONSTRUCAO("certidaoDeConstrucao", 17L),
    CERTIDAO_DE_DEMOLICAO("certidaoDeDemolicao", 18L),
    CERTIDAO_AVULSA_IMOBILIARIO("certidaoAvulsaImobiliario", 19L),
    CERTIDAO_DE_CANCELAMENTO("certidaoDeCancelamento", 20L),
    CERTIDAO_VALOR_VENAL("certidaoValorVenal", 21L),
    CERTIDAO_DE_ABERTURA("certidaoDeAbertura", 22L),
    NOTIFICACAO_DE_ROCADA("notificacaoDeRoçada", 23L),
    INSCRICAO_DE_PRESTADORES_DE_SERVICOS("inscricaoDePrestadoresDeServico", 24L),
    LAUDO_DE_AVALIACAO_ITBI("laudoDeAvaliacaoItbi", 25L),
    CERTIDAO_DIVIDA_ATIVA("certidaoDividaAtiva", 26L),
    PETICAO_DIVIDA_ATIVA("peticaoDividaAtiva", 27L),
    ALIENACAO_DE_BENS("alienacaoDeBens", 28L),
    CERTIDAO_CADASTRO_DESATUALIZADO("certidaoCadastroDesatualizado", 29L),
    CERTIDAO_DE_NAO_INSCRICAO_NO_MOBILIARIO("certidaoDeNaoIncricaoNoMobiliario", 30L),
    CERTIDAO_ISSQN_SOBRE_CONSTRUCAO_CIVIL("certidaoIssqnSobreConstrucaoCivil", 31L),
    PARECER_JURIDICO("parecerJuridico", 32L),
    CERTIDAO_CONTRIBUINTE("certidaoContribuinte", 33L),
    CERTIDAO_QUITACAO_ITBI("certidaoQuitacaoITBI", 34L),
    ALVARA_LICENCA_SANITARIA("alvaraLicencaSanitaria", 35L),
    ALVARA_TAXI("alvaraTaxi", 36L),
    CERTIDAO_LIBERATORIA("certidaoLiberatoria", 37L),
    CERTIDAO_DE_VIABILIDADE("certidaoDeViabilidade", 38L),
    CERTIDAO_DE_LOCALIZACAO("certidaoDeLocalizacao", 39L),
    CERTIDAO_COMPROBATORIA("certidaoComprobatoria", 40L),
    CERTIDAO_DE_AREA_DE_EXPANSAO_URBANA("certidaoDeAreaDeExpansaoUrbana", 41L),
    PARECER_TECNICO("parecerTecnico", 42L),
    UNIFICACAO_DE_LOTES("unificacaoDeLotes", 43L),
    SUBDIVISAO_DE_IMOVEL_URBANO("subdivisaoDeImovelUrbano", 44L),
    DECLARACAO_DE_ANUENCIA("declaracaoDeAnuencia", 45L),
    LAUDO_AVALIACAO("laudoAvaliacao", 47L),
    ALVARA_DE_EXECUCAO("alvaraDeExecucao", 50L),
    OFICIO_DE_INDEFERIMENTO("oficioDeIndeferimento", 55L),
    COMUNICADO_DE_REFORMA("comunicadoDeReforma", 56L),
    COMUNICADO_DE_DEMOLICAO("comunicadoDeDemolicao", 57L),
    CERTIDAO_LANCAMENTO_IPTU("certidaoLancamentoIPTU", 58L),
    CERTIDAO_NAO_INCIDENCIA_ITBI("certidaoNaoInicdenciaItbi", 59L),
    ALVARA_DE_LICENCA_AMBIENTAL("alvaraDelicencaAmbiental", 60L),
    CERTIDAO_NUMERACAO("certidaoNumeracao", 61L);

    private final String descricao;

    private final Long codigo;

    /**
     * The static block runs after every constant has been constructed, because enum constants are
     * initialized first, so EnumUtils sees the full set.
     */
    public static final EnumValues<TipoDocumentoEnum, Long> ENUM_VALUES;
    static {
        ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoDocumentoEnum.class);
    }

    TipoDocumentoEnum(String descricao, Long codigo) {
        this.descricao = descricao;
        this.codigo = codigo;
    }

    /**
     * Returns the first constant whose key equals the argument, ignoring case. Anything else, null
     * included, falls back to CERTIDAO_CONTRIBUINTE instead of failing, so a misspelt key quietly
     * yields that document. Example: "AIDF" gives AIDF, while "xyz" gives CERTIDAO_CONTRIBUINTE.
     */
    public static TipoDocumentoEnum fromString(String tipoCertidao) {
        for (TipoDocumentoEnum certidao : TipoDocumentoEnum.values()) {
            if (certidao.getDescricao().equalsIgnoreCase(tipoCertidao)) {
                return certidao;
            }
        }
        return CERTIDAO_CONTRIBUINTE;
    }

    /**
     * Looks the code up in the table built at class load instead of scanning values().
     */
    public static TipoDocumentoEnum fromValue(Long codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    /**
     * Returns the lookup key that fromString compares against.
     */
    public String getDescricao() {
        return this.descricao;
    }

    public Long getCodigo() {
        return this.codigo;
    }

    @Override
    public Long getValue() {
        return codigo;
    }
}
