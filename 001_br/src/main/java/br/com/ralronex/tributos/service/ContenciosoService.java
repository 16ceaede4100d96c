/*
 * Handles the lifecycle of a contencioso (an administrative dispute over tax debts): creating or
 * editing it, then issuing a ruling on its debts. createContencioso saves the entity first to get
 * its id, then adds new debts keyed by that id, drops debts missing from the request and moves the
 * matching debit parcels into the administrative-appeal situation. When a debt leaves the
 * contencioso or receives a ruling, updateSituacaoparcelaAntiga moves its parcels back out of that
 * situation. exarar applies a ruling to the listed debts, can trigger automatic cancellation, and
 * closes the contencioso once no debt is still awaiting a ruling.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Contencioso;
import br.com.ralronex.tributos.domain.ContenciosoDebito;
import br.com.ralronex.tributos.domain.ContenciosoDebitoID;
import br.com.ralronex.tributos.domain.ContenciosoDebitoParcela;
import br.com.ralronex.tributos.domain.ContenciosoSituacaoEnum;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.SituacaoContenciosoDebito;
import br.com.ralronex.tributos.domain.SituacaoParcela;
import br.com.ralronex.tributos.domain.TipoEventoSituacaoParcelaEnum;
import br.com.ralronex.tributos.domain.TipoSituacaoParcela;
import br.com.ralronex.tributos.dto.CancelamentoDebitoParcelaDTO;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoParcelasFormDTO;
import br.com.ralronex.tributos.dto.contencioso.ContenciosoDebitosResponseDTO;
import br.com.ralronex.tributos.repository.ContenciosoRepository;
import br.com.ralronex.tributos.service.cancelamento.CancelamentoDebitoService;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ContenciosoService extends CrudService<Contencioso, Long> {

	private ContenciosoRepository contenciosoRepository;
	private SituacaoParcelaService situacaoParcelaService;
	private DebitoParcelaService debitoParcelaService;
	private CadastroGeralService cadastroGeralService;
	private CancelamentoDebitoService cancelamentoDebitoService;
	/**
	 * Retorna o contencioso atualizado com a situacao de cada debito
	 * 
	 * @param dto Contem a situacao atualizada de uma lista de debitos.
	 * 
	 * @param id  Id da entidade de contencioso.
	 * @return Entidade de contencioso salva.
	 */
	public Contencioso exarar(ContenciosoDebitosResponseDTO dto, Long id) {

		// An unknown id fails with a validation error instead of a null entity.
		Contencioso contencioso = Optional.ofNullable(this.findOne(id)).orElseThrow(
				() -> new EloValidationException(String.format("Não foi possível encontrar o contencioso com o id %d", id)));

		if (!ContenciosoSituacaoEnum.ABERTO.equals(contencioso.getSituacao())) {
			throw new EloValidationException("Contencioso deve estar com a situação ABERTO para poder ser exarado");
		}

		// Debts are matched with equals, so a debt in the request affects only the stored debt it
		// equals; request debts with no match change nothing.
		dto.getDebitos().forEach(debitosExarados -> {
			contencioso.getDebitos().forEach(debitosContencioso -> {

				if (debitosExarados.equals(debitosContencioso)) {
					debitosContencioso.setSituacao(dto.getParecer());

					// Each matched debt gets its own cancellation form, built from the request and
					// filled with that debt's parcels.
					CancelamentoParcelasFormDTO cancelamentoDebitosDTO = CancelamentoParcelasFormDTO.from(dto);
					debitosContencioso.getParcelas().forEach(parcela -> {
						// The parcel is moved back out of the administrative-appeal situation
						// before the ruling takes effect.
						this.updateSituacaoparcelaAntiga(parcela);
						CancelamentoDebitoParcelaDTO cancelamentoParcelaDTO = CancelamentoDebitoParcelaDTO
								.from(debitosContencioso, parcela);
						cancelamentoDebitosDTO.getParcelas().add(cancelamentoParcelaDTO);
					});
					
					// Boolean.TRUE.equals treats a null cancelamentoAutomatico as false, so
					// cancellation runs only for a DEFERIDO ruling on a type that explicitly
					// enables it.
					if (SituacaoContenciosoDebito.DEFERIDO.equals(dto.getParecer())
							&& Boolean.TRUE.equals(contencioso.getTipoContencioso().getCancelamentoAutomatico())) {
						
						cancelamentoDebitoService.cancelamentoDebitoPorParcela(cancelamentoDebitosDTO);
					}
				}
			});
			
			// The check runs after each request debt. For example, with two stored debts and a
			// request covering one, the contencioso stays ABERTO; a later call covering the other
			// closes it.
			if (contencioso.getDebitos().stream()
					.noneMatch(e -> SituacaoContenciosoDebito.AGUARDANDOPARECER.equals(e.getSituacao()))) {
				contencioso.setSituacao(ContenciosoSituacaoEnum.ENCERRADO);
			}

		});

		return contenciosoRepository.save(contencioso);
		
	}




	/**
	 * Cria ou atualiza a entidade de contencioso
	 * 
	 * @param dto Dados do contencioso com a lista de debitos
	 * @return entidade salva
	 */
	public Contencioso create(ContenciosoDebitosResponseDTO dto) {

		// This second save persists the debts and parcels that createContencioso added or removed
		// after its own save.
		return contenciosoRepository.save(createContencioso(dto));
		
	}

	private Contencioso createContencioso(ContenciosoDebitosResponseDTO dto) {
		
		// A null id creates a new contencioso; any other id must already exist.
		Contencioso contencioso = Objects.isNull(dto.getId()) ? new Contencioso()
				: Optional.ofNullable(this.findOne(dto.getId())).orElseThrow(() -> new EloValidationException(
						String.format("Não foi possível encontrar o contencioso com o id %d", dto.getId())));

		// This check must come before validateCadastrosIguais, which reads the first element of
		// the list.
		if (dto.getDebitos().isEmpty()) {
		
			throw new EloValidationException("Contencioso deve possuir pelo menos um débito");
		}

		// The CadastroGeral is set on the request only when every debt belongs to the same
		// cadastro; otherwise the request keeps whatever it already held.
		if (validateCadastrosIguais(getListCadastrosDebitos(dto))) {
			
			Optional<CadastroGeral> cadastroGeral = this.cadastroGeralService.findByTipoCadastroAndCadastroGeral(
					dto.getDebitos().get(0).getId().getTipoCadastro(),
					dto.getDebitos().get(0).getId().getCadastroGeral());

			if (cadastroGeral.isPresent()) {
				dto.setCadastroGeral(cadastroGeral.get());
			}
		}

		Contencioso.from(dto, contencioso);

		// The saved entity supplies the generated id that updateIdContenciosoDebitos writes into
		// the keys of new debts and parcels.
		Contencioso entidadeSalva = contenciosoRepository.save(contencioso);

		updateIdContenciosoDebitos(dto, contencioso, entidadeSalva);
		
		updateSituacaoAntigaDebito(dto, contencioso);

		updateSituacaoparcela(contencioso);
		
		return contencioso;
	
	}

	/**
	 * Removes each stored debt that the request no longer lists, returning its parcels to their
	 * previous situation first. The explicit iterator allows removal during the loop.
	 */
	private void updateSituacaoAntigaDebito(ContenciosoDebitosResponseDTO dto , Contencioso contencioso) {

		Iterator<ContenciosoDebito> iterator = contencioso.getDebitos().iterator();
		while (iterator.hasNext()) {
			ContenciosoDebito contenciosoDebito = iterator.next();
			if (!dto.getDebitos().contains(contenciosoDebito)) {
				contenciosoDebito.getParcelas().forEach(parcelas -> {
					updateSituacaoparcelaAntiga(parcelas);
				});
				iterator.remove();
			}
		}
	}

	/**
	 * Adds only the request debts not already on the contencioso, so an edit leaves existing debts
	 * and their parcel situations as they were.
	 */
	private Contencioso updateIdContenciosoDebitos(ContenciosoDebitosResponseDTO dto, Contencioso contencioso,
			Contencioso entidadeSalva) {
		dto.getDebitos().forEach(e -> {
			if(!contencioso.getDebitos().contains(e)) {				
				contencioso.getDebitos().add(e);
				e.getId().setIdContencioso(entidadeSalva.getId());
				e.getParcelas().forEach(contenciosoDebitoParcela -> {
					contenciosoDebitoParcela.getId().setId(entidadeSalva.getId());
					// An open parcel gets the situation produced by the administrative-appeal
					// event; any other parcel keeps the debt's current situation as its own.
					if (contenciosoDebitoParcela.getSituacaoDebito().getTipoSituacaoParcela()
							.equals(TipoSituacaoParcela.ABERTO)) {
						SituacaoParcela novaSituacao = generateSituacaoParcelaRA(contenciosoDebitoParcela);
						contenciosoDebitoParcela.setSituacaoAtual(novaSituacao);
					} else {
						contenciosoDebitoParcela.setSituacaoAtual(contenciosoDebitoParcela.getSituacaoDebito());
					}
	
				});
			}

		});
		return contencioso;
	}

	private SituacaoParcela generateSituacaoParcelaRA(ContenciosoDebitoParcela contenciosoDebitoParcela) {

		return situacaoParcelaService.getNovaSituacaoParcela(TipoEventoSituacaoParcelaEnum.RECURSO_ADMINISTRATIVO,
				contenciosoDebitoParcela.getSituacaoDebito());
	}

	/**
	 * The event is chosen from the id of the parcel's stored debt situation and applied to its
	 * current situation to work out the situation to restore.
	 */
	private SituacaoParcela generateSituacaoAntiga(ContenciosoDebitoParcela contenciosoDebitoParcela) {

		TipoEventoSituacaoParcelaEnum situacao = TipoEventoSituacaoParcelaEnum
				.fromValue(contenciosoDebitoParcela.getSituacaoDebito().getId());

		return situacaoParcelaService.getNovaSituacaoParcela(situacao, contenciosoDebitoParcela.getSituacaoAtual());
	}

	/**
	 * The method reference binds list.get(0) before streaming, so an empty list throws; for
	 * example [10, 10, 12] gives false.
	 */
	private boolean validateCadastrosIguais(List<Long> list) {

		return list.stream().allMatch(list.get(0)::equals);

	}

	/**
	 * Only debit parcels still ABERTO move to the appeal situation, so parcels already moved by an
	 * earlier save are not changed again.
	 */
	private void updateSituacaoparcela(Contencioso contencioso) {

		contencioso.getDebitos().forEach(debito -> {
			debito.getParcelas().forEach(parcela -> {
				Optional<DebitoParcela> debitoParcela = debitoParcelaService.findByDebitoParcela(
						debito.getId().getEntidade(), debito.getId().getExercicio(),
						debito.getId().getTipoCadastro().getValue(), debito.getId().getCadastroGeral(),
						debito.getId().getDivida(), debito.getId().getSubDivida(), parcela.getId().getParcela());
				debitoParcela.ifPresent(e -> {
					if (e.getSituacaoDebito().getTipoSituacaoParcela() == TipoSituacaoParcela.ABERTO) {
						
						SituacaoParcela novaSituacao = generateSituacaoParcelaRA(parcela);

						e.setSituacaoDebito(novaSituacao);
						e.setDataSituacao(LocalDate.now());
						debitoParcelaService.save(e, null);
					}
				});

			});
		});
	}

	/**
	 * Nothing changes unless the parcel's current situation is RECURSO_ADMINISTRATIVO and the
	 * matching debit parcel exists.
	 */
	private void updateSituacaoparcelaAntiga(ContenciosoDebitoParcela parcela) {

		Optional<DebitoParcela> debitoParcela = debitoParcelaService.findByDebitoParcela(
				parcela.getId().getEntidade(), parcela.getId().getExercicio(),
				parcela.getId().getTipoCadastro().getValue(), parcela.getId().getCadastroGeral(),
				parcela.getId().getDivida(), parcela.getId().getSubDivida(), parcela.getId().getParcela());
		debitoParcela.ifPresent(e -> {
			if (parcela.getSituacaoAtual().getTipoSituacaoParcela() == TipoSituacaoParcela.RECURSO_ADMINISTRATIVO) {
				SituacaoParcela novaSituacao = generateSituacaoAntiga(parcela);

				e.setSituacaoDebito(novaSituacao);
				e.setDataSituacao(LocalDate.now());
				debitoParcelaService.save(debitoParcela.get(), null);
			}
		});
	}

	/**
	 * Holds one cadastro id per debt, in order, duplicates kept.
	 */
	private List<Long> getListCadastrosDebitos(ContenciosoDebitosResponseDTO contencioso) {

		List<Long> cadastroGeralList = contencioso.getDebitos().stream().map(ContenciosoDebito::getId)
				.map(ContenciosoDebitoID::getCadastroGeral).collect(Collectors.toList());

		return cadastroGeralList;
	}

}
