/*
 * Sets up and closes the job that generates a dívida ativa book. Before the job, it turns the JSON
 * job parameters into the filter and the book, decides the inscription mode and whether debts are
 * grouped, and checks the inscription date. It then links the book to this execution, saves it,
 * and puts every value the job needs into the execution context. After the job, it reads the book
 * and the notification id back from that context. A COMPLETED run updates the book's parent values
 * and sends a success notification, a FAILED run sends a failure notification, and any other
 * status sends nothing.
 */
package br.com.ralronex.tributos.batch.createlivrodividaativa;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.Livro;
import br.com.ralronex.tributos.domain.LivroId;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.dto.dividaativa.FiltroGeraLivroDTO;
import br.com.ralronex.tributos.exception.JobParameterSerializationException;
import br.com.ralronex.tributos.service.FormaPagamentoService;
import br.com.ralronex.tributos.service.GeraLivroDividaAtivaBatchService;
import br.com.ralronex.tributos.service.LivroService;
import br.com.ralronex.tributos.service.NotificacaoService;
import br.com.ralronex.tributos.service.ParametroEntidadeExercicioService;
import br.com.ralronex.tributos.service.ValidaDataMovimentacaoService;
import br.com.ralronex.tributos.util.DateUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.transaction.Transactional;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Transactional
public class LivroDividaAtivaJobListener extends JobExecutionListenerSupport {

    /**
     * Context key that ties beforeJob, which stores the saved Livro, to afterJob, which reads it
     * back on success.
     */
    private static final String LIVRO = "livro";

    private final Logger log = LoggerFactory.getLogger(LivroDividaAtivaJobListener.class);

    /**
     * Context key for the start notification's id. It is kept as a String, or null when send
     * returned no id, so afterJob can pass it back when it reports the outcome.
     */
    private static final String ID_NOTIFICACAO = "idNotificacao";

    private final NotificacaoService notificacaoService;
    private final GeraLivroDividaAtivaBatchService geraLivroDividaAtivaBatchService;
    private final ObjectMapper objectMapper;
    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;
    private final LivroService livroService;
    private final FormaPagamentoService formaPagamentoService;
    private final ValidaDataMovimentacaoService validaDataMovimentacaoService;

    /**
     * The parsing and the grouping check can throw before any notification is sent. The date check
     * runs after the start notification but before the book is linked and saved, so a rejected
     * date leaves the book unchanged.
     */
    @Override
    public void beforeJob(JobExecution jobExecution) {
        super.beforeJob(jobExecution);

        FiltroGeraLivroDTO filtro = getFiltroFromJobParameters(jobExecution.getJobParameters());
        // Only the exact value "P" means per-parcel inscription. A missing parameter or any other
        // value gives false.
        Boolean inscricaoPorParcela = "P".equals(jobExecution.getJobParameters().getString("inscricaoPorParcela"));
        Boolean englobaDebitos = getEnglobaDebito(inscricaoPorParcela);
        Livro livro = getLivroFromParameters(jobExecution.getJobParameters());
        Date dataInscricaoParametro = jobExecution.getJobParameters().getDate("dataInscricao");

        Optional<UUID> notificacaoId = notificacaoService.send("Geração do livro de dívida ativa iniciado",
                "Foi iniciada a geração do lívro de divida ativa", jobExecution, Optional.empty(),
                NotificationStatus.STARTED);

        jobExecution.getExecutionContext().put(ID_NOTIFICACAO, notificacaoId.map(UUID::toString).orElse(null));

        // When the dataInscricao parameter is missing, the current date is used instead, and both
        // the validation and the context use that date.
        if (Objects.isNull(dataInscricaoParametro)) {
            log.warn("Job execution {} sem data de inscrição no parametro, utilizando data atual.",
                    jobExecution.getId());
            dataInscricaoParametro = new Date();
        }

        var dataInscricao = DateUtils.dateToLocalDate(dataInscricaoParametro);

        validaDataMovimentacaoService.validaMesEDia(livro.getId().getEntidade(), dataInscricao);

        // The link is set before save so the stored book records the execution that produced it.
        livro.setBatchJobExecution(BatchJobExecution.of(jobExecution));
        livroService.save(livro, null);

        FormaPagamento formaPagamentoPadrao = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());

