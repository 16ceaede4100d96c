/*
 * Sets up Spring Batch so that job metadata lives in tables prefixed TRIB_ and execution contexts
 * are stored as JSON through the injected ObjectMapper. The builder factories, launcher and
 * operator take the JobRepository through @Lazy proxies, and the repository bean is itself @Lazy,
 * so it is only built on first use. The launcher runs jobs on the injected TaskExecutor. The
 * operator combines launcher, repository, registry and explorer, and the bean post-processor fills
 * the map-backed registry with Job beans so that jobs can be found by name. When
 * multitenant.enabled is "true", a nested configuration adds a JpaBatchConfigurer whose repository
 * takes its table prefix and database type from properties.
 */
package br.com.ralronex.tributos.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.configuration.support.JobRegistryBeanPostProcessor;
import org.springframework.batch.core.configuration.support.MapJobRegistry;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.explore.support.JobExplorerFactoryBean;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.launch.support.SimpleJobOperator;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.dao.Jackson2ExecutionContextStringSerializer;
import org.springframework.batch.core.repository.support.JobRepositoryFactoryBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.batch.BatchProperties;
import org.springframework.boot.autoconfigure.batch.JpaBatchConfigurer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.transaction.TransactionManagerCustomizers;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@EnableBatchProcessing
public class BatchConfiguration {

    @Bean
    public JobBuilderFactory jobBuilders(@Lazy JobRepository jobRepository) {
        return new JobBuilderFactory(jobRepository);
    }
    @Bean
    public StepBuilderFactory stepBuilders(@Lazy JobRepository jobRepository, PlatformTransactionManager transactionManager) {
        return new StepBuilderFactory(jobRepository, transactionManager);
    }


    @Bean
    public JobLauncher jobLauncher(@Lazy JobRepository jobRepository, TaskExecutor taskExecutor) {
        // Job runs are handed to the injected TaskExecutor, so whether run() returns before the
        // job finishes depends on that executor.
        SimpleJobLauncher jobLauncher = new SimpleJobLauncher();
        jobLauncher.setJobRepository(jobRepository);
        jobLauncher.setTaskExecutor(taskExecutor);
        return jobLauncher;
    }


    @Bean
    @Lazy
    public JobRepository jobRepository(final ObjectMapper objectMapper, final DataSource dataSource, final PlatformTransactionManager transactionManager) throws Exception {
        // The injected ObjectMapper's configuration decides how execution-context values are
        // written to and read back from the context tables.
        Jackson2ExecutionContextStringSerializer serializer =
                new Jackson2ExecutionContextStringSerializer();
        serializer.setObjectMapper(objectMapper);
        JobRepositoryFactoryBean jobRepositoryFactoryBean = new JobRepositoryFactoryBean();
        jobRepositoryFactoryBean.setSerializer(serializer);
        jobRepositoryFactoryBean.setDataSource(dataSource);
        // Creating job executions uses READ_COMMITTED instead of the factory's default of
        // SERIALIZABLE.
        jobRepositoryFactoryBean.setIsolationLevelForCreate("ISOLATION_READ_COMMITTED");
        jobRepositoryFactoryBean.setTransactionManager(transactionManager);
        jobRepositoryFactoryBean.setTablePrefix("TRIB_");
        // The factory is built by hand rather than managed as a bean, so afterPropertiesSet must
        // be called before getObject for the factory to validate its settings and build its DAOs.
        jobRepositoryFactoryBean.afterPropertiesSet();
        return jobRepositoryFactoryBean.getObject();
    }


    @Bean
    public JobExplorer jobExplorer(final ObjectMapper objectMapper, final DataSource dataSource) throws Exception {
        JobExplorerFactoryBean factoryBean = new JobExplorerFactoryBean();
        // Configured like the repository's serializer, so the explorer can read the contexts that
        // the repository wrote.
        Jackson2ExecutionContextStringSerializer serializer =
                new Jackson2ExecutionContextStringSerializer();
        serializer.setObjectMapper(objectMapper);
        factoryBean.setDataSource(dataSource);
        factoryBean.setSerializer(serializer);
        factoryBean.setTablePrefix("TRIB_");
        factoryBean.afterPropertiesSet();
        return factoryBean.getObject();
    }

