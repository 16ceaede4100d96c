package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.EntidadeCorrecao;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoId;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Configurações de cálculo de acréscimos (correção, juros e multa) das entidades por exercício.
 */
@Service
public class EntidadeCorrecaoService extends CrudService<EntidadeCorrecao, EntidadeCorrecaoId> {

    /**
     * A configuração que vale para a dívida no exercício: a vinculada à dívida ou, sem vínculo, a
     * principal do exercício; null quando nenhuma existe. Mais de uma configuração vinculada à
     * mesma dívida é erro de cadastro.
     */
    public EntidadeCorrecao getEntidadeCorrecao(Long entidade, Long exercicio, Optional<Long> divida) {
        if (divida.isPresent()) {
            List<EntidadeCorrecao> daDivida = getEm().createQuery("select ecd.entidadeCorrecao from EntidadeCorrecaoDivida ecd "
                            + "where ecd.id.entidade = :entidade and ecd.id.exercicio = :exercicio "
                            + "and ecd.id.divida = :divida", EntidadeCorrecao.class)
                    .setParameter("entidade", entidade)
                    .setParameter("exercicio", exercicio)
                    .setParameter("divida", divida.get())
                    .getResultList();
            if (daDivida.size() > 1) {
                throw new EloValidationException(String.format(
                        "Existe mais de uma entidade correção configurada para mesma guia. Entidade %d e Exercício %d e Divida %d ",
                        entidade, exercicio, divida.get()));
            }
            if (daDivida.size() == 1) {
                return daDivida.get(0);
            }
        }
        return getRepository().findAll((root, query, cb) -> cb.and(
                        cb.equal(root.get("id").get("entidade"), entidade),
                        cb.equal(root.get("id").get("exercicio"), exercicio),
                        cb.isTrue(root.get("principal"))),
                        Sort.by("id.sequencia"))
                .stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Todas as configurações da entidade, por exercício e sequência.
     */
    public List<EntidadeCorrecao> getAllEntidadesCorrecao(Long entidade) {
        return getRepository().findAll((root, query, cb) -> cb.equal(root.get("id").get("entidade"), entidade),
                Sort.by("id.exercicio", "id.sequencia"));
    }
}
