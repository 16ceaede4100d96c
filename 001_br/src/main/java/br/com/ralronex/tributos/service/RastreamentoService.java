/*
 * Builds the tax tracking view in two steps. First, owner rows come from RastreamentoRepository
 * and are grouped into one DTO per cadastro. Second, each cadastro gets its debits and its
 * certificate situation. A fresh Parametros object is created for each query. It reads the general
 * flags once, and those flags decide which extra row sources join the first step. Within one
 * query, a map from cadastro id to debit list is shared, so a cadastro reached more than once
 * loads its debits only once.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.RastreamentoCadastroDTO;
import br.com.ralronex.tributos.dto.RastreamentoDebitoDTO;
import br.com.ralronex.tributos.dto.RastreamentoProprietarioDTO;
import br.com.ralronex.tributos.repository.PessoaRepository;
import br.com.ralronex.tributos.repository.RastreamentoRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Rastreamento cadastral: os cadastros de um contribuinte (ou o cadastro informado), com os
 * responsáveis, os débitos e a situação de débitos de cada um para a certidão. Os parâmetros
 * gerais decidem se entram os cadastros avulsos, os devedores solidários, os sócios e a raiz do
 * CNPJ.
 */
@Service
public class RastreamentoService {

    private final RastreamentoRepository rastreamentoRepository;
    private final PessoaRepository pessoaRepository;
    private final ParametroGeralService parametroGeralService;

    public RastreamentoService(RastreamentoRepository rastreamentoRepository,
                               PessoaRepository pessoaRepository,
                               ParametroGeralService parametroGeralService) {
        this.rastreamentoRepository = rastreamentoRepository;
        this.pessoaRepository = pessoaRepository;
        this.parametroGeralService = parametroGeralService;
    }

    /**
     * O cadastro com os seus responsáveis; para cada responsável, os demais cadastros dele (um
     * nível), todos com a situação de débitos calculada.
     */
    public Set<RastreamentoCadastroDTO> porCadastro(Long idCadastro) {
        // Both objects live only for this call, so changes to the flags or to the debits show up
        // on the next query.
        Parametros parametros = new Parametros();
        Map<Long, List<RastreamentoDebitoDTO>> debitosPorCadastro = new HashMap<>();

        // Copied into a new ArrayList so the solidary-debtor rows can be appended below.
        List<RastreamentoProprietarioDTO> proprietarios = new ArrayList<>(
                rastreamentoRepository.loadRastreamentoPorCadastro(idCadastro, parametros.consideraAvulso));
        if (parametros.verificaDevedorSolidario) {
            proprietarios.addAll(rastreamentoRepository.loadRastreamentoDevedorSolidarioPorCadastro(idCadastro));
        }

        // Grouping runs after both row sources are merged, so solidary debtors become responsibles
        // of their cadastros.
        Set<RastreamentoCadastroDTO> cadastros = RastreamentoCadastroDTO.agruparPorCadastro(proprietarios);
        cadastros.forEach(cadastro -> {
            // Partners are added only to mobiliario cadastros. This happens before the loop over
            // responsibles, so partners also get their own linked cadastros.
            if (parametros.verificaSocio && TipoCadastro.MOBILIARIO.getValue().equals(cadastro.getTipoCadastro())) {
                cadastro.getProprietarios().addAll(rastreamentoRepository.buscaSocios(cadastro.getId()));
            }
            calculaSituacao(cadastro, parametros, debitosPorCadastro);
            // Expansion goes one level deep. The linked cadastros are searched by CPF/CNPJ, but
            // their own responsibles are not expanded further.
            cadastro.getProprietarios().forEach(proprietario ->
                    proprietario.setCadastrosVinculados(findCadastrosVinculados(proprietario, cadastro, parametros, debitosPorCadastro)));
        });
        return cadastros;
    }

    /**
     * Todos os cadastros do contribuinte (pelo CPF/CNPJ), com a situação de débitos de cada um.
     */
    public Set<RastreamentoCadastroDTO> porContribuinte(Long idPessoa) {
        // The search works by document, so an unknown person and a blank CPF/CNPJ both fail with a
        // validation error before any parameter is read. Unlike porCadastro, this method does not
        // expand linked cadastros.
        Pessoa pessoa = pessoaRepository.findById(idPessoa)
                .orElseThrow(() -> new EloValidationException(String.format("Contribuinte %d não encontrado.", idPessoa)));
        if (StringUtils.isBlank(pessoa.getCnpjCpf())) {
            throw new EloValidationException(String.format("O contribuinte %d não possui CPF/CNPJ.", idPessoa));
        }
        Parametros parametros = new Parametros();
        Map<Long, List<RastreamentoDebitoDTO>> debitosPorCadastro = new HashMap<>();

        Set<RastreamentoCadastroDTO> cadastros = findCadastrosPorCpfCnpj(pessoa.getCnpjCpf(), parametros);
        cadastros.forEach(cadastro -> calculaSituacao(cadastro, parametros, debitosPorCadastro));
        return cadastros;
    }

