package br.com.ralronex.tributos.calculo.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Context of business calculations. The script names cadastro, atividade, cnae and servico; they
 * are set before each evaluation.
 */
@Getter
@Setter
public class CalculoMobiliarioContext extends CalculoContext {
    protected MobiliarioDTO cadastro;
    protected MobiliarioAtividadeDTO atividade;
    protected MobiliarioCnaeDTO cnae;
    protected MobiliarioServicoDTO servico;
}
