package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.TipoArquivoRetornoPagamento;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.domain.tipomensagem.ClassificacaoTipoMensagem;
import br.com.ralronex.tributos.dto.BaixaAutomaticaCadastroDTO;
import br.com.ralronex.tributos.dto.TotalizadoresBaixaAutomaticaDTO;
import br.com.ralronex.tributos.dto.pagamento.BaixaAutomaticaDetalheDTO;
import br.com.ralronex.tributos.dto.pagamento.QuantidadeInconsistenciaLoteDTO;
import br.com.ralronex.tributos.repository.BaixaAutomaticaDetalheRepository;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Linhas (sequências) dos lotes de baixa automática de pagamentos.
 */
@Service
public class BaixaAutomaticaDetalheService extends CrudService<BaixaAutomaticaDetalhe, BaixaAutomaticaDetalheId> {

    /**
     * No arquivo do Super Simples o documento pago ocupa as posições 462 a 478 do detalhe.
     */
    private static final int INICIO_IDENTIFICADOR_SUPER_SIMPLES = 462;
    private static final int TAMANHO_IDENTIFICADOR_SUPER_SIMPLES = 17;

    /**
     * Situações de uma sequência que não passa na verificação.
     */
    private static final Set<ClassificacaoTipoMensagem> SITUACOES_INCONSISTENTES = EnumSet.of(ClassificacaoTipoMensagem.ERRO);

    /**
     * Situações finais de uma sequência já baixada (paga, levada a crédito do contribuinte ou
     * encerrada como ocorrência).
     */
    private static final Set<ClassificacaoTipoMensagem> SITUACOES_BAIXADAS = EnumSet.of(
            ClassificacaoTipoMensagem.PAGO,
            ClassificacaoTipoMensagem.CREDITO_CONTRIBUINTE,
            ClassificacaoTipoMensagem.CREDITO_CONCEDIDO,
            ClassificacaoTipoMensagem.OCORRENCIA);

    private final BaixaAutomaticaDetalheRepository baixaAutomaticaDetalheRepository;
    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;

    public BaixaAutomaticaDetalheService(BaixaAutomaticaDetalheRepository baixaAutomaticaDetalheRepository,
                                         ParametroEntidadeExercicioService parametroEntidadeExercicioService) {
        this.baixaAutomaticaDetalheRepository = baixaAutomaticaDetalheRepository;
        this.parametroEntidadeExercicioService = parametroEntidadeExercicioService;
    }

    public List<BaixaAutomaticaDetalhe> findByPagamentoLote(PagamentoLote pagamentoLote) {
        return baixaAutomaticaDetalheRepository.findByPagamentoLote(pagamentoLote);
    }

    public Page<BaixaAutomaticaDetalheDTO> findAllBaixaAutomaticaDetalhes(Optional<String> search, Pageable pageable) {
        return findByRsql(search.orElse(null), pageable).map(BaixaAutomaticaDetalheDTO::of);
    }

    public TotalizadoresBaixaAutomaticaDTO getTotalizadoresLote(PagamentoLoteId pagamentoLoteId) {
        return TotalizadoresBaixaAutomaticaDTO.from(baixaAutomaticaDetalheRepository.findByLote(
                pagamentoLoteId.getEntidade(), pagamentoLoteId.getExercicio(), pagamentoLoteId.getLote()));
    }

    /**
     * Total de sequências do lote e quantas delas estão com erro.
     */
    public QuantidadeInconsistenciaLoteDTO countInconsistenciasLote(Long entidade, Long exercicio, Long lote) {
        return new QuantidadeInconsistenciaLoteDTO(
                baixaAutomaticaDetalheRepository.countByLote(entidade, exercicio, lote),
                baixaAutomaticaDetalheRepository.countByLoteAndSituacaoIn(entidade, exercicio, lote, SITUACOES_INCONSISTENTES));
    }

    /**
     * A maior sequência do lote; 0 num lote ainda sem sequências.
     */
    public Long getUltimaSequenciaLote(PagamentoLoteId pagamentoLoteId) {
        return Optional.ofNullable(baixaAutomaticaDetalheRepository.findMaxSequenciaArquivo(
                        pagamentoLoteId.getEntidade(), pagamentoLoteId.getExercicio(), pagamentoLoteId.getLote()))
                .orElse(0L);
    }

