/*
 * Checks one imported credit entry against a fixed set of rules. Each broken rule becomes an
 * ErrosImportacaoSIMAM tied to the entry's idTceLancCredito, with a numeric code and
 * TipoRegistroSimAm.LANCAMENTO_CREDITO. The public method runs nine private checks in a fixed
 * order; each returns an Optional error, and only the present ones are kept. Two checks read the
 * dataFinal job parameter from the Spring Batch StepExecution to compare the entry's month and
 * year with the file's reference month; the others look only at the DTO. No state is kept between
 * calls apart from constant lookup sets.
 */
package br.com.ralronex.tributos.service.simam.validacaoregrasimportacao;

import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.TipoOperacaoCredito;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.LancamentoCreditoValidacaoDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;
import br.com.ralronex.tributos.util.DateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.batch.core.StepExecution;
import org.springframework.stereotype.Service;

@Service
public class LancamentoCreditoValidacaoAMService {

    /**
     * Accepted idTipoCredito values, enforced only when the nature is not 1 (see
     * validateIdTipoCredito).
     */
    private static final Set<Long> tiposCreditoValidos = Set.of(1L, 2L, 3L, 4L);

    /**
     * Accepted idTipoNaturezaCredito values. A Set.of set throws NullPointerException from
     * contains(null), so a null nature aborts the whole validation instead of producing error
     * 1310.
     */
    private static final Set<Long> tiposNaturezaCreditoValidos = Set.of(1L, 2L);

    /**
     * Escopo that the referenced law or act must carry for check 1313 to pass.
     */
    private static final Long CODIGO_ESCOPO_LEI = 22L;

    /**
     * Every check runs even when an earlier one fails, so one entry can yield several errors.
     * flatMap over Optional::stream drops the empty results and keeps the check order. An entry
     * that passes every rule gives an empty list. Both date checks can report code 1311 for the
     * same entry.
     */
    public List<ErrosImportacaoSIMAM> validateLancamentoCredito(LancamentoCreditoValidacaoDTO lancamentoCreditoValidacaoDTO, StepExecution stepExecution) {
        List<Optional<ErrosImportacaoSIMAM>> erros = new ArrayList<>();

        erros.add(validateRegistroDuplicado(lancamentoCreditoValidacaoDTO));
        erros.add(validateSequenciaNrCredito(lancamentoCreditoValidacaoDTO));
        erros.add(validateIdTipoCredito(lancamentoCreditoValidacaoDTO));
        erros.add(validateDataLancamento(lancamentoCreditoValidacaoDTO, stepExecution));
        erros.add(validateMesAnoBase(lancamentoCreditoValidacaoDTO, stepExecution));
        erros.add(validateCdControleLeiAto(lancamentoCreditoValidacaoDTO));
        erros.add(validateVlLancamento(lancamentoCreditoValidacaoDTO));
        erros.add(validateidTipoOperacaoCredito(lancamentoCreditoValidacaoDTO));
        erros.add(validateNrCredito(lancamentoCreditoValidacaoDTO));

        return erros.stream()
        .flatMap(Optional::stream)
        .collect(Collectors.toList());
    }

    /**
     * An nrRegistro above 1 marks the entry as a repeat of the same nrCredito and nrAnoCredito
     * pair and yields 1307; a value of 1 passes.
     */
    private Optional<ErrosImportacaoSIMAM> validateRegistroDuplicado(LancamentoCreditoValidacaoDTO lancamentoCreditoValidacaoDTO) {
        if( lancamentoCreditoValidacaoDTO.getNrRegistro() > 1 ) {
            return Optional.of(
                ErrosImportacaoSIMAM.from(
                    lancamentoCreditoValidacaoDTO.getIdTceLancCredito(),
                    "O conjunto(nrCredito e nrAnoCredito) declarado da tabela (LancamentoCredito) apresenta-se com registro duplicado.",
                    1307L,
                    TipoRegistroSimAm.LANCAMENTO_CREDITO
                )
            );
        }
        return Optional.empty();
    }
    
