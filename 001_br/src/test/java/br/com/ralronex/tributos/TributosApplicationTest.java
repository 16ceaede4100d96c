/*
 * Boots the whole application context and checks that TRIB_JOB_INSTANCE can be counted, which
 * requires the database to hold the batch tables under the TRIB_ prefix.
 */
package br.com.ralronex.tributos;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class TributosApplicationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void startsAgainstPostgresWithTheBatchTables() {
        assertThat(jdbcTemplate.queryForObject("select count(*) from TRIB_JOB_INSTANCE", Long.class)).isNotNull();
    }

}
