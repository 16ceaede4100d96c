/*
 * Checks one monetary-update record of active debt against nine import rules and returns one error
 * entry per broken rule. The public entry point runs every private check in a fixed order. Each
 * check returns an empty Optional when its rule holds, or an error built by from with the record
 * id, a message, a numeric code and the record type, and the final list keeps only the present
 * errors. Most checks read counts and lookups already loaded into the DTO. The date check also
 * reads the "dataFinal" parameter from the running batch job, so the StepExecution must belong to
 * a job that supplies it.
 */
package br.com.ralronex.tributos.service.simam.validacaoregrasimportacao;

import static br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM.from;

import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.AtualizacaoMonetariaDAValidacaoDTO;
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
import java.util.stream.Collectors;

import org.springframework.batch.core.StepExecution;
import org.springframework.stereotype.Service;

/**
 * Spring service with no per-record state of its own, so one instance can serve every record the
 * batch step validates.
 */
@Service
public class AtualizacaoMonetariaDAValidacaoAMService {

    /**
     * Escopo the linked law or act must have; the error message ties it to idEscopo = 22 in the
     * LeiAto table.
     */
    private static final Long CODIGO_ESCOPO_LEI = 22L;

    /**
     * Every check runs even after an earlier one fails, so a record with several problems gets all
     * of them at once, and an empty list means the record passed. The returned errors keep the
     * order of the calls below.
     */
    public List<ErrosImportacaoSIMAM> validateAtualizacaoMonetariaDA(AtualizacaoMonetariaDAValidacaoDTO atualizacaoMonetariaDAValidacaoDTO, StepExecution stepExecution) {
        List<Optional<ErrosImportacaoSIMAM>> erros = new ArrayList<>();
        erros.add(validateRegistroDuplicado(atualizacaoMonetariaDAValidacaoDTO));
        erros.add(validateSequenciaNrAtualizacao(atualizacaoMonetariaDAValidacaoDTO));
        erros.add(validateDividaExistente(atualizacaoMonetariaDAValidacaoDTO));
        erros.add(validateIdTipoCredito(atualizacaoMonetariaDAValidacaoDTO));
        erros.add(validateCdControleLeiAto(atualizacaoMonetariaDAValidacaoDTO));
        erros.add(validateDataAtualizacao(atualizacaoMonetariaDAValidacaoDTO, stepExecution));
        erros.add(validateVlAtualizacao(atualizacaoMonetariaDAValidacaoDTO));
        erros.add(validateRegistroDuplicadoNrRegistro(atualizacaoMonetariaDAValidacaoDTO));
        erros.add(validateNrAnoDivida(atualizacaoMonetariaDAValidacaoDTO));
        // Drops the empty Optionals and unwraps the rest.
        return erros.stream().filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    private Optional<ErrosImportacaoSIMAM> validateRegistroDuplicado(AtualizacaoMonetariaDAValidacaoDTO atualizacaoMonetariaDAValidacaoDTO) {
        // The count is how many records share this nrAtualizacao and nrAnoAtualizacao; the record
        // itself makes 1, so only 2 or more counts as a duplicate.
        if (atualizacaoMonetariaDAValidacaoDTO.getNrRegistrosAtualizacao() > 1) {
            return Optional.of(from(
                    atualizacaoMonetariaDAValidacaoDTO.getIdTceAtualizaMoneCredDA(),
                    "O conjunto(nrAtualizacao e nrAnoAtualizacao) declarado da tabela (AtualizacaoDividaAtiva) apresenta-se com registro duplicado.",
                    1375L,
                    TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA
                    ));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateSequenciaNrAtualizacao(AtualizacaoMonetariaDAValidacaoDTO atualizacaoMonetariaDAValidacaoDTO) {
        // A missing current or previous number and a break in the sequence are both judged by the
        // DTO, and both give the same error code.
        if (atualizacaoMonetariaDAValidacaoDTO.isNrAtualizacaoOuNrAtualizacaoAnteriorNull() ||
                atualizacaoMonetariaDAValidacaoDTO.isNrAtualizacaoQuebrandoSequencia()) {
            return Optional.of(from(
                    atualizacaoMonetariaDAValidacaoDTO.getIdTceAtualizaMoneCredDA(),
                    "O Número e Ano do Crédito (nrAtualizacao e nrAnoAtualizacao) da tabela (AtualizacaoDividaAtiva) apresenta-se quebra da ordem numérica no ano de trabalho com ou cronológica associada a numérica",
                    1376L,
                    TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA
                    ));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateDividaExistente(AtualizacaoMonetariaDAValidacaoDTO atualizacaoMonetariaDAValidacaoDTO) {
        // A count of 0 means no InscricaoDividaAtiva record matched the debt number and year.
        if (atualizacaoMonetariaDAValidacaoDTO.getNrRegistrosDivida() < 1) {
            return Optional.of(from(
                    atualizacaoMonetariaDAValidacaoDTO.getIdTceAtualizaMoneCredDA(),
                    "O conjunto(nrDivida e nrAnoDivida) declarado da tabela (AtualizacaoDividaAtiva)  não existe na tabela (InscricaoDividaAtiva).",
                    1377L,
                    TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA
                    ));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateIdTipoCredito(AtualizacaoMonetariaDAValidacaoDTO atualizacaoMonetariaDAValidacaoDTO) {
        // A null type id stands for a type not found in the lookup.
        if (Objects.isNull(atualizacaoMonetariaDAValidacaoDTO.getIdTipoCredito())) {
            return Optional.of(from(
                    atualizacaoMonetariaDAValidacaoDTO.getIdTceAtualizaMoneCredDA(),
                    "O Tipo de Operação do Crédito (idTipoOperacaoCredito) da tabela (AtualizacaoDividaAtiva) não existe na tabela (TipoOperacaoCredito).",
                    1378L,
                    TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA
                    ));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateCdControleLeiAto(AtualizacaoMonetariaDAValidacaoDTO atualizacaoMonetariaDAValidacaoDTO) {
        // Fails when the law code is missing or when its escopo differs from 22, a null escopo
        // included, since equals on the constant returns false for null.
        if (Objects.isNull(atualizacaoMonetariaDAValidacaoDTO.getCdControleLeiAto())
                || !CODIGO_ESCOPO_LEI.equals(atualizacaoMonetariaDAValidacaoDTO.getEscopoLei())) {
            return Optional.of(from(
                    atualizacaoMonetariaDAValidacaoDTO.getIdTceAtualizaMoneCredDA(),
                    "O Código de Controle da Lei ou Ato (cdControleLeiAto) da tabela (AtualizacaoDividaAtiva) não existe na tabela (LeiAto) com (idEscopo) = 22.",
                    1379L,
                    TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA
                    ));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateDataAtualizacao(AtualizacaoMonetariaDAValidacaoDTO atualizacaoMonetariaDAValidacaoDTO, StepExecution stepExecution) {
        // requireNonNull throws if the job was started without "dataFinal", which stops the whole
        // validation instead of returning a partial list.
        LocalDate mesValidacao = DateUtils.dateToLocalDate(Objects.requireNonNull(stepExecution.getJobExecution().getJobParameters().getDate("dataFinal")));
        Month mesLancamento = atualizacaoMonetariaDAValidacaoDTO.getDtAtualizacao().getMonth();
        Year anoLancamento = Year.of(atualizacaoMonetariaDAValidacaoDTO.getDtAtualizacao().getYear());
        // Month and year must both match: with dataFinal 2024-03-31, an update dated 2024-03-05
        // passes, one dated 2024-04-01 fails on the month, and one dated 2023-03-05 fails on the
        // year even though the month is the same.
        if (!(mesLancamento.equals(mesValidacao.getMonth()) && anoLancamento.equals(Year.of(mesValidacao.getYear())))) {
            return Optional.of(from(
                    atualizacaoMonetariaDAValidacaoDTO.getIdTceAtualizaMoneCredDA(),
                    "A data da atualização da dívida ativa (dtAtualizacao) da tabela (AtualizacaoDividaAtiva) não pode ser diferente do mês de referência do arquivo.",
                    1380L,
                    TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA
                    ));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateVlAtualizacao(AtualizacaoMonetariaDAValidacaoDTO atualizacaoMonetariaDAValidacaoDTO) {
        // Zero passes because only a negative compareTo result fails; compareTo ignores scale, so
        // 0.00 also counts as zero.
        if (Objects.isNull(atualizacaoMonetariaDAValidacaoDTO.getVlAtualizacao())
                || atualizacaoMonetariaDAValidacaoDTO.getVlAtualizacao().compareTo(BigDecimal.ZERO) < 0) {
            return Optional.of(from(
                    atualizacaoMonetariaDAValidacaoDTO.getIdTceAtualizaMoneCredDA(),
                    "O valor da atualização da dívida ativa (vlAtualizacao) da tabela (AtualizacaoDividaAtiva) não pode ser menor que 0.",
                    1381L,
                    TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA
                    ));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateRegistroDuplicadoNrRegistro(AtualizacaoMonetariaDAValidacaoDTO atualizacaoMonetariaDAValidacaoDTO) {
        // Second duplicate rule over the wider key listed in the message; as above, a count of 1
        // is the record itself.
        if (atualizacaoMonetariaDAValidacaoDTO.getNrRegistro() > 1) {
            return Optional.of(from(
                    atualizacaoMonetariaDAValidacaoDTO.getIdTceAtualizaMoneCredDA(),
                    "O conjunto(nrAnoAtualizacao, nrDivida, nrAnoDivida, idTipoAtualizacaoCredito, cdControleLeiAto e dtAtualizacao) declarado da tabela (AtualizacaoDividaAtiva) apresenta-se com registro duplicado.",
                    2118L,
                    TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA
            ));
        }
        return Optional.empty();
    }

    private Optional<ErrosImportacaoSIMAM> validateNrAnoDivida(AtualizacaoMonetariaDAValidacaoDTO atualizacaoMonetariaDAValidacaoDTO) {
        // A missing debt year is not an error here; only a year before 2023, such as 2022, is
        // rejected, while 2023 itself passes.
        if(Objects.isNull(atualizacaoMonetariaDAValidacaoDTO.getNrAnoDivida())) {
            return Optional.empty();
        } else if (atualizacaoMonetariaDAValidacaoDTO.getNrAnoDivida() < 2023) {
            return Optional.of(from(
                    atualizacaoMonetariaDAValidacaoDTO.getIdTceAtualizaMoneCredDA(),
                    "O registro da tabela (AtualizacaoDividaAtiva) não pode estar vinculado com ano de dívida (nrAnoDivida) menor que o exercício financeiro de 2023.",
                    2249L,
                    TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA
                    ));
        }
        return Optional.empty();
    }

}
