/*
 * Prepares initial values for an alvará form and saves an alvará as a generated document.
 * getInitialValues takes the person either directly from the request or from the general register,
 * and copies the opening process from the mobiliário register when an id is given. save loads the
 * mobiliário register and rejects it when its current situation is outdated. It then has
 * GeraDocumentoService build and validate the document, stores it, and, depending on two general
 * parameters, writes the alvará number, year and dates back onto the register.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.SituacaoMobiliario;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;
import br.com.ralronex.tributos.dto.AlvaraLocalizacaoDTO;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.dto.GeracaoDocumentoDTO;
import br.com.ralronex.tributos.repository.CadastroGeralRepository;

import java.util.Objects;

import javax.validation.Valid;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AlvaraLocalizacaoService {

    private final DocumentoService documentoService;
    private final ParametroGeralService parametroGeralService;
    private final CadastroMobiliarioService cadastroMobiliarioService;
    private final GeraDocumentoService geraDocumentoService;
    private final CadastroGeralRepository cadastroGeralRepository;

    public AlvaraLocalizacaoService(
            DocumentoService documentoService,
            ParametroGeralService parametroGeralService,
            CadastroMobiliarioService cadastroMobiliarioService,
            GeraDocumentoService geraDocumentoService,
            PessoaService pessoaService,
            CadastroGeralRepository cadastroGeralRepository) {

        this.documentoService = documentoService;
        this.parametroGeralService = parametroGeralService;
        this.cadastroMobiliarioService = cadastroMobiliarioService;
        this.geraDocumentoService = geraDocumentoService;
        this.cadastroGeralRepository = cadastroGeralRepository;
    }

    /**
     * The filter type picks the person source: per-taxpayer uses the Pessoa carried in the
     * request, otherwise idCadastro is looked up in the general register; the same idCadastro is
     * then read as a mobiliário id for the process fields.
     */
    public AlvaraLocalizacaoDTO getInitialValues(@Valid DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {

        Boolean isPorContribuinte = documentoSearchInitialValuesDTO.getTipoFiltro().isPorContribuinte();
        var valoresIniciais = new AlvaraLocalizacaoDTO();
        valoresIniciais.setPessoa(isPorContribuinte
                ? getContribuinteFromRequest(documentoSearchInitialValuesDTO)
                : getPessoaFromRequest(documentoSearchInitialValuesDTO));

        // Process year and id stay null when no id is given or when findOne returns null.
        if (documentoSearchInitialValuesDTO.getIdCadastro() != null) {
            CadastroMobiliario cadastroMobiliario = cadastroMobiliarioService.findOne(documentoSearchInitialValuesDTO.getIdCadastro());
            if (Objects.nonNull(cadastroMobiliario)) {
                valoresIniciais.setExercicioProcesso(cadastroMobiliario.getExercicioProcessoAbertura());
                valoresIniciais.setIdProcesso(cadastroMobiliario.getIdProcessoAbertura());
            }
        }
        return valoresIniciais;
    }

    private Pessoa getContribuinteFromRequest(DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        return documentoSearchInitialValuesDTO.getContribuinte();
    }

    /**
     * A missing general register raises EloValidationException carrying the id, e.g. id 42 gives
     * "Cadastro Geral 42 não encontrado".
     */
    private Pessoa getPessoaFromRequest(DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        return cadastroGeralRepository.findById(documentoSearchInitialValuesDTO.getIdCadastro())
                .orElseThrow(() -> new EloValidationException(String.format("Cadastro Geral %d não encontrado", documentoSearchInitialValuesDTO.getIdCadastro()))).getPessoa();
    }

    /**
     * Order matters: lookup, situation check, document generation, save, then register update. A
     * validation exception at any step stops everything after it.
     */
    public DocumentoDTO save(@Valid AlvaraLocalizacaoDTO alvaraLocalizacaoDTO) {

        CadastroMobiliario cadastroMobiliario = cadastroMobiliarioService.findById(alvaraLocalizacaoDTO.getIdCadastro())
                .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado cadastro mobiliário com id %d.", alvaraLocalizacaoDTO.getIdCadastro())));

        SituacaoMobiliario situacaoMobiliario = cadastroMobiliario.getSituacaoAtual();
        // Registers in an outdated situation are refused before any document is generated, so
        // nothing is stored for them.
        if (situacaoMobiliario.getTipoSituacaoMobiliario().isDesatualizado()) {
            throw new EloValidationException(
                    String.format("Cadastro %s: %d está com situação \"%s\"!", cadastroMobiliario.getTipoCadastro().getDescricao(), cadastroMobiliario.getCadastroGeral(), situacaoMobiliario.getDescricao()));
        }

        // GeracaoDocumentoDTO merges the request with the loaded register; getDocumentoAndValida
        // returns the Documento that is then completed and persisted.
        Documento documento = geraDocumentoService.getDocumentoAndValida(GeracaoDocumentoDTO.from(alvaraLocalizacaoDTO, cadastroMobiliario));
        // The situation description is copied as plain text, recording the register's state at
        // issue time.
        documento.setSituacaoCadastral(cadastroMobiliario.getSituacaoAtual().getDescricao());
        documento.setSubTipo(alvaraLocalizacaoDTO.getTipoAlvara().getValue());

        // The instance returned by the save is the one atualizaCadastroMobiliario reads the
        // number, year and dates from.
        Documento saved = documentoService.save(documento, null);
        atualizaCadastroMobiliario(cadastroMobiliario, saved);
        return DocumentoDTO.from(documento);
    }

    /**
     * ATUALIZA_ALVARA_MOBILIARIO gates the whole write-back, and ATUALIZA_ALVARA_DATA is only
     * checked inside it. With the first flag on and the second off, number and year change but the
     * previous dates stay. With the first flag off, nothing changes, whatever the second flag
     * says.
     */
    private void atualizaCadastroMobiliario(CadastroMobiliario cadastroMobiliario, Documento documento) {

        if (parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.ATUALIZA_ALVARA_MOBILIARIO)) {
            cadastroMobiliario.setNumeroAlvara(documento.getDocumento());
            cadastroMobiliario.setExercicioAlvara(documento.getExercicio());
            if (parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.ATUALIZA_ALVARA_DATA)) {
                cadastroMobiliario.setDataAlvara(documento.getDataEmissao());
                cadastroMobiliario.setDataValidadeAlvara(documento.getDataValidade());
            }
            // Reached only when the first flag is on; otherwise the register is neither changed
            // nor saved.
            cadastroMobiliarioService.save(cadastroMobiliario, null);
        }
    }

}
