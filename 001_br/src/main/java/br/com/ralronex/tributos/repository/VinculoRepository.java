package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoVinculo;
import br.com.ralronex.tributos.domain.Vinculo;

import java.util.List;

public interface VinculoRepository extends CrudRepository<Vinculo, Long> {

    /**
     * Active links of the type that apply to the given tipo de cadastro.
     */
    List<Vinculo> findByTipoVinculoAndTiposCadastroAndAtivoTrue(TipoVinculo tipoVinculo, TipoCadastro tipoCadastro);

    List<Vinculo> findByTipoVinculo(TipoVinculo tipoVinculo);
}
