package br.com.ralronex.tributos.dto;

/**
 * Sim ou não, para filtros em que a ausência de valor significa "tanto faz".
 */
public enum BooleanSimNao {
    SIM,
    NAO
}
