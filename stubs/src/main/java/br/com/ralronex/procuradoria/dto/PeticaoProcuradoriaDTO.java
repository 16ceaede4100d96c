// Stands in for the maker's attorney's office client (br.com.ralronex.procuradoria): a petição
// with its stored PDF (idArquivoS3) and its CDAs.
package br.com.ralronex.procuradoria.dto;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

@Data
public class PeticaoProcuradoriaDTO {

    private Long documento;
    private Long exercicio;
    private LocalDate dataEmissao;
    private String idArquivoS3;
    private Long idPessoaUnico;
    private List<CertidaoProcuradoriaDTO> certidaoDividaAtivaDTO;
}
