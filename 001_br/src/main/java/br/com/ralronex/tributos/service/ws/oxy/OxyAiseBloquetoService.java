/*
 * Issues bloquetos for selected debts: it turns each kind of request into a GeraBoletoDTO, hands
 * it to GeraBoletoService and converts the single resulting Bloqueto into a BloquetoDTO. Every
 * public path ends in the two-argument geraBoleto, which requires exactly one generated slip; the
 * one-argument form supplies the service's default payment form. Conversion also fetches a print
 * URL from AisePdfService and sums the discount parts over the slip's debits. The ITBI path then
 * replaces that URL with an ITBI-specific one. The bean is active only when the onpremise profile
 * is not.
 */
package br.com.ralronex.tributos.service.ws.oxy;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.BoletoDebito;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.DebitoBloquetoMobileDTO;
import br.com.ralronex.tributos.dto.DebitoDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;
import br.com.ralronex.tributos.dto.GeraBoletoPorFormaPagamentoDTO;
import br.com.ralronex.tributos.service.AiseBloquetoService;
import br.com.ralronex.tributos.service.DebitoService;
import br.com.ralronex.tributos.service.GeraBoletoService;
import br.com.ralronex.tributos.service.exception.DebitoNotFoundException;
import br.com.ralronex.tributos.service.ws.AisePdfService;
import br.com.ralronex.tributos.util.DateUtils;
import br.com.ralronex.tributos.ws.rest.dto.DebitoItbiDTO;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Lombok's AllArgsConstructor builds the constructor that receives the three final fields.
 */
@Service
@Profile("!onpremise")
@Slf4j
@AllArgsConstructor
public class OxyAiseBloquetoService implements AiseBloquetoService {

    private final GeraBoletoService geraBoletoService;
    private final DebitoService debitoService;
    private final AisePdfService aisePdfService;

    /**
     * Folds every debit of the slip into one BoletoDebito, starting from a new one, and copies its
     * four discount totals. With no debits, the DTO gets whatever a fresh BoletoDebito holds. The
     * slip-level valorDesconto is copied separately in convert.
     */
    private static void setValoresDesconto(final Bloqueto bloqueto, final BloquetoDTO bloquetoDTO) {
        final BoletoDebito valoresAcumulados = bloqueto.getDebitos().stream()
                .reduce(new BoletoDebito(), BoletoDebito::add);

        bloquetoDTO.setValorDescontoPrincipal(valoresAcumulados.getValorDescontoPrincipal());
        bloquetoDTO.setValorDescontoJuros(valoresAcumulados.getValorDescontoJuros());
        bloquetoDTO.setValorDescontoMulta(valoresAcumulados.getValorDescontoMulta());
        bloquetoDTO.setValorDescontoCorrecao(valoresAcumulados.getValorDescontoCorrecao());
    }

    /**
     * Same grouped request as geraBloqueto, but with the reference date set to the chosen payment
     * date; geraBloqueto leaves it unset.
     */
    @Override
    public BloquetoDTO geraBloquetoPorDataPagamento(final List<DebitoDTO> debitosMarcados, final LocalDate dataPagamento) {
        GeraBoletoDTO geraBoletoDTO = buildDTO(debitosMarcados);
        geraBoletoDTO.setDataReferencia(dataPagamento);

        return geraBoleto(geraBoletoDTO);
    }

    @Override
    public BloquetoDTO geraBloqueto(final List<DebitoDTO> debitosMarcados) {
       GeraBoletoDTO geraBoletoDTO = buildDTO(debitosMarcados);

       return geraBoleto(geraBoletoDTO);
    }

    /**
     * Here each debit adds one entry per listed parcel, unlike geraBloqueto, where each marked
     * DebitoDTO is exactly one parcel; the other settings match buildDTO.
     */
    @Override
    public BloquetoDTO geraBloquetoPorListaDebito(final List<DebitoBloquetoMobileDTO> debitosMarcados) {
        final GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();

        geraBoletoDTO.setTipoBoleto(TipoBloqueto.AGRUPADO);
        geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE);
        geraBoletoDTO.setImpressaoCarne(Boolean.FALSE);
        geraBoletoDTO.setUsuario("WEB");

        geraBoletoDTO.setDebitos(this.debitosBloquetoMobileDTOToDebitoParcelaDTO(debitosMarcados));

