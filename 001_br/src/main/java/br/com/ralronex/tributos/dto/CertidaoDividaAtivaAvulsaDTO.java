package br.com.ralronex.tributos.dto;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Pedido de certidão de dívida ativa avulsa: número e ano da certidão, data de referência dos
 * acréscimos e os débitos (todos do mesmo cadastro) que ela inscreve.
 */
@Data
public class CertidaoDividaAtivaAvulsaDTO {

    private Long numeroCertidao;
    private Long anoCertidao;
    private LocalDate dataReferencia;
    private List<DebitoDividaAtivaAvulsaDTO> debitos = new ArrayList<>();

}
