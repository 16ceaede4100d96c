package br.com.ralronex.tributos.batch.geracaodebitocalculo;

import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.repository.CalculoCadastroRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Saves each cadastro with the débito the processor generated for it. The flush sends the chunk
 * to the database inside the chunk, so a constraint error fails this chunk.
 */
@Component
@RequiredArgsConstructor
public class GeracaoDebitoCalculoBatchWriter implements ItemWriter<CalculoCadastro> {

    private final CalculoCadastroRepository calculoCadastroRepository;

    @Override
    public void write(List<? extends CalculoCadastro> items) {
        calculoCadastroRepository.saveAll(items);
        calculoCadastroRepository.flush();
    }
}
