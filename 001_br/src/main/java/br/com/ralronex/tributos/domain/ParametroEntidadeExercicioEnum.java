/*
 * Each constant pairs a stored parameter code, returned by getValue, with a human-readable
 * description from getDescricao. The codes do not always match the constant names.
 */
package br.com.ralronex.tributos.domain;

public enum ParametroEntidadeExercicioEnum {

    FORMA_PAGAMENTO_PADRAO("FORMAPAGTOPADRAO", "Forma de Pagamento Padrão"),

    FORMA_CORRECAO_PADRAO("FORMACORRECAOPADRAO", "Forma de Correção Padrão"),

    NUMERO_REGISTRO_FOLHA("NUMEROREGISTROFOLHA", "Registros por Folha do Livro de Dívida Ativa"),

    ENGLOBA_DEBITO_DIVIDA_ATIVA("ENGLOBADEBITODA", "Engloba Débitos na Inscrição em Dívida Ativa"),

    BUSCA_AVULSO_SIAFI("BUSCAAVULSOSIAFI", "Busca cadastros avulsos na baixa do SIAFI"),

    /**
     * The code "GUIABAIXASIAFI" differs from the constant name, so lookups must use getValue()
     * rather than name().
     */
    DIVIDA_BAIXA_SIAFI("GUIABAIXASIAFI", "Código da dívida utilizada para baixa dos registros do SIAFI"),

    UTILIZA_VENCIMENTO_ARQUIVO_SIAFI("UTILIZAVENCIMENTOARQUIVOSIAFI", "Utiliza data de vencimento que vem no arquivo DAF607 dos SIAFI"),

    /**
     * The code says "DESCONTO" while the constant says "DEDUCAO"; getValue returns the code.
     */
    MOTIVO_DEDUCAO_PAGO_MENOR("MOTIVODESCONTOPAGOMENOR", "Motivo da dedução padrão a ser utilizado no pagamento a menor da baixa automática"),

    ISENCAO_VALORMINIMO_DEBITO("ISENCAOVALORMINIMODEBITO", "Isenção para valor mínimo de débito");


    private final String parametro;

    private final String descricao;

    ParametroEntidadeExercicioEnum(String parametro, String descricao) {
        this.parametro = parametro;
        this.descricao = descricao;
    }

    public String getValue() {
        return parametro;
    }

    public String getDescricao() {
        return descricao;
    }

}