        // The book that was just saved goes into the context, and afterJob reads back this same
        // object.
        jobExecution.getExecutionContext().put(LIVRO, livro);
        jobExecution.getExecutionContext().put("filtro", filtro);
        jobExecution.getExecutionContext().put("inscricaoPorParcela", inscricaoPorParcela);
        jobExecution.getExecutionContext().put("englobaDebitos", englobaDebitos);
        jobExecution.getExecutionContext().put("formaPagamentoPadrao", formaPagamentoPadrao);
        jobExecution.getExecutionContext().put("dataInscricao", dataInscricao);
    }

    /**
     * The livroId parameter holds a LivroId as JSON, and that id is used to load the book through
     * the service. Any IOException from reading it is rethrown as
     * JobParameterSerializationException.
     */
    private Livro getLivroFromParameters(JobParameters jobParameters) {
        try {
            var livroId = objectMapper.readValue(jobParameters.getString("livroId"), LivroId.class);
            return livroService.findOne(livroId);
        } catch (IOException e) {
            throw new JobParameterSerializationException("Erro ao deserializar o livro no parametro do job", e);
        }
    }

    private FiltroGeraLivroDTO getFiltroFromJobParameters(JobParameters jobParameters) {
        try {
            return objectMapper.readValue(jobParameters.getString("filtro"), FiltroGeraLivroDTO.class);
        } catch (IOException e) {
            throw new JobParameterSerializationException("Erro ao deserializar o filtro no parametro do job", e);
        }
    }

    /**
     * The result is true only when the tax-module parameter is present and its valor is exactly
     * "S". An absent parameter gives false. Example: inscricaoPorParcela true with valor "S"
     * throws; true with "N" returns false; false with "S" returns true.
     */
    private Boolean getEnglobaDebito(Boolean inscricaoPorParcela) {
        var englobaDebitos = parametroEntidadeExercicioService.findByModuloAndParametro(ModuloEnum.MODULO_TRIBUTARIO,
                ParametroEntidadeExercicioEnum.ENGLOBA_DEBITO_DIVIDA_ATIVA).map(ParametroEntidadeExercicio::getValor)
                        .map("S"::equals).orElse(Boolean.FALSE);

        if (inscricaoPorParcela && englobaDebitos) {
            throw new EloValidationException(
                    "Parâmetro Tipo Inscrição Dívida Ativa configurado errado. Não é possível englobar parcelas com tipo inscrição por parcela.");
        }
        return englobaDebitos;
    }

    /**
     * The notification id is read back as a String and parsed into a UUID. A null entry gives an
     * empty Optional.
     */
    @Override
    public void afterJob(JobExecution jobExecution) {
        super.afterJob(jobExecution);

        Optional<UUID> notificacaoId = Optional
                .ofNullable((String) jobExecution.getExecutionContext().get(ID_NOTIFICACAO)).map(UUID::fromString);

        if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
            Livro livro = (Livro) jobExecution.getExecutionContext().get(LIVRO);
            geraLivroDividaAtivaBatchService.atualizarValorPai(livro);
            // The exercício and book number only build the message. The number comes first, so
            // book 12 of exercício 5 reads "12/5".
            Long exercicio = livro.getId().getExercicio();
            Long numeroLivro = livro.getId().getLivro();

            var mensagemNotificacao = String.format("A geração do livro %d/%d foi finalizada com sucesso.",
                    numeroLivro, exercicio);

            notificacaoService.send("Geração do livro de dívida ativa finalizada com sucesso", mensagemNotificacao,
                    jobExecution, notificacaoId, NotificationStatus.COMPLETED);
        }

        if (BatchStatus.FAILED.equals(jobExecution.getStatus())) {
            notificacaoService.send("Erro na geração do livro de dívida ativa",
                    "Não foi possível realizar a geração do livro.", jobExecution, notificacaoId,
                    NotificationStatus.FAILED);
        }
    }
}
