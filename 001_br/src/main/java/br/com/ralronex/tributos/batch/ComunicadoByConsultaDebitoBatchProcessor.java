/*
 * Step-scoped processor that supplies the generation steps in ComunicadoGeracaoBatchProcessor with
 * receitas. It finds them through the repository query keyed by the debt query's id, tipocadastro
 * and cadastrogeral taken from each read row.
 */
package br.com.ralronex.tributos.batch;

import br.com.ralronex.tributos.dto.ComunicadoConsultaReceitas;
import br.com.ralronex.tributos.dto.ComunicadoDebitoConsultaDTO;
import br.com.ralronex.tributos.repository.DebitoRepository;
import br.com.ralronex.tributos.service.comunicado.ComunicadoCadastroService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class ComunicadoByConsultaDebitoBatchProcessor extends ComunicadoGeracaoBatchProcessor {

	private final DebitoRepository debitoRepository;

	protected ComunicadoByConsultaDebitoBatchProcessor(ComunicadoCadastroService comunicadoCadastroService, EntityManager em, DebitoRepository debitoRepository, ObjectMapper objectMapper) {
		super(comunicadoCadastroService, em, objectMapper);
		this.debitoRepository = debitoRepository;
	}

	/**
	 * Called once per item by the base process after the ComunicadoCadastro has been saved and
	 * flushed, so the query does not depend on that insert being pending.
	 */
	@Override
	protected List<ComunicadoConsultaReceitas> findReceitas(ComunicadoDebitoConsultaDTO comunicadoDebitoConsultaDTO) {
		return this.debitoRepository.findReceitasIdConsultaDebito(comunicadoDebitoConsultaDTO.getId(),
            comunicadoDebitoConsultaDTO.getTipocadastro(),
            comunicadoDebitoConsultaDTO.getCadastrogeral()
        );
	}

}
