/*
 * Keeps the boletim answers of one logradouro testada up to date. Saved rows are loaded, each
 * incoming answer DTO becomes a BoletimLogradouro after its ModeloResposta is loaded by id, and
 * ListUtils.merge combines both lists by modelo campo before saveAll writes the result.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.BoletimLogradouro;
import br.com.ralronex.tributos.domain.ModeloResposta;
import br.com.ralronex.tributos.dto.integracaogeomais.BoletimGeomaisDTO;
import br.com.ralronex.tributos.repository.BoletimLogradouroRepository;
import br.com.ralronex.tributos.util.EloRequireNonNull;
import br.com.ralronex.tributos.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BoletimLogradouroService extends CrudService<BoletimLogradouro, Long> {
    private final BoletimLogradouroRepository boletimLogradouroRepository;

    public BoletimLogradouroService(BoletimLogradouroRepository boletimLogradouroRepository) {
        this.boletimLogradouroRepository = boletimLogradouroRepository;
    }

    public List<BoletimLogradouro> findByIdLogradouroTestada(Long idLogradouroTestada) {
        return boletimLogradouroRepository.findByIdLogradouroTestada(idLogradouroTestada);
    }

    /**
     * Saved rows are loaded first, so the merge works against the answers currently stored for
     * idLogradouroTestada.
     */
    public void merge(List<BoletimGeomaisDTO> respostas, Long idLogradouroTestada) {

        List<BoletimLogradouro> boletimSalvo = findByIdLogradouroTestada(idLogradouroTestada);

        List<BoletimLogradouro> boletimAlterado = new ArrayList<>();

        respostas.stream().map(respostaBoletim -> {

            // The ModeloResposta lookup result passes through EloRequireNonNull with a message
            // containing the id. A failure raised here comes before any merge or save.
            ModeloResposta modeloResposta =
                    EloRequireNonNull.eloRequireNonNull(
                            getEm().find(ModeloResposta.class, respostaBoletim.getResposta().getId()),
                            String.format("Modelo Resposta %s do Boletim Logradouro não encontrado.", respostaBoletim.getResposta().getId())
                    );

            return respostaBoletim.toEntityLogradouro(idLogradouroTestada, modeloResposta);

        }).forEach(boletimAlterado::add);

        // Entries are keyed by their ModeloResposta's modelo campo and combined by
        // BoletimLogradouro::merge. Only the merged list reaches saveAll.
        List<BoletimLogradouro> merged = ListUtils.merge(boletimSalvo, boletimAlterado, boletimLogradouro ->
                boletimLogradouro.getModeloResposta().getModeloCampo(), BoletimLogradouro::merge);

        boletimLogradouroRepository.saveAll(merged);
    }
}