    /**
     * Verdadeiro quando o lote tem sequências e todas estão numa situação final de baixa.
     */
    public Boolean todasSequenciasBaixadas(PagamentoLoteId pagamentoLoteId) {
        Long total = baixaAutomaticaDetalheRepository.countByLote(
                pagamentoLoteId.getEntidade(), pagamentoLoteId.getExercicio(), pagamentoLoteId.getLote());
        Long baixadas = baixaAutomaticaDetalheRepository.countByLoteAndSituacaoIn(
                pagamentoLoteId.getEntidade(), pagamentoLoteId.getExercicio(), pagamentoLoteId.getLote(), SITUACOES_BAIXADAS);
        return total > 0 && total.equals(baixadas);
    }

    public Boolean existsByBoleto(Bloqueto boleto) {
        return baixaAutomaticaDetalheRepository.existsByBoleto(boleto);
    }

    /**
     * O boleto já gerado para o mesmo documento do Super Simples (identificado pelo trecho fixo do
     * detalhe) numa baixa anterior.
     */
    public Optional<Bloqueto> getBoletoPagoSuperSimples(String identificador) {
        if (StringUtils.isBlank(identificador)) {
            return Optional.empty();
        }
        return baixaAutomaticaDetalheRepository.findBoletosByIdentificadorDetalhe(TipoArquivoRetornoPagamento.SUPER_SIMPLES,
                        INICIO_IDENTIFICADOR_SUPER_SIMPLES, TAMANHO_IDENTIFICADOR_SUPER_SIMPLES, identificador, PageRequest.of(0, 1))
                .stream()
                .findFirst();
    }

    /**
     * O cadastro do contribuinte de uma linha do SIAFI, pelo CPF/CNPJ que ela traz: um cadastro
     * mobiliário ou, com o parâmetro de busca de avulsos do SIAFI ligado, um cadastro avulso.
     */
    public BaixaAutomaticaCadastroDTO findCadastroSiafi(String cnpjCpf) {
        List<TipoCadastro> tipos = new ArrayList<>(List.of(TipoCadastro.MOBILIARIO));
        boolean buscaAvulso = parametroEntidadeExercicioService
                .findByModuloAndParametro(ModuloEnum.MODULO_TRIBUTARIO, ParametroEntidadeExercicioEnum.BUSCA_AVULSO_SIAFI)
                .map(ParametroEntidadeExercicio::getValor)
                .map(SimNao.SIM.getSigla()::equalsIgnoreCase)
                .orElse(Boolean.FALSE);
        if (buscaAvulso) {
            tipos.add(TipoCadastro.AVULSO);
        }
        return findCadastroByCnpjCpf(cnpjCpf, tipos);
    }

    /**
     * O cadastro do contribuinte de uma linha do Super Simples, pelo CNPJ que ela traz: o cadastro
     * mobiliário ou, sem ele, um cadastro avulso.
     */
    public BaixaAutomaticaCadastroDTO findCadastroSuperSimples(String cnpjCpf) {
        return findCadastroByCnpjCpf(cnpjCpf, List.of(TipoCadastro.MOBILIARIO, TipoCadastro.AVULSO));
    }

    /**
     * O primeiro cadastro ativo da pessoa do CPF/CNPJ, na ordem dos tipos dados; null sem nenhum.
     */
    private BaixaAutomaticaCadastroDTO findCadastroByCnpjCpf(String cnpjCpf, List<TipoCadastro> tipos) {
        String somenteDigitos = StringUtils.getDigits(cnpjCpf);
        if (StringUtils.isEmpty(somenteDigitos)) {
            return null;
        }
        List<CadastroGeral> cadastros = getEm().createQuery("select c from CadastroGeral c join c.pessoa p "
                        + "where p.cnpjCpf in :cnpjCpf and c.tipoCadastro in :tipos and c.exclusaoLogica = false "
                        + "order by c.cadastroGeral", CadastroGeral.class)
                .setParameter("cnpjCpf", List.of(somenteDigitos, StringUtils.trim(cnpjCpf)))
                .setParameter("tipos", tipos)
                .getResultList();
        return tipos.stream()
                .flatMap(tipo -> cadastros.stream().filter(cadastro -> tipo.equals(cadastro.getTipoCadastro())))
                .findFirst()
                .map(cadastro -> new BaixaAutomaticaCadastroDTO(cadastro.getId(), cadastro.getTipoCadastro().getValue(), cadastro.getCadastroGeral()))
                .orElse(null);
    }
}
