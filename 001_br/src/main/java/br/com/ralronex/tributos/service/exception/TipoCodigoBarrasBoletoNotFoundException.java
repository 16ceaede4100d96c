package br.com.ralronex.tributos.service.exception;

/**
 * The convênio has no bar code type.
 */
public class TipoCodigoBarrasBoletoNotFoundException extends RuntimeException {

    public TipoCodigoBarrasBoletoNotFoundException(Long convenio) {
        super(String.format("Tipo de código de barras não configurado para o convênio %d", convenio));
    }
}
