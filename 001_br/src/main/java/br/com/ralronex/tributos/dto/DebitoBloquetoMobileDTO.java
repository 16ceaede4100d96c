package br.com.ralronex.tributos.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Débito escolhido no aplicativo e as parcelas dele que vão no boleto.
 */
@Data
public class DebitoBloquetoMobileDTO {

    private Long idDebito;
    private List<Integer> parcelas = new ArrayList<>();

}
