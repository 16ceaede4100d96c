// Stands in for the maker's attorney's office (br.com.ralronex.procuradoria): receives petições
// in-process and numbers them.
package br.com.ralronex.procuradoria.client.feign;

import br.com.ralronex.procuradoria.dto.PeticaoProcuradoriaDTO;
import br.com.ralronex.procuradoria.dto.PeticaoProcuradoriaRequestDTO;
import br.com.ralronex.procuradoria.dto.PeticaoProcuradoriaResponseDTO;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * A petição without its document number, year or stored file is refused, as the office could not
 * file it.
 */
@Slf4j
@Component
public class EnviaPeticaoProcuradoriaLocal implements EnviaPeticaoProcuradoriaFeignClient {

    private final AtomicLong sequencia = new AtomicLong();

    @Override
    public PeticaoProcuradoriaResponseDTO saveArquivoPeticaoCdaAgrupado(PeticaoProcuradoriaRequestDTO request) {
        PeticaoProcuradoriaDTO peticao = Optional.ofNullable(request)
                .map(PeticaoProcuradoriaRequestDTO::getPeticaoProcuradoriaDTO)
                .orElseThrow(() -> new IllegalArgumentException("Petição não informada."));
        if (Objects.isNull(peticao.getDocumento()) || Objects.isNull(peticao.getExercicio())
                || Objects.isNull(peticao.getIdArquivoS3())) {
            throw new IllegalArgumentException("Petição sem número, exercício ou arquivo.");
        }
        Long id = sequencia.incrementAndGet();
        log.info("Petição {}/{} recebida pela procuradoria com o id {} ({} CDAs)", peticao.getDocumento(),
                peticao.getExercicio(), id, Optional.ofNullable(peticao.getCertidaoDividaAtivaDTO()).map(List::size).orElse(0));
        return new PeticaoProcuradoriaResponseDTO(id);
    }
}
