/*
 * Validates one imported estorno-lancamento-credito record against eight rules and gathers the
 * failures into a list. validateEstornoLancamentoCredito calls each rule in turn. Each rule
 * returns either an empty Optional or an ErrosImportacaoSIMAM built by ErrosImportacaoSIMAM.from
 * from the record id, a message, a fixed code and the ESTORNO_LANCAMENTO_CREDITO type. Only the
 * date rule uses the Spring Batch step, reading dataFinal from its job parameters. No rule stops
 * the others, so several errors can come back for one record.
 */
package br.com.ralronex.tributos.service.simam.validacaoregrasimportacao;

import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.EstornoLancamentoCreditoValidacaoDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;
import br.com.ralronex.tributos.util.DateUtils;

import java.math.BigDecimal;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.batch.core.StepExecution;
import org.springframework.stereotype.Service;

@Service
public class EstornoLancamentoCreditoValidacaoService {

    /**
     * Scope the linked lei/ato must carry. Any other value, including null, fails with code 1321.
     */
    private static final Long CODIGO_ESCOPO_LEI = 22L;

    /**
     * flatMap removes the empty Optionals, so the result lists failures in rule order and is empty
     * for a valid record.
     */
    public List<ErrosImportacaoSIMAM> validateEstornoLancamentoCredito(EstornoLancamentoCreditoValidacaoDTO dto, StepExecution stepExecution) {
        List<Optional<ErrosImportacaoSIMAM>> erros = new ArrayList<>();
        erros.add(validateRegistroDuplicado(dto));
        erros.add(validateSequenciaNrEstorno(dto));
        erros.add(validateNrCreditoNrAnoCredito(dto));
        erros.add(validateCdControleLeiAto(dto));
        erros.add(validateDtEstorno(dto, stepExecution));
        erros.add(validateVlEstorno(dto));
        erros.add(validateDsMotivo(dto));
        erros.add(validateNrAnoEstorno(dto));
        return erros.stream().flatMap(Optional::stream).collect(Collectors.toList());
    }

