/*
 * Turns a CDA simulation lot into issued certidões in one transaction. The lot must be in
 * SIMULACAO_GERADA and pass contributor revalidation. Parcelas reported invalid are dropped, along
 * with items left without any. Acréscimos are computed on the remaining items before each item is
 * turned into a Documento by GeraCertidaoDividaAtivaService. Each document is saved and linked
 * back to its item, and the lot is marked CERTIDAO_GERADA and saved.
 */
package br.com.ralronex.tributos.service.documento.cda;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoTipo;
import br.com.ralronex.tributos.domain.EntidadeTributacao;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.domain.documento.cda.LoteCda;
import br.com.ralronex.tributos.domain.documento.cda.SituacaoLoteCda;
import br.com.ralronex.tributos.domain.documento.cda.ValidacaoDadosContribuintesDTO;
import br.com.ralronex.tributos.dto.documento.cda.LoteCdaResumoDTO;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.DocumentoService;
import br.com.ralronex.tributos.service.DocumentoTipoService;
import br.com.ralronex.tributos.service.EntidadeTributacaoService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class GeraLoteCertidaoDividaAtivaService {
    private final ContextService contextService;
    private final DocumentoService documentoService;
    private final DocumentoTipoService documentoTipoService;
    private final EntidadeTributacaoService entidadeTributacaoService;
    private final LoteCdaService loteCdaService;

    private final LoteCdaItemPessoaService loteCdaItemPessoaService;
    private final GeraCertidaoDividaAtivaService geraCertidaoDividaAtivaService;

    GeraLoteCertidaoDividaAtivaService(ContextService contextService,
                                       DocumentoService documentoService,
                                       DocumentoTipoService documentoTipoService,
                                       EntidadeTributacaoService entidadeTributacaoService,
                                       LoteCdaService loteCdaService,
                                       LoteCdaItemPessoaService loteCdaItemPessoaService,
                                       GeraCertidaoDividaAtivaService geraCertidaoDividaAtivaService) {
        this.contextService = contextService;
        this.documentoService = documentoService;
        this.documentoTipoService = documentoTipoService;
        this.entidadeTributacaoService = entidadeTributacaoService;
        this.loteCdaService = loteCdaService;
        this.loteCdaItemPessoaService = loteCdaItemPessoaService;
        this.geraCertidaoDividaAtivaService = geraCertidaoDividaAtivaService;
    }

    /**
     * The same date, today, is used as the acréscimo reference date, every document's emission
     * date and the lot's generation date.
     */
    public LoteCdaResumoDTO gerarCertidoes(final Long idSimulacao) {
        LocalDate dataReferencia = LocalDate.now();

        final LoteCda loteSimulacao = loteCdaService.findOne(idSimulacao);

        // The lot moves to CERTIDAO_GERADA at the end of this method, so running it a second time
        // on the same lot is rejected here.
        if (!SituacaoLoteCda.SIMULACAO_GERADA.equals(loteSimulacao.getSituacao())) {
            throw new EloValidationException("O respectivo lote possui situação diferente de Simulação Gerada.");
        }

        // Contributor validation runs before the lot is modified, so an invalid lot is rejected
        // with its items untouched.
        validateDadosContribuintesInvalidos(loteSimulacao.getId());
        // The invalid parcela-tributo ids come back as BigDecimal and are turned into Long values
        // to match against each detail's parcela id. For example, with items A (parcelas 1, 2) and
        // B (parcela 3) and invalid ids {3}, item B loses its only detail and is removed below.
        final List<Long> debitosInvalidos = loteCdaService.getDebitoParcelaTributoInvalidoFromLoteCda(loteSimulacao.getId()).stream()
                .map(BigDecimal::longValue)
                .collect(Collectors.toList());

        // Descarta as parcelas inválidas e os itens que ficaram sem nenhuma parcela
        loteSimulacao.getItens().forEach(item -> item.getItemDetalhes().removeIf(itemDetalhe -> debitosInvalidos.contains(itemDetalhe.getParcelaTributo().getId())));
        loteSimulacao.getItens().removeIf(item -> item.getItemDetalhes().isEmpty());

        // Nothing is left to certify, which can happen when every parcela was reported invalid.
        if (loteSimulacao.getItens().isEmpty()) {
            throw new EloValidationException("Não foi encontrado nenhum débito para gerar uma certidão de dívida ativa, verifique se os débitos já estão inclusos em outras CDA's.");
        }

        // The exercise is the current one from the context, unlike the avulsa flow, which uses the
        // certidão year.
        final Long entidade = contextService.getEntidadePrincipal();
        final Long exercicio = contextService.getExercicioAtual();

        final EntidadeTributacao entidadeTributacao = entidadeTributacaoService.findByEntidadeIdAndExercicio(entidade, exercicio);
        final DocumentoTipo tipoDocumento = documentoTipoService.findById(TipoDocumentoEnum.CERTIDAO_DIVIDA_ATIVA.getCodigo());

        // Must come before document generation, because each document item copies the amounts
        // stored on the lot details.
        loteCdaService.calcularAcrescimosGeracaoCda(dataReferencia, loteSimulacao.getItens(), entidade);

        loteSimulacao.getItens()
                .forEach(item -> {
                    // Documents are saved one at a time, and the saved instance is stored on its
                    // lot item.
                    final Documento documento = geraCertidaoDividaAtivaService.gerarCertidaoDividaAtiva(item, entidade, exercicio, tipoDocumento, entidadeTributacao, dataReferencia);
                    item.setDocumento(documentoService.save(documento, null));
                });

        loteSimulacao.setSituacao(SituacaoLoteCda.CERTIDAO_GERADA);
        loteSimulacao.setDataGeracao(dataReferencia);
        loteSimulacao.setUsuarioGeracao(SecurityUtils.getUserAise());

        // The lot is saved with its new status and pruned items, and the summary is built from the
        // saved result.
        return LoteCdaResumoDTO.of(loteCdaService.save(loteSimulacao, null));
    }

    /**
     * Revalidates the lot's contributor data and throws with the collected messages when any of it
     * is invalid.
     */
    private void validateDadosContribuintesInvalidos(final Long idLote) {
        final ValidacaoDadosContribuintesDTO loteDadosContribuintes = loteCdaItemPessoaService.revalidarDadosContribuintes(idLote);
        if (!loteDadosContribuintes.isValid()) {
            throw new EloValidationException("O respectivo lote possui proprietários com os seguintes dados inválidos: " + loteDadosContribuintes.getInvalidMessage());
        }
    }
}
