// Stand-in support for the AISE web services: the connection to the tax database that the AISE
// shares with the program (the same DB_URL, DB_USER and DB_PASSWORD the program reads).
package stubs.servers.aise;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Settings: stubs.aise.db-url, stubs.aise.db-user and stubs.aise.db-password, by default the
 * program's own database (jdbc:postgresql://127.0.0.1:5432/tributos, user and password tributos).
 */
@Configuration
class AiseBanco {

    private final DriverManagerDataSource dataSource;

    AiseBanco(@Value("${stubs.aise.db-url:${DB_URL:jdbc:postgresql://127.0.0.1:5432/tributos}}") String url,
              @Value("${stubs.aise.db-user:${DB_USER:tributos}}") String usuario,
              @Value("${stubs.aise.db-password:${DB_PASSWORD:tributos}}") String senha) {
        dataSource = new DriverManagerDataSource(url, usuario, senha);
    }

    @Bean
    JdbcTemplate aiseJdbc() {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    TransactionTemplate aiseTransacao() {
        return new TransactionTemplate(new DataSourceTransactionManager(dataSource));
    }
}
