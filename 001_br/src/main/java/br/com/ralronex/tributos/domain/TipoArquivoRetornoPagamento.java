/*
 * Lists payment return file layouts, each tied to a numeric code. fromCodigo maps a code back to
 * its constant, and permiteBaixa is false only for DEBITO_AUTOMATICO.
 */
package br.com.ralronex.tributos.domain;

public enum TipoArquivoRetornoPagamento {

    NAO_IDENTIFICADO(0L),
    FEBRABAN(1L),
    BOLETO(2L),
    SUPER_SIMPLES(3L),
    DEBITO_AUTOMATICO(4L),
    SIAFI(5L),
    CBR643(6L),
    CNR(7L),
    CNAB240_BANCO_DO_BRASIL(8L),
    CNAB240(9L),
    CBR643_PONTAL_DO_PARANA(10L),
    CNAB240_SANTANDER(11L),
    CNAB240_SIGCB(12L),
    CNAB400_SIGCB(13L),
    CNAB240_SICREDI(14L),
    CNAB400_BRADESCO(15L),
    RETORNO_PIX(16L),
    CNAB240_CRESOL(17L),
    CNAB400_CRESOL(18L);

    private Long codigo;

    TipoArquivoRetornoPagamento(Long codigo) {
        this.codigo = codigo;
    }

    /**
     * Scans values() in order. An unknown code, or null, returns null rather than throwing, so
     * callers must check the result.
     */
    public static TipoArquivoRetornoPagamento fromCodigo(Long codigo) {
        for (TipoArquivoRetornoPagamento t : TipoArquivoRetornoPagamento.values()) {
            if (t.getCodigo().equals(codigo)) {
                return t;
            }
        }
        return null;
    }

    public Long getCodigo() {
        return this.codigo;
    }

    public Boolean permiteBaixa() {
        return !this.equals(DEBITO_AUTOMATICO);
    }
}