    private Set<RastreamentoCadastroDTO> findCadastrosPorCpfCnpj(String cpfCnpj, Parametros parametros) {
        // This same document search serves both the contribuinte query and each responsible found
        // in porCadastro.
        List<RastreamentoProprietarioDTO> proprietarios = new ArrayList<>(rastreamentoRepository.loadRastreamentoPorCpfCnpj(
                cpfCnpj, parametros.consideraAvulso, parametros.consideraCnpjRaiz));
        if (parametros.verificaDevedorSolidario) {
            proprietarios.addAll(rastreamentoRepository.loadRastreamentoDevedorSolidarioPorCpfCnpj(cpfCnpj, parametros.consideraCnpjRaiz));
        }
        Set<RastreamentoCadastroDTO> cadastros = RastreamentoCadastroDTO.agruparPorCadastro(proprietarios);
        // Partner cadastros enter as whole cadastros, not as responsibles. Duplicates merge only
        // if RastreamentoCadastroDTO equality treats them as equal.
        if (parametros.verificaSocio) {
            cadastros.addAll(rastreamentoRepository.loadRastreamentoCadastrosSocios(cpfCnpj, parametros.consideraCnpjRaiz, parametros.consideraAvulso));
        }
        return cadastros;
    }

    /**
     * Os outros cadastros do responsável, sem o cadastro de onde ele veio.
     */
    private List<RastreamentoCadastroDTO> findCadastrosVinculados(RastreamentoProprietarioDTO proprietario,
                                                                 RastreamentoCadastroDTO cadastroOrigem,
                                                                 Parametros parametros,
                                                                 Map<Long, List<RastreamentoDebitoDTO>> debitosPorCadastro) {
        // A responsible without a document returns an empty list and runs no query.
        if (StringUtils.isBlank(proprietario.getCpfCnpj())) {
            return new ArrayList<>();
        }
        // The filter runs before peek, so the situation is computed only for the cadastros that
        // are kept. The collect call is what makes peek run at all.
        return findCadastrosPorCpfCnpj(proprietario.getCpfCnpj(), parametros).stream()
                .filter(vinculado -> !Objects.equals(vinculado.getId(), cadastroOrigem.getId()))
                .peek(vinculado -> calculaSituacao(vinculado, parametros, debitosPorCadastro))
                .collect(Collectors.toList());
    }

    private void calculaSituacao(RastreamentoCadastroDTO cadastro, Parametros parametros,
                                 Map<Long, List<RastreamentoDebitoDTO>> debitosPorCadastro) {
        // computeIfAbsent loads debits only for ids not yet in the map. For example, if two
        // responsibles of cadastro 10 also own cadastro 20, the debits of 20 are loaded once and
        // the same list is set on both DTOs.
        cadastro.setDebitos(debitosPorCadastro.computeIfAbsent(cadastro.getId(), rastreamentoRepository::loadDebitosRastreamento));
        cadastro.calculaSituacaoDebitos(parametros.certidaoNegativaSemContrato, parametros.consideraContencioso);
    }

    /**
     * Os parâmetros gerais do rastreamento, lidos uma vez por consulta; ausentes valem como
     * desligados.
     */
    private final class Parametros {
        /**
         * These initializers run when Parametros is constructed, which reads six parameters of the
         * tax module in a row. It is an inner class so it can reach the outer
         * parametroGeralService.
         */
        private final boolean consideraAvulso = ligado(ParametroGeralEnum.CONSIDERA_AVULSO_RASTREAMENTO);
        private final boolean consideraCnpjRaiz = ligado(ParametroGeralEnum.CONSIDERA_CNPJ_RAIZ_RASTREAMENTO);
        private final boolean verificaSocio = ligado(ParametroGeralEnum.VERIFICA_SOCIO_RASTREAMENTO);
        private final boolean verificaDevedorSolidario = ligado(ParametroGeralEnum.VERIFICA_DEVEDOR_SOLIDARIO_CND);
        private final boolean certidaoNegativaSemContrato = ligado(ParametroGeralEnum.CERTIDAO_CND_QDO_SEM_CONTRATO);
        private final boolean consideraContencioso = ligado(ParametroGeralEnum.CONSIDERA_CONTENCIOSO_CND);

        private boolean ligado(ParametroGeralEnum parametro) {
            // Boolean.TRUE.equals treats a null result as false instead of throwing on unboxing.
            return Boolean.TRUE.equals(parametroGeralService.getParamValueAsBoolean(parametro));
        }
    }
}
