/*
 * Looks up Vinculo records through VinculoRepository, adding two fixed queries on top of the
 * generic CRUD service.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoVinculo;
import br.com.ralronex.tributos.domain.Vinculo;
import br.com.ralronex.tributos.repository.VinculoRepository;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class VinculoService extends CrudService<Vinculo, Long> {
    private final VinculoRepository vinculoRepository;

    public VinculoService(VinculoRepository vinculoRepository) {
        this.vinculoRepository = vinculoRepository;
    }

    public List<Vinculo> findVinculoDevedorSolidarioAndCadastroAvulso() {
        // Asks only for active links of type DEVEDORSOLIDARIO that apply to the AVULSO
        // registration type.
        return vinculoRepository.findByTipoVinculoAndTiposCadastroAndAtivoTrue(
            TipoVinculo.DEVEDORSOLIDARIO,
            TipoCadastro.AVULSO
        );
    }

    public Vinculo findVinculoByTipoVinculo(TipoVinculo tipoVinculo) {
        // Returns the first match in repository order; an empty result makes get(0) throw
        // IndexOutOfBoundsException instead of returning null.
        return vinculoRepository.findByTipoVinculo(tipoVinculo).get(0);
    }
}
