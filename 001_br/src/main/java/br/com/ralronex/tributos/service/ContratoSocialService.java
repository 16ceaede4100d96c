/*
 * Persists a ContratoSocial for a cadastro mobiliário, checking it before every write. Both save
 * and update turn the DTO into an entity through getContratoSocialEntityAndValidate, which
 * attaches the stored cadastro, fills in a missing sequência and checks the partners. update also
 * allows edits only to the current contract and merges the changes into the stored entity.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;
import br.com.ralronex.tributos.domain.mobiliario.ContratoSocial;
import br.com.ralronex.tributos.domain.mobiliario.ContratoSocialPessoa;
import br.com.ralronex.tributos.dto.ContratoSocialDTO;
import br.com.ralronex.tributos.repository.ContratoSocialRepository;
import br.com.ralronex.tributos.repository.mobiliario.CadastroMobiliarioRepository;

import java.math.BigDecimal;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class ContratoSocialService {

	private final ContratoSocialRepository contratoSocialRepository;
	private final CadastroMobiliarioRepository cadastroMobiliarioRepository;
	
	public ContratoSocialService(ContratoSocialRepository contratoSocialRepository, CadastroMobiliarioRepository cadastroMobiliarioRepository) {
		this.contratoSocialRepository = contratoSocialRepository;
		this.cadastroMobiliarioRepository = cadastroMobiliarioRepository;
	}

	public ContratoSocial findById(Long id) {
		
		// A missing id fails with a validation error instead of an empty result.
		return contratoSocialRepository.findById(id).orElseThrow(
				() -> new EloValidationException(String.format("Não foi possível encontrar o contrato social com o id: %d.", id)));
		
	}
	
	public ContratoSocialDTO save(ContratoSocialDTO contratoSocialDTO) {
		
		ContratoSocial contratoSocial = getContratoSocialEntityAndValidate(contratoSocialDTO);
		
		return ContratoSocialDTO.from(contratoSocialRepository.save(contratoSocial));
		
	}

	public ContratoSocialDTO update(ContratoSocialDTO contratoSocialDTO) {
		
		// Rejects an edit unless the repository reports this cadastro and sequência as the current
		// contract, and does so before any other check.
		if(!this.contratoSocialRepository.isContratoAtual(contratoSocialDTO.getCadastroMobiliario(), contratoSocialDTO.getSequencia())) {
			
			throw new EloValidationException("Edição permitida apenas para o contrato social atual.");
		}
		
		ContratoSocial contratoSocialToMerge = getContratoSocialEntityAndValidate(contratoSocialDTO);
		
		// The stored contract is looked up by the id of the converted entity, then merge copies
		// the validated changes onto it before saving.
		ContratoSocial contratoSocialFound = findById(contratoSocialToMerge.getId());
		
		return ContratoSocialDTO.from(contratoSocialRepository.save(contratoSocialFound.merge(contratoSocialToMerge)));
		
	}
	
	private ContratoSocial getContratoSocialEntityAndValidate(ContratoSocialDTO contratoSocialDTO) {
		
		ContratoSocial contratoSocial = contratoSocialDTO.toEntity();
		
		CadastroMobiliario cadastroMobiliario = cadastroMobiliarioRepository.findById(contratoSocialDTO.getCadastroMobiliario()).orElseThrow(
				() -> new EloValidationException(String.format("Não foi possível encontrar o cadastro mobiliário com o id: %d.", contratoSocialDTO.getCadastroMobiliario())));
		
		contratoSocial.setCadastroMobiliario(cadastroMobiliario);
		
		// A new contract with no sequência takes the next one the repository gives for that
		// cadastro mobiliário.
		if(Objects.isNull(contratoSocial.getSequencia())) {
			
			contratoSocial.setSequencia(this.contratoSocialRepository.findProximaSequencia(cadastroMobiliario.getId()));
			
		}
		
		if(contratoSocial.getPessoas().stream().noneMatch(ContratoSocialPessoa::getResponsavel)) {
			
			throw new EloValidationException("É obrigatório ter ao menos um responsável principal vinculado ao contrato social.");
		}
		
		// Rejects a partners' total other than 100. For example, 60 + 30 = 90 fails.
		if(BigDecimal.valueOf(100L).compareTo(contratoSocial.getTotalPercentualSocios()) != 0) {
			
			throw new EloValidationException("O total da soma dos percentuais dos sócios deve ser 100%.");
			
		}
		
		return contratoSocial;
		
	}
	

}
