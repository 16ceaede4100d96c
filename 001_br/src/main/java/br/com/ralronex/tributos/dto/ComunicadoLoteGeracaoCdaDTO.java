package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.documento.cda.SituacaoLoteCda;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Item de lote de CDA a notificar, com os valores somados dos seus detalhes. O construtor segue a
 * ordem da expressão "select new" do leitor do job.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComunicadoLoteGeracaoCdaDTO {

    private Long idLoteItem;
    private SituacaoLoteCda situacaoLote;
    private Long idPessoa;
    private String nomePessoa;
    private TipoCadastro tipoCadastro;
    private Long cadastroGeral;
    private Long idCadastroGeral;
    private BigDecimal valor;
    private BigDecimal valorJuros;
    private BigDecimal valorMulta;
    private BigDecimal valorCorrecao;

}