    @Bean
    public JobOperator jobOperator(final JobLauncher jobLauncher, @Lazy final JobRepository jobRepository,
                                   final JobRegistry jobRegistry, final JobExplorer jobExplorer) {
        // Starting a job by name looks the job up in the registry, so it only works for jobs that
        // the post-processor has registered.
        SimpleJobOperator jobOperator = new SimpleJobOperator();
        jobOperator.setJobLauncher(jobLauncher);
        jobOperator.setJobRepository(jobRepository);
        jobOperator.setJobRegistry(jobRegistry);
        jobOperator.setJobExplorer(jobExplorer);
        return jobOperator;
    }

    @Bean
    public JobRegistryBeanPostProcessor jobRegistryBeanPostProcessor(final JobRegistry jobRegistry) {
        // Registers each Job bean in the context into the registry as it is initialized; without
        // it the registry stays empty and lookups by job name fail.
        JobRegistryBeanPostProcessor postProcessor = new JobRegistryBeanPostProcessor();
        postProcessor.setJobRegistry(jobRegistry);
        return postProcessor;
    }

    @Bean
    public JobRegistry jobRegistry() {
        // An in-memory registry that starts empty and is filled only by the post-processor above.
        return new MapJobRegistry();
    }

    @Configuration
    @EnableAsync
    @ConditionalOnProperty(value = "multitenant.enabled", havingValue = "true")
    public static class BatchTenantConfiguration {

        @Bean
        @Lazy
        public JpaBatchConfigurer batchConfigurer(BatchProperties properties, DataSource dataSource,
                                                  ObjectProvider<TransactionManagerCustomizers> transactionManagerCustomizers,
                                                  EntityManagerFactory entityManagerFactory,
                                                  @Value("${spring.jpa.database:}") String databaseType) {
            // Spring Batch names this platform "postgres", so "postgresql" in any letter case is
            // rewritten to that name; other values pass through unchanged. The empty default is
            // not applied by createJobRepository, which lets the factory detect the type from the
            // connection.
            if ("postgresql".equalsIgnoreCase(databaseType)) {
                databaseType = "postgres";
            }
            // getIfAvailable passes null when no TransactionManagerCustomizers bean exists.
            return new MultiTenantJpaBatchConfigurer(properties, dataSource, transactionManagerCustomizers.getIfAvailable(),
                    entityManagerFactory, databaseType);
        }

        public static class MultiTenantJpaBatchConfigurer extends JpaBatchConfigurer {

            /**
             * Kept so that createJobRepository can configure its own repository factory from them.
             */
            private final DataSource dataSource;
            private final BatchProperties properties;
            private final String databaseType;

            protected MultiTenantJpaBatchConfigurer(BatchProperties properties, DataSource dataSource, TransactionManagerCustomizers transactionManagerCustomizers,
                                                    EntityManagerFactory entityManagerFactory, String databaseType) {
                super(properties, dataSource, transactionManagerCustomizers, entityManagerFactory);
                this.dataSource = dataSource;
                this.properties = properties;
                this.databaseType = databaseType;
            }

            /**
             * The database type, when it has text, is set explicitly, so the factory does not work it
             * out from the connection. The isolation level is applied only when non-null, and the table prefix
             * only when the property has text.
             */
            @Override
            protected JobRepository createJobRepository() throws Exception {
                // Unlike the top-level jobRepository bean, this factory gets no JSON serializer
                // and no fixed TRIB_ prefix; the prefix comes only from the batch JDBC properties.
                JobRepositoryFactoryBean factory = new JobRepositoryFactoryBean();
                PropertyMapper map = PropertyMapper.get();
                map.from(this.dataSource).to(factory::setDataSource);
                map.from(this::determineIsolationLevel).whenNonNull().to(factory::setIsolationLevelForCreate);
                map.from(this.properties.getJdbc()::getTablePrefix).whenHasText().to(factory::setTablePrefix);
                map.from(this::getTransactionManager).to(factory::setTransactionManager);
                map.from(this.databaseType).whenHasText().to(factory::setDatabaseType);
                factory.afterPropertiesSet();
                return factory.getObject();
            }
        }
    }

}
