/*
 * Checks a property registration before it is saved, using up to four groups of rules, each run
 * only when its general parameter reads TRUE. validaCadastroImobiliario runs the groups in a fixed
 * order: owners, frontages, segments, then zoning. The first broken rule throws
 * EloValidationException, so later groups are not checked. validaPrincipal is shared by owners and
 * frontages and requires a non-empty list with exactly one item flagged principal. The validator
 * keeps no state of its own and reads each parameter through ParametroGeralService on every call.
 */
package br.com.ralronex.tributos.validator;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.TipoImovel;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSegmento;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioTestada;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioTestadaGenerica;
import br.com.ralronex.tributos.service.ParametroGeralService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * Regras de negócio do cadastro imobiliário conferidas antes de gravar. Cada grupo de regras é
 * ligado pelo seu parâmetro geral (VALIDACAOPROPRIETARIOIMOB, VALIDACAOTESTADACADASTRO,
 * VALIDASEGMENTOIMOBILIARIO, VALIDACAOZONACADASTRO); a primeira regra violada interrompe a gravação.
 */
@Component
public class CadastroImobiliarioValidator {

    private static final BigDecimal CEM = BigDecimal.valueOf(100);

    private final ParametroGeralService parametroGeralService;

    public CadastroImobiliarioValidator(ParametroGeralService parametroGeralService) {
        this.parametroGeralService = parametroGeralService;
    }

    public void validaCadastroImobiliario(CadastroImobiliario cadastroImobiliario) {
        if (isAtivo(ParametroGeralEnum.VALIDA_PROPRIETARIO_IMOBILIARIO)) {
            validaProprietarios(cadastroImobiliario.getProprietarios());
        }
        if (isAtivo(ParametroGeralEnum.VALIDA_TESTADA_CADASTRO)) {
            // This parameter matters only when the frontage check is on. It picks which of the two
            // frontage lists is checked, and the other list is ignored.
            if (isAtivo(ParametroGeralEnum.UTILIZA_TESTADA_GENERICA)) {
                validaPrincipal(cadastroImobiliario.getTestadasGenericas(),
                        CadastroImobiliarioTestadaGenerica::getPrincipal, "testada");
            } else {
                validaPrincipal(cadastroImobiliario.getTestadas(), CadastroImobiliarioTestada::getPrincipal, "testada");
            }
        }
        if (isAtivo(ParametroGeralEnum.VALIDA_SEGMENTO_IMOBILIARIO)) {
            validaSegmentos(cadastroImobiliario);
        }
        // Zoning is checked last, so a missing zoning is reported only when every earlier active
        // group has passed.
        if (isAtivo(ParametroGeralEnum.VALIDA_ZONA_CADASTRO) && Objects.isNull(cadastroImobiliario.getZoneamento())) {
            throw new EloValidationException("O zoneamento do cadastro imobiliário deve ser informado.");
        }
    }

    /**
     * Ao menos um proprietário, exatamente um principal, a mesma pessoa uma só vez e percentuais
     * entre 0 e 100 que somados não passam de 100.
     */
    private void validaProprietarios(List<Proprietario> proprietarios) {
        // This runs first, so an empty owner list fails with the "at least one" message before the
        // duplicate or percentage checks.
        validaPrincipal(proprietarios, Proprietario::getPrincipal, "proprietário");

        // Owners without idPessoa are left out of both counts, so several owners with null ids
        // never count as duplicates. Ids 7, 7 and 9 give 2 distinct against 3 counted, which
        // throws.
        long pessoasDistintas = proprietarios.stream()
                .map(Proprietario::getIdPessoa)
                .filter(Objects::nonNull)
                .distinct()
                .count();
        if (pessoasDistintas < proprietarios.stream().map(Proprietario::getIdPessoa).filter(Objects::nonNull).count()) {
            throw new EloValidationException("A mesma pessoa foi informada mais de uma vez como proprietário.");
        }

        BigDecimal total = BigDecimal.ZERO;
        for (Proprietario proprietario : proprietarios) {
            // A missing percentage counts as zero, so it passes the range check and adds nothing.
            // The total may also end below 100.
            BigDecimal percentual = Optional.ofNullable(proprietario.getPercentual()).orElse(BigDecimal.ZERO);
            if (percentual.signum() < 0 || percentual.compareTo(CEM) > 0) {
                throw new EloValidationException("O percentual de cada proprietário deve estar entre 0 e 100.");
            }
            total = total.add(percentual);
        }
        // The sum is exact decimal arithmetic, and compareTo ignores scale. 60.5 + 39.5 is 100.0
        // and passes, while 60.5 + 40 is 100.5 and the message shows "100.5%".
        if (total.compareTo(CEM) > 0) {
            throw new EloValidationException(String.format(
                    "A soma dos percentuais dos proprietários (%s%%) passa de 100%%.", total.stripTrailingZeros().toPlainString()));
        }
    }

    /**
     * Um imóvel predial tem ao menos um segmento, e todo segmento tem área construída maior que zero.
     */
    private void validaSegmentos(CadastroImobiliario cadastroImobiliario) {
        List<CadastroImobiliarioSegmento> segmentos = cadastroImobiliario.getSegmentos();
        // Only PREDIAL requires segments. Other types may have none, but any segments they do have
        // are still area-checked below.
        if (TipoImovel.PREDIAL.equals(cadastroImobiliario.getTipoImovel()) && segmentos.isEmpty()) {
            throw new EloValidationException("O imóvel predial deve possuir pelo menos um segmento.");
        }
        // A null, zero or negative area fails, and an empty list passes this check.
        boolean segmentoSemArea = segmentos.stream()
                .map(CadastroImobiliarioSegmento::getAreaConstruida)
                .anyMatch(area -> Objects.isNull(area) || area.signum() <= 0);
        if (segmentoSemArea) {
            throw new EloValidationException("A área construída de cada segmento deve ser maior que zero.");
        }
    }

    /**
     * The descricao argument is only the noun used in messages. A null or FALSE flag counts as not
     * principal, so zero or two TRUE flags both throw.
     */
    private <T> void validaPrincipal(List<T> itens, Function<T, Boolean> principal, String descricao) {
        if (itens.isEmpty()) {
            throw new EloValidationException(String.format("O cadastro imobiliário deve possuir pelo menos um(a) %s.", descricao));
        }
        long principais = itens.stream().filter(item -> Boolean.TRUE.equals(principal.apply(item))).count();
        if (principais != 1) {
            throw new EloValidationException(String.format(
                    "O cadastro imobiliário deve possuir exatamente um(a) %s marcado(a) como principal.", descricao));
        }
    }

    /**
     * A null parameter value reads as off.
     */
    private boolean isAtivo(ParametroGeralEnum parametro) {
        return Boolean.TRUE.equals(parametroGeralService.getParamValueAsBoolean(parametro));
    }
}
