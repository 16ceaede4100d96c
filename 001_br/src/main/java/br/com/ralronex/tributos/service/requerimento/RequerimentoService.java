/*
 * Creates Requerimento records together with their debit and payment slip, and prints that slip.
 * gerar validates the DTO's references, saves the request, and attaches items, one installment and
 * observations. It then asks AiseDebitoService for a debit built from them, flushes, generates a
 * boleto for installment 1 of that debit, and saves the debit reference and boleto on the request.
 * Printing loads the request, refuses missing, paid or overdue slips, and picks a report layout
 * from the request type or from general parameters, falling back to the plain slip PDF. The order
 * matters: the debit is built from the saved request and its children, and the boleto from the
 * debit's id.
 */
package br.com.ralronex.tributos.service.requerimento;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoRequerimento;
import br.com.ralronex.tributos.domain.TipoRequerimentoItem;
import br.com.ralronex.tributos.domain.Tributo;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.domain.relatorio.RelatorioPK;
import br.com.ralronex.tributos.domain.relatorio.TipoRelatorio;
import br.com.ralronex.tributos.domain.requerimento.Requerimento;
import br.com.ralronex.tributos.domain.requerimento.RequerimentoId;
import br.com.ralronex.tributos.domain.requerimento.RequerimentoItem;
import br.com.ralronex.tributos.domain.requerimento.RequerimentoItemId;
import br.com.ralronex.tributos.domain.requerimento.RequerimentoObservacao;
import br.com.ralronex.tributos.domain.requerimento.RequerimentoParcela;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;
import br.com.ralronex.tributos.dto.GerarDebitoRequestDTO;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.dto.requerimento.RequerimentoDTO;
import br.com.ralronex.tributos.enums.TipoAcaoAtendimento;
import br.com.ralronex.tributos.repository.requerimento.RequerimentoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.AiseDebitoService;
import br.com.ralronex.tributos.service.CadastroGeralService;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.GeraBoletoService;
import br.com.ralronex.tributos.service.HistoricoAtendimentoService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.PessoaService;
import br.com.ralronex.tributos.service.TipoRequerimentoItemService;
import br.com.ralronex.tributos.service.TipoRequerimentoService;
import br.com.ralronex.tributos.service.TributoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;
import br.com.ralronex.tributos.util.LongUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class RequerimentoService extends CrudService<Requerimento, RequerimentoId> {

    private final CadastroGeralService cadastroGeralService;
    private final PessoaService pessoaService;
    private final TipoRequerimentoService tipoRequerimentoService;
    private final TipoRequerimentoItemService tipoRequerimentoItemService;
    private final TributoService tributoService;
    private final AiseDebitoService aiseDebitoService;
    private final GeraBoletoService geraBoletoService;
    private final RequerimentoRepository requerimentoRepository;
    private final ContextService contextService;
    private final AisePdfService aisePdfService;
    private final ParametroGeralService parametroGeralService;
    private final HistoricoAtendimentoService historicoAtendimentoService;

    public RequerimentoId gerar(final RequerimentoDTO requerimentoDTO) {

        // Each referenced record must exist. A missing requester, request type or register stops
        // generation with an EloValidationException before anything is saved.
        final Pessoa pessoaRequerente = pessoaService.findById(requerimentoDTO.getRequerente())
                .orElseThrow(() -> new EloValidationException("Requerente não encontrado"));

        final TipoRequerimento tipoRequerimento = tipoRequerimentoService.findById(requerimentoDTO.getTipoRequerimento())
                .orElseThrow(() -> new EloValidationException("Tipo do requerimento não encontrado"));

        final CadastroGeral cadastroGeral = cadastroGeralService
                .findByTipoCadastroAndCadastroGeral(TipoCadastro.fromValue(requerimentoDTO.getTipoCadastro()), requerimentoDTO.getCadastroGeral())
                .orElseThrow(() -> new EloValidationException("Cadastro não encontrado"));

        // Process number and process year must be given together or both left null; either one
        // alone is rejected.
        if ((Objects.nonNull(requerimentoDTO.getIdProcesso()) && Objects.isNull(requerimentoDTO.getExercicioProcesso())) ||
                (Objects.isNull(requerimentoDTO.getIdProcesso()) && Objects.nonNull(requerimentoDTO.getExercicioProcesso()))) {
            throw new EloValidationException("Os campos ano processo e n° processo são dependentes e não podem ser preenchidos separadamente");
        }

        // Only entidade and exercicio are set on this key. The request number used later for item
        // ids and the history text is read from the entity returned by save.
        final RequerimentoId id = new RequerimentoId();
        id.setEntidade(requerimentoDTO.getEntidade());
        id.setExercicio(requerimentoDTO.getExercicio());

        final Requerimento requerimento = new Requerimento();
        requerimento.setId(id);
        requerimento.setTipoRequerimento(tipoRequerimento);
        requerimento.setCadastroGeral(cadastroGeral);
        requerimento.setPessoa(pessoaRequerente);
        requerimento.setDataRequerimento(requerimentoDTO.getDataLancamento());
        requerimento.setIdProcesso(requerimentoDTO.getIdProcesso());
        requerimento.setExercicioProcesso(requerimentoDTO.getExercicioProcesso());
        requerimento.setUsuario(SecurityUtils.getUserAise());
        requerimento.setData(LocalDate.now());

        // Items are attached after this first save because each item id embeds the saved request's
        // id.
        final Requerimento savedEntity = requerimentoRepository.save(requerimento);
        savedEntity.getItens().addAll(getRequerimentoItems(requerimentoDTO, tipoRequerimento, savedEntity));
        savedEntity.addParcela(requerimentoDTO.getDataVencimento());
        savedEntity.addObservacoes(requerimentoDTO.getObservacoes());

        // The debit is requested only after items, installment and observations are attached,
        // since its revenue list, due date, amount and observation are taken from them.
        var debitoIdDTO = gerarDebitoRequerimento(savedEntity);

        // Pending inserts are written to the database before the boleto is generated for the new
        // debit.
        getEm().flush();

        var boleto = geraBoletoRequerimento(debitoIdDTO.getIdDebito());

        savedEntity.setExercicioDebito(debitoIdDTO.getExercicio());
        savedEntity.setDivida(debitoIdDTO.getDivida());
        savedEntity.setSubDivida(debitoIdDTO.getSubDivida());
        savedEntity.setBoleto(boleto);

        // The history text holds the request number and exercicio separated by a slash, followed
        // by the request type description.
        historicoAtendimentoService.createHistoricoAtendimento(String.format("Gerado requerimento %s/%s do tipo %s ",
                        savedEntity.getId().getRequerimento(), savedEntity.getId().getExercicio(),
                        savedEntity.getTipoRequerimento().getDescricao()),
                TipoAcaoAtendimento.GERACAO_REQUERIMENTO);

        // This second save stores the debit exercicio, divida, subdivida and boleto on the
        // request; its id is returned.
        return requerimentoRepository.save(savedEntity).getId();
    }

    private List<RequerimentoItem> getRequerimentoItems(RequerimentoDTO requerimentoDTO, TipoRequerimento tipoRequerimento, Requerimento savedEntity) {
        final var id = savedEntity.getId();
        // Entries whose quantity times unit price is not above zero are dropped. For example, 2 ×
        // 5.50 = 11.00 is kept, while 3 × 0.00 = 0 is skipped.
        return requerimentoDTO.getItens().stream()
                .filter(item -> item.getQuantidade().multiply(item.getValorUnitario()).compareTo(BigDecimal.ZERO) > 0)
                .map(itemDto -> {
                    TipoRequerimentoItem tipoRequerimentoItem = tipoRequerimentoItemService.findById(itemDto.getTipoRequerimentoItem())
                            .orElseThrow(() -> new EloValidationException("Item do Tipo Requerimento não encontrado."));

                    // An item type that belongs to another request type is rejected. So is one
                    // whose tributo has no record for the request's entidade and exercicio.
                    if (!tipoRequerimento.equals(tipoRequerimentoItem.getTipoRequerimento())) {
                        throw new EloValidationException("Item não pertence ao Tipo do Requerimento informado.");
                    }

                    final Tributo tributo = tributoService.findByEntidadeAndExercicioAndTributo(
                            id.getEntidade(), id.getExercicio(), tipoRequerimentoItem.getTributo());

                    if (Objects.isNull(tributo)) {
                        throw new EloValidationException(String.format("Tributo %s não encontrado na entidade %d e exercício %d.",
                                tipoRequerimentoItem.getTributo(), id.getEntidade(), id.getExercicio()));
                    }

                    // The description comes from the item type; quantity and unit price come from
                    // the DTO.
                    final RequerimentoItem requerimentoItem = new RequerimentoItem();
                    requerimentoItem.setId(new RequerimentoItemId(id, tipoRequerimentoItem.getId()));
                    requerimentoItem.setDescricao(tipoRequerimentoItem.getDescricao());
                    requerimentoItem.setQuantidade(itemDto.getQuantidade());
                    requerimentoItem.setValorUnitario(itemDto.getValorUnitario());
                    requerimentoItem.setTributo(tributo);
                    return requerimentoItem;
                }).collect(Collectors.toList());
    }

    /**
     * Asks GeraBoletoService for a PARCELADO slip of AISE origin covering installment 1 of the
     * given debit. The slip is dated with the context's current date and is not limited to
     * constituted debits. The first slip returned is used, and an empty result raises
     * IllegalStateException.
     */
    private Bloqueto geraBoletoRequerimento(Long idDebito) {

        var debitoParcela = new DebitoParcelaDTO();
        debitoParcela.setIdDebito(idDebito);
        debitoParcela.setParcela(1L);

        var geraBoletoDto = new GeraBoletoDTO();
        geraBoletoDto.setOrigemEmissao(OrigemEmissao.AISE);
        geraBoletoDto.setTipoBoleto(TipoBloqueto.PARCELADO);
        geraBoletoDto.setDebitos(Collections.singletonList(debitoParcela));
        geraBoletoDto.setDataReferencia(contextService.getDataAtual());
        geraBoletoDto.setSomenteConstituidos(Boolean.FALSE);

        return geraBoletoService.geraBoleto(geraBoletoDto).stream()
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Erro ao gerar boleto"));
    }

    private DebitoIdDTO gerarDebitoRequerimento(Requerimento requerimento) {

        // Only the first observation and the first installment feed the debit request. Without an
        // installment, the due date and principal stay unset.
        Optional<RequerimentoObservacao> requerimentoObservacao = requerimento.getObservacoes().stream().findFirst();
        Optional<RequerimentoParcela> requerimentoParcela = requerimento.getParcelas().stream().findFirst();
        // Each item contributes one mountReceita segment. Reduce starts from an empty string, so
        // with no items the list is empty, and since Optional.of never yields empty,
        // setReceitaLista is still called with it.
        String receitas = requerimento.getItens().stream()
                .map(this::mountReceita)
                .reduce("", (accum, elemento) -> accum + elemento);

        final var gerarDebitoRequestDto = new GerarDebitoRequestDTO();
        gerarDebitoRequestDto.setEntidade(requerimento.getId().getEntidade());
        gerarDebitoRequestDto.setExercicio(requerimento.getId().getExercicio());
        gerarDebitoRequestDto.setTipoCadastro(requerimento.getCadastroGeral().getTipoCadastro().getValue());
        gerarDebitoRequestDto.setCadastroGeral(requerimento.getCadastroGeral().getCadastroGeral());
        // The collection guide number is the divida of the request type.
        gerarDebitoRequestDto.setGuiaRecolhimento(requerimento.getTipoRequerimento().getDivida().getDivida());
        Optional.of(receitas).ifPresent(gerarDebitoRequestDto::setReceitaLista);
        gerarDebitoRequestDto.setDataLancamento(requerimento.getDataRequerimento());
        requerimentoParcela.ifPresent(parcela -> gerarDebitoRequestDto.setDataVencimento(parcela.getDataVencimento()));
        requerimentoParcela.ifPresent(parcela -> gerarDebitoRequestDto.setValorPrincipal(parcela.getValor()));
        requerimentoObservacao.ifPresent(observacao -> gerarDebitoRequestDto.setObservacao(observacao.getObservacao()));


        return DebitoIdDTO.from(aiseDebitoService.geraDebito(gerarDebitoRequestDto));
    }

    public ImpressaoDTO imprimirBoletoRequerimento(final RequerimentoId id) {
        final Requerimento requerimento = findRequerimentoParaImpressao(id);

        // Slip number and exercicio are read once and serve both PDF paths below.
        Long boleto = requerimento.getBoleto().getBloqueto();
        Long exercicioBoleto = requerimento.getBoleto().getExercicioBloqueto();

        // The report comes first from the request type's boleto report. If the type or that report
        // is missing, the tax module's general parameters are read. They are used only when the
        // report number is neither null nor zero and the type text maps to a TipoRelatorio. For
        // example, a parameter value of 0 leads to the plain slip fetched by number and exercicio.
        return Optional.ofNullable(requerimento.getTipoRequerimento())
                .map(TipoRequerimento::getRelatorioBoleto)
                .map(Relatorio::getId)
                .or(() -> {
                    final Long relatorioParamGeral = parametroGeralService.getParamValueAsLong(ParametroGeralEnum.RELATORIO_PADRAO_REQUERIMENTO, ModuloEnum.MODULO_TRIBUTARIO.getValue());
                    final String tipoRelatorioParamGeral = parametroGeralService.getParamValueAsString(ParametroGeralEnum.TIPO_RELATORIO_PADRAO_REQUERIMENTO, ModuloEnum.MODULO_TRIBUTARIO.getValue());
                    TipoRelatorio tipoRelatorio = TipoRelatorio.fromValue(tipoRelatorioParamGeral);

                    return !LongUtils.isNullOrZero(relatorioParamGeral) && Objects.nonNull(tipoRelatorio) ?
                            Optional.of(RelatorioPK.from(ModuloEnum.MODULO_TRIBUTARIO.getValue(), tipoRelatorio, relatorioParamGeral.intValue()))
                            :
                            Optional.empty();
                })
                .map(idRelatorio -> ImpressaoDTO.from(aisePdfService.fetchBoletoRequerimento(boleto, exercicioBoleto, idRelatorio.getRelatorio().longValue(), idRelatorio.getTipoRelatorio().getTipo())))
                .orElseGet(() -> ImpressaoDTO.from(aisePdfService.fetchBloquetoByExercicio(boleto, exercicioBoleto)));
    }

    /**
     * Checks run in this order: missing request, no slip, paid slip, overdue slip. Each one ends
     * with an EloValidationException.
     */
    private Requerimento findRequerimentoParaImpressao(final RequerimentoId id) {
        Requerimento requerimento = requerimentoRepository.findById(id)
                .orElseThrow(() -> new EloValidationException("Requerimento não encontrado!"));

        Bloqueto boleto = requerimento.getBoleto();
        if (Objects.isNull(boleto)) {
            throw new EloValidationException("Requerimento não possui um boleto.");
        } else if (boleto.getPago()) {
            throw new EloValidationException("Não é possível imprimir um boleto pago.");
        } else if (boleto.getVencido()) {
            throw new EloValidationException("Não é possível imprimir um boleto vencido.");
        }

        return requerimento;
    }

    /**
     * Builds "tributo|valor|0|0|0|valor;" with the item's getValorTotal value twice. The pt-BR
     * locale gives a comma decimal separator, and %.2f rounds a BigDecimal half up to two places.
     * For example, tributo code T and total 11.505 give "T|11,51|0|0|0|11,51;".
     */
    private String mountReceita(RequerimentoItem item) {
        String tributo = item.getTributo().getTributo();
        BigDecimal valor = item.getValorTotal();
        Locale locale = new Locale("pt", "BR");
        return String.format(locale, "%s|%.2f|0|0|0|%.2f;", tributo, valor, valor);
    }
}
