/*
 * Manages Loteamento records through CrudService: it stamps the user and change date before each
 * save and refuses deletion while the loteamento is linked to quadras or to a Cadastro
 * Imobiliário. It also looks loteamentos up by their code or by distrito, setor and code.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Loteamento;
import br.com.ralronex.tributos.domain.SetorQuadra;
import br.com.ralronex.tributos.repository.LoteamentoRepository;
import br.com.ralronex.tributos.util.UsuarioUtils;

import java.time.LocalDate;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class LoteamentoService extends CrudService<Loteamento, Long> {

    private final CadastroImobiliarioService cadastroImobiliarioService;
    private final ConfiguracaoInscricaoCadastralService configuracaoInscricaoCadastralService;
    private final SetorQuadraService setorQuadraService;
    private final LoteamentoRepository loteamentoRepository;

    public LoteamentoService(CadastroImobiliarioService cadastroImobiliarioService, ConfiguracaoInscricaoCadastralService configuracaoInscricaoCadastralService, SetorQuadraService setorQuadraService, LoteamentoRepository loteamentoRepository) {
        this.cadastroImobiliarioService = cadastroImobiliarioService;
        this.configuracaoInscricaoCadastralService = configuracaoInscricaoCadastralService;
        this.setorQuadraService = setorQuadraService;
        this.loteamentoRepository = loteamentoRepository;
    }

    /**
     * User and date are set after the parent hook runs, so they override any value it set for
     * these fields.
     */
    @Override
    protected void beforeSave(Loteamento entity, Authentication authentication) {
        super.beforeSave(entity, authentication);
        entity.setUsuario(UsuarioUtils.getUsuarioAise());
        entity.setDataAlteracao(LocalDate.now());
    }

    @Override
    protected void beforeDelete(Loteamento entity, Authentication authentication) {
        super.beforeDelete(entity, authentication);

        // Quadras are checked first; the message names the quadra term from the inscrição
        // cadastral configuration instead of a fixed word.
        List<SetorQuadra> quadras = setorQuadraService.findByLoteamentoId(entity.getId());

        if (!quadras.isEmpty()) {
            throw new EloValidationException(
                String.format("O loteamento %d já possui vínculo com a %s",
                    entity.getLoteamento(),
                    configuracaoInscricaoCadastralService.getConfiguracao().getQuadra().getDescricao())
            );
        }

        // Boolean.TRUE.equals treats a null answer as no link, letting the delete go on.
        if (Boolean.TRUE.equals(cadastroImobiliarioService.existsCadastroImobiliarioAssociadoLoteamento(entity.getId()))) {
            throw new EloValidationException(String.format("O loteamento %d já possui vínculo com o Cadastro Imobiliário", entity.getLoteamento()));
        }
    }

    /**
     * Looks up by the loteamento code, not the id, and throws EloValidationException when none
     * matches.
     */
    public Loteamento findByLoteamento(Long codigoLoteamento) {
        return loteamentoRepository.findByLoteamento(codigoLoteamento)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi possível encontrar o Loteamento com o código '%d'.", codigoLoteamento)));
    }

    /**
     * Returns the repository result as it comes, with no not-found check.
     */
    public Loteamento findBySetorDistritoDistritoAndSetorSetorAndLoteamento(String distrito, String setor, Long loteamento) {
        return loteamentoRepository.findBySetorDistritoDistritoAndSetorSetorAndLoteamento(distrito, setor, loteamento);
    }
}
