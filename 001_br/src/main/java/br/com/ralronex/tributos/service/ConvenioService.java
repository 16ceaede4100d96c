/*
 * Handles CRUD for Convenio records, adding checks and reference reloads in the beforeSave hook.
 * Before each save the account and file-model references are replaced by repository lookups by id,
 * then the carteira and online-boleto rules are checked; only after both checks pass does the
 * parent hook run. Two lookups pass straight through to the repository.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.ModeloArquivo;
import br.com.ralronex.tributos.domain.TipoCodigoBarras;
import br.com.ralronex.tributos.dto.ConvenioDTO;
import br.com.ralronex.tributos.repository.ContaBancariaRepository;
import br.com.ralronex.tributos.repository.ConvenioRepository;
import br.com.ralronex.tributos.repository.ModeloArquivoRepository;
import br.com.ralronex.tributos.service.exception.ConvenioNaoSuportaRegistroOnlineException;

import java.util.Arrays;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class ConvenioService extends CrudService<Convenio, Long> {

    private final ContaBancariaRepository contaBancariaRepository;
    private final ModeloArquivoRepository modeloArquivoRepository;
    private final ConvenioRepository convenioRepository;

    public ConvenioService(ContaBancariaRepository contaBancariaRepository,
                           ModeloArquivoRepository modeloArquivoRepository, ConvenioRepository convenioRepository) {
        this.contaBancariaRepository = contaBancariaRepository;
        this.modeloArquivoRepository = modeloArquivoRepository;
        this.convenioRepository = convenioRepository;
    }

    public List<ConvenioDTO> findByEntidadeAndDescricao(Long entidade, String descricao) {
        return this.convenioRepository.findByEntidadeAndDescricao(entidade, descricao);
    }

    /**
     * Valida se o banco do convenio suporta o registro online de boletos.
     *
     * @param convenio convenio a ser salvo
     */
    private void validateRegistraBoletoOnline(Convenio convenio){

        // Without a bank or without a value for the flag, the rule is skipped.
        if (convenio.getBanco() == null || convenio.getRegistraBoletoOnline() == null){
            return;
        }

        // Online registration is allowed only for these five bank codes.
        List<Long> bancos = Arrays.asList(Banco.CODIGO_BANCO_BRASIL, Banco.CODIGO_BRADESCO,
                Banco.CODIGO_CAIXA_ECONOMICA, Banco.CODIGO_SICREDI, Banco.CODIGO_CRESOL);

        // Throws only when the flag is true and the bank id is not listed; a false flag passes for
        // any bank.
        if (convenio.getRegistraBoletoOnline()
                && !bancos.contains(convenio.getBanco().getId())){

            throw new ConvenioNaoSuportaRegistroOnlineException();
        }

    }

    /**
     * Only the BB 7-position barcode type needs a carteira; a missing carteira throws
     * IllegalArgumentException, and a null barcode type skips the check.
     */
    private void validateCarteira(Convenio convenio){

        TipoCodigoBarras tipoCodigoBarras = convenio.getTipoCodigoBarras();

        if (tipoCodigoBarras == null){
            return;
        }

        if (tipoCodigoBarras.equals(TipoCodigoBarras.BOLETO_BANCARIO_BB_CONVENIO_7_POSICOES)){
            if (convenio.getCarteira() == null){
                throw new IllegalArgumentException("A carteira é obrigatória para este tipo de código de barras.");
            }
        }
    }

    /**
     * Replaces the account reference with the one the repository loads by id, but only when both
     * the reference and its id are set.
     */
    private void reloadContaBancaria(Convenio convenio) {
        if (convenio.getContaBancaria() != null && convenio.getContaBancaria().getId() != null){
            convenio.setContaBancaria(this.contaBancariaRepository.findOne(convenio.getContaBancaria().getId()));
        }
    }

    /**
     * The sending and return file models are reloaded separately, each only when it and its id are
     * set.
     */
    private void reloadModelosArquivos(Convenio convenio) {

        if (convenio.getModeloArquivoEnvio() != null && convenio.getModeloArquivoEnvio().getId() != null) {
            convenio.setModeloArquivoEnvio(this.modeloArquivoRepository.findOne(convenio.getModeloArquivoEnvio().getId()));
        }

        if (convenio.getModeloArquivoRetorno() != null && convenio.getModeloArquivoRetorno().getId() != null) {
            convenio.setModeloArquivoRetorno(this.modeloArquivoRepository.findOne(convenio.getModeloArquivoRetorno().getId()));
        }
    }

    @Override
    protected void beforeSave(Convenio entity, Authentication authentication) {
        // Reloading runs before validation, then the parent hook runs last, only after both checks
        // have passed.
        this.reloadContaBancaria(entity);
        this.reloadModelosArquivos(entity);
        this.validateCarteira(entity);
        this.validateRegistraBoletoOnline(entity);
        super.beforeSave(entity, authentication);
    }

    public Convenio findByEntidadeAndNumeroConvenioAndBancoId(Long entidade, String numeroConvenio, Long idBanco) {
        return this.convenioRepository.findByEntidadeAndNumeroConvenioAndBancoId(entidade, numeroConvenio, idBanco);
    }
}
