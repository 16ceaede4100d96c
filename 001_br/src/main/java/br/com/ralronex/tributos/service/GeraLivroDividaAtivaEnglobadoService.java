/*
 * Merges several parcel-tribute rows into one new single-parcel active-debt debit, then spreads
 * that debit's interest, fine and correction back onto the original rows.
 * geraDebitoEnglobadoAndRateia drives the flow. geraDebitoEnglobado fills a DebitoManualDTO header
 * from the earliest parcel and adds one parcel holding the grand total plus one tribute entry per
 * tribute, then has GeraDebitoService create it. Additions are then computed per tribute, and the
 * differences are folded into each tribute's earliest origin row. The caller's list is changed in
 * place and returned, with every row stamped with the new subdivida.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.LivroRegistro;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoManualDTO;
import br.com.ralronex.tributos.dto.DebitoManualObservacaoDTO;
import br.com.ralronex.tributos.dto.DebitoManualParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoManualTributoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.dto.dividaativa.GeraLivroDebitoParcelaTributoDTO;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.val;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GeraLivroDividaAtivaEnglobadoService {

    private final CalculoAcrescimoService calculaAcrescimosService;
    private final GeraDebitoService geraDebitoService;

    public GeraLivroDividaAtivaEnglobadoService(CalculoAcrescimoService calculaAcrescimosService, GeraDebitoService geraDebitoService) {
        this.calculaAcrescimosService = calculaAcrescimosService;
        this.geraDebitoService = geraDebitoService;
    }

    /**
     * Creating the merged debit and changing the origin rows share one transaction, so by Spring's
     * default a runtime exception from calculaAcrescimos rolls back the debit that was just
     * generated.
     */
    @Transactional
    public List<GeraLivroDebitoParcelaTributoDTO> geraDebitoEnglobadoAndRateia(LivroRegistro livroRegistro, List<GeraLivroDebitoParcelaTributoDTO> listaDebitoParcelaTributo, FormaPagamento formaPagamento) {
        // Must run first: it creates the merged debit and sets its subDivida, and both the
        // addition inputs below and the final stamping depend on it.
        val debitoEnglobadoDTO = geraDebitoEnglobado(livroRegistro, listaDebitoParcelaTributo);

        // One addition request per tribute of the merged debit, tagged with the payment form and
        // the entity taken from the book's composite id.
        val acrescimos = debitoEnglobadoDTO.getTributos()
                .stream().map(tributo ->
                        AcrescimoDTO.of(
                            debitoEnglobadoDTO,
                            tributo,
                            formaPagamento.getId(),
                            livroRegistro.getId().getLivro().getId().getEntidade()
                        )
                )
                .collect(Collectors.toList());

        // Results come back as AcrescimoDTO entries whose getTributo is matched against the origin
        // grouping below.
        val debitosComAcrescimos = calculaAcrescimosService.calculaAcrescimos(acrescimos);

        // groupingBy keeps the original row objects, so setters called on them change the list
        // that is returned.
        val debitoOrigemPorTributo = listaDebitoParcelaTributo.stream().collect(Collectors.groupingBy(GeraLivroDebitoParcelaTributoDTO::getTributo));

        debitoOrigemPorTributo.forEach((tributo, listaDebitoParcelaTributoDTO) -> {
            // The whole rounding difference of a tribute goes to its lowest-numbered parcel only.
            // For parcels 1, 2 and 3 of one tribute, only parcel 1 is adjusted.
            listaDebitoParcelaTributoDTO.stream().min(Comparator.comparing(GeraLivroDebitoParcelaTributoDTO::getParcela))
                    .ifPresent(primeiraParcelaDesteTributo -> {
                        // Example: origin juros 10 and 5 (sum 15), merged juros 18, difference 3.
                        // Parcel 1's juros goes from 10 to 13, so the tribute's rows now sum to
                        // 18.
                        val diferencaValorJuros =  diferencaValorJurosDebitoEnglobadoComOrigemDoTributo(tributo, debitosComAcrescimos, listaDebitoParcelaTributoDTO);
                        val diferencaValorMulta =  diferencaValorMultaDebitoEnglobadoComOrigemDoTributo(tributo, debitosComAcrescimos, listaDebitoParcelaTributoDTO);
                        val diferencaValorCorrecao =  diferencaValorCorrecaoDebitoEnglobadoComOrigemDoTributo(tributo, debitosComAcrescimos, listaDebitoParcelaTributoDTO);

                        primeiraParcelaDesteTributo.setValorJuros(
                            primeiraParcelaDesteTributo.getValorJuros()
                                    .add(diferencaValorJuros)
                        );

                        primeiraParcelaDesteTributo.setValorMulta(
                            primeiraParcelaDesteTributo.getValorMulta()
                                    .add(diferencaValorMulta)
                        );

                        primeiraParcelaDesteTributo.setValorCorrecao(
                            primeiraParcelaDesteTributo.getValorCorrecao()
                                    .add(diferencaValorCorrecao)
                        );
                    });
        });

        // Every origin row, of any tribute, points to the single subdivida created by
        // geraDebitoEnglobado.
        listaDebitoParcelaTributo.forEach(geraLivroDebitoParcelaTributoDTO -> geraLivroDebitoParcelaTributoDTO.setNovaSubDivida(debitoEnglobadoDTO.getSubDivida()));
        return listaDebitoParcelaTributo;
    }

    /**
     * Sums the merged juros of the matching tribute, which is zero when no entry matches, and
     * subtracts the summed juros of that tribute's origin rows. The result may be negative.
     */
    private BigDecimal diferencaValorJurosDebitoEnglobadoComOrigemDoTributo(String tributo, List<AcrescimoDTO> debitosEnglobado, List<GeraLivroDebitoParcelaTributoDTO> debitosOrigem){
        val valorJurosDebitoEnglobado = debitosEnglobado.stream().filter(acrescimoTributo ->
                acrescimoTributo.getTributo().equals(tributo)
        ).map(AcrescimoDTO::getValorJuros)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        val valorJurosDebitoOrigem = debitosOrigem.stream().map(GeraLivroDebitoParcelaTributoDTO::getValorJuros).reduce(BigDecimal.ZERO, BigDecimal::add);

        return valorJurosDebitoEnglobado.subtract(valorJurosDebitoOrigem);
    }

    /**
     * Same calculation as the juros difference, applied to multa.
     */
    private BigDecimal diferencaValorMultaDebitoEnglobadoComOrigemDoTributo(String tributo, List<AcrescimoDTO> debitosEnglobado, List<GeraLivroDebitoParcelaTributoDTO> debitosOrigem){
        val valorMultaDebitoEnglobado = debitosEnglobado.stream().filter(acrescimoTributo ->
                acrescimoTributo.getTributo().equals(tributo)
        ).map(AcrescimoDTO::getValorMulta)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        val valorMultaDebitoOrigem = debitosOrigem.stream().map(GeraLivroDebitoParcelaTributoDTO::getValorMulta).reduce(BigDecimal.ZERO, BigDecimal::add);

        return valorMultaDebitoEnglobado.subtract(valorMultaDebitoOrigem);
    }

    /**
     * Same calculation as the juros difference, applied to correção.
     */
    private BigDecimal diferencaValorCorrecaoDebitoEnglobadoComOrigemDoTributo(String tributo, List<AcrescimoDTO> debitosEnglobado, List<GeraLivroDebitoParcelaTributoDTO> debitosOrigem){
        val valorCorrecaoDebitoEnglobado = debitosEnglobado.stream().filter(acrescimoTributo ->
                acrescimoTributo.getTributo().equals(tributo)
        ).map(AcrescimoDTO::getValorCorrecao)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        val valorCorrecaoDebitoOrigem = debitosOrigem.stream().map(GeraLivroDebitoParcelaTributoDTO::getValorCorrecao).reduce(BigDecimal.ZERO, BigDecimal::add);

        return valorCorrecaoDebitoEnglobado.subtract(valorCorrecaoDebitoOrigem);
    }

    /**
     * Builds and persists the merged debit. An empty list fails with EloValidationException before
     * anything is created.
     */
    protected DebitoManualDTO geraDebitoEnglobado(LivroRegistro livroRegistro, List<GeraLivroDebitoParcelaTributoDTO> listaDebitoParcelaTributo) {
        val debitoEnglobadoDTO = DebitoManualDTO.getDebitoNaoValidaPermissaoDivida();

        // The mapping function only runs when a minimum exists, so the header fields and the
        // observation are set from the earliest parcel before its due date is read.
        val dataVencimentoPrimeiraParcelaNovoDebito = listaDebitoParcelaTributo.stream().min(Comparator.comparing(GeraLivroDebitoParcelaTributoDTO::getParcela))
                .map(geraDebitoLivroDividaAtiva(
                        debitoEnglobadoDTO,
                        listaDebitoParcelaTributo
                ))
                .map(GeraLivroDebitoParcelaTributoDTO::getDataVencimento)
                .orElseThrow(() -> new EloValidationException("Data de vencimento da primeira parcela não encontrada."));

        // Grand total of all rows across all tributes. It becomes the value of the single parcel.
        final BigDecimal valorTotal = listaDebitoParcelaTributo.stream()
                .map(GeraLivroDebitoParcelaTributoDTO::getValor).reduce(BigDecimal.ZERO, BigDecimal::add);

        // Runs after the mapping function, so it replaces the origin row's launch date with the
        // book's inscription date.
        debitoEnglobadoDTO.setDataLancamento(livroRegistro.getDataInscricao());

        debitoEnglobadoDTO.getParcelas().add(getDebitoParcelaLivroDividaAtiva(livroRegistro, dataVencimentoPrimeiraParcelaNovoDebito, valorTotal));

        // AtomicLong serves as a counter that the lambda can increment. Tributes get order 0, 1,
        // 2… in the map's iteration order, which groupingBy does not define.
        val ordemTributo = new AtomicLong();

        val debitosPorTributo = listaDebitoParcelaTributo.stream()
                .collect(Collectors.groupingBy(GeraLivroDebitoParcelaTributoDTO::getTributo));

        debitosPorTributo.forEach((tributo, listaDebitoParcelaTributoDTO) -> {
                    // Example: a tribute with rows 100 and 50 gets valorTributo 150. All tribute
                    // values add up to valorTotal.
                    val somaPorTributo = listaDebitoParcelaTributoDTO.stream()
                            .map(GeraLivroDebitoParcelaTributoDTO::getValor)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    final DebitoManualTributoDTO debitoTributoEnglobadoDTO = new DebitoManualTributoDTO();
                    debitoTributoEnglobadoDTO.setOrdem(ordemTributo.getAndIncrement());
                    debitoTributoEnglobadoDTO.setTributo(tributo);
                    debitoTributoEnglobadoDTO.setValorTributo(somaPorTributo);
                    debitoEnglobadoDTO.getTributos().add(debitoTributoEnglobadoDTO);
                });

        // Only the subDivida of the returned id is used here.
        val debitoIdDTO = geraDebitoService.geraDebitoManual(debitoEnglobadoDTO);

        // The subdivida was cleared in the header function and is filled from the created debit
        // here, so callers can stamp it on the origin rows.
        debitoEnglobadoDTO.setSubDivida(debitoIdDTO.getSubDivida());

        return debitoEnglobadoDTO;
    }

    /**
     * The merged debit always has exactly one parcel. Its book and year come from the register's
     * composite id, and both the situation date and the active-debt date are the inscription date.
     */
    private DebitoManualParcelaDTO getDebitoParcelaLivroDividaAtiva(LivroRegistro livroRegistro, LocalDate dataVencimentoPrimeiraParcelaNovoDebito, BigDecimal valorTotal) {
        final DebitoManualParcelaDTO debitoParcelaEnglobadoDTO = new DebitoManualParcelaDTO();
        debitoParcelaEnglobadoDTO.setParcela(1L);
        debitoParcelaEnglobadoDTO.setSituacaoLegal((long) SituacaoLegal.DIVIDA_ATIVA.getValue());
        debitoParcelaEnglobadoDTO.setLivro(livroRegistro.getId().getLivro().getId().getLivro());
        debitoParcelaEnglobadoDTO.setExercicioLivro(livroRegistro.getId().getLivro().getId().getExercicio());
        debitoParcelaEnglobadoDTO.setNumeroInscricao(livroRegistro.getNumeroInscricao());
        debitoParcelaEnglobadoDTO.setNumeroFolha(livroRegistro.getNumeroFolha());
        debitoParcelaEnglobadoDTO.setDataVencimento(dataVencimentoPrimeiraParcelaNovoDebito);
        debitoParcelaEnglobadoDTO.setDataSituacao(livroRegistro.getDataInscricao());
        debitoParcelaEnglobadoDTO.setDataDividaAtiva(livroRegistro.getDataInscricao());
        debitoParcelaEnglobadoDTO.setValor(valorTotal);
        return debitoParcelaEnglobadoDTO;
    }

    /**
     * Returns a mapping function rather than a value so that it can run inside the Optional chain.
     * Its effects are side effects on debitoEnglobadoDTO, and the row itself is passed through
     * unchanged.
     */
    private Function<GeraLivroDebitoParcelaTributoDTO, GeraLivroDebitoParcelaTributoDTO> geraDebitoLivroDividaAtiva(DebitoManualDTO debitoEnglobadoDTO, List<GeraLivroDebitoParcelaTributoDTO> listaDebitoParcelaTributo) {
        return livroDebitoParcelaTributo -> {
            debitoEnglobadoDTO.setExercicio(livroDebitoParcelaTributo.getExercicio());
            debitoEnglobadoDTO.setTipoCadastro(TipoCadastro.fromValue(livroDebitoParcelaTributo.getTipoCadastro()));
            debitoEnglobadoDTO.setCadastroGeral(livroDebitoParcelaTributo.getCadastroGeral());
            debitoEnglobadoDTO.setDivida(livroDebitoParcelaTributo.getDivida());
            // Cleared so that the new debit does not carry over the origin subdivida.
            // geraDebitoService supplies the new one.
            debitoEnglobadoDTO.setSubDivida(null);
            debitoEnglobadoDTO.setDataLancamento(livroDebitoParcelaTributo.getDataLancamento());
            debitoEnglobadoDTO.setFormaCorrecao(livroDebitoParcelaTributo.getFormaCorrecao());
            debitoEnglobadoDTO.setPrograma("Livro Dívida Ativa");

            // Parcel numbers from all rows, duplicates dropped in encounter order. Rows of parcels
            // 1, 1 and 2 give "1, 2".
            val parcelasString = listaDebitoParcelaTributo.stream()
                    .map(GeraLivroDebitoParcelaTributoDTO::getParcela)
                    .map(Object::toString)
                    .distinct()
                    .collect(Collectors.joining(", "));

            // The note records the earliest row's subdivida and the merged parcel numbers.
            debitoEnglobadoDTO.getObservacoes().add(
                    DebitoManualObservacaoDTO.of(String.format(
                            "Débito gerado pela inscrição em dívida ativa da subdivida: %d, Parcelas: %s",
                            livroDebitoParcelaTributo.getSubDivida(),
                            parcelasString)
                    )
            );
            // Returned unchanged so that the next map can read its due date.
            return livroDebitoParcelaTributo;
        };
    }
}
