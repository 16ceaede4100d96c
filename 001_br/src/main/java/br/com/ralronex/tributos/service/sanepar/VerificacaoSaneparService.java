/*
 * Validates an imported Sanepar item's matricula and records the result on the item, either
 * VALIDADO with "Apto para baixa" or ERRO_VALIDACAO with the message of the check that failed.
 * Three checks run in order and the first failure throws, so only one message is kept. verificar
 * loads an item by id and saves it; verificarBatch leaves saving to its caller. validate is public
 * and throws instead of recording, which debt generation relies on.
 */
package br.com.ralronex.tributos.service.sanepar;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.sanepar.BaixaSaneparItem;
import br.com.ralronex.tributos.enums.sanepar.SituacaoItemSanepar;
import br.com.ralronex.tributos.repository.sanepar.BaixaSaneparItemRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
@Slf4j
public class VerificacaoSaneparService {

    private final BaixaSaneparItemRepository baixaSaneparItemRepository;
    private final SaneparMatriculaService saneparMatriculaService;

    private final SituacaoItemSanepar ERROR = SituacaoItemSanepar.ERRO_VALIDACAO;
    private final SituacaoItemSanepar SUCCESS = SituacaoItemSanepar.VALIDADO;
    private final String SUCCESS_MESSAGE = "Apto para baixa";

    public void verificarBatch(BaixaSaneparItem item) {
        verifica(item);
    }

    /**
     * The batch id only appears in the not-found message; the lookup uses the item id alone.
     */
    public void verificar(Long idBaixaSanepar, Long idBaixaSaneparItem) {
        BaixaSaneparItem item = findBaixaSaneparItems(idBaixaSanepar, idBaixaSaneparItem);
        verifica(item);
        save(item);
    }

    private BaixaSaneparItem findBaixaSaneparItems(Long idBaixaSanepar, Long idBaixaSaneparItem) {
        return baixaSaneparItemRepository.findById(idBaixaSaneparItem)
                .orElseThrow(() -> new EloValidationException(String.format("Item %s do lote %s não encontrado", idBaixaSaneparItem, idBaixaSanepar)));
    }

    /**
     * Any exception, not just validation ones, becomes an error status with its message as the
     * item's text.
     */
    public void verifica(BaixaSaneparItem item) {
        long loteId = item.getBaixa().getId();
        log.debug("Iniciando processo de validação dos itens do lote: [{}] ", loteId);

        try {
            validate(item);
            item.setSituacao(SUCCESS);
            item.setMensagem(SUCCESS_MESSAGE);
        } catch (Exception e) {
            item.setSituacao(ERROR);
            item.setMensagem(e.getMessage());
        }

        log.debug("Finalizando processo de validação dos itens do lote: [{}] ", loteId);
    }

    /**
     * Order matters: existence, then uniqueness, then link to an Avulso, Imobiliário, Mobiliário
     * or Rural cadastro; a failed check stops the later ones.
     */
    public void validate(BaixaSaneparItem item) {
        validaSeTemMatriculaCadastrada(item);
        validaSeTemMaisDeUmCadastroDaMatricula(item);
        validaSeTemVinculoComCadastroAvulsoRuralMobiliarioOuImobiliario(item);
    }

    private void validaSeTemMatriculaCadastrada(BaixaSaneparItem item) {
        boolean exists = saneparMatriculaService.existsByMatricula(item.getMatricula());
        if (!exists) registraInconsistencia("Matrícula não cadastrada");
    }

    private void validaSeTemMaisDeUmCadastroDaMatricula(BaixaSaneparItem item) {
        int count = saneparMatriculaService.countByMatricula(item.getMatricula());
        // A count of 0 passes here because the existence check has already rejected it.
        if (count > 1) registraInconsistencia("Matrícula está registrada para mais de um cadastro");
    }

    private void validaSeTemVinculoComCadastroAvulsoRuralMobiliarioOuImobiliario(BaixaSaneparItem item) {
        boolean exists = saneparMatriculaService.existsVinculoComCadastroAvulsoRuralMobiliarioOuImobiliario(item.getMatricula());
        if (!exists) registraInconsistencia("Matrícula não está vinculada à cadastros dos tipos Avulso, Imobiliário, Mobiliário ou Rural");
    }

    private void save(BaixaSaneparItem item) {
        baixaSaneparItemRepository.save(item);
    }

    /**
     * Always throws, which is how each check stops validate and reaches the catch in verifica.
     */
    private void registraInconsistencia(String message) {
        throw new EloValidationException(message);
    }

}
