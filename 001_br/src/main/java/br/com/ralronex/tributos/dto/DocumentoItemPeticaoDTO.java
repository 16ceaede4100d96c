package br.com.ralronex.tributos.dto;

/**
 * Projeção de uma certidão de dívida ativa vinculada a uma petição: a petição (documento,
 * exercício) e a certidão (documentoCertidao, exercicioCertidao), com a situação da certidão.
 */
public interface DocumentoItemPeticaoDTO {

    Long getIdPeticao();

    Long getDocumento();

    Long getExercicio();

    Long getIdCertidao();

    Long getDocumentoCertidao();

    Long getExercicioCertidao();

    Boolean getCanceladoCertidao();

}
