package br.com.ralronex.tributos.params;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The CPF/CNPJ of the taxpayers and the number of days ahead whose debts falling due are wanted.
 */
@Data
public class DebitoAVencerParams {
    private List<String> inscricoes = new ArrayList<>();
    private Integer diasAVencer;
}
