/*
 * Turns each row read from a debt query into a ComunicadoCadastro under the communication
 * identified by the entidade, exercicioComunicado and idComunicado job parameters. The
 * registration row is saved and flushed first. It is then filled with one ComunicadoDebito per
 * receita returned by the subclass's findReceitas. beforeStep must run before process, because it
 * seeds the sequence counter that numbers each registration within the communication.
 */
package br.com.ralronex.tributos.batch;

import br.com.ralronex.tributos.batch.comunicadolivroda.ComunicadoLivroDABatchProcessor;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.ComunicadoCadastroId;
import br.com.ralronex.tributos.domain.ComunicadoDebito;
import br.com.ralronex.tributos.domain.ComunicadoDebitoId;
import br.com.ralronex.tributos.domain.ComunicadoId;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.ComunicadoConsultaReceitas;
import br.com.ralronex.tributos.dto.ComunicadoDebitoConsultaDTO;
import br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro;
import br.com.ralronex.tributos.service.comunicado.ComunicadoCadastroService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.annotation.OnProcessError;
import org.springframework.batch.item.ItemProcessor;

public abstract class ComunicadoGeracaoBatchProcessor implements ItemProcessor<ComunicadoDebitoConsultaDTO, ComunicadoCadastro> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ComunicadoLivroDABatchProcessor.class);

	protected static String LOG_PARAM = "COMUNICADO - A partir de Livro DA - ";

	protected StepExecution stepExecution;
	protected final ComunicadoCadastroService comunicadoCadastroService;
	protected final EntityManager em;
	private final ObjectMapper objectMapper;
	/**
	 * Set only in beforeStep, and advanced once for each processed item.
	 */
	protected AtomicLong sequencia;

	protected ComunicadoGeracaoBatchProcessor(
		ComunicadoCadastroService comunicadoCadastroService,
		EntityManager em,
		ObjectMapper objectMapper
	) {
		this.comunicadoCadastroService = comunicadoCadastroService;
		this.em = em;
		this.objectMapper = objectMapper;
	}

	/**
	 * Reads the same job parameters that process later reads again, and asks the service for the
	 * first free sequence number of this communication.
	 */
	@BeforeStep
	public void beforeStep(StepExecution stepExecution) {
		this.stepExecution = stepExecution;
		final Long entidade = this.stepExecution.getJobExecution().getJobParameters().getLong("entidade");
		final Long exercicioComunicado = this.stepExecution.getJobExecution().getJobParameters().getLong("exercicioComunicado");
		final Long idComunicadoParam = this.stepExecution.getJobExecution().getJobParameters().getLong("idComunicado");

		sequencia = this.comunicadoCadastroService.findNextSequencia(entidade, exercicioComunicado, idComunicadoParam);
		LOGGER.info(LOG_PARAM + "Iniciando geração de dados");
	}

	/**
	 * The ids and the Pessoa and CadastroGeral objects are built from keys alone, carrying only
	 * the values taken from the job parameters and the read row.
	 */
	@Override
	public ComunicadoCadastro process(ComunicadoDebitoConsultaDTO comunicadoDebitoConsultaDTO) {

		final Long entidade = stepExecution.getJobExecution().getJobParameters().getLong("entidade");
		final Long exercicioComunicado = stepExecution.getJobExecution().getJobParameters().getLong("exercicioComunicado");
		final Long idComunicadoParam = stepExecution.getJobExecution().getJobParameters().getLong("idComunicado");
		final ComunicadoId idComunicado = new ComunicadoId();
		idComunicado.setIdComunicado(idComunicadoParam);
		idComunicado.setEntidade(entidade);
		idComunicado.setExercicio(exercicioComunicado);

		final Comunicado comunicado = new Comunicado();
		comunicado.setId(idComunicado);

		final ComunicadoCadastroId idComunicadoCadastro = new ComunicadoCadastroId();
		idComunicadoCadastro.setComunicado(comunicado);
		// Each item takes the current value and then advances it. A counter starting at 5 gives 5,
		// 6 and 7 to three items, and a number is used up even if processing of that item later
		// fails.
		idComunicadoCadastro.setSequencia(sequencia.getAndIncrement());

		final ComunicadoCadastro comunicadoCadastro = new ComunicadoCadastro();
		comunicadoCadastro.setId(idComunicadoCadastro);
		comunicadoCadastro.setSituacao(SituacaoComunicadoCadastro.SITUACAO_DEBITO);
		comunicadoCadastro.setDescricaoSituacao(SituacaoComunicadoCadastro.SITUACAO_DEBITO.getDescricao());

		final Pessoa pessoa = new Pessoa();
		pessoa.setId(comunicadoDebitoConsultaDTO.getCodigoPessoa());
		comunicadoCadastro.setPessoa(pessoa);

		final CadastroGeral cadastroGeral = new CadastroGeral();
		cadastroGeral.setId(comunicadoDebitoConsultaDTO.getIdCadastro());
		cadastroGeral.setTipoCadastro(TipoCadastro.fromValue(comunicadoDebitoConsultaDTO.getTipocadastro()));
		cadastroGeral.setCadastroGeral(comunicadoDebitoConsultaDTO.getCadastrogeral());
		comunicadoCadastro.setCadastroGeral(cadastroGeral);

		// Saving and flushing here writes the registration row before findReceitas queries and
		// before any debts reference it as part of their key.
		comunicadoCadastroService.save(comunicadoCadastro, null);
		em.flush();

		final List<ComunicadoConsultaReceitas> receitas = findReceitas(comunicadoDebitoConsultaDTO);

		// The debts are only added to the in-memory collection here, so they reach the database
		// when the writer saves the registration. An empty receita list leaves a registration with
		// no debts.
		receitas.forEach(receita -> {
			ComunicadoDebitoId comunicadoDebitoId = new ComunicadoDebitoId();
			comunicadoDebitoId.setComunicadoCadastro(comunicadoCadastro);
			comunicadoDebitoId.setIdDebitoParcelaReceita(receita.getIdDebitoParcelaReceita());

			ComunicadoDebito comunicadoDebito = new ComunicadoDebito();
			comunicadoDebito.setId(comunicadoDebitoId);
			comunicadoDebito.setValorCorrecao(receita.getValorCorrecao());
			comunicadoDebito.setValorMulta(receita.getValorMulta());
			comunicadoDebito.setValorJuros(receita.getValorJuros());
			comunicadoDebito.setValorPrincipal(receita.getValor());

			comunicadoCadastro.getComunicadoDebitos().add(comunicadoDebito);
		});

		return comunicadoCadastro;
	}

	/**
	 * Logs the failing input as JSON, and serializing it can itself throw, hence the throws
	 * clause.
	 */
	@OnProcessError
	public void onProcessError(ComunicadoDebitoConsultaDTO consulta, Exception exception)throws Exception{

		LOGGER.error(LOG_PARAM + "Erro: {}\n{})", exception.getMessage(), this.objectMapper.writeValueAsString(consulta));
	}

	/**
	 * Subclasses supply the receitas for one read row.
	 */
	protected abstract List<ComunicadoConsultaReceitas> findReceitas(ComunicadoDebitoConsultaDTO comunicadoDebitoConsultaDTO);

}
