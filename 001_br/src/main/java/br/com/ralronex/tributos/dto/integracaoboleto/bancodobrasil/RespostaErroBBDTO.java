package br.com.ralronex.tributos.dto.integracaoboleto.bancodobrasil;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Error part of the Banco do Brasil API answers: "erros" of the APIs ({codigo, versao, mensagem,
 * ocorrencia}) or "errors" of the gateway ({code, message}).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class RespostaErroBBDTO {

    @JsonAlias("errors")
    private List<Erro> erros = new ArrayList<>();

    public boolean hasErro() {
        return Objects.nonNull(erros) && !erros.isEmpty();
    }

    /**
     * Each error as "codigo - mensagem", joined by "; ".
     */
    public String getErrosConcatenado() {
        if (!hasErro()) {
            return "";
        }
        return erros.stream()
                .map(erro -> StringUtils.isBlank(erro.getCodigo())
                        ? erro.getMensagem()
                        : String.format("%s - %s", erro.getCodigo(), erro.getMensagem()))
                .collect(Collectors.joining("; "));
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Erro {
        @JsonAlias({"code", "codigoMensagem"})
        private String codigo;
        private String versao;
        @JsonAlias({"message", "textoMensagem"})
        private String mensagem;
        private String ocorrencia;
    }
}
