package br.com.ralronex.tributos.util;

/**
 * Marca os serviços cujo log registra os parâmetros recebidos e as URLs montadas para os serviços
 * externos (ver AisePdfServiceImpl).
 */
public interface LoggerPrototype {
}
