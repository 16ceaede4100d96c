/*
 * Manages exemptions tied to general registrations. create resolves the referenced registration
 * from storage and refuses a missing one or one marked as logically deleted. update refuses
 * exemptions whose stored registration is logically deleted and copies only the year, end and
 * reason. Both persist through the inherited save with a null authentication.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.CadastroGeralIsencao;
import br.com.ralronex.tributos.repository.CadastroGeralIsencaoRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class CadastroGeralIsencaoService extends CrudService<CadastroGeralIsencao, Long> {

    private final CadastroGeralIsencaoRepository cadastroGeralIsencaoRepository;
    private final CadastroGeralService cadastroGeralService;

    public CadastroGeralIsencaoService(CadastroGeralIsencaoRepository cadastroGeralIsencaoRepository,
                                       CadastroGeralService cadastroGeralService) {
        this.cadastroGeralIsencaoRepository = cadastroGeralIsencaoRepository;
        this.cadastroGeralService = cadastroGeralService;
    }

    public List<CadastroGeralIsencao> findByCadastroGeralId(Long id, Sort sort) {
        return cadastroGeralIsencaoRepository.findByCadastroGeralId(id, sort);
    }

    public Optional<CadastroGeralIsencao> findByCadastroGeralIdAndIsencaoId(Long id, Long isencao) {
        return cadastroGeralIsencaoRepository.findByCadastroGeralIdAndIsencaoId(id, isencao);
    }

    public CadastroGeralIsencao create(CadastroGeralIsencao isencao) {
        // The incoming reference is replaced with the loaded registration, so the saved exemption
        // points to the stored one rather than to the request's copy.
        CadastroGeral cadastroGeral = getAndValidateCadastro(isencao.getCadastroGeral());

        isencao.setCadastroGeral(cadastroGeral);
        return save(isencao, null);
    }

    /**
     * Fails on a null reference, an unknown id, or a logically deleted registration. The message
     * shows the type value and the number, e.g. "O cadastro 2 - 150".
     */
    private CadastroGeral getAndValidateCadastro(CadastroGeral cadastro) {
        if (Objects.isNull(cadastro)) {
            throw new EloValidationException("Nāo é possível salvar isençāo sem cadastro.");
        }

        CadastroGeral cadastroGeral = cadastroGeralService.findById(cadastro.getId())
                .orElseThrow(() -> new EloValidationException(
                        String.format("Nāo foi possível encontrar cadastro com o id %d.", cadastro.getId())));

        if (cadastroGeral.getExclusaoLogica()) {
            throw new EloValidationException(String.format("O cadastro %d - %d se encontra em exclusāo lógica",
                    cadastroGeral.getTipoCadastro().getValue(), cadastroGeral.getCadastroGeral()));

        }

        return cadastroGeral;
    }

    public CadastroGeralIsencao update(Long idIsencao, CadastroGeralIsencao isencaoAtualizada) {
        CadastroGeralIsencao isencao = findById(idIsencao).orElseThrow(() -> new EloValidationException(
                String.format("Nāo foi possível encontrar cadastro geral isençāo com o id %d.", idIsencao)));

        // Checks the registration already linked to the stored exemption, not any registration
        // sent in the update.
        if (isencao.getCadastroGeral().getExclusaoLogica()) {
            throw new EloValidationException(
                    String.format("O cadastro geral %d - %d se encontra em exclusāo lógica.",
                            isencao.getCadastroGeral().getTipoCadastro().getValue(),
                            isencao.getCadastroGeral().getCadastroGeral()));
        }

        // Only these three fields change; the linked registration and the other stored fields keep
        // their values.
        isencao.setAnoIsencao(isencaoAtualizada.getAnoIsencao());
        isencao.setFimIsencao(isencaoAtualizada.getFimIsencao());
        isencao.setMotivoIsencao(isencaoAtualizada.getMotivoIsencao());

        return save(isencao, null);
    }

}
