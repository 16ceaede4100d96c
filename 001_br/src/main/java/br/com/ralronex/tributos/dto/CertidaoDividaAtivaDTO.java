package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Chave de uma certidão de dívida ativa (o documento): id e a chave composta entidade, exercício,
 * tipo de documento e número.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CertidaoDividaAtivaDTO {

    private Long idDocumento;
    private Long entidade;
    private Long exercicio;
    private Long tipoDocumento;
    private Long documento;

}
