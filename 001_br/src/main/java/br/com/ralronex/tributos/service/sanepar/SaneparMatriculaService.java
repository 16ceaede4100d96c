/*
 * Answers read-only queries on the links between Sanepar matrículas and cadastros, through the
 * entity manager that CrudService provides. Counting and existence use a count on the matrícula
 * column. One check counts only links whose cadastro is of one of four kinds, and the listing also
 * loads each linked cadastro.
 */
package br.com.ralronex.tributos.service.sanepar;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.sanepar.SaneparMatricula;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sanepar matrículas and the cadastros they are linked to.
 */
@Service
@Transactional(readOnly = true)
public class SaneparMatriculaService extends CrudService<SaneparMatricula, Long> {

    /**
     * Kinds of cadastro whose debits may receive the Sanepar charges.
     */
    private static final List<TipoCadastro> TIPOS_CADASTRO_VINCULO =
            Arrays.asList(TipoCadastro.AVULSO, TipoCadastro.RURAL, TipoCadastro.MOBILIARIO, TipoCadastro.IMOBILIARIO);

    /**
     * True when at least one link row holds the matrícula.
     */
    public boolean existsByMatricula(Long matricula) {
        return countByMatricula(matricula) > 0;
    }

    /**
     * How many cadastros hold the matrícula.
     */
    public int countByMatricula(Long matricula) {
        // The Long count from the query is narrowed to int.
        return getEm().createQuery("select count(sm) from SaneparMatricula sm where sm.matricula = :matricula", Long.class)
                .setParameter("matricula", matricula)
                .getSingleResult()
                .intValue();
    }

    public boolean existsVinculoComCadastroAvulsoRuralMobiliarioOuImobiliario(Long matricula) {
        // The join keeps only rows whose cadastro's tipoCadastro is in TIPOS_CADASTRO_VINCULO.
        return getEm().createQuery("select count(sm) from SaneparMatricula sm join sm.cadastroGeral cg "
                        + "where sm.matricula = :matricula and cg.tipoCadastro in :tipos", Long.class)
                .setParameter("matricula", matricula)
                .setParameter("tipos", TIPOS_CADASTRO_VINCULO)
                .getSingleResult() > 0;
    }

    public List<SaneparMatricula> findAllByMatricula(Long matricula) {
        // The join fetch loads each cadastro together with its row. Ordering by id keeps results
        // in a stable order, and an unknown matrícula gives an empty list.
        return getEm().createQuery("select sm from SaneparMatricula sm join fetch sm.cadastroGeral "
                        + "where sm.matricula = :matricula order by sm.id", SaneparMatricula.class)
                .setParameter("matricula", matricula)
                .getResultList();
    }
}