    private Optional<ErrosImportacaoSIMAM> validateRegistroDuplicado(EstornoLancamentoCreditoValidacaoDTO dto) {
        // A value of 1 means the estorno number/year pair is unique in the working year. A value
        // of 2 or more yields code 1318.
        if (dto.getNrRegistro() > 1) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceLancCreditoEst(), "O Número e Ano do Estorno (nrEstorno e nrAnoEstorno) declarados da tabela (EstornoLancamentoCredito) apresenta-se com registro duplicado no ano de trabalho", 1318L,
                            TipoRegistroSimAm.ESTORNO_LANCAMENTO_CREDITO));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateSequenciaNrEstorno(EstornoLancamentoCreditoValidacaoDTO dto) {
        // o número do estorno deve ser exatamente o seguinte ao do estorno anterior
        if (dto.getNrEstorno() - dto.getNrEstornoAnterior() != 1) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceLancCreditoEst(), "O Número e Ano do Estorno (nrEstorno e nrAnoEstorno) da tabela (EstornoLancamentoCredito) apresenta-se quebra da ordem numérica no ano de trabalho.", 1319L,
                            TipoRegistroSimAm.ESTORNO_LANCAMENTO_CREDITO));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateCdControleLeiAto(EstornoLancamentoCreditoValidacaoDTO dto) {
        // Needs both a found control code and a matching scope. Calling equals on the constant
        // keeps a null escopoLei from throwing.
        if (!Objects.isNull(dto.getCdControleLeiAto()) && CODIGO_ESCOPO_LEI.equals(dto.getEscopoLei())) {
            return Optional.empty();
        }
        return Optional.of(
                ErrosImportacaoSIMAM.from(dto.getIdTceLancCreditoEst(), "O Controle da Lei/Ato (cdControleLeiAto) declarado da tabela (EstornoLancamentoCredito) não existe na tabela (LeiAto) com (idEscopo) = 22.", 1321L,
                        TipoRegistroSimAm.ESTORNO_LANCAMENTO_CREDITO));
    }

    private Optional<ErrosImportacaoSIMAM> validateNrCreditoNrAnoCredito(EstornoLancamentoCreditoValidacaoDTO dto) {
        // Passes only when both nrCredito and nrAnoCredito are present. Either being null yields
        // 1320.
        if (Objects.nonNull(dto.getNrCredito()) && Objects.nonNull(dto.getNrAnoCredito())) {
            return Optional.empty();
        }
        return Optional.of(
                ErrosImportacaoSIMAM.from(dto.getIdTceLancCreditoEst(), "A combinação (nrCredito e nrAnoCredito) da tabela (EstornoLancamentoCredito) não existe na tabela (LancamentoCredito).", 1320L,
                        TipoRegistroSimAm.ESTORNO_LANCAMENTO_CREDITO));
    }

    private Optional<ErrosImportacaoSIMAM> validateDtEstorno(EstornoLancamentoCreditoValidacaoDTO dto, StepExecution stepExecution) {
        // dataFinal is read again for each record. If it is absent, requireNonNull throws
        // NullPointerException.
        final var mesValidacao = DateUtils.dateToLocalDate(Objects.requireNonNull(stepExecution.getJobExecution().getJobParameters().getDate("dataFinal")));
        final var mesEstorno = dto.getDtEstorno().getMonth();
        // Month and Year are taken separately so the check below can compare calendar month and
        // year with dataFinal while ignoring the day.
        final var anoEstorno = Year.of(dto.getDtEstorno().getYear());

        // Passes only when all three hold: a lançamento date exists, dtEstorno is on or after it,
        // and dtEstorno falls in the same month and year as dataFinal. An estorno dated in an
        // earlier month than dataFinal therefore also fails with code 1322, and so does any record
        // with a null dtLancamento.
        if (!Objects.isNull(dto.getDtLancamento()) && !dto.getDtEstorno().isBefore(dto.getDtLancamento()) && (mesEstorno.equals(mesValidacao.getMonth()) && anoEstorno.equals(Year.of(mesValidacao.getYear())))) {
            return Optional.empty();
        }
        return Optional.of(
                ErrosImportacaoSIMAM.from(dto.getIdTceLancCreditoEst(), "A Data do Estorno (dtEstorno) declarada na tabela (EstornoLancamentoCredito) não pode ser menor que a data do lançamento na tabela (LancamentoCredito) e nem maior que o mês/ano de trabalho.", 1322L,
                        TipoRegistroSimAm.ESTORNO_LANCAMENTO_CREDITO));
    }

    private Optional<ErrosImportacaoSIMAM> validateVlEstorno(EstornoLancamentoCreditoValidacaoDTO dto) {
        // Zero and negative values are flagged. vlEstorno must not be null.
        if (dto.getVlEstorno().compareTo(BigDecimal.ZERO) <= 0) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceLancCreditoEst(), "O Valor do Estorno (vlEstorno) declarado na tabela (EstornoLancamentoCredito) não pode ser menor ou igual a zero.", 1323L, TipoRegistroSimAm.ESTORNO_LANCAMENTO_CREDITO));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateDsMotivo(EstornoLancamentoCreditoValidacaoDTO dto) {
        // A null motivo fails. Nine characters fail and ten pass.
        if (!Objects.isNull(dto.getDsMotivo()) && dto.getDsMotivo().length() >= 10) {
            return Optional.empty();
        }
        return Optional.of(
                ErrosImportacaoSIMAM.from(dto.getIdTceLancCreditoEst(), "A descrição do motivo do estorno (dsMotivo) declarada na tabela (EstornoLancamentoCredito) não pode conter menos de 10 (dez) caracteres.", 1324L,
                        TipoRegistroSimAm.ESTORNO_LANCAMENTO_CREDITO));
    }

    private Optional<ErrosImportacaoSIMAM> validateNrAnoEstorno(EstornoLancamentoCreditoValidacaoDTO dto) {
        // The reversed credit's year is checked. Years before the cutoff are rejected; a missing
        // credit is rule 1320's.
        if (Objects.nonNull(dto.getNrAnoCredito()) && dto.getNrAnoCredito() < 2023) {
            return Optional.of(
                    ErrosImportacaoSIMAM.from(dto.getIdTceLancCreditoEst(), "O registro declarado da tabela (EstornoLancamentoCredito) não pode estar vinculado com ano de crédito (nrAnoCredito) menor que o exercício financeiro de 2023.", 2242L,
                            TipoRegistroSimAm.ESTORNO_LANCAMENTO_CREDITO));
        }
        return Optional.empty();
    }

}
