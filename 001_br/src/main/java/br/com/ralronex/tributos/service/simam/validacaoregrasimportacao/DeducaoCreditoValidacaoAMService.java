/*
 * Checks one imported credit-deduction record against ten business rules and returns the rules it
 * breaks as error entities. validate reads the job's "dataFinal" date once and then runs each
 * private check in a fixed order. Each check returns either an empty Optional or one error built
 * from the record id, the DEDUCAO_CREDITO record type, a numeric code, today's date and a
 * Portuguese message. The checks share no state and work only on values the DTO already carries,
 * such as duplicate counts, the previous sequence number and fields looked up from related tables.
 */
package br.com.ralronex.tributos.service.simam.validacaoregrasimportacao;

import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.DeducaoCreditoValidacaoDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;
import br.com.ralronex.tributos.util.DateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.batch.core.StepExecution;
import org.springframework.stereotype.Service;

@Service
public class DeducaoCreditoValidacaoAMService {

    /**
     * The lookup scope a law/act must have for rule 1343; it is compared with equals, so a null
     * scope on the DTO counts as a mismatch.
     */
    private static final Long TRIBUTOS_MUNICIPAIS = 22L;

    /**
     * The job parameters must hold a "dataFinal" date, otherwise requireNonNull throws
     * NullPointerException before any rule runs. The checks do not stop at the first failure, so
     * one record can return several errors.
     */
    public List<ErrosImportacaoSIMAM> validate(
            DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO,
            StepExecution stepExecution) {

        // The list is filled in call order, so the order of the calls below sets the order of the
        // errors returned.
        List<Optional<ErrosImportacaoSIMAM>> erros = new ArrayList<>();

        // The reference date is converted once here and used only by the deduction-date rule.
        LocalDate dataRemessa = DateUtils.dateToLocalDate(Objects.requireNonNull(stepExecution.getJobExecution()
                .getJobParameters()
                .getDate("dataFinal")));

        // Every check gets the same DTO and none changes it, so reordering these calls changes
        // only the order of the returned errors.
        erros.add(validateRegistroDuplicadoNrDeducao(deducaoCreditoValidacaoDTO));
        erros.add(validateSequenciaNrDeducao(deducaoCreditoValidacaoDTO));
        erros.add(validateNrCreditoExistente(deducaoCreditoValidacaoDTO));
        erros.add(validateTipoDeducaoCredito(deducaoCreditoValidacaoDTO));
        erros.add(validateCdControleLeiAto(deducaoCreditoValidacaoDTO));
        erros.add(validateDtLancamentoCredito(deducaoCreditoValidacaoDTO, dataRemessa));
        erros.add(validateVlDeducao(deducaoCreditoValidacaoDTO));
        erros.add(validateTamanhoDsMotivo(deducaoCreditoValidacaoDTO));
        erros.add(validateRegistroDuplicadoNrCredito(deducaoCreditoValidacaoDTO));
        erros.add(validateNrCreditoExercicioFinanceiro(deducaoCreditoValidacaoDTO));

        // flatMap over Optional::stream drops empty results; if only the sequence and value rules
        // fail, the list holds codes 1340 then 1345, and a record that passes every rule gives an
        // empty list.
        return erros.stream()
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
    }

