/*
 * Builds the validation errors raised while issuing a boleto for an open debt, each as an
 * unchecked exception whose text comes from a template. The static factories choose a template and
 * pass the debt's identifying fields to String.format, and most of them then go through message,
 * the shared construction path.
 */
package br.com.ralronex.tributos.service.exception;

import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaTributoDTO;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * When this exception leaves a Spring MVC handler with no other handling, the response status
 * becomes 400 Bad Request.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class GeraBoletoException extends RuntimeException {
    /**
     * The placeholders take the situation text and then four whole numbers; a null Long given to
     * %d prints as the text "null" instead of failing.
     */
    private static final String SITUACAO_PARCELA_INVALIDA = "Não é possível emitir boleto para débito em %s. Exercício %d, Dívida %d, SubDivida %d, Parcela %d.";
    private static final String GUIA_NAO_EMITE_BOLETO = "Dívida %d do exercício %d configurada para não emitir boleto.";
    private static final String PROCESSO_APROVACAO = "Débito possui processo de aprovação pendente: Cadastro: %d/%d, Dívida: %d, Sub: %d e Parcela: %d.";
    private static final String DEBITO_NAO_ENCONTRADO = "Não foi encontrado débito disponível para geração do boleto.";
    private static final String AJUIZAMENTO_ELETRONICO = "Esta parcela pertence a um Ajuizamento eletrônico, portanto, só pode ser emitida através da tela de (re)parcelamento. Cadastro: %d/%d, Dívida: %d, Sub: %d e Parcela: %d.";
    /**
     * DATA_REFERENCIA_MENOR and PARAMETRO_SUPER_SIMPLES are public, so callers can compare against
     * or reuse the same text; the private templates are reached only through the factories below.
     */
    public static final String DATA_REFERENCIA_MENOR = "A data de referência informada é menor que a data atual";
    public static final String PARAMETRO_SUPER_SIMPLES = "O parâmetro 'supersimples' não está configurado para a dívida %d";

    public GeraBoletoException(String descricao) {
        super(descricao);
    }

    /**
     * Reads tipo de cadastro, cadastro geral, dívida, subdívida and parcela from the DTO in the
     * order of the template's five slots; a null DTO fails with NullPointerException before any
     * exception exists.
     */
    public static GeraBoletoException debitoAjuizadoEletronicamente(DebitoEmAbertoDTO debitoParcelaReceitaDTO) {
        return message(String.format(AJUIZAMENTO_ELETRONICO, debitoParcelaReceitaDTO.getTipoCadastro(),
            debitoParcelaReceitaDTO.getCadastroGeral(), debitoParcelaReceitaDTO.getDivida(),
            debitoParcelaReceitaDTO.getSubDivida(), debitoParcelaReceitaDTO.getParcela()));
    }

    /**
     * Builds directly from the fixed text, which has no placeholders, so no formatting step is
     * needed.
     */
    public static GeraBoletoException debitoNaoEmiteBoleto() {
        return new GeraBoletoException(DEBITO_NAO_ENCONTRADO);
    }

    public static GeraBoletoException message(String message) {
        return new GeraBoletoException(message);
    }

    public static GeraBoletoException situacaoParcelaInvalida(String situacao, Long exercicio, Long divida,
        Long subDivida, Long parcela) {
        return message(String.format(SITUACAO_PARCELA_INVALIDA, situacao, exercicio, divida, subDivida, parcela));
    }

    public static GeraBoletoException guiaNaoEmiteBoleto(Long divida, Long exercicio) {
        return message(String.format(GUIA_NAO_EMITE_BOLETO, divida, exercicio));
    }

    public static GeraBoletoException debitoPossuiProcessoAprovacao(DebitoParcelaTributoDTO debitoParcelaTributoDTO) {
        return message(String.format(PROCESSO_APROVACAO, debitoParcelaTributoDTO.getTipoCadastro(),
            debitoParcelaTributoDTO.getCadastroGeral(), debitoParcelaTributoDTO.getDivida(),
            debitoParcelaTributoDTO.getSubDivida(), debitoParcelaTributoDTO.getParcela()));
    }

    public static GeraBoletoException dataReferenciaMenor() {
        return message(DATA_REFERENCIA_MENOR);
    }

    public static GeraBoletoException parametroSuperSimples(Long divida) {
        return message(String.format(PARAMETRO_SUPER_SIMPLES, divida));
    }
}
