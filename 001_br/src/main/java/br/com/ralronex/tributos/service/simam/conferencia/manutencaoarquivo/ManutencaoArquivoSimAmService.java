package br.com.ralronex.tributos.service.simam.conferencia.manutencaoarquivo;

import br.com.ralronex.tributos.dto.simam.manutencaoarquivo.BaseArquivoSimAmDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Maintenance of the records of one SIM-AM file: listing those of a period and saving the
 * corrections made on them.
 */
public interface ManutencaoArquivoSimAmService<T extends BaseArquivoSimAmDTO> {

    TipoRegistroSimAm getTipoRegistroSimAm();

    /**
     * One page of the records of the period (dataInicial to dataFinal, both included) matching the
     * RSQL filter (blank: all).
     */
    Page<T> find(String search, LocalDate dataInicial, LocalDate dataFinal, Pageable pageable);

    /**
     * Saves each record on its own; a record that fails comes back with its error message and the
     * others are saved all the same.
     */
    List<T> updateAll(List<T> arquivos);
}
