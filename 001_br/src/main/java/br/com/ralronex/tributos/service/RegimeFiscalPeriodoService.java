package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscal;
import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscalPeriodo;

import java.time.LocalDate;

import org.springframework.stereotype.Service;

/**
 * Períodos de regime fiscal dos cadastros mobiliários.
 */
@Service
public class RegimeFiscalPeriodoService extends CrudService<RegimeFiscalPeriodo, Long> {

    /**
     * O regime fiscal vigente hoje do cadastro de id do Mais ISS informado (o período iniciado
     * mais recentemente entre os vigentes), ou null.
     */
    public RegimeFiscal findRegimeFiscal(Long idCadastroGeralISS) {
        LocalDate hoje = LocalDate.now();
        return getEm().createQuery("select p.regimeFiscal from RegimeFiscalPeriodo p join p.cadastroGeral cg "
                        + "where cg.cadastroGeralISS = :idCadastroGeralISS "
                        + "and (p.dataInicial is null or p.dataInicial <= :hoje) "
                        + "and (p.dataFinal is null or p.dataFinal >= :hoje) "
                        + "order by p.dataInicial desc nulls last, p.id desc", RegimeFiscal.class)
                .setParameter("idCadastroGeralISS", idCadastroGeralISS)
                .setParameter("hoje", hoje)
                .setMaxResults(1)
                .getResultStream()
                .findFirst()
                .orElse(null);
    }
}
