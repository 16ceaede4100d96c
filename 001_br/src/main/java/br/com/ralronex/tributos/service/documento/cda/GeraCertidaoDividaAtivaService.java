/*
 * Builds certidão de dívida ativa Documento entities in two ways. gerarCertidaoDividaAtiva turns
 * one item of a CDA lot into a Documento by copying amounts already held on the lot details, and
 * leaves saving to the caller. gerarCertidaoDividaAtivaAvulsa handles a standalone request. It
 * expands each requested debit into generation rows, recalculates multa, juros and correção for
 * those rows at the reference date, builds a document whose items are keyed by certidão number and
 * year, and saves it. When a CDA with the same number and year is already stored, the new document
 * takes that record's id after documentoService.removeDividaAtivaPeticao runs on it.
 */
package br.com.ralronex.tributos.service.documento.cda;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtivaId;
import br.com.ralronex.tributos.domain.DocumentoPessoa;
import br.com.ralronex.tributos.domain.DocumentoTipo;
import br.com.ralronex.tributos.domain.EntidadeTributacao;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.Livro;
import br.com.ralronex.tributos.domain.LivroId;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.SituacaoDocumento;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItem;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemDetalhe;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemPessoa;
import br.com.ralronex.tributos.dto.CertidaoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DebitoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DebitoGeracaoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DividaDTO;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.repository.SequenceGeneratorRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.CadastroGeralService;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.DebitoService;
import br.com.ralronex.tributos.service.DividaService;
import br.com.ralronex.tributos.service.DocumentoService;
import br.com.ralronex.tributos.service.DocumentoTipoService;
import br.com.ralronex.tributos.service.EntidadeTributacaoService;
import br.com.ralronex.tributos.service.FormaPagamentoService;
import br.com.ralronex.tributos.service.PessoaService;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;
import br.com.ralronex.tributos.util.ListUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class GeraCertidaoDividaAtivaService {
    private final CadastroGeralService cadastroGeralService;
    private final EntityManager entityManager;
    private final ContextService contextService;
    private final EntidadeTributacaoService entidadeTributacaoService;
    private final DocumentoTipoService documentoTipoService;
    private final DebitoService debitoService;
    private final DividaService dividaService;
    private final PessoaService pessoaService;
    private final DocumentoService documentoService;
    private final CalculoAcrescimoService calculoAcrescimoService;
    private final FormaPagamentoService formaPagamentoService;
    private final SequenceGeneratorRepository sequenceGeneratorRepository;

    GeraCertidaoDividaAtivaService(CadastroGeralService cadastroGeralService,
                                          EntityManager entityManager,
                                          ContextService contextService,
                                          EntidadeTributacaoService entidadeTributacaoService,
                                          DocumentoTipoService documentoTipoService,
                                          DebitoService debitoService,
                                          DividaService dividaService,
                                          PessoaService pessoaService,
                                          DocumentoService documentoService,
                                          final CalculoAcrescimoService calculoAcrescimoService,
                                          final FormaPagamentoService formaPagamentoService,
                                          final SequenceGeneratorRepository sequenceGeneratorRepository) {
        this.cadastroGeralService = cadastroGeralService;
        this.entityManager = entityManager;
        this.contextService = contextService;
        this.entidadeTributacaoService = entidadeTributacaoService;
        this.documentoTipoService = documentoTipoService;
        this.debitoService = debitoService;
        this.dividaService = dividaService;
        this.pessoaService = pessoaService;
        this.documentoService = documentoService;
        this.calculoAcrescimoService = calculoAcrescimoService;
        this.formaPagamentoService = formaPagamentoService;
        this.sequenceGeneratorRepository = sequenceGeneratorRepository;
    }


    /**
     * Builds the document header from the lot item's cadastro geral and copies its persons, but
     * does not save it. The header pessoa is the cadastro's principal responsible, and the
     * CNPJ/CPF is read from it on the next line, so a null responsible ends in a
     * NullPointerException.
     */
    public Documento gerarCertidaoDividaAtiva(final LoteCdaItem loteCdaItem, final Long entidade, final Long exercicio, final DocumentoTipo documentoTipo, final EntidadeTributacao entidadeTributacao, final LocalDate dataEmissao) {
        final Documento documento = new Documento();
        documento.setEntidade(entidade);
        documento.setTipoDocumento(documentoTipo.getId());
        documento.setExercicio(exercicio);
        documento.setDocumentoTipo(documentoTipo);
        documento.setDataEmissao(dataEmissao);
        documento.setEntidadeTributacao(entidadeTributacao);
        documento.setTipoCadastro(loteCdaItem.getCadastroGeral().getTipoCadastro());
        documento.setCadastroGeral(loteCdaItem.getCadastroGeral());
        documento.setPessoa(cadastroGeralService.getResponsavelPrincipal(loteCdaItem.getCadastroGeral()));
        documento.setCnpjCpf(documento.getPessoa().getCnpjCpf());
        documento.setSituacao(SituacaoDocumento.aberto());
        documento.setUsuario(SecurityUtils.getUserAise());

        // Each lot detail becomes one dívida ativa item. Valor, multa, juros and correção are
        // copied as they are, so they must already have been calculated on the details before this
        // call.
        for (LoteCdaItemDetalhe item : loteCdaItem.getItemDetalhes()) {
            final DocumentoItemDividaAtiva itemDividaAtiva = new DocumentoItemDividaAtiva();
            final DebitoParcela debitoParcela = item.getParcelaTributo().getDebitoParcela();
            // getReference gives a Livro proxy without loading it. The key combines the document's
            // entidade with the parcela's livro exercise and number, and a missing book surfaces
            // only when the proxy is first used.
            itemDividaAtiva.setLivro(entityManager.getReference(Livro.class, LivroId.of(entidade, debitoParcela.getExercicioLivro(), debitoParcela.getLivro())));
            itemDividaAtiva.setNumeroInscricao(debitoParcela.getNumeroInscricao());
            itemDividaAtiva.setNumeroFolha(debitoParcela.getNumeroFolha());
            itemDividaAtiva.setTipoCadastro(item.getParcelaTributo().getTipoCadastro());
            itemDividaAtiva.setCadastroGeral(item.getParcelaTributo().getCadastroGeral());
            itemDividaAtiva.setExercicioDebito(item.getParcelaTributo().getExercicio());
            itemDividaAtiva.setTributo(item.getParcelaTributo().getTributo());
            itemDividaAtiva.setDivida(debitoParcela.getDebito().getDivida());
            itemDividaAtiva.setCodigoDivida(debitoParcela.getDebito().getDivida().getDivida());
            itemDividaAtiva.setSubDivida(item.getParcelaTributo().getSubDivida());
            itemDividaAtiva.setParcela(item.getParcelaTributo().getParcela());
            itemDividaAtiva.setValor(item.getValor());
            itemDividaAtiva.setValorMulta(item.getValorMulta());
            itemDividaAtiva.setValorJuros(item.getValorJuros());
            itemDividaAtiva.setValorCorrecao(item.getValorCorrecao());
            documento.getDocumentoItemDividaAtivas().add(itemDividaAtiva);
        }

        // Each person linked to the lot item becomes a DocumentoPessoa of this document.
        // Duplicates are not filtered here.
        loteCdaItem.getItemPessoas()
                .stream()
                .map(LoteCdaItemPessoa::getPessoa)
                .map(pessoa -> DocumentoPessoa.of(pessoa, documento))
                .forEach(documento.getDocumentoPessoas()::add);
        return documento;
    }


    /**
     * The entidade comes from the request context, and the cadastro geral comes from the first
     * requested debit. The document is built before the existence check, so it is built the same
     * way whether the CDA is new or replaces a stored one.
     */
    public Documento gerarCertidaoDividaAtivaAvulsa(final CertidaoDividaAtivaAvulsaDTO certidaoDividaAtivaAvulsa) {

        final Long entidade = contextService.getEntidadePrincipal();
        final CadastroGeral cadastroGeral = getCadastroGeralByCertidaoDividaAtivaAvulsa(certidaoDividaAtivaAvulsa);
        final var debitoGeracaoDividaAtivaAvulsas = new ArrayList<DebitoGeracaoDividaAtivaAvulsaDTO>();
        // One requested debit can expand into several generation rows. Rows are appended in
        // request order, and that order later feeds the item sequence numbers.
        for (final DebitoDividaAtivaAvulsaDTO debito : certidaoDividaAtivaAvulsa.getDebitos()) {
            debitoGeracaoDividaAtivaAvulsas.addAll(debitoService.findDebitogeracaoCDAAvulsa(debito, entidade));
        }
        final Documento documento = generateDocumentoDividaAtivaAvulsa(debitoGeracaoDividaAtivaAvulsas, entidade, cadastroGeral, certidaoDividaAtivaAvulsa.getDataReferencia(), certidaoDividaAtivaAvulsa.getNumeroCertidao(), certidaoDividaAtivaAvulsa.getAnoCertidao());

        // An existing CDA with the same number and year is replaced rather than duplicated.
        // Otherwise the new document is saved as is.
        if (documentoService.existsDocumentoCDA(certidaoDividaAtivaAvulsa.getNumeroCertidao(), certidaoDividaAtivaAvulsa.getAnoCertidao())) {
            return documentoService.save(substituirDocumento(certidaoDividaAtivaAvulsa, documento), null);
        }

        return documentoService.save(documento, null);
    }

    /**
     * Only the first debit is read for tipo cadastro and cadastro geral; later debits are not
     * consulted. An empty debit list fails with an EloValidationException at the first lookup.
     */
    private CadastroGeral getCadastroGeralByCertidaoDividaAtivaAvulsa(final CertidaoDividaAtivaAvulsaDTO certidaoDividaAtivaAvulsa) {
        final var tipoCadastro = TipoCadastro.fromValue(certidaoDividaAtivaAvulsa.getDebitos().stream().findFirst()
                .map(DebitoDividaAtivaAvulsaDTO::getTipoCadastro)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado tipo cadastro %s", certidaoDividaAtivaAvulsa.getDebitos().stream().findFirst()))));
        final var cadastro = certidaoDividaAtivaAvulsa.getDebitos().stream().findFirst().map(DebitoDividaAtivaAvulsaDTO::getCadastroGeral)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado cadastro geral %s", certidaoDividaAtivaAvulsa.getDebitos().stream().findFirst())));
        // Resolves the CadastroGeral entity from the two values, and throws if none matches.
        return cadastroGeralService.findByTipoCadastroAndCadastroGeral(tipoCadastro, cadastro)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado cadastroGeral com cadastro geral: %d e tipo cadastro: %d ", tipoCadastro.getValue(), cadastro)));
    }

    /**
     * Assembles the document for the avulsa flow. Entidade tributação is looked up by the certidão
     * year, not the current exercise. The DocumentoPessoa comes from the first row's pessoa, while
     * the header pessoa is the cadastro's principal responsible, so the two can differ. An empty
     * row list throws "Não foi encontrado pessoa".
     */
    private Documento generateDocumentoDividaAtivaAvulsa(final List<DebitoGeracaoDividaAtivaAvulsaDTO> debitoGeracaoDividaAtivaAvulsas,
                                                                               final Long entidade,
                                                                               final CadastroGeral cadastroGeral,
                                                                               final LocalDate dataReferencia,
                                                                               final Long numeroCertidao,
                                                                               final Long anoCertidao) {
        final EntidadeTributacao entidadeTributacao = entidadeTributacaoService.findByEntidadeIdAndExercicio(entidade, anoCertidao);
        final DocumentoTipo documentoTipo = documentoTipoService.findById(TipoDocumentoEnum.CERTIDAO_DIVIDA_ATIVA.getCodigo());
        final var idPessoa = debitoGeracaoDividaAtivaAvulsas.stream().findFirst()
                .map(DebitoGeracaoDividaAtivaAvulsaDTO::getPessoa)
                .orElseThrow(() -> new EloValidationException("Não foi encontrado pessoa"));
        final Pessoa responsavel = pessoaService.findById(idPessoa).orElseThrow(() -> new EloValidationException(String.format("Pessoa com id: %d não encontrado", idPessoa)));
        final Pessoa pessoa = cadastroGeralService.getResponsavelPrincipal(cadastroGeral);
        Documento documento = Documento.to(entidade, cadastroGeral, dataReferencia, numeroCertidao, anoCertidao, pessoa, entidadeTributacao, documentoTipo);

        // Must run before the items are built, since each item copies valor, multa, juros and
        // correção from its row.
        calcularAcrescimosGeracaoCda(dataReferencia, debitoGeracaoDividaAtivaAvulsas, entidade);

        // The counter from ListUtils.forEachWithCounter becomes sequenciaItem. Every item shares
        // the document's number, type, entidade and year in its composite id, so that counter is
        // what keeps the item ids apart.
        ListUtils.forEachWithCounter(debitoGeracaoDividaAtivaAvulsas, (index, item) -> {
            // The Divida is looked up with the row's own entidade and exercise and its guia de
            // recolhimento. A missing one throws and stops the whole generation.
            final var divida = dividaService.findByEntidadeAndExercicioAndDivida(item.getEntidade(), item.getExercicio(), item.getGuiaRecolhimento())
                    .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado Dívida com entidade: %d, exercício: %d e guia recolhimento: %d", item.getEntidade(), item.getExercicio(), item.getGuiaRecolhimento())));
            // The book key uses the context entidade passed in, not the row's entidade used for
            // the Divida lookup just above.
            final var livro = entityManager.getReference(Livro.class, LivroId.of(entidade, item.getExercicioLivro(), item.getLivro()));
            final var documentoItemDividaAtivaId = new DocumentoItemDividaAtivaId();
            documentoItemDividaAtivaId.setDocumento(numeroCertidao);
            documentoItemDividaAtivaId.setTipoDocumento(documentoTipo.getId());
            documentoItemDividaAtivaId.setEntidade(entidade);
            documentoItemDividaAtivaId.setExercicio(anoCertidao);
            documentoItemDividaAtivaId.setSequenciaItem(index);
            final var itemDividaAtiva = DocumentoItemDividaAtiva.to(livro, item, divida, documentoItemDividaAtivaId);
            documento.getDocumentoItemDividaAtivas().add(itemDividaAtiva);
        });

        // Only one person is attached here: the responsible resolved from the first row.
        documento.getDocumentoPessoas().add(DocumentoPessoa.of(responsavel, documento));
        documento.setCadastroGeral(cadastroGeral);

        return documento;
    }

    /**
     * Recalculates the amounts of every row in place at dataReferencia, using the default forma de
     * pagamento. Each row is wrapped in a DividaDTO and an AcrescimoDTO, and calculaAcrescimos is
     * called. The four amounts are then read back from the AcrescimoDTO and overwrite the row's
     * values, which the item builder later copies.
     */
    private void calcularAcrescimosGeracaoCda(final LocalDate dataReferencia, final List<DebitoGeracaoDividaAtivaAvulsaDTO> itens, final Long entidade) {
        final FormaPagamento formaPagamento = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());

        itens.forEach(cda -> {
            var dividaDTO = new DividaDTO();
            dividaDTO.setDivida(cda.getGuiaRecolhimento());
            // The debt type is converted from the row's numeric guia type through
            // TipoDivida.fromValue.
            dividaDTO.setTipoDivida(TipoDivida.fromValue(cda.getTipoguiarecolhimento()));
            dividaDTO.setApelido(cda.getApelido());
            dividaDTO.setEntidade(cda.getEntidade());
            dividaDTO.setExercicio(cda.getExercicio());
            dividaDTO.setInativa(cda.getInativo());
            dividaDTO.setApelido(cda.getApelido());
            dividaDTO.setId(cda.getDividaId());

            AcrescimoDTO acrescimo = AcrescimoDTO.of(cda, formaPagamento.getId(), dividaDTO);
            acrescimo.setEntidade(entidade);
            acrescimo.setDataReferencia(dataReferencia);
            // Discount calculation is switched off, so the acréscimos are computed without any
            // desconto.
            acrescimo.setCalculaValorDesconto(Boolean.FALSE);

            calculoAcrescimoService.calculaAcrescimos(acrescimo, Optional.empty());
            cda.setValor(acrescimo.getValor());
            cda.setValorMulta(acrescimo.getValorMulta());
            cda.setValorJuros(acrescimo.getValorJuros());
            cda.setValorCorrecao(acrescimo.getValorCorrecao());
        });

    }

    /**
     * Finds the stored CDA by entidade, certidão year, document type and number, and runs
     * removeDividaAtivaPeticao on its id. It then gives the freshly built document that same id,
     * so the following save receives the existing id instead of none.
     */
    private Documento substituirDocumento(final CertidaoDividaAtivaAvulsaDTO certidaoDividaAtivaAvulsa, final Documento documento) {
        final var documentoEntity = documentoService.findDocumentoByEntidadeAndExercicioAndTipoDocumentoAndDocumento(documento.getEntidade(),
                certidaoDividaAtivaAvulsa.getAnoCertidao(), documento.getTipoDocumento(), certidaoDividaAtivaAvulsa.getNumeroCertidao());

        documentoService.removeDividaAtivaPeticao(documentoEntity.getId());
        documento.setId(documentoEntity.getId());

        return documento;
    }
}
