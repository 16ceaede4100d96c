package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.SituacaoImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSituacao;
import br.com.ralronex.tributos.util.UsuarioUtils;

import java.time.LocalDate;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Histórico de situações do cadastro imobiliário.
 */
@Service
public class CadastroImobiliarioSituacaoService extends CrudService<CadastroImobiliarioSituacao, Long> {

    /**
     * Registra como situação atual a situação escolhida no cadastro (situacaoImobiliario): a atual
     * anterior deixa de ser atual e a nova entra com a sequência seguinte. Escolher a situação que
     * já é a atual não muda o histórico.
     */
    public void setAtualSituacao(CadastroImobiliario cadastroImobiliario) {
        SituacaoImobiliario novaSituacao = cadastroImobiliario.getSituacaoImobiliario();
        CadastroImobiliarioSituacao situacaoAtual = cadastroImobiliario.getSituacaoAtual();
        if (Objects.nonNull(situacaoAtual) && Objects.nonNull(situacaoAtual.getSituacaoImobiliario())
                && Objects.equals(situacaoAtual.getSituacaoImobiliario().getId(), novaSituacao.getId())) {
            return;
        }

        LocalDate hoje = LocalDate.now();
        cadastroImobiliario.getSituacoes().stream()
                .filter(situacao -> Boolean.TRUE.equals(situacao.getAtual()))
                .forEach(situacao -> {
                    situacao.setAtual(Boolean.FALSE);
                    situacao.setDataAlteracao(hoje);
                });

        CadastroImobiliarioSituacao situacao = new CadastroImobiliarioSituacao();
        situacao.setSequencia(cadastroImobiliario.getUltimaSequenciaSituacao() + 1);
        situacao.setSituacaoImobiliario(novaSituacao);
        situacao.setAtual(Boolean.TRUE);
        situacao.setDataInclusao(hoje);
        situacao.setUsuarioInclusao(UsuarioUtils.getUsuarioAise());
        cadastroImobiliario.getSituacoes().add(situacao);
    }
}
