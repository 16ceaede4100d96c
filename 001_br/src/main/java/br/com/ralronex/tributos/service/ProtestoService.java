/*
 * Serves protest records (Protesto) for tax debts: paged and RSQL queries, the next protest
 * number, blocking changes to protested debt installments, fetching term files from tenant file
 * storage, checking a remittance before sending, and cancelling. The blocking checks read the
 * block-days parameter from ParametroGeralService, load the linked Protesto through
 * ProtestoRepository and throw EloValidationException once the protest's emission date plus that
 * many days falls before today. Both file methods build the key "oxy_tributos/" plus the protest's
 * term id under the current tenant and call the client from resolveArquivoClient. Cancelling saves
 * the cancelled protest and then unlinks every installment that pointed to it.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.arquivos.client.ArquivoClient;
import br.com.ralronex.arquivos.domain.request.ArquivoDownloadRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoFindRequest;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.rsql.RsqlSpecification;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.tributos.domain.BoletoDebito;
import br.com.ralronex.tributos.domain.BoletoDebitoID;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.dto.EnvioProtestoRemessaDTO;
import br.com.ralronex.tributos.dto.LoteBatchInstanceDTO;
import br.com.ralronex.tributos.dto.ProtestoDTO;
import br.com.ralronex.tributos.enums.SituacaoProtesto;
import br.com.ralronex.tributos.repository.DebitoParcelaRepository;
import br.com.ralronex.tributos.repository.JobLoteProtestoRepository;
import br.com.ralronex.tributos.repository.ProtestoRepository;
import br.com.ralronex.tributos.service.resolvers.ResolversHandler;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class ProtestoService extends CrudService<Protesto, Long> {

    private final ProtestoRepository protestoRepository;
    private final EntityManager em;
    private JobLoteProtestoRepository jobLoteProtestoRepository;
    private final ResolversHandler resolversHandler;
    private final ParametroGeralService parametroGeralService;
    private final DebitoParcelaRepository debitoParcelaRepository;

    public void saveAll(List<Protesto> protestos) {
        protestoRepository.saveAll(protestos);
    }

    /**
     * When the repository returns null for the exercise, numbering starts at 1.
     */
    public Long findNextProtesto(Long exercicio) {
        Long numeroProtesto = protestoRepository.findNextProtesto(exercicio);
        return Optional.ofNullable(numeroProtesto).orElse(1L);
    }

    public Optional<Protesto> findByDocumento(Documento documento) {
        return protestoRepository.findByDocumento(documento);
    }

    public Page<ProtestoDTO> getProtestos(Optional<String> search, Pageable pageable) {
        // A present search string is parsed as an RSQL filter over Protesto; an empty Optional
        // pages through all records unfiltered.
        Page<Protesto> result = search.isPresent() ? protestoRepository.findAll(new RsqlSpecification(em, search.get(), Optional.empty()), pageable) : protestoRepository.findAll(pageable);
        return result.map(ProtestoDTO::from);
    }

    /**
     * A null list is ignored. Each boleto's composite id leads to its DebitoParcelaTributo and
     * then its DebitoParcela, which goes through the single-installment check, so the parameter is
     * read once per element.
     */
    public void validaDebitoProtestado(List<BoletoDebito> boletoDebitos) {
        if (Objects.isNull(boletoDebitos)) return;

        boletoDebitos.stream()
                .map(BoletoDebito::getId)
                .map(BoletoDebitoID::getDebitoParcelaTributo)
                .map(DebitoParcelaTributo::getDebitoParcela)
                .forEach(this::validaDebitoProtestado);

    }

    public void validaDebitosProtestados(List<DebitoParcela> debitoParcelas) {
        if (Objects.isNull(debitoParcelas)) return;

        debitoParcelas.forEach(this::validaDebitoProtestado);
    }

    /**
     * Returns without error when the block-days parameter is unset, the installment is null, has
     * no protest id, is not open, or its protest id matches no record; it throws only for a
     * protest that is protestado and whose block period has passed.
     */
    public void validaDebitoProtestado(DebitoParcela debitoParcela) {
        final Integer diasBloqueioDebitoProtesto = parametroGeralService.getParamValueAsInteger(ParametroGeralEnum.DIAS_BLOQ_DEB_PROTESTO, ModuloEnum.MODULO_TRIBUTARIO.getValue());
        if (Objects.isNull(diasBloqueioDebitoProtesto)) return;

        if (Objects.isNull(debitoParcela) || Objects.isNull(debitoParcela.getIdProtesto()) || !debitoParcela.getSituacaoDebito().isAberto()) {
            return;
        }

        Optional<Protesto> protesto = protestoRepository.findById(debitoParcela.getIdProtesto());
        if (protesto.isEmpty()) {
            return;
        }

        if (protesto.get().isProtestado()) {
            final LocalDate dataEmissaoProtesto = protesto.get().getDataEmissao();
            // Example with a parameter of 5: emitted 10 days ago, emission plus 5 is before today,
            // so it throws; emitted exactly 5 days ago, the sum equals today, isBefore is false
            // and the installment may still be moved.
            if (dataEmissaoProtesto.plusDays(diasBloqueioDebitoProtesto).isBefore(LocalDate.now())) {
                throw new EloValidationException(String.format("O débito do exercício: %d, guia: %d, sub: %d, parc: %d do cadastro %d-%d foi protestado no dia %s e não pode ser movimentado.",
                        debitoParcela.getId().getExercicio(), debitoParcela.getId().getDivida(),
                        debitoParcela.getId().getSubDivida(), debitoParcela.getId().getParcela(),
                        debitoParcela.getId().getTipoCadastro(), debitoParcela.getId().getCadastroGeral(),
                        dataEmissaoProtesto.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
            }
        }
    }

    /**
     * Batch form of the single check. It reads the parameter once and loads all linked protests in
     * one findByIdIn query instead of one lookup per installment.
     */
    public void validaDebitoProtestadoList(List<DebitoParcela> debitoParcelaList) {
        final Integer diasBloqueioDebitoProtesto = parametroGeralService.getParamValueAsInteger(ParametroGeralEnum.DIAS_BLOQ_DEB_PROTESTO, ModuloEnum.MODULO_TRIBUTARIO.getValue());
        if (Objects.isNull(diasBloqueioDebitoProtesto) || Objects.isNull(debitoParcelaList) || debitoParcelaList.isEmpty()) {
            return;
        }

        // Keeps only open installments that carry a protest id; the rest can never be blocked.
        List<DebitoParcela> filteredDebitoParcelaList = debitoParcelaList.stream()
                .filter(debitoParcela -> Objects.nonNull(debitoParcela.getIdProtesto())
                        && debitoParcela.getSituacaoDebito().isAberto())
                .collect(Collectors.toList());
        if (filteredDebitoParcelaList.isEmpty()) {
            return;
        }

        // Collecting into a Set removes repeated protest ids, so a protest shared by several
        // installments is queried once.
        Set<Long> idsProtestos = filteredDebitoParcelaList.stream().map(DebitoParcela::getIdProtesto).collect(Collectors.toSet());
        List<Protesto> protestos = protestoRepository.findByIdIn(idsProtestos);

        if (Objects.isNull(protestos) || protestos.isEmpty()) {
            return;
        }

        // The first installment found under the first expired protest, in the order the repository
        // returns them, raises the exception and ends the check.
        protestos.forEach(protesto -> {
            if (protesto.isProtestado()) {
                LocalDate dataEmissaoProtesto = protesto.getDataEmissao();
                if (dataEmissaoProtesto.plusDays(diasBloqueioDebitoProtesto).isBefore(LocalDate.now())) {
                    filteredDebitoParcelaList.forEach(debitoParcela -> {
                        // Long.equals compares the ids by value, which == would not do reliably
                        // for boxed values.
                        if (debitoParcela.getIdProtesto().equals(protesto.getId())) {
                            throw new EloValidationException(String.format("O débito do exercício: %d, guia: %d, sub: %d, parc: %d do cadastro %d-%d foi protestado no dia %s e não pode ser movimentado.",
                                    debitoParcela.getId().getExercicio(), debitoParcela.getId().getDivida(),
                                    debitoParcela.getId().getSubDivida(), debitoParcela.getId().getParcela(),
                                    debitoParcela.getId().getTipoCadastro(), debitoParcela.getId().getCadastroGeral(),
                                    dataEmissaoProtesto.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
                        }
                    });

                }
            }
        });

    }


    public Page<LoteBatchInstanceDTO> getLoteProtestos(Optional<String> search, Pageable pageable) {
        return jobLoteProtestoRepository.getLoteProtestos(search, pageable);
    }

    /**
     * Pages the protests linked to the given batch job execution and maps each to a ProtestoDTO.
     */
    public Page<ProtestoDTO> findProtestosByLote(Long idLote, Pageable pageable) {
        Page<Protesto> result = protestoRepository.findByBatchJobExecutionId(idLote, pageable);
        return result.map(ProtestoDTO::from);
    }

    /**
     * Throws when no job matches; otherwise the first row returned is used.
     */
    public LoteBatchInstanceDTO findLoteProtestosByIdJob(Long idLote) {
        List<LoteBatchInstanceDTO> loteBatchInstanceDTOS = jobLoteProtestoRepository.getLoteProtestosByIdJob(idLote);
        if (loteBatchInstanceDTOS.isEmpty()) {
            throw new EloValidationException("Não encontrado Job com o ID informado.");
        }
        return loteBatchInstanceDTOS.stream().findFirst().get();
    }

    /**
     * Returns a signed GET URL for the protest's term file. Any exception from the lookup,
     * building the key or generating the URL becomes one generic validation message, and its cause
     * is dropped.
     */
    public String getUrlArquivoAgrupadoProtesto(Long idProtesto) {
        try {
            Protesto protesto = protestoRepository.findOne(idProtesto);

            ArquivoDownloadRequest arquivoDownloadRequest =
                    ArquivoDownloadRequest.create(Tenant.create(TenantContextHolder.getCurrentTenantId()), "oxy_tributos/" + protesto.getIdTermoProtestoS3());

            return resolveArquivoClient().gerarUrlParaGet(arquivoDownloadRequest).getUrlAssinada();
        } catch (Exception exception) {
            throw new EloValidationException("Falha ao fazer o download no arquivo.");
        }
    }

    /**
     * Rejects an empty id list. Ids that match no record are skipped silently, because only the
     * loaded protests are checked.
     */
    public void validateProtestosParaEnvio(EnvioProtestoRemessaDTO envioProtestoRemessaDTO) {
        if (envioProtestoRemessaDTO.getIdsProtesto().isEmpty()) {
            throw new EloValidationException("Não está sendo enviado nenhum ID de protesto para gerar a remessa.");
        }
        List<Protesto> protestos = protestoRepository.findByIdIn(envioProtestoRemessaDTO.getIdsProtesto());
        protestos.forEach(protesto -> {
            // A protest without a stored term document cannot be sent.
            if (Objects.isNull(protesto.getIdTermoProtestoS3())) {
                throw new EloValidationException(String.format("É necessário gerar o documento para o protesto %d/%d antes de enviar para o CRA.", protesto.getProtesto(), protesto.getExercicio()));
            }
            // GERADO is treated here as already sent, so such a protest is rejected.
            if (SituacaoProtesto.GERADO.equals(protesto.getSituacao())) {
                throw new EloValidationException(String.format("O protesto %d/%d já foi enviado para o CRA.", protesto.getProtesto(), protesto.getExercicio()));
            }
        });
    }

    /**
     * Reads the whole term file into memory; try-with-resources closes the stream even when
     * reading fails.
     */
    public byte[] findTermoProtestoS3(Protesto protesto) {
        ArquivoFindRequest arquivoFindRequest = ArquivoFindRequest.create(Tenant.create(TenantContextHolder.getCurrentTenantId()), "oxy_tributos/" + protesto.getIdTermoProtestoS3());
        try (InputStream content = resolveArquivoClient()
                    .buscarArquivo(arquivoFindRequest)
                    .orElseThrow(() -> new EloValidationException(
                            String.format("Não foi possível encontrar o termo para o protesto com número %s da entidade %s no exercício de %s," +
                                    " verifique se foi gerado o termo para esse protesto.",
                                    protesto.getProtesto(), protesto.getEntidade(), protesto.getExercicio())))
                    .getContent()) {
            return content.readAllBytes();
        } catch (Exception e) {
            throw new EloValidationException("Erro ao buscar termo de protesto. " + e.getMessage());
        }
    }

    /**
     * Runs in one transaction, so saving the cancelled protest and clearing the installment links
     * are committed together. Only a protest whose situation is still null can be cancelled.
     */
    @Transactional
    public void cancelarProtesto(Long idProtesto) {
        Protesto protesto = protestoRepository.findById(idProtesto)
                .orElseThrow(() -> new EloValidationException(String.format("Protesto com id %d não encontrado.", idProtesto)));
        if (Objects.nonNull(protesto.getSituacao())) {
            throw new EloValidationException(String.format("Não é possível cancelar o protesto na situação %s", protesto.getSituacao().getDescricao()));
        }
        protestoRepository.save(protesto.cancelar());
        // Clearing idProtesto releases these installments from the blocking checks, which return
        // early when no protest id is set.
        debitoParcelaRepository.findByIdProtesto(idProtesto).forEach(parcela -> {
            parcela.setIdProtesto(null);
            debitoParcelaRepository.save(parcela);
        });
    }

    /**
     * Both file methods get their storage client from this single method, which returns
     * getArquivoClientMinio from ResolversHandler.
     */
    private ArquivoClient resolveArquivoClient() {
        return resolversHandler.getArquivoClientMinio();
    }
}
