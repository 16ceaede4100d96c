/*
 * Runs JPQL through the entity manager instead of derived repository methods, because each query
 * walks the composite key of LivroParcelaTributo into the register, the book and the debit
 * installment. The book lookups filter on estornado = false. The installment lookup does not, so
 * it also returns reversed inscriptions. updateSituacaoEstornado sets that same flag, and from
 * then on the book lookups leave the row out.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.LivroParcelaTributo;
import br.com.ralronex.tributos.domain.LivroParcelaTributoId;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Parcelas-tributo inscritas nos registros dos livros de dívida ativa. As consultas por livro e
 * por registro trazem só as inscrições ainda não estornadas.
 */
@Service
public class LivroParcelaTributoService extends CrudService<LivroParcelaTributo, LivroParcelaTributoId> {

    /**
     * The book is matched on three parts (entidade, exercicio, livro) nested inside the register
     * id. Sorting by register sequence returns the inscriptions grouped by register, in register
     * order.
     */
    public List<LivroParcelaTributo> findByLivro(Long entidade, Long exercicio, Long livro) {
        return getEm().createQuery("select lpt from LivroParcelaTributo lpt join lpt.id.livroRegistro lr "
                        + "where lr.id.livro.id.entidade = :entidade and lr.id.livro.id.exercicio = :exercicio "
                        + "and lr.id.livro.id.livro = :livro and lpt.estornado = :estornado "
                        + "order by lr.id.sequencia", LivroParcelaTributo.class)
                .setParameter("entidade", entidade)
                .setParameter("exercicio", exercicio)
                .setParameter("livro", livro)
                .setParameter("estornado", Boolean.FALSE)
                .getResultList();
    }

    /**
     * Applies the same filter as findByLivro, narrowed to one register by its sequence. There is
     * no order by, so the list order is whatever the database returns.
     */
    public List<LivroParcelaTributo> findByLivroRegistro(Long entidade, Long exercicio, Long livro, Long sequencia) {
        return getEm().createQuery("select lpt from LivroParcelaTributo lpt join lpt.id.livroRegistro lr "
                        + "where lr.id.livro.id.entidade = :entidade and lr.id.livro.id.exercicio = :exercicio "
                        + "and lr.id.livro.id.livro = :livro and lr.id.sequencia = :sequencia "
                        + "and lpt.estornado = :estornado", LivroParcelaTributo.class)
                .setParameter("entidade", entidade)
                .setParameter("exercicio", exercicio)
                .setParameter("livro", livro)
                .setParameter("sequencia", sequencia)
                .setParameter("estornado", Boolean.FALSE)
                .getResultList();
    }

    /**
     * Todas as inscrições das parcelas-tributo da parcela.
     */
    public List<LivroParcelaTributo> findByParcela(DebitoParcelaId parcela) {
        // All seven parts of the DebitoParcelaId must match. The estornado flag is not tested, so
        // reversed inscriptions come back too.
        return getEm().createQuery("select lpt from LivroParcelaTributo lpt join lpt.id.debitoParcelaTributo dpt "
                        + "join dpt.debitoParcela dp "
                        + "where dp.id.entidade = :entidade and dp.id.exercicio = :exercicio "
                        + "and dp.id.tipoCadastro = :tipoCadastro and dp.id.cadastroGeral = :cadastroGeral "
                        + "and dp.id.divida = :divida and dp.id.subDivida = :subDivida and dp.id.parcela = :parcela",
                        LivroParcelaTributo.class)
                .setParameter("entidade", parcela.getEntidade())
                .setParameter("exercicio", parcela.getExercicio())
                .setParameter("tipoCadastro", parcela.getTipoCadastro())
                .setParameter("cadastroGeral", parcela.getCadastroGeral())
                .setParameter("divida", parcela.getDivida())
                .setParameter("subDivida", parcela.getSubDivida())
                .setParameter("parcela", parcela.getParcela())
                .getResultList();
    }

    /**
     * Reversal only sets a flag: the row stays in the table. Callers should keep the returned
     * instance, since save may return a different managed copy from the one passed in.
     */
    @Transactional
    public LivroParcelaTributo updateSituacaoEstornado(LivroParcelaTributo livroParcelaTributo) {
        livroParcelaTributo.setEstornado(Boolean.TRUE);
        return getCrudRepository().save(livroParcelaTributo);
    }
}
