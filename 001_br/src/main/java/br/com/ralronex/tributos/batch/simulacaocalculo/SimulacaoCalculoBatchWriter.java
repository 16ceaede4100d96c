/*
 * Flattens the chunk's per-cadastro lists and saves them in one call.
 */
package br.com.ralronex.tributos.batch.simulacaocalculo;

import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.repository.CalculoCadastroRepository;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Saves the cadastros calculated for each cadastro geral of the chunk, with their results and
 * inconsistencies (cascaded from CalculoCadastro).
 */
@Component
@RequiredArgsConstructor
public class SimulacaoCalculoBatchWriter implements ItemWriter<List<CalculoCadastro>> {

    private final CalculoCadastroRepository calculoCadastroRepository;

    @Override
    public void write(List<? extends List<CalculoCadastro>> items) {
        // Worked example: ten cadastros yielding two results each become one list of 20.
        List<CalculoCadastro> calculoCadastros = items.stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        calculoCadastroRepository.saveAll(calculoCadastros);
        // Flushing sends the inserts to the database inside write, so constraint errors are raised
        // here and not at commit.
        calculoCadastroRepository.flush();
    }
}
