package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressao;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CalculoLoteImpressaoRepository extends CrudRepository<CalculoLoteImpressao, Long> {

    /**
     * True when no print lot of the calculation is left without a print-shop file. Pending
     * changes are flushed before the query, so a file id just set on a managed lot counts.
     */
    @Query("select case when count(lote) = 0 then true else false end "
            + "from CalculoLoteImpressao lote "
            + "where lote.calculoGeracaoLote.calculo.id = :idCalculo "
            + "and lote.idArquivoGrafica is null")
    boolean todosLotesDoCalculoPossuemArquivoGerado(@Param("idCalculo") Long idCalculo);
}