    // O número do crédito deve ser exatamente o seguinte ao anterior
    private Optional<ErrosImportacaoSIMAM> validateSequenciaNrCredito(LancamentoCreditoValidacaoDTO lancamentoCreditoValidacaoDTO) {
        // Example: previous 41 and current 42 passes. Current 43 (a gap) or 41 (a repeat) gives a
        // difference other than 1 and yields 1308.
        if(lancamentoCreditoValidacaoDTO.getNrCredito() - lancamentoCreditoValidacaoDTO.getNrCreditoAnterior() != 1) {
            return Optional.of(
                ErrosImportacaoSIMAM.from(
                    lancamentoCreditoValidacaoDTO.getIdTceLancCredito(),
                    "O Número e Ano do Crédito (nrCredito e nrAnoCredito) da tabela (LancamentoCredito) apresenta-se quebra da ordem numérica no ano de trabalho com ou cronológica associada a numérica",
                    1308L,
                    TipoRegistroSimAm.LANCAMENTO_CREDITO
                )
            );
        }
        return Optional.empty();
    }

    /**
     * Returns at most one error: a nature outside {1, 2} yields 1310 and returns before the credit
     * type is examined.
     */
    private Optional<ErrosImportacaoSIMAM> validateIdTipoCredito(LancamentoCreditoValidacaoDTO lancamentoCreditoValidacaoDTO) {
        if (!tiposNaturezaCreditoValidos.contains(lancamentoCreditoValidacaoDTO.getIdTipoNaturezaCredito())) {
            return Optional.of(
                ErrosImportacaoSIMAM.from(
                    lancamentoCreditoValidacaoDTO.getIdTceLancCredito(),
                    "O Tipo de Operação do Crédito (idTipoOperacaoCredito) da tabela (LancamentoCredito) não existe na tabela (TipoOperacaoCredito) e não pode ser diferente de 1 ou 2.",
                    1310L,
                    TipoRegistroSimAm.LANCAMENTO_CREDITO
                )
            );
        }

        // Para natureza 1 qualquer tipo de crédito é aceito
        if (!tiposCreditoValidos.contains(lancamentoCreditoValidacaoDTO.getIdTipoCredito()) && lancamentoCreditoValidacaoDTO.getIdTipoNaturezaCredito() != 1) {
            // Reached only with nature 2 and a type outside 1 to 4. For example, nature 2 with
            // type 5 yields 1309, while nature 1 with type 5 passes.
            return Optional.of(
                ErrosImportacaoSIMAM.from(
                    lancamentoCreditoValidacaoDTO.getIdTceLancCredito(),
                    "A combinação (idTipoNaturezaCredito e idTipoCredito) da tabela (LancamentoCredito) não existe na possibilidades válidas da tabela (ConsolidacaoTipoCredito).",
                    1309L,
                    TipoRegistroSimAm.LANCAMENTO_CREDITO
                )
            );
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateDataLancamento(LancamentoCreditoValidacaoDTO lancamentoCreditoValidacaoDTO, StepExecution stepExecution) {
        // Objects.requireNonNull makes a missing dataFinal parameter throw, rather than producing
        // a validation error.
        LocalDate mesValidacao = DateUtils.dateToLocalDate(Objects.requireNonNull(stepExecution.getJobExecution().getJobParameters().getDate("dataFinal")));
        Month mesLancamento = lancamentoCreditoValidacaoDTO.getDtLancamento().getMonth();
        Year anoLancamento = Year.of(lancamentoCreditoValidacaoDTO.getDtLancamento().getYear());

        // Month and year must both match. With dataFinal 2024-03-31, a dtLancamento of 2024-03-05
        // passes, while 2023-03-05 yields 1311.
        if(mesLancamento.equals(mesValidacao.getMonth()) && anoLancamento.equals(Year.of(mesValidacao.getYear()))) {
            return Optional.empty();
        }

        return Optional.of(
            ErrosImportacaoSIMAM.from(
                lancamentoCreditoValidacaoDTO.getIdTceLancCredito(),
                "O mês de referência do crédito (dtLancamento) da tabela (LancamentoCredito) não pode ser diferente do mês de referência do arquivo.",
                1311L,
                TipoRegistroSimAm.LANCAMENTO_CREDITO
            )
        );
    }

    /**
     * Applies the same reference-month rule and the same code 1311 as validateDataLancamento, but
     * to the numeric nrMesBase and nrAnoBase fields.
     */
    private Optional<ErrosImportacaoSIMAM> validateMesAnoBase(LancamentoCreditoValidacaoDTO lancamentoCreditoValidacaoDTO, StepExecution stepExecution) {
        LocalDate mesValidacao = DateUtils.dateToLocalDate(Objects.requireNonNull(stepExecution.getJobExecution().getJobParameters().getDate("dataFinal")));
        Long nrMesLancamento = lancamentoCreditoValidacaoDTO.getNrMesBase();
        Long nrAnoLancamento = lancamentoCreditoValidacaoDTO.getNrAnoBase();

        // Months are compared as 1 to 12 via getValue, so dataFinal 2024-03-31 needs nrMesBase 3
        // and nrAnoBase 2024. The casts to long are needed for Long.equals to match, because a
        // boxed Integer never equals a Long.
        if(nrMesLancamento.equals((long)mesValidacao.getMonth().getValue()) && nrAnoLancamento.equals((long)mesValidacao.getYear())) {
            return Optional.empty();
        }

        return Optional.of(
            ErrosImportacaoSIMAM.from(
                lancamentoCreditoValidacaoDTO.getIdTceLancCredito(),
                "O mês de referência do crédito (dtLancamento) da tabela (LancamentoCredito) não pode ser diferente do mês de referência do arquivo.",
                1311L,
                TipoRegistroSimAm.LANCAMENTO_CREDITO
            )
        );
    }
    
    private Optional<ErrosImportacaoSIMAM> validateCdControleLeiAto(LancamentoCreditoValidacaoDTO lancamentoCreditoValidacaoDTO) {
        // Calling equals on the constant means a null escopoLei fails just like any value other
        // than 22; a null cdControleLeiAto also fails.
        if(Objects.isNull(lancamentoCreditoValidacaoDTO.getCdControleLeiAto()) || !CODIGO_ESCOPO_LEI.equals(lancamentoCreditoValidacaoDTO.getEscopoLei())) {
            return Optional.of(
                ErrosImportacaoSIMAM.from(
                    lancamentoCreditoValidacaoDTO.getIdTceLancCredito(),
                    "O Código de Controle da Lei ou Ato (cdControleLeiAto) da tabela (LancamentoCredito) não existe na tabela (LeiAto) com (idEscopo) = 22.",
                    1313L,
                    TipoRegistroSimAm.LANCAMENTO_CREDITO
                )
            );
        }
        return Optional.empty();
    }
    
    private Optional<ErrosImportacaoSIMAM> validateVlLancamento(LancamentoCreditoValidacaoDTO lancamentoCreditoValidacaoDTO) {        
        // Zero passes; only negative amounts yield 1317. compareTo is called directly on
        // vlLancamento, so the value must be present.
        if(lancamentoCreditoValidacaoDTO.getVlLancamento().compareTo(BigDecimal.ZERO) < 0) {
            return Optional.of(
                ErrosImportacaoSIMAM.from(
                    lancamentoCreditoValidacaoDTO.getIdTceLancCredito(),
                    "O Valor do Crédito (vlLancamento) da tabela (LancamentoCredito) não pode ser menor que 0.",
                    1317L,
                    TipoRegistroSimAm.LANCAMENTO_CREDITO
                )
            );
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateidTipoOperacaoCredito(LancamentoCreditoValidacaoDTO lancamentoCreditoValidacaoDTO) {
        
        // Only the debt-registration operation code is rejected here. Every other value, including
        // codes outside TipoOperacaoCredito, passes this check.
        if(TipoOperacaoCredito.INSCRICAO_DIVIDA_ATIVA.getCodigo().equals(lancamentoCreditoValidacaoDTO.getIdTipoOperacaoCredito())) {
            return Optional.of(
                ErrosImportacaoSIMAM.from(
                    lancamentoCreditoValidacaoDTO.getIdTceLancCredito(),
                    "O tipo de Operação Crédito idTipoOperacaoCredito) = 3 – Inscrição Dívida Ativa da tabela (LancamentoCredito) deve ser utilizado apenas na tabela (InscricaoDividaAtiva).",
                    2113L,
                    TipoRegistroSimAm.LANCAMENTO_CREDITO
                )
            );
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateNrCredito(LancamentoCreditoValidacaoDTO lancamentoCreditoValidacaoDTO) {
        
        // The year 2023 itself passes. For example, nrAnoCredito 2022 yields 2232.
        if(lancamentoCreditoValidacaoDTO.getNrAnoCredito() < 2023) {
            return Optional.of(
                ErrosImportacaoSIMAM.from(
                    lancamentoCreditoValidacaoDTO.getIdTceLancCredito(),
                    "O registro declarado na linha xxxx da tabela (LancamentoCredito) não pode conter o valor do campo (nrAnoCredito) menor que o exercício financeiro de 2023.",
                    2232L,
                    TipoRegistroSimAm.LANCAMENTO_CREDITO
                )
            );
        }
        return Optional.empty();
    }
}
