/*
 * Wires the batch job that builds a debt-register book (livro de dívida ativa). The job validates
 * its parameters, attaches a job listener and runs one chunked step. The step reads Long debt ids,
 * processes each into a map of register entries to parcel data, and writes them. One failure
 * listener observes read, process and write errors.
 */
package br.com.ralronex.tributos.batch.createlivrodividaativa;

import br.com.ralronex.tributos.batch.DefaultItemFailureListener;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.LivroRegistro;
import br.com.ralronex.tributos.dto.dividaativa.GeraLivroDebitoParcelaTributoDTO;

import java.util.List;
import java.util.Map;

import org.springframework.batch.core.ItemProcessListener;
import org.springframework.batch.core.ItemReadListener;
import org.springframework.batch.core.ItemWriteListener;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.job.DefaultJobParametersValidator;
import org.springframework.batch.core.launch.support.RunIdIncrementer;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LivroDividaAtivaBatchConfig {

	@Qualifier("livroDividaAtivaBatchJob")
	@Bean
	public Job livroDividaAtivaBatchJob(
			JobBuilderFactory jobBuilderFactory,
			LivroDividaAtivaJobListener listener,
			Step livroDividaAtivaStep) {

		// The launch is rejected unless all five keys are present among the job parameters.
		DefaultJobParametersValidator validator = new DefaultJobParametersValidator();
		validator.setRequiredKeys(
				new String[] { "filtro", "inscricaoPorParcela", "entidade", "livroId", "date" });

		Job createLivroDividaAtivaJob = jobBuilderFactory
				.get(JobType.CREATE_LIVRO_DIVIDA_ATIVA.getTipo())
				.validator(validator)
				.listener(listener)
				.incrementer(new RunIdIncrementer())
				.start(livroDividaAtivaStep)
				.build();

		return createLivroDividaAtivaJob;
	}

	@Bean
	public Step livroDividaAtivaStep(
			StepBuilderFactory stepBuilderFactory,
			LivroDividaAtivaBatchProcessor processor,
			LivroDividaAtivaBatchWriter writer,
			LivroDividaAtivaBatchReader reader) {

		DefaultItemFailureListener defaultItemFailureListener = new DefaultItemFailureListener();

		return stepBuilderFactory.get("livroDividaAtivaStep")
				.<Long, Map<LivroRegistro, List<GeraLivroDebitoParcelaTributoDTO>>>chunk(10)
				.reader(reader)
				.processor(processor)
				.writer(writer)
				.listener((ItemReadListener) defaultItemFailureListener)
				.listener((ItemProcessListener) defaultItemFailureListener)
				.listener((ItemWriteListener) defaultItemFailureListener)
				.build();
	}

}
