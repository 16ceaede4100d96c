/*
 * Reverses (estorno) the active-debt entries of a whole book or of single book registers, and
 * checks whether those entries have movement that blocks the reversal. Both estornar methods load
 * LivroParcelaTributo rows and pass them to saveLivroEstornoAndUpdateParcelas. That method keeps
 * only rows not yet reversed and without movement, and records one LivroEstorno with a child per
 * kept row. It then reverts each debit parcel once and each englobado debit once, and writes one
 * observation per debit. The validate methods and the reversal share one movement test,
 * existeMovimentacaoParcelaTributo, which combines the parcel situation check with a CDA document
 * lookup.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.LivroEstorno;
import br.com.ralronex.tributos.domain.LivroEstornoParcelaTributo;
import br.com.ralronex.tributos.domain.LivroParcelaTributo;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.SituacaoParcela;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.domain.TipoSituacaoParcela;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.LivroEstornoRegistroDTO;
import br.com.ralronex.tributos.dto.LivroParcelaEstornoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.repository.DocumentoItemDividaAtivaRepository;
import br.com.ralronex.tributos.repository.LivroEstornoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.cancelamento.CancelamentoDebitoService;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class LivroEstornoService extends CrudService<LivroEstorno, Long> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LivroEstornoService.class);

    private final LivroEstornoRepository livroEstornoRepository;

    private final LivroParcelaTributoService livroParcelaTributoService;

    private final CancelamentoDebitoService cancelamentoDebitoService;

    private final DebitoObservacaoService  debitoObservacaoService;

    private final DebitoParcelaService debitoParcelaService;

    private final DebitoService debitoService;

    /**
     * Used to look up Certidão de Dívida Ativa documents tied to a book, which count as movement.
     */
    private final DocumentoItemDividaAtivaRepository documentoItemDividaAtivaRepository;

    /**
     * Reverses every entry of the book given by entidade, exercício and livro in a single
     * LivroEstorno; throws EloValidationException when nothing is left to reverse.
     */
    public void estornarPorLivro(LivroParcelaEstornoDTO livroParcelaEstornoDTO) {
        List<LivroParcelaTributo> livroParcelasTributos = livroParcelaTributoService.findByLivro(livroParcelaEstornoDTO.getEntidade(),
                                                                                                livroParcelaEstornoDTO.getExercicio(),
                                                                                                livroParcelaEstornoDTO.getLivro());
        saveLivroEstornoAndUpdateParcelas(livroParcelaEstornoDTO, livroParcelasTributos);
    }

    /**
     * Each DTO is handled on its own: its register (livro plus sequencia) gets a separate
     * LivroEstorno, and a register with nothing left to reverse throws, ending the loop after the
     * registers already processed.
     */
    public void estornarPorRegistros(List<LivroParcelaEstornoDTO> livroParcelaEstornoDTO) {
        livroParcelaEstornoDTO.forEach(estorno -> {
            List<LivroParcelaTributo> livroParcelaTributo = livroParcelaTributoService.findByLivroRegistro(estorno.getEntidade(),
                                                                                                            estorno.getExercicio(),
                                                                                                            estorno.getLivro(),
                                                                                                            estorno.getSequencia());
            saveLivroEstornoAndUpdateParcelas(estorno, livroParcelaTributo);
        });
    }

    /**
     * Returns false at the first DTO whose register has any entry with movement, and true
     * otherwise, including when the estornos list is empty.
     */
    public Boolean validateMovimentacaoItem(LivroEstornoRegistroDTO livroEstornoRegistroDTO) {

        for (LivroParcelaEstornoDTO estorno : livroEstornoRegistroDTO.getEstornos()) {
            if (existeParcelaTributo(estorno)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the LivroEstorno for the given rows and drives the reversal of their parcels and
     * englobado debits; both maps live only for this call and keep each debit parcel and each
     * englobado debit from being reverted twice.
     */
    private void saveLivroEstornoAndUpdateParcelas(LivroParcelaEstornoDTO livroEstornoDTO, List<LivroParcelaTributo> livroParcelasTributos) {
        Map<DebitoIdDTO, Debito> debitosEnglobados = new HashMap<>();
        Map<DebitoParcelaId, DebitoParcela> parcelas = new HashMap<>();
        // A row is kept only when its estornado flag is exactly FALSE (null is dropped as well as
        // TRUE) and it has no movement; the movement test may query the debit and the CDA
        // documents for every row.
        List<LivroParcelaTributo> livroParcelasTributosNaoEstornado = livroParcelasTributos.
                stream().filter(estorno -> Boolean.FALSE.equals(estorno.getEstornado()) &&
                !existeMovimentacaoParcelaTributo(estorno))
                .collect(Collectors.toList());

        // Nothing reversible after filtering, for example every row already reversed or in a CDA,
        // stops the whole call before any record is written.
        if (livroParcelasTributosNaoEstornado.isEmpty()) {
            throw new EloValidationException(String.format("Não há débitos para estornar no livro %d/%d",
                    livroEstornoDTO.getLivro(),
                    livroEstornoDTO.getExercicio()));
        }

        LivroEstorno livroEstorno = new LivroEstorno();
        livroEstorno.setDataEstorno(LocalDate.now());
        livroEstorno.setUsuario(SecurityUtils.getUserAise());
        // Saved before the loop and saved again at the end, after the loop has added its children
        // to this same instance.
        livroEstornoRepository.save(livroEstorno);

        LOGGER.debug("Iniciando o estorno dos registros do livro {}/{}",livroEstornoDTO.getLivro(), livroEstornoDTO.getExercicio());

        livroParcelasTributosNaoEstornado.forEach(livroParcelaTributo -> {

            LOGGER.debug("Estornando livroParcelaTributo com id {}",livroParcelaTributo.getId());

            // Marks the book row as reversed through LivroParcelaTributoService before its
            // reversal child is built.
            updateSituacaoLivroParcela(livroParcelaTributo);

            LivroEstornoParcelaTributo livroEstornoParcelaTributo = new LivroEstornoParcelaTributo();
            livroEstornoParcelaTributo.setLivroParcelaTributo(livroParcelaTributo);
            livroEstornoParcelaTributo.setMotivoCancelamento(livroEstornoDTO.getMotivoDeducao());
            livroEstorno.getLivroEstornoParcelaTributos().add(livroEstornoParcelaTributo);

            // Identifies the original debit with the row's own subDivida; this id is the one
            // handed to the parcel reversal below.
            DebitoIdDTO idDebito = DebitoIdDTO.of(livroParcelaTributo.getId().getDebitoParcelaTributo().getIdDebito(),
                    livroParcelaTributo.getId().getDebitoParcelaTributo().getEntidade(),
                    livroParcelaTributo.getId().getDebitoParcelaTributo().getExercicio(),
                    livroParcelaTributo.getId().getDebitoParcelaTributo().getTipoCadastro(),
                    livroParcelaTributo.getId().getDebitoParcelaTributo().getCadastroGeral(),
                    livroParcelaTributo.getId().getDebitoParcelaTributo().getDivida(),
                    livroParcelaTributo.getId().getDebitoParcelaTributo().getSubDivida()
            );
            // A row whose novaSubDivida differs from its subDivida belongs to an englobado debit:
            // with subDivida 0 and novaSubDivida 2 the lookup uses the same key but subDivida 2,
            // and that debit must exist or EloValidationException is thrown.
            if (Objects.nonNull(livroParcelaTributo.getNovaSubDivida()) &&
                    !livroParcelaTributo.getNovaSubDivida().equals(idDebito.getSubDivida())) {
                DebitoIdDTO idDebitoEnglobado = debitoService
                        .findByCompositeKey(livroParcelaTributo.getId().getDebitoParcelaTributo().getEntidade(),
                                livroParcelaTributo.getId().getDebitoParcelaTributo().getExercicio(),
                                livroParcelaTributo.getId().getDebitoParcelaTributo().getTipoCadastro(),
                                livroParcelaTributo.getId().getDebitoParcelaTributo().getCadastroGeral(),
                                livroParcelaTributo.getId().getDebitoParcelaTributo().getDivida(),
                                livroParcelaTributo.getNovaSubDivida())
                        .map(debito -> DebitoIdDTO.of(debito.getId(),
                                debito.getEntidade(),
                                debito.getExercicio(),
                                debito.getTipoCadastro(),
                                debito.getCadastroGeralId(),
                                debito.getDivida().getDivida(),
                                debito.getSubDivida()))
                        .orElseThrow(() -> new EloValidationException("Não foi possível encontrar o débito"));

                // Only the first row pointing at a given englobado debit reverts its parcels and
                // cancels it with the DTO's motivo; later rows sharing that debit skip this block.
                if (!debitosEnglobados.containsKey(idDebitoEnglobado)) {
                    debitosEnglobados.put(idDebitoEnglobado,
                            livroParcelaTributo.getId().getDebitoParcelaTributo().getDebitoParcela().getDebito());

                    debitoParcelaService.estornoParcelaLivroDividaAtivaEnglobado(idDebitoEnglobado);
                    cancelarDebitosEnglobados(livroParcelaTributo, idDebitoEnglobado, livroEstornoDTO.getMotivoDeducao());
                }

            }
            // Several tributo rows can share one debit parcel; only the first of them triggers
            // estornoParcelaLivroDividaAtiva, passing that row and the original debit id.
            if (!parcelas.containsKey(livroParcelaTributo.getId().getDebitoParcelaTributo().getDebitoParcela().getId())) {
                parcelas.put(livroParcelaTributo.getId().getDebitoParcelaTributo().getDebitoParcela().getId(),
                        livroParcelaTributo.getId().getDebitoParcelaTributo().getDebitoParcela());
                debitoParcelaService.estornoParcelaLivroDividaAtiva(livroParcelaTributo, idDebito);
            }
        });
        LOGGER.debug("Gerando as observações para os débitos estornados");
        // Observations are written after every parcel has been handled, from the same filtered
        // list used in the loop.
        geraDebitoObservacao(livroEstornoDTO, livroParcelasTributosNaoEstornado);
        livroEstornoRepository.save(livroEstorno);
    }

    /**
     * Groups the reversed rows by their Debito and saves one observation per debit listing its
     * parcel numbers sorted and without repeats; rows on parcels 3, 1 and 3 of one debit give
     * "Parcelas: 1, 3".
     */
    private void geraDebitoObservacao(LivroParcelaEstornoDTO livroEstornoDTO, List<LivroParcelaTributo> livroParcelasTributosNaoEstornado) {
        livroParcelasTributosNaoEstornado.stream()
                .collect(Collectors
                        .groupingBy(g -> g.getId().getDebitoParcelaTributo().getDebitoParcela().getDebito()))
                .forEach((debito, livroParcelaTributos) -> {
                    String parcelasString = livroParcelaTributos.stream()
                            .map(livroParcelaTributo ->
                                    livroParcelaTributo.getId().getDebitoParcelaTributo().getParcela())
                            .sorted()
                            .distinct()
                            .map(Objects::toString)
                            .collect(Collectors.joining(", "));

                    String observacao = String.format("Estorno Dívida Ativa, do livro Nº %d/%d Parcelas: %s",
                            livroEstornoDTO.getLivro(), livroEstornoDTO.getExercicio(), parcelasString);

                    DebitoIdDTO idDebitoDTO = DebitoIdDTO.of(debito.getId(),
                            debito.getEntidade(), debito.getExercicio(),
                            debito.getTipoCadastro(), debito.getCadastroGeralId(),
                            debito.getGuiaRecolhimento(), debito.getSubDivida());

                    debitoObservacaoService.save(idDebitoDTO, observacao);
                });
    }

    private void updateSituacaoLivroParcela(LivroParcelaTributo livroParcelaTributo) {
        livroParcelaTributoService.updateSituacaoEstornado(livroParcelaTributo);
    }

    /**
     * The cancellation is dated with the current day, the same date used for the LivroEstorno
     * record.
     */
    private void cancelarDebitosEnglobados(LivroParcelaTributo livroParcelaTributo, DebitoIdDTO idDebito, MotivoDeducao motivoDeducao) {
        LocalDate dataCancelamento = LocalDate.now();
        cancelamentoDebitoService.cancelamentoDebitoEnglobado(livroParcelaTributo, idDebito, motivoDeducao, dataCancelamento);
    }

    /**
     * True when any entry of the register (livro plus sequencia) has movement; a register with no
     * entries gives false.
     */
    private boolean existeParcelaTributo(LivroParcelaEstornoDTO estorno) {
        List<LivroParcelaTributo> livroParcelaTributo = livroParcelaTributoService.findByLivroRegistro(estorno.getEntidade(),
                estorno.getExercicio(),
                estorno.getLivro(),
                estorno.getSequencia());

        return livroParcelaTributo
                .stream()
                .anyMatch(this::existeMovimentacaoParcelaTributo);
    }

    /**
     * True only when no entry of the book has movement; a book with no entries also gives true.
     */
    public Boolean validateMovimentacaoLivro(LivroParcelaEstornoDTO livroParcelaEstornoDTO) {
        List<LivroParcelaTributo> livroParcelasTributos = livroParcelaTributoService.findByLivro(livroParcelaEstornoDTO.getEntidade(),
                livroParcelaEstornoDTO.getExercicio(),
                livroParcelaEstornoDTO.getLivro());
        return livroParcelasTributos.stream().noneMatch(this::existeMovimentacaoParcelaTributo);
    }

    /**
     * Englobado rows (novaSubDivida set) are judged by the englobado debit first and then by their
     * own CDA; other rows count as moved when in court (JUIZO), otherwise by their CDA.
     */
    private boolean existeMovimentacaoParcelaTributo(LivroParcelaTributo livroParcela) {
        if (Objects.nonNull(livroParcela.getNovaSubDivida())) {
            return Boolean.TRUE.equals(validateSituacaoEnglobada(livroParcela))
                    ? Boolean.TRUE
                    : existInCda(livroParcela);
        }

        // The court check applies only to rows without novaSubDivida.
        if (SituacaoLegal.JUIZO.equals(livroParcela.getSituacaoLegal())) {
            return Boolean.TRUE;
        }

        return existInCda(livroParcela);
    }

    /**
     * Returns true (movement) when the englobado debit has a parcel outside the open or inscribed
     * states, otherwise the result of the CDA lookup for that debit.
     */
    private Boolean validateSituacaoEnglobada(LivroParcelaTributo livroParcelaTributo) {
        Optional<Debito> debitoEnglobado = debitoService.findByCompositeKey(livroParcelaTributo.getId().getDebitoParcelaTributo().getEntidade(),
                livroParcelaTributo.getId().getDebitoParcelaTributo().getExercicio(),
                livroParcelaTributo.getId().getDebitoParcelaTributo().getTipoCadastro(),
                livroParcelaTributo.getId().getDebitoParcelaTributo().getCadastroGeral(),
                livroParcelaTributo.getId().getDebitoParcelaTributo().getDivida(),
                livroParcelaTributo.getNovaSubDivida());

        // A missing englobado debit is a validation error rather than "no movement", so the
        // validate methods and the reversal throw too.
        if (debitoEnglobado.isEmpty()) {
            throw new EloValidationException("Não foi possível encontrar débito englobado com nova subdivida;");
        }

        if (!validateSituacaoParcela(debitoEnglobado.get())) {
            return Boolean.TRUE;
        }

        // The lookup is by book, englobado debit id, CDA document type and the new subdivida,
        // without the register sequence.
        return documentoItemDividaAtivaRepository
                .findDocumentoByLivroEnglobado(livroParcelaTributo.getId().getLivroRegistro().getId().getLivro().getId().getEntidade(),
                        livroParcelaTributo.getId().getLivroRegistro().getId().getLivro().getId().getExercicio(),
                        livroParcelaTributo.getId().getLivroRegistro().getId().getLivro().getId().getLivro(),
                        debitoEnglobado.get().getId(),
                        TipoDocumentoEnum.CERTIDAO_DIVIDA_ATIVA.getCodigo(),
                        livroParcelaTributo.getNovaSubDivida());
    }

    /**
     * Returns true (movement) when the original debit has a parcel outside the open or inscribed
     * states, otherwise whether a CDA document exists for this exact register entry.
     */
    private Boolean existInCda(LivroParcelaTributo livroParcelaTributo) {
        Optional<Debito> debito = debitoService.findByCompositeKey(livroParcelaTributo.getId().getDebitoParcelaTributo().getEntidade(),
                livroParcelaTributo.getId().getDebitoParcelaTributo().getExercicio(),
                livroParcelaTributo.getId().getDebitoParcelaTributo().getTipoCadastro(),
                livroParcelaTributo.getId().getDebitoParcelaTributo().getCadastroGeral(),
                livroParcelaTributo.getId().getDebitoParcelaTributo().getDivida(),
                livroParcelaTributo.getId().getDebitoParcelaTributo().getSubDivida());

        if (!validateSituacaoParcela(debito.get())) {
            return Boolean.TRUE;
        }

        // Narrower than the englobado lookup: it filters by the register sequence and the debit
        // parcel tributo id as well as the book.
        return documentoItemDividaAtivaRepository
                .findDocumentoByLivro(livroParcelaTributo.getId().getLivroRegistro().getId().getLivro().getId().getEntidade(),
                        livroParcelaTributo.getId().getLivroRegistro().getId().getLivro().getId().getExercicio(),
                        livroParcelaTributo.getId().getLivroRegistro().getId().getLivro().getId().getLivro(),
                        livroParcelaTributo.getId().getLivroRegistro().getId().getSequencia(),
                        livroParcelaTributo.getId().getDebitoParcelaTributo().getId(),
                        TipoDocumentoEnum.CERTIDAO_DIVIDA_ATIVA.getCodigo());
    }

    /**
     * True when every parcel of the debit is ABERTO or INSCRITO_DIVIDA_ATIVA; a debit with no
     * parcels also gives true, and callers treat false as movement.
     */
    private Boolean validateSituacaoParcela(Debito debito) {
        return debito.getParcelas()
                .stream()
                .map(DebitoParcela::getSituacaoDebito)
                .map(SituacaoParcela::getTipoSituacaoParcela)
                .allMatch(situacaoDebito -> TipoSituacaoParcela.ABERTO.equals(situacaoDebito) ||
                        TipoSituacaoParcela.INSCRITO_DIVIDA_ATIVA.equals(situacaoDebito));
    }
}
