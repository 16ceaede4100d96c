/*
 * Updates the boletim answers of one cadastro imobiliário's terrain. It loads the saved rows,
 * converts each incoming answer DTO into a terrain entity after loading its ModeloResposta by id,
 * and merges the two lists with ListUtils.merge, using the modelo campo as key. saveAll then
 * writes the merged list.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ModeloResposta;
import br.com.ralronex.tributos.domain.imobiliario.BoletimImobiliarioTerreno;
import br.com.ralronex.tributos.dto.integracaogeomais.BoletimGeomaisDTO;
import br.com.ralronex.tributos.repository.imobiliario.BoletimImobiliarioTerrenoRepository;
import br.com.ralronex.tributos.util.EloRequireNonNull;
import br.com.ralronex.tributos.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BoletimImobiliarioTerrenoService extends CrudService<BoletimImobiliarioTerreno, Long> {
    private final BoletimImobiliarioTerrenoRepository boletimImobiliarioTerrenoRepository;

    public BoletimImobiliarioTerrenoService(BoletimImobiliarioTerrenoRepository boletimImobiliarioTerrenoRepository) {
        this.boletimImobiliarioTerrenoRepository = boletimImobiliarioTerrenoRepository;
    }

    public List<BoletimImobiliarioTerreno> findByIdCadastroImobiliario(Long idCadastroImobiliario) {
        return boletimImobiliarioTerrenoRepository.findByIdCadastroImobiliario(idCadastroImobiliario);
    }

    /**
     * The stored rows are read before conversion, so the merge always compares against the
     * currently saved answers of idCadastroImobiliario.
     */
    public void merge(List<BoletimGeomaisDTO> respostas, Long idCadastroImobiliario) {

        List<BoletimImobiliarioTerreno> boletimSalvo = findByIdCadastroImobiliario(idCadastroImobiliario);

        List<BoletimImobiliarioTerreno> boletimAlterado = new ArrayList<>();

        respostas.stream().map(respostaBoletim -> {

            // A ModeloResposta id that does not resolve goes through EloRequireNonNull with a
            // message containing that id. A failure raised here comes before merge and saveAll.
            ModeloResposta modeloResposta =
                    EloRequireNonNull.eloRequireNonNull(
                            getEm().find(ModeloResposta.class, respostaBoletim.getResposta().getId()),
                            String.format("Modelo Resposta %s do Boletim não encontrado.", respostaBoletim.getResposta().getId())
                    );

            return respostaBoletim.toEntityTerreno(idCadastroImobiliario, modeloResposta);

        }).forEach(boletimAlterado::add);

        // The key is the modelo campo of each entry's ModeloResposta, and pairs are combined by
        // BoletimImobiliarioTerreno::merge. Only the merged list is saved.
        List<BoletimImobiliarioTerreno> merged = ListUtils.merge(boletimSalvo, boletimAlterado, boletimImobiliarioTerreno ->
                boletimImobiliarioTerreno.getModeloResposta().getModeloCampo(), BoletimImobiliarioTerreno::merge);

        boletimImobiliarioTerrenoRepository.saveAll(merged);

    }
}
