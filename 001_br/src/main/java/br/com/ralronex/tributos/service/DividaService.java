/*
 * Persists Divida records through the generic CRUD base while keeping their
 * DividaFormaPagamentoTributo link rows in step through a separate repository. save takes the link
 * rows off the entity, saves the debt through the base class, and then writes the rows in one
 * batch. beforeDelete removes every link row before the base class deletes the debt. The RSQL
 * search is always narrowed to the current exercicio supplied by ContextService.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.DividaFormaPagamentoTributo;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.repository.DividaFormaPagamentoTributoRepository;
import br.com.ralronex.tributos.repository.DividaRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class DividaService extends CrudService<Divida, Long> {

    private final DividaRepository dividaRepository;
    private final DividaFormaPagamentoTributoRepository dividaFormaPagamentoTributoRepository;
    private final ContextService contextService;

    public DividaService(DividaRepository dividaRepository,
                         DividaFormaPagamentoTributoRepository dividaFormaPagamentoTributoRepository,
                         ContextService contextService) {
        this.dividaRepository = dividaRepository;
        this.dividaFormaPagamentoTributoRepository = dividaFormaPagamentoTributoRepository;
        this.contextService = contextService;
    }

    public Optional<Divida> findByEntidadeAndExercicioAndDivida(Long entidade, Long exercicio, Long divida) {
        return dividaRepository.findByEntidadeAndExercicioAndDivida(entidade, exercicio, divida);
    }

    @Override
    public Divida save(Divida entity, Authentication authentication) {
        // This runs before any link rows are gathered, so whatever it sets on the entity is
        // already in place when the next three calls build their lists.
        entity.setRelationsKeys();
        List<DividaFormaPagamentoTributo> tributosInseridos = entity.adicionaDividaFormaPagamentoTributoByDividaTributo();
        // Rows marked as removed are deleted right away, before the debt is saved, and the same
        // list is then handed to getAllDividaFormaPagamentoTributo.
        List<DividaFormaPagamentoTributo> tributosRemovidos = atualizaTributosRemovidos(entity);
        List<DividaFormaPagamentoTributo> tributosSalvos = entity.getAllDividaFormaPagamentoTributo(tributosRemovidos);

        // The collection is emptied so that super.save writes the debt alone. The lists captured
        // above still hold the rows, which are written after the parent.
        entity.clearDividaFormaPagamentoTributos();
        super.save(entity, authentication);

        // Rows kept from before are appended to the list of new rows, so a single saveAll writes
        // both. The list returned by adicionaDividaFormaPagamentoTributoByDividaTributo is changed
        // in place.
        tributosInseridos.addAll(tributosSalvos);
        dividaFormaPagamentoTributoRepository.saveAll(tributosInseridos);

        return entity;
    }

    @Override
    protected void beforeDelete(Divida divida, Authentication authentication) {
        super.beforeDelete(divida, authentication);
        // Link rows are deleted here, in the pre-delete hook, after the base hook has run and
        // before the debt itself is removed.
        dividaFormaPagamentoTributoRepository.deleteAll(divida.getAllDividaFormaPagamentoTributo(null));
    }

    /**
     * Skips the repository call when no row is marked as removed, and always returns the list,
     * possibly empty, so that save can pass it on.
     */
    private List<DividaFormaPagamentoTributo> atualizaTributosRemovidos(Divida divida) {
        List<DividaFormaPagamentoTributo> dividas = divida.getAllDividaFormaPagamentoTributoRemovido();
        if (!dividas.isEmpty()) {
            dividaFormaPagamentoTributoRepository.deleteAll(dividas);
        }

        return dividas;
    }

    public Page<Divida> findDividaByExercicioAtualAndRsql(String search, Pageable pageable) {
        // search must not be null. With current exercicio E, "tipo==1" becomes "exercicio==E and
        // (tipo==1)", and an empty search becomes "exercicio==E ".
        search = String.format("exercicio==%d %s", contextService.getExercicioAtual(), search.isEmpty() ? "" : "and (" + search + ")");
        return findByRsql(search, pageable);
    }


    public List<Divida> findByExercicioAndTipoDividaAndWithScriptCalculo(Long exercicio, TipoDivida tipoDivida){
        return dividaRepository.findByExercicioAndTipoDividaAndWithScriptCalculo(exercicio, tipoDivida);
    }
}
