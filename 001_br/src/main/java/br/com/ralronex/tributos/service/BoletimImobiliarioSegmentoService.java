/*
 * Replaces the stored boletim answers of one imobiliário segment with a merge of those answers and
 * an incoming list of answer DTOs. Each DTO's ModeloResposta is loaded by id and the DTO is turned
 * into a segment entity. ListUtils.merge then combines the stored and new lists, using the modelo
 * campo as key, and saveAll writes the result. Deletion by segment id is passed straight to the
 * repository.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ModeloResposta;
import br.com.ralronex.tributos.domain.imobiliario.BoletimImobiliarioSegmento;
import br.com.ralronex.tributos.dto.integracaogeomais.BoletimGeomaisDTO;
import br.com.ralronex.tributos.repository.imobiliario.BoletimImobiliarioSegmentoRepository;
import br.com.ralronex.tributos.util.EloRequireNonNull;
import br.com.ralronex.tributos.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BoletimImobiliarioSegmentoService extends CrudService<BoletimImobiliarioSegmento, Long> {
    private final BoletimImobiliarioSegmentoRepository boletimImobiliarioSegmentoRepository;

    public BoletimImobiliarioSegmentoService(BoletimImobiliarioSegmentoRepository boletimImobiliarioSegmentoRepository) {
        this.boletimImobiliarioSegmentoRepository = boletimImobiliarioSegmentoRepository;
    }

    public List<BoletimImobiliarioSegmento> findByIdImobiliarioSegmento(Long idImobiliarioSegmento) {
        return boletimImobiliarioSegmentoRepository.findByIdImobiliarioSegmento(idImobiliarioSegmento);
    }

    /**
     * Reads the stored rows first, so the merge always works against what is currently saved for
     * idImobiliarioSegmento.
     */
    public void merge(List<BoletimGeomaisDTO> respostas, long idImobiliarioSegmento) {

        List<BoletimImobiliarioSegmento> boletimSalvo = findByIdImobiliarioSegmento(idImobiliarioSegmento);

        List<BoletimImobiliarioSegmento> boletimAlterado = new ArrayList<>();

        respostas.stream().map(respostaBoletim -> {

            // Each answer needs an existing ModeloResposta. The lookup result goes through
            // EloRequireNonNull with a message naming the missing id. A failure inside the stream
            // comes before merging and saveAll, so the rows are written only when every answer
            // resolves.
            ModeloResposta modeloResposta =
                    EloRequireNonNull.eloRequireNonNull(
                            getEm().find(ModeloResposta.class, respostaBoletim.getResposta().getId()),
                            String.format("Modelo Resposta %s do Boletim Segmento não encontrado.", respostaBoletim.getResposta().getId())
                    );

            return respostaBoletim.toEntitySegmento(idImobiliarioSegmento, modeloResposta);

        }).forEach(boletimAlterado::add);

        // ListUtils.merge receives the stored list, the new list, a key taken from each entry's
        // modelo campo, and the entity's merge method. Only its result is saved.
        List<BoletimImobiliarioSegmento> merged = ListUtils.merge(boletimSalvo, boletimAlterado, boletimImobiliarioSegmento ->
                boletimImobiliarioSegmento.getModeloResposta().getModeloCampo(), BoletimImobiliarioSegmento::merge);

        boletimImobiliarioSegmentoRepository.saveAll(merged);

    }

    public void deleteByIdImobiliarioSegmento(Long idImobiliarioSegmento) {
        boletimImobiliarioSegmentoRepository.deleteByIdImobiliarioSegmento(idImobiliarioSegmento);
    }
}
