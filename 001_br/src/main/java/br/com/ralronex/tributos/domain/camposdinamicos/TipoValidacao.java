package br.com.ralronex.tributos.domain.camposdinamicos;

/**
 * Rule a dynamic field's answer must follow with respect to another field of the same
 * functionality (the campo dependente): required or forbidden when that field is answered, not
 * answered, or answered with a given value.
 */
public enum TipoValidacao {

    OBRIGATORIO_SE_PRESENTE,
    OBRIGATORIO_SE_AUSENTE,
    PROIBIDO_SE_PRESENTE,
    PROIBIDO_SE_AUSENTE,
    OBRIGATORIO_SE_IGUAL,
    PROIBIDO_SE_IGUAL

}
