/*
 * Looks up, validates, saves and recalculates boletos (Bloqueto entities), with BoletoRepository
 * running the queries. Lookups by a typed term first strip whitespace and then pick a query by the
 * term's shape: number/year, a short digit run searched as nosso número, or a longer one searched
 * as barcode or linha digitável. The manual batch methods run that lookup and then reject boletos
 * that are paid, have paid parcels, or carry a discount without a reason. calcularAcrescimos fills
 * each debit's acrescimo values, either by copying the stored ones or by building an AcrescimoDTO
 * for CalculoAcrescimoService. The class is annotated @Transactional, so each public method runs
 * inside a Spring transaction.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.BoletoDebito;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.BoletoDTO;
import br.com.ralronex.tributos.dto.BoletoResumoDTO;
import br.com.ralronex.tributos.dto.DividaDTO;
import br.com.ralronex.tributos.dto.FiltroBoletoDTO;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.dto.ValueBlockDashDTO;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.itau.CodigoBarrasQrCodePixItauDTO;
import br.com.ralronex.tributos.repository.BoletoRepository;
import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import java.time.LocalDate;
import java.util.Optional;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BloquetoService extends ReadOnlyService<Bloqueto, Long> {

    /**
     * Length cutoff in the single-argument term lookup. An all-digit term of up to 17 characters
     * is searched as nosso número, and a longer one as barcode or linha digitável. For example, 12
     * digits go to findByNossoNumero and 44 digits go to the barcode query.
     */
    private static final int MAX_DIGITOS_NOSSO_NUMERO = 17;
    private final EntidadeRepository entidadeRepository;
    private final BoletoRepository bloquetoRepository;
    private final ExercicioService exercicioService;
    private final ContextService contextService;
    private final CalculoAcrescimoService calculoAcrescimoService;

    @Autowired
    public BloquetoService(EntidadeRepository entidadeRepository, BoletoRepository bloquetoRepository,
                           ExercicioService exercicioService, ContextService contextService, CalculoAcrescimoService calculoAcrescimoService) {
        this.entidadeRepository = entidadeRepository;
        this.bloquetoRepository = bloquetoRepository;
        this.exercicioService = exercicioService;
        this.contextService = contextService;
        this.calculoAcrescimoService = calculoAcrescimoService;
    }

    /**
     * Scopes the number to the principal entity from EntidadeRepository and the current exercício
     * from ExercicioService, so callers pass only the boleto number.
     */
    public Bloqueto findByBloqueto(Long bloqueto) {
        Entidade entidade = entidadeRepository.findByEntidadeprincipal();
        Long exercicio = exercicioService.getExercicio();
        return bloquetoRepository.findByBloqueto(entidade.getId(), exercicio, bloqueto);
    }

    public Bloqueto findByEntidadeAndExercicioBloquetoAndBloqueto(Long entidade, Long exercicioBloqueto, Long bloqueto) {
        return bloquetoRepository.findByEntidadeAndExercicioBloquetoAndBloqueto(entidade, exercicioBloqueto, bloqueto);
    }

    public ValueBlockDashDTO getQuantidadeBoletosGerados(LocalDate data) {
        return new ValueBlockDashDTO(bloquetoRepository.getQuantidadeBoletosGerados(data));
    }

    /**
     * Every save through this method first calls atualizaValoresBoleto on the entity, so the
     * values written are the ones that call leaves behind.
     */
    public Bloqueto save(Bloqueto boleto) {
        boleto.atualizaValoresBoleto();
        return bloquetoRepository.save(boleto);
    }

    /**
     * An unknown id ends in an EloValidationException whose message contains the id, rather than
     * in an empty result.
     */
    public BoletoResumoDTO findBoletoResumoById(Long id) {
        Bloqueto boleto = bloquetoRepository.findById(id).orElseThrow(() -> new EloValidationException(String.format("Não foi possível encontrar o boleto com id: %d", id)));
        return BoletoResumoDTO.from(boleto);
    }

    public Page<BoletoDTO> findBoleto(FiltroBoletoDTO filtroBoletoDTO, Pageable pageable) {
        // Filtering is scoped to the principal entity from ContextService, not to the
        // EntidadeRepository lookup used by findByBloqueto.
        return bloquetoRepository.findBoleto(contextService.getEntidadePrincipal(), filtroBoletoDTO, pageable);
    }

    public Optional<Bloqueto> findByNossoNumero(String nossoNumero) {
        return bloquetoRepository.findByNossoNumero(nossoNumero);
    }

    /**
     * Loads the origin boleto by entity, payment exercício and number. It then searches the term
     * only among boletos with the origin's entity, cadastro geral and tipo de cadastro, and
     * applies the same checks as getBoletoLoteManualPorTermo before mapping to BoletoDTO.
     */
    public BoletoDTO getBoletoLoteManualPorTermoEMesmoCadastroPagamento(String termo, Long entidade, Long exercicioPagamento, Long boletoPagamentoOrigem) {
        Bloqueto boletoOrigem = bloquetoRepository.findByBloqueto(entidade, exercicioPagamento, boletoPagamentoOrigem);

        Bloqueto boletoNovo = findBoletoByCamposBoleto(termo, boletoOrigem.getEntidade(), boletoOrigem.getCadastroGeral().getCadastroGeral(), boletoOrigem.getCadastroGeral().getTipoCadastro());

        validacaoBoleto(boletoNovo);

        return BoletoDTO.from(boletoNovo);
    }

    public BoletoDTO getBoletoLoteManualPorTermo(String termo) {
        Bloqueto boleto = findBoletoByCamposBoleto(termo);

        validacaoBoleto(boleto);

        return BoletoDTO.from(boleto);
    }

    /**
     * Checks run in a fixed order: paid boleto, then any paid parcel, then a discount without a
     * deduction reason. The first one that holds throws EloValidationException with its own
     * message, and a boleto that passes all three returns normally.
     */
    private void validacaoBoleto(Bloqueto boleto) {
        if (boleto.getPago()) {
            throw new EloValidationException("Não é possível adicionar um boleto pago.");
        }

        if (boleto.validaSeBoletoComParcelaPaga()) {
            throw new EloValidationException("Não é possível adicionar um boleto com parcelas pagas.");
        }

        if (boleto.validaSePossuiDescontoSemMotivoDeducao()) {
            throw new EloValidationException("Boleto com desconto sem motivo informado, favor corrigí-lo.");
        }
    }

    /**
     * Accepts only digits once whitespace is removed, so "123/2023" fails here even though the
     * single-argument overload accepts it. For example, "8169 0000 1234" becomes "816900001234"
     * and is searched as barcode or linha digitável within the given cadastro.
     */
    public Bloqueto findBoletoByCamposBoleto(String termo, Long entidade, Long cadastroGeral, TipoCadastro tipoCadastro) {
        String termoSemEspacos = termo.replaceAll("\\s+", "");
        boolean padraoNumerico = Pattern.compile("\\d+").matcher(termoSemEspacos).matches();

        if (!padraoNumerico)
            throw new EloValidationException("Termo inválido para pesquisa.");

        // The whitespace-stripped copy used for the check is the one passed on.
        return bloquetoRepository.findByCodigoBarrasOuLinhaDigitavelComMesmoCadastroPagamento(termoSemEspacos, entidade, cadastroGeral, tipoCadastro)
                .orElseThrow(() -> new EloValidationException("Não foi encontrado o boleto informado."));
    }

    public Bloqueto findBoletoByCamposBoleto(String termo) {
        // All whitespace is removed before matching, so a linha digitável typed with spaces
        // matches as one digit run. An empty or blank term fails both patterns, because each
        // pattern needs at least one digit.
        termo = termo.replaceAll("\\s+", "");
        boolean padraoBoletoAno = Pattern.compile("\\d+/\\d+").matcher(termo).matches();
        boolean padraoNumerico = Pattern.compile("\\d+").matcher(termo).matches();

        if (!(padraoBoletoAno || padraoNumerico))
            throw new EloValidationException("Termo inválido para pesquisa.");

        Optional<Bloqueto> boleto;

        if (padraoBoletoAno) {
            // Number/year form: "123/2023" splits into bloqueto 123 and exercício 2023. A part
            // outside the long range makes Long.valueOf throw NumberFormatException.
            String[] boletoAno = termo.split("/");

            boleto = bloquetoRepository.findByBloquetoAndExercicioBloqueto(Long.valueOf(boletoAno[0]), Long.valueOf(boletoAno[1]));

        } else if (termo.length() <= MAX_DIGITOS_NOSSO_NUMERO) {
            boleto = findByNossoNumero(termo);
        } else {
            // termos numéricos mais longos são código de barras ou linha digitável
            boleto = bloquetoRepository.findByCodigoBarrasOuLinhaDigitavel(termo);
        }

        // Every branch yields an Optional, so this single orElseThrow covers the not-found case
        // for all three kinds of term.
        return boleto.orElseThrow(() -> new EloValidationException("Não foi encontrado o boleto informado."));
    }

    /**
     * Sets the four acrescimo fields of each debit in place and saves nothing. When the boleto
     * uses its own value (a null flag counts as false) or is not yet due at dataReferencia, the
     * stored principal, juros, multa and correção are copied unchanged. Otherwise the values come
     * from CalculoAcrescimoService, and the optional lists are passed to it as given.
     */
    public void calcularAcrescimos(Bloqueto boleto, LocalDate dataReferencia, Optional<ListasNecessariasCalculaAcrescimoDTO> listasNecessariasCalculaAcrescimoDTO) {
        boleto.getDebitos().forEach(boletoDebito -> {

            if (Boolean.TRUE.equals(boleto.getUtilizaValorBloqueto()) || boleto.naoVencido(dataReferencia)) {
                boletoDebito.setValorPrincipalAcrescimo(boletoDebito.getValorPrincipal());
                boletoDebito.setValorJurosAcrescimo(boletoDebito.getValorJuros());
                boletoDebito.setValorMultaAcrescimo(boletoDebito.getValorMulta());
                boletoDebito.setValorCorrecaoAcrescimo(boletoDebito.getValorCorrecao());

            } else {
                AcrescimoDTO acrescimo = createAcrescimoDto(boleto, dataReferencia, boletoDebito);
                // calculaAcrescimos works on the DTO it receives and the results are read back
                // from that DTO, so the setter lines must follow this call.
                calculoAcrescimoService.calculaAcrescimos(acrescimo, listasNecessariasCalculaAcrescimoDTO);

                boletoDebito.setValorPrincipalAcrescimo(acrescimo.getValor());
                boletoDebito.setValorJurosAcrescimo(acrescimo.getValorJuros());
                boletoDebito.setValorMultaAcrescimo(acrescimo.getValorMulta());
                boletoDebito.setValorCorrecaoAcrescimo(acrescimo.getValorCorrecao());
            }
        });
    }

    public CodigoBarrasQrCodePixItauDTO findBloquetoNaoPagoAndcnab750arquivodetalhe(Long idBloqueto) {
        Bloqueto bloqueto = bloquetoRepository.findBloquetoNaoPagoAndcnab750arquivodetalhe(idBloqueto);
        return CodigoBarrasQrCodePixItauDTO.from(bloqueto);
    }

    /**
     * Builds the calculation input for one debit. Both the due date and the original due date take
     * the parcel's due date, while the boleto's own due date and forma de pagamento are passed
     * separately. The value starts as the debit's principal.
     */
    private AcrescimoDTO createAcrescimoDto(Bloqueto boleto, LocalDate dataReferencia, BoletoDebito boletoDebito) {
        DebitoParcela debitoParcela = boletoDebito.getId().getDebitoParcelaTributo().getDebitoParcela();

        AcrescimoDTO acrescimo = new AcrescimoDTO();
        acrescimo.setEntidade(boletoDebito.getId().getEntidade());
        acrescimo.setExercicio(boletoDebito.getId().getDebitoParcelaTributo().getExercicio());
        acrescimo.setDataLancamento(debitoParcela.getDataLancamento());
        acrescimo.setDataPrimeiraParcela(debitoParcela.getDebito().getDataPrimeiraParcela());
        acrescimo.setDataReferencia(dataReferencia);
        acrescimo.setDataVencimento(debitoParcela.getDataVencimento());
        acrescimo.setDataVencimentoOriginal(debitoParcela.getDataVencimento());
        acrescimo.setFormaCorrecao(debitoParcela.getDebito().getFormaCorrecao().getId());
        acrescimo.setParcelado(debitoParcela.getDebito().getParcelado());
        acrescimo.setSituacaoLegal(debitoParcela.getSituacaoLegal());
        acrescimo.setTributo(boletoDebito.getId().getDebitoParcelaTributo().getTributo());
        acrescimo.setValor(boletoDebito.getValorPrincipal());
        acrescimo.setFormaPagamento(boleto.getFormaPagamento());
        acrescimo.setDataVencimentoBoleto(boleto.getDataVencimento());

        // The dívida takes its exercício and entidade from the debit's parcela-tributo key, not
        // from the boleto.
        DividaDTO divida = new DividaDTO();
        divida.setId(debitoParcela.getDebito().getDivida().getId());
        divida.setExercicio(boletoDebito.getId().getDebitoParcelaTributo().getExercicio());
        divida.setDivida(debitoParcela.getDebito().getDivida().getDivida());
        divida.setEntidade(boletoDebito.getId().getDebitoParcelaTributo().getEntidade());

        acrescimo.setDivida(divida);

        // Discount calculation is switched off for every acrescimo built here.
        acrescimo.setCalculaValorDesconto(Boolean.FALSE);
        return acrescimo;
    }

    public Optional<Bloqueto> findByTxid(String txid) {
        return bloquetoRepository.findByTxidPix(txid);
    }

    public Optional<Bloqueto> findByCodigoBarras(String codBarras) {
        return bloquetoRepository.findByCodigoBarras(codBarras);
    }

}
