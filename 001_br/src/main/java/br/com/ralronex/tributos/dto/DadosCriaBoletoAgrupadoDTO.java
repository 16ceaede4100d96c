package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.DividaFormaPagamento;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Dados carregados uma vez e repassados a cada boleto agrupado de um carnê: o cadastro, a forma
 * de pagamento da dívida, o primeiro débito em aberto e os tributos da parcela da vez.
 */
@Data
public class DadosCriaBoletoAgrupadoDTO {

    private CadastroGeral cadastroGeral;
    private DividaFormaPagamento dividaFormaPagamento;
    private DebitoEmAbertoDTO debitoEmAbertoDTO;
    private List<DebitoParcelaTributo> debitoParcelaTributoList = new ArrayList<>();

    public DadosCriaBoletoAgrupadoDTO(CadastroGeral cadastroGeral, DividaFormaPagamento dividaFormaPagamento,
                                      DebitoEmAbertoDTO debitoEmAbertoDTO) {
        this.cadastroGeral = cadastroGeral;
        this.dividaFormaPagamento = dividaFormaPagamento;
        this.debitoEmAbertoDTO = debitoEmAbertoDTO;
    }
}
