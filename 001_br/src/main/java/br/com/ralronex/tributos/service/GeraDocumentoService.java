/*
 * Assembles an unsaved Documento from a generation request, after checking that the document type
 * exists and has a report and that the request names a taxpayer or registration. It also requires
 * a process when the type demands one. Entity and fiscal year come from the request context, and
 * the user falls back to the logged-in user when the request has none. Person data can come from
 * the request's person or from the registration, with the registration taking precedence. Validity
 * is computed last, from the type and the optional purpose.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoFinalidade;
import br.com.ralronex.tributos.domain.DocumentoTipo;
import br.com.ralronex.tributos.domain.SituacaoDocumento;
import br.com.ralronex.tributos.dto.GeracaoDocumentoDTO;
import br.com.ralronex.tributos.repository.CadastroGeralIsencaoRepository;
import br.com.ralronex.tributos.util.UsuarioUtils;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
public class GeraDocumentoService {

    private final EntidadeTributacaoService entidadeTributacaoService;
    private final DocumentoTipoService documentoTipoService;
    private final ContextService contextService;
    private final CalculaValidadeDocumentoService calculaValidadeDocumentoService;
    private final DocumentoFinalidadeService documentoFinalidadeService;
    private final CadastroGeralIsencaoRepository cadastroGeralIsencaoRepository;

    public GeraDocumentoService(EntidadeTributacaoService entidadeTributacaoService,
                                DocumentoTipoService documentoTipoService,
                                ContextService contextService,
                                CalculaValidadeDocumentoService calculaValidadeDocumentoService,
                                DocumentoFinalidadeService documentoFinalidadeService,
                                CadastroGeralIsencaoRepository cadastroGeralIsencaoRepository) {
        this.entidadeTributacaoService = entidadeTributacaoService;
        this.documentoTipoService = documentoTipoService;
        this.contextService = contextService;
        this.calculaValidadeDocumentoService = calculaValidadeDocumentoService;
        this.documentoFinalidadeService = documentoFinalidadeService;
        this.cadastroGeralIsencaoRepository = cadastroGeralIsencaoRepository;
    }

    /**
     * Returns a new, unpersisted Documento in open situation. Validation failures surface as
     * EloValidationException or, from Spring's Assert, IllegalArgumentException.
     */
    public Documento getDocumentoAndValida(GeracaoDocumentoDTO geracaoDocumentoDto) {
        DocumentoTipo tipoDocumento = documentoTipoService.findById(geracaoDocumentoDto.getIdTipoDocumento());

        // A blank or whitespace-only user in the request is replaced by the current user from
        // UsuarioUtils.
        String usuarioAise = geracaoDocumentoDto.getUsuario();

        if (StringUtils.isBlank(usuarioAise)) {
            usuarioAise = UsuarioUtils.getUsuarioAise();
        }

        // The type lookup happens before this check, so a missing type is reported by this
        // assertion, provided findById returns null rather than throwing.
        Assert.notNull(tipoDocumento, "Necessário informar o tipo documento.");
        Assert.notNull(tipoDocumento.getRelatorio(), String.format("Tipo de documento \"%s\" não possui relatório configurado.", tipoDocumento.getDescricao()));

        // The process requirement depends on the document type. Only the process id is checked,
        // not its fiscal year.
        if (tipoDocumento.getExigeProcesso() && Objects.isNull(geracaoDocumentoDto.getIdProcesso())) {
            throw new EloValidationException("Necessário informar o processo.");
        }
        // At least one of person or registration is required, and both may be given.
        if (Objects.isNull(geracaoDocumentoDto.getPessoa()) && Objects.isNull(geracaoDocumentoDto.getCadastroGeral())) {
            throw new EloValidationException("Necessário informar contribuinte ou cadastro geral.");
        }

        Long entidade = contextService.getEntidadePrincipal();
        Long exercicio = contextService.getExercicioAtual();

        Documento documento = new Documento();
        documento.setEntidade(entidade);
        documento.setExercicio(exercicio);
        documento.setTipoDocumento(tipoDocumento.getId());
        documento.setDocumentoTipo(tipoDocumento);
        documento.setDataEmissao(LocalDate.now());
        // The request date is set equal to the emission date, which is today.
        documento.setDataSolicitacao(documento.getDataEmissao());
        documento.setUsuario(usuarioAise);
        documento.setRequerente(geracaoDocumentoDto.getRequerenteNome());
        documento.setCpfRequerente(geracaoDocumentoDto.getRequerenteCpfCnpj());
        documento.setTipoPessoaRequerente(geracaoDocumentoDto.getTipoPessoaRequerente());
        documento.setIdProcesso(geracaoDocumentoDto.getIdProcesso());
        documento.setExercicioProcesso(geracaoDocumentoDto.getExercicioProcesso());
        documento.setObservacao(geracaoDocumentoDto.getObservacao());
        documento.setWeb(geracaoDocumentoDto.getWeb());
        documento.setCertidaoEspecial(geracaoDocumentoDto.getCertidaoEspecial());
        documento.setIdSequenciaItbi(geracaoDocumentoDto.getIdSequenciaItbi());
        Optional.ofNullable(geracaoDocumentoDto.getPessoa()).ifPresent(pessoa -> {
            documento.setPessoa(pessoa);
            documento.setCnpjCpf(pessoa.getCnpjCpf());
        });
        // This block runs after the person block, so when both are given the registration's person
        // and CPF/CNPJ replace the ones from the request.
        Optional.ofNullable(geracaoDocumentoDto.getCadastroGeral()).ifPresent(cadastro -> {
            documento.setCadastroGeral(cadastro);
            documento.setTipoCadastro(cadastro.getTipoCadastro());
            documento.setCodigoCadastroGeral(cadastro.getCadastroGeral());
            documento.setPessoa(cadastro.getPessoa());
            documento.setCnpjCpf(cadastro.getPessoa().getCnpjCpf());
        });
        documento.setSituacao(SituacaoDocumento.aberto());
        documento.setEntidadeTributacao(entidadeTributacaoService.findByEntidadeIdAndExercicio(entidade, exercicio));

        // A purpose is optional. When given, it is looked up together with the document type, and
        // its sequence is copied onto the document.
        if (Objects.nonNull(geracaoDocumentoDto.getIdFinalidade())) {
            DocumentoFinalidade documentoFinalidade = documentoFinalidadeService.findByIdAndTipoDocumento(geracaoDocumentoDto.getIdFinalidade(), tipoDocumento);
            documento.setDocumentoFinalidade(documentoFinalidade);
            documento.setSequenciaFinalidade(documentoFinalidade.getSequencia());
        }

        // Validity is computed after the purpose step, so a null purpose is passed on when none
        // was requested.
        documento.setDataValidade(calculaValidadeDocumentoService.calculaDataValidade(tipoDocumento, documento.getDocumentoFinalidade()));

        return documento;
    }
}