        return geraBoleto(geraBoletoDTO);
    }

    /**
     * Flattens debit and parcel pairs in input order: debit 10 with parcels 1 and 2 plus debit 11
     * with parcel 3 give (10,1), (10,2), (11,3).
     */
    private List<DebitoParcelaDTO> debitosBloquetoMobileDTOToDebitoParcelaDTO(final List<DebitoBloquetoMobileDTO> debitosMarcados) {
        return debitosMarcados.stream()
                .flatMap(debitoMarcado -> debitoMarcado.getParcelas().stream()
                        .map(parcela -> {
                            final DebitoParcelaDTO debitoParcelaDTO = new DebitoParcelaDTO();

                            debitoParcelaDTO.setIdDebito(debitoMarcado.getIdDebito());
                            debitoParcelaDTO.setParcela((long) parcela.intValue());

                            return debitoParcelaDTO;
                        })
                ).collect(Collectors.toList());
    }

    /**
     * ITBI slips always cover parcel 1 of a debit that must exist locally, otherwise
     * DebitoNotFoundException is thrown; the payer is the principal buyer from the request.
     */
    @Override
    public BloquetoDTO geraBloquetoItbi(final DebitoItbiDTO debitoItbi) {
        final Debito debito = debitoService.findById(debitoItbi.getIdDebito()).orElseThrow(() -> new DebitoNotFoundException(debitoItbi.getIdDebito()));

        final GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();

        geraBoletoDTO.setTipoBoleto(TipoBloqueto.AGRUPADO);
        geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE);
        geraBoletoDTO.setImpressaoCarne(Boolean.FALSE);
        geraBoletoDTO.setUsuario(debitoItbi.getUsuario());
        geraBoletoDTO.setPessoa(debitoItbi.getPessoaCompradorPrincipal());

        // The debit is loaded only to read parcel 1's due date. When DateUtils.isVencido says that
        // date has passed, today is the reference; otherwise the due date itself is.
        final LocalDate dataVencimentoParcela = debito.getParcela(1L).getDataVencimento();
        final LocalDate dataReferencia = DateUtils.isVencido(dataVencimentoParcela) ? LocalDate.now() : dataVencimentoParcela;

        geraBoletoDTO.setDataReferencia(dataReferencia);

        final DebitoParcelaDTO parcelaItbi = new DebitoParcelaDTO();

        parcelaItbi.setIdDebito(debitoItbi.getIdDebito());
        parcelaItbi.setParcela(1L);

        geraBoletoDTO.setDebitos(Collections.singletonList(parcelaItbi));

        final BloquetoDTO result = geraBoleto(geraBoletoDTO);

        // Overwrites the URL that convert already fetched with the ITBI print URL, built from the
        // generated bloqueto number and the request's sequence and report settings.
        result.setUrlImpressao(aisePdfService.fetchBloquetoItbi(
                result.getBloqueto(),
                debitoItbi.getIdSequencia(),
                debitoItbi.getTipoRelatorioBloqueto().getTipo(),
                debitoItbi.getRelatorioBloqueto()
        ));

        return result;
    }

    /**
     * Single-payment slip (COTA_UNICA) over all parcels of one debit, with origin AISE_WEB and the
     * payment form taken from the request instead of GeraBoletoService's default.
     */
    @Override
    public BloquetoDTO geraBoletoPorFormaPagamento(final GeraBoletoPorFormaPagamentoDTO geraBoletoPorFormaPagamentoDTO) {
        final Debito debito = debitoService.findById(geraBoletoPorFormaPagamentoDTO.getIdDebito())
                .orElseThrow(() -> new DebitoNotFoundException(geraBoletoPorFormaPagamentoDTO.getIdDebito()));

        final GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();

        geraBoletoDTO.setTipoBoleto(TipoBloqueto.COTA_UNICA);
        geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE_WEB);
        geraBoletoDTO.setImpressaoCarne(Boolean.FALSE);
        geraBoletoDTO.setUsuario("WEB");
        geraBoletoDTO.setDebitos(this.getDebitoParcelaDTOS(debito));

        return geraBoleto(geraBoletoDTO, geraBoletoPorFormaPagamentoDTO.getFormaPagamento());
    }

    /**
     * One entry per parcel of the debit, using the parcel number held in the parcel's id.
     */
    private List<DebitoParcelaDTO> getDebitoParcelaDTOS(Debito debito) {
        return debito.getParcelas().stream()
                .map(parcela -> {
                    final DebitoParcelaDTO dto = new DebitoParcelaDTO();

                    dto.setIdDebito(debito.getId());
                    dto.setParcela(parcela.getId().getParcela());

                    return dto;
                })
                .collect(Collectors.toList());
    }

    /**
     * Shared by the two DebitoDTO paths: grouped slip, AISE origin, no booklet printing, user WEB,
     * and one parcel entry per marked debit, duplicates included.
     */
    private GeraBoletoDTO buildDTO(final List<DebitoDTO> debitosMarcados) {
        final GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();

        geraBoletoDTO.setTipoBoleto(TipoBloqueto.AGRUPADO);
        geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE);
        geraBoletoDTO.setImpressaoCarne(Boolean.FALSE);
        geraBoletoDTO.setUsuario("WEB");

        geraBoletoDTO.setDebitos(debitosMarcados.stream()
                .map(debitoMarcado -> {
                    final DebitoParcelaDTO debitoParcelaDTO = new DebitoParcelaDTO();

                    debitoParcelaDTO.setIdDebito(debitoMarcado.getIdDebito());
                    debitoParcelaDTO.setParcela(debitoMarcado.getParcela());

                    return debitoParcelaDTO;
                })
                .collect(Collectors.toList()));
        return geraBoletoDTO;
    }

    /**
     * Falls back on the payment form that GeraBoletoService reports as its default.
     */
    private BloquetoDTO geraBoleto(final GeraBoletoDTO geraBoletoDTO) {
        return geraBoleto(geraBoletoDTO, geraBoletoService.getFormaPagamento());
    }

    /**
     * The boolean passed on is false on every path here. Zero slips and more than one slip both
     * fail with EloValidationException; for slips 5 and 7 the message ends with "Boletos gerados:
     * 5, 7.".
     */
    private BloquetoDTO geraBoleto(final GeraBoletoDTO geraBoletoDTO, final Long formaPagamento) {
        final List<Bloqueto> boletosGerados = geraBoletoService.geraBoleto(geraBoletoDTO, formaPagamento, false);

        if (boletosGerados.isEmpty()) {
            throw new EloValidationException("Não foi gerado nenhum boleto");
        }

        if (boletosGerados.size() > 1) {
            final String idsBoletosGerados = boletosGerados
                    .stream()
                    .map(Bloqueto::getId)
                    .map(Object::toString)
                    .collect(Collectors.joining(", "));

            throw new EloValidationException(String.format("Foram gerados mais de um boleto. Boletos gerados: %s.", idsBoletosGerados));
        }

        final Bloqueto boletoGerado = boletosGerados.get(0);

        return this.convert(boletoGerado);
    }

    /**
     * Copies the slip's fields onto a new DTO. valorAPagar comes from valorBloqueto, the
     * instruction text is a constant, and the print URL costs one AisePdfService call per
     * conversion.
     */
    private BloquetoDTO convert(final Bloqueto bloqueto) {
        final BloquetoDTO bloquetoDTO = new BloquetoDTO();

        bloquetoDTO.setId(bloqueto.getId());
        bloquetoDTO.setEntidade(bloqueto.getEntidade());
        bloquetoDTO.setExercicioBloqueto(bloqueto.getExercicioBloqueto());
        bloquetoDTO.setBloqueto(bloqueto.getBloqueto());
        bloquetoDTO.setCodigoBarras(bloqueto.getCodigoBarras());
        bloquetoDTO.setDataEmissao(bloqueto.getDataEmissao());
        bloquetoDTO.setDataVencimento(bloqueto.getDataVencimento());
        bloquetoDTO.setValorPrincipal(bloqueto.getValorPrincipal());
        bloquetoDTO.setValorJuros(bloqueto.getValorJuros());
        bloquetoDTO.setValorMulta(bloqueto.getValorMulta());
        bloquetoDTO.setValorCorrecao(bloqueto.getValorCorrecao());
        bloquetoDTO.setValorDesconto(bloqueto.getValorDesconto());

        OxyAiseBloquetoService.setValoresDesconto(bloqueto, bloquetoDTO);

        bloquetoDTO.setCampo1(bloqueto.getCampo1());
        bloquetoDTO.setCampo2(bloqueto.getCampo2());
        bloquetoDTO.setCampo3(bloqueto.getCampo3());
        bloquetoDTO.setCampo4(bloqueto.getCampo4());
        bloquetoDTO.setCampo5(bloqueto.getCampo5());
        bloquetoDTO.setUrlImpressao(this.getUrlImpressao(bloqueto));
        bloquetoDTO.setCodigoValidacao(bloqueto.getCodigoValidacao());
        bloquetoDTO.setValorAPagar(bloqueto.getValorBloqueto());
        bloquetoDTO.setNossoNumero(bloqueto.getNossoNumero());
        bloquetoDTO.setInstrucao("Não Receber após o Vencimento.");
        bloquetoDTO.setCadastro(bloqueto.getCadastroGeral().toCadastroGeralDTOWithPessoa());
        bloquetoDTO.setLinhaDigitavel(bloqueto.getLinhaDigitavel());
        // Runs after setCadastro, so the DTO already holds the cadastro with its pessoa when this
        // is called.
        bloquetoDTO.setCadastroPessoaDTO();
        bloquetoDTO.setTextoQrCode(bloqueto.getTextoQrCode());

        return bloquetoDTO;
    }

    /**
     * Print URL keyed by the slip's bloqueto number and its exercicioBloqueto.
     */
    private String getUrlImpressao(final Bloqueto boleto) {

        return aisePdfService.fetchBloquetoByExercicio(boleto.getBloqueto(), boleto.getExercicioBloqueto());
    }
}
