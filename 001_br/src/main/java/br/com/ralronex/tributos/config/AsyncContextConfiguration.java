package br.com.ralronex.tributos.config;

import br.com.ralronex.multitenant.filter.TenantContextHolder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskDecorator;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The @Async services and the batch jobs run on the application's task executor; they read the
 * signed-in user and the tenant of the request that started them, so both are handed on.
 */
@Configuration
public class AsyncContextConfiguration {

    @Bean
    public TaskDecorator contextoRequisicaoTaskDecorator() {
        return tarefa -> {
            SecurityContext contexto = SecurityContextHolder.getContext();
            String tenant = TenantContextHolder.hasTenant() ? TenantContextHolder.getCurrentTenantId() : null;
            return () -> {
                SecurityContextHolder.setContext(contexto);
                if (tenant != null) {
                    TenantContextHolder.setCurrentTenantId(tenant);
                }
                try {
                    tarefa.run();
                } finally {
                    SecurityContextHolder.clearContext();
                    TenantContextHolder.clear();
                }
            };
        };
    }
}
