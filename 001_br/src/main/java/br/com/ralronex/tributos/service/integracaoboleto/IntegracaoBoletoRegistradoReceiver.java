/*
 * Routes boleto registration and due-date changes to the bank integration whose barcode type
 * matches the boleto's convênio. The constructor indexes every injected integration by
 * getTipoCodigoBarras. receiveRequest then runs the integration's hooks and generation in
 * sequence. updateVencimentoBoleto asks the integration to change the date before setting it
 * locally and saving through BloquetoService. Both methods time their work and log the duration.
 */
package br.com.ralronex.tributos.service.integracaoboleto;

import static java.lang.String.format;
import static java.util.Optional.ofNullable;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.TipoCodigoBarras;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;
import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.service.BloquetoService;

import com.google.common.base.Stopwatch;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class IntegracaoBoletoRegistradoReceiver {

    private Map<TipoCodigoBarras, IntegracaoBoletoRegistrado> services;
    private final BloquetoService bloquetoService;

    public IntegracaoBoletoRegistradoReceiver(List<IntegracaoBoletoRegistrado> services, BloquetoService bloquetoService) {
        // Collectors.toMap throws IllegalStateException when two integrations report the same
        // TipoCodigoBarras, so duplicate registrations fail at construction.
        this.services = services.stream().collect(Collectors.toMap(IntegracaoBoletoRegistrado::getTipoCodigoBarras, Function.identity()));
        this.bloquetoService = bloquetoService;
    }

    public CodigoBarrasDTO receiveRequest(Bloqueto boleto) {
        // Checking first gives a clear message for an unmapped type, instead of a null integration
        // failing further down.
        if (!services.containsKey(boleto.getModeloBloqueto().getConvenio().getTipoCodigoBarras())) {
            throw new IllegalArgumentException("Unknown request type: " + boleto.getModeloBloqueto().getConvenio().getTipoCodigoBarras());
        }

        Stopwatch started = Stopwatch.createStarted();

        // The Optional chain only guards the bank name in the log, falling back to an empty
        // string.
        log.info(format("Iniciando a integração de boleto/pix do banco %s para o boleto %d",
            ofNullable(boleto.getModeloBloqueto()).map(ModeloBoleto::getConvenio).map(Convenio::getBanco).map(Banco::getDescricao).orElse(""), boleto.getId()));

        IntegracaoBoletoRegistrado integracaoBoletoRegistrado = services.get(boleto.getModeloBloqueto().getConvenio().getTipoCodigoBarras());

        // The hook runs before the bank parameters are read and before generation.
        // afterGenerateBoleto writes the result onto the boleto, but nothing here saves the
        // boleto.
        integracaoBoletoRegistrado.beforeGenerateBoleto(boleto);

        ParametroCNAB240 parametroCNAB240 = integracaoBoletoRegistrado.getParametroCnab240ByBanco();

        CodigoBarrasDTO codigoBarrasDTO = integracaoBoletoRegistrado.generateBoleto(boleto, parametroCNAB240);

        integracaoBoletoRegistrado.afterGenerateBoleto(boleto, codigoBarrasDTO);

        started.stop();

        // Each elapsed call counts the whole duration in its own unit, so seconds and milliseconds
        // are reduced to remainders. For example, 125430 ms logs as 2 m 5 s 430 ms.
        log.info(format("Integração de boleto/pix para o boleto %d finalizada com duração de %d m %d s %d ms", boleto.getId(),
            started.elapsed(MINUTES),
            started.elapsed(SECONDS) % 60,
            started.elapsed(MILLISECONDS) % 1000));

        return codigoBarrasDTO;
    }

    public Bloqueto updateVencimentoBoleto(Bloqueto boleto, LocalDate vencimento) {
        if (!services.containsKey(boleto.getModeloBloqueto().getConvenio().getTipoCodigoBarras())) {
            throw new IllegalArgumentException("Unknown request type: " + boleto.getModeloBloqueto().getConvenio().getTipoCodigoBarras());
        }
        
        // An unchanged date returns the boleto as it is, without calling the bank or saving.
        if (boleto.getDataVencimento().equals(vencimento)) {
            return boleto;
        }

        Stopwatch started = Stopwatch.createStarted();

        log.info(format("Alterando o vencimento de %s para %s para o boleto %d", boleto.getDataVencimento(), vencimento, boleto.getId()));


        IntegracaoBoletoRegistrado integracaoBoletoRegistrado = services.get(boleto.getModeloBloqueto().getConvenio().getTipoCodigoBarras());

        // The returned result is ignored. If the integration throws, as the default does, the date
        // is not changed and nothing is saved.
        integracaoBoletoRegistrado.updateVencimentoBoleto(boleto, vencimento);

        boleto.setDataVencimento(vencimento);

        // Returns the instance that save gives back rather than the argument.
        Bloqueto boletoAlterado = bloquetoService.save(boleto);

        started.stop();

        log.info(format("Alteração de vencimento para o boleto %d finalizada com duração de %d m %d s %d ms", boletoAlterado.getId(),
            started.elapsed(MINUTES),
            started.elapsed(SECONDS) % 60,
            started.elapsed(MILLISECONDS) % 1000));

       return boletoAlterado;
    }

}