    // O conjunto (nrDeducao e nrAnoDeducao) da tabela (DeducaoCredito) apresenta-se com registro duplicado.
    private Optional<ErrosImportacaoSIMAM> validateRegistroDuplicadoNrDeducao(DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO) {
        // The count includes the record itself, so 1 passes and any count of 2 or more raises code
        // 1339.
        if (deducaoCreditoValidacaoDTO.getNrRegistroDeducao() > 1) {
            String mensagemErro = "O conjunto (nrDeducao e nrAnoDeducao) da tabela (DeducaoCredito) "
                    + "apresenta-se com registro duplicado.";

            // dataValidacao is the system clock's date when the error is built, not the job's
            // dataFinal.
            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(deducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.DEDUCAO_CREDITO)
                    .codigoErro(1339L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    // A combinação (nrDeducao e nrAnoDeducao) da tabela (DeducaoCredito) apresenta-se com quebra
    // da ordem sequencial no ano de trabalho.
    private Optional<ErrosImportacaoSIMAM> validateSequenciaNrDeducao(DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO) {
        // The number must be exactly one above the previous one: 5 after 4 passes, 6 after 4 gives
        // 2 and fails, and a repeated 4 after 4 gives 0 and fails.
        if (deducaoCreditoValidacaoDTO.getNrDeducao() - deducaoCreditoValidacaoDTO.getNrDeducaoAnterior() != 1) {
            String mensagemErro = "A combinação (nrDeducao e nrAnoDeducao) da tabela (DeducaoCredito) apresenta-se " +
                    "com quebra da ordem sequencial no ano de trabalho.";

            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(deducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.DEDUCAO_CREDITO)
                    .codigoErro(1340L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    // O Número e Ano do Crédito (nrCredito e nrAnoCredito) da tabela (DeducaoCredito) não existe na
    // tabela (LancamentoCredito).
    private Optional<ErrosImportacaoSIMAM> validateNrCreditoExistente(DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO) {
        // The error is raised only when both looked-up credit fields are null; if only one of them
        // is null the record passes this rule.
        if (Objects.isNull(deducaoCreditoValidacaoDTO.getNrCreditoLancCredito()) &&
                Objects.isNull(deducaoCreditoValidacaoDTO.getNrAnoCreditoLancCredito())) {
            String mensagemErro = "O Número e Ano do Crédito (nrCredito e nrAnoCredito) da tabela (DeducaoCredito) não " +
                    "existe na tabela (LancamentoCredito).";

            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(deducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.DEDUCAO_CREDITO)
                    .codigoErro(1341L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    // O Tipo de Dedução do Crédito (idTipoDeducaoCredito) da tabela (DeducaoCredito) não existe na
    // tabela (TipoDeducaoCredito).
    private Optional<ErrosImportacaoSIMAM> validateTipoDeducaoCredito(DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO) {
        // A null looked-up deduction type means the record's type id matched nothing, which raises
        // code 1342.
        if (Objects.isNull(deducaoCreditoValidacaoDTO.getTipoDeducaoTribTipoDeducao())) {
            String mensagemErro = "O Tipo de Dedução do Crédito (idTipoDeducaoCredito) da tabela (DeducaoCredito) não " +
                    "existe na tabela (TipoDeducaoCredito).";

            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(deducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.DEDUCAO_CREDITO)
                    .codigoErro(1342L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    // O Controle de Lei/Ato (cdControleLeiAto) da tabela (DeducaoCredito) não existe na tabela (LeiAto)
    // com (idEscopo) = 22 (Tributos Municipais).
    private Optional<ErrosImportacaoSIMAM> validateCdControleLeiAto(DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO) {
        // Either condition fails the rule: a missing control code, or a code found under another
        // scope, for example scope 21, even when the code itself exists.
        if (Objects.isNull(deducaoCreditoValidacaoDTO.getCdControleLeiAtoCgAto()) ||
                !TRIBUTOS_MUNICIPAIS.equals(deducaoCreditoValidacaoDTO.getEscopoLei())) {
            String mensagemErro = "O Controle de Lei/Ato (cdControleLeiAto) da tabela (DeducaoCredito) não " +
                    "existe na tabela (LeiAto) com (idEscopo) = 22.";

            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(deducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.DEDUCAO_CREDITO)
                    .codigoErro(1343L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    // A data da dedução (dtDeducao) da tabela (DeducaoCredito) não pode ser menor que (dtLancamento)
    // informada na tabela (LancamentoCredito) ou maior que o mês/ano de trabalho.
    private Optional<ErrosImportacaoSIMAM> validateDtLancamentoCredito(
            DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO, LocalDate dataRemessa) {
        // The lower bound applies only when a launch date is present, while the upper bound
        // against dataRemessa always applies. Both comparisons are strict: with dataRemessa
        // 2024-03-31, a deduction on 2024-03-31 passes and one on 2024-04-01 fails. dtDeducao is
        // dereferenced, so it must not be null.
        if ((Objects.nonNull(deducaoCreditoValidacaoDTO.getDtLancamentoCredito()) &&
                deducaoCreditoValidacaoDTO.getDtDeducao()
                        .isBefore(deducaoCreditoValidacaoDTO.getDtLancamentoCredito()))
                || deducaoCreditoValidacaoDTO.getDtDeducao().isAfter(dataRemessa)) {
            String mensagemErro = "A data da dedução (dtDeducao) da tabela (DeducaoCredito) não pode ser menor que " +
                    "(dtLancamento) informada na tabela (LancamentoCredito) ou maior que o mês/ano de trabalho.";

            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(deducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.DEDUCAO_CREDITO)
                    .codigoErro(1344L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    // O valor da dedução do crédito (vlDeducao) da tabela (DeducaoCredito) não pode ser negativo.
    private Optional<ErrosImportacaoSIMAM> validateVlDeducao(DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO) {
        // compareTo ignores scale, so 0 and 0.00 both pass and -0.01 fails; vlDeducao is
        // dereferenced, so it must not be null.
        if (deducaoCreditoValidacaoDTO.getVlDeducao().compareTo(BigDecimal.ZERO) < 0) {
            String mensagemErro = "O valor da dedução do crédito (vlDeducao) da tabela (DeducaoCredito) não " +
                    "pode ser negativo.";

            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(deducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.DEDUCAO_CREDITO)
                    .codigoErro(1345L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    // O (dsMotivo) do registro da tabela (DeducaoCredito) deverá ter no mínimo 20 (vinte) caracteres.
    private Optional<ErrosImportacaoSIMAM> validateTamanhoDsMotivo(DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO) {
        // length counts UTF-16 chars, so a 19-char motive fails and a 20-char one passes; dsMotivo
        // is dereferenced and must not be null.
        if (deducaoCreditoValidacaoDTO.getDsMotivo().length() < 20) {
            String mensagemErro = "A descrição do motivo da dedução do crédito (dsMotivo) da tabela (DeducaoCredito) " +
                    "deve conter no mínimo 20 (vinte) caracteres.";

            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(deducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.DEDUCAO_CREDITO)
                    .codigoErro(1346L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    // O conjunto (nrAnoDeducao, nrCredito, nrAnoCredito, idTipoDeducaoCredito, cdControleLeiAto, dtDeducao) da tabela (DeducaoCredito)
    // não pode ser duplicado.
    private Optional<ErrosImportacaoSIMAM> validateRegistroDuplicadoNrCredito(DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO) {
        // This count groups records by the six listed fields, unlike the number-and-year count
        // used by rule 1339; any count above 1 raises code 2116.
        if (deducaoCreditoValidacaoDTO.getNrRegistroCredito() > 1) {
            String mensagemErro = "O registro da tabela (DeducaoCredito) para o conjunto (nrAnoDeducao, nrCredito, " +
                    "nrAnoCredito, idTipoDeducaoCredito, cdControleLeiAto, dtDeducao) não pode ser duplicado.";

            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(deducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.DEDUCAO_CREDITO)
                    .codigoErro(2116L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }

    // O registro da tabela (DeducaoCredito) não pode estar vinculado com ano de crédito (nrAnoCredito)
    // menor que o exercício financeiro de 2023.
    private Optional<ErrosImportacaoSIMAM> validateNrCreditoExercicioFinanceiro(DeducaoCreditoValidacaoDTO deducaoCreditoValidacaoDTO) {
        // The cutoff year is written both here and in the message, so both must change together;
        // 2022 fails and 2023 passes.
        if (deducaoCreditoValidacaoDTO.getNrAnoCredito() < 2023L) {
            String mensagemErro = "O registro da tabela (DeducaoCredito) não pode estar vinculado com ano de crédito " +
                    "(nrAnoCredito) menor que o exercício financeiro de 2023.";

            return Optional.of(ErrosImportacaoSIMAM.builder()
                    .idRegistro(deducaoCreditoValidacaoDTO.getId())
                    .identificadorArquivo(TipoRegistroSimAm.DEDUCAO_CREDITO)
                    .codigoErro(2245L)
                    .dataValidacao(LocalDate.now())
                    .mensagemErro(mensagemErro)
                    .build());
        }
        return Optional.empty();
    }
}
