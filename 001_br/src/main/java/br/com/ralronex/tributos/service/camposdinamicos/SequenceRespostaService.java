package br.com.ralronex.tributos.service.camposdinamicos;

import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Table;

import org.hibernate.Hibernate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Nome da sequência que numera o id das respostas dos campos dinâmicos: cada tipo de resposta tem a
 * sua tabela e a sua sequência, "seq_&lt;tabela&gt;" (por exemplo seq_respostaterreno). A sequência
 * que ainda não existe é criada começando depois do maior id já gravado na tabela, para que os ids
 * gerados não repitam os existentes.
 */
@Service
public class SequenceRespostaService {

    private static final String PREFIXO_SEQUENCE = "seq_";

    private final JdbcTemplate jdbcTemplate;
    private final Set<String> sequencesExistentes = ConcurrentHashMap.newKeySet();

    public SequenceRespostaService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public String getExpression(Resposta resposta) {
        String tabela = getTabela(Hibernate.getClass(resposta));
        String sequenceName = PREFIXO_SEQUENCE + tabela;
        if (!sequencesExistentes.contains(sequenceName)) {
            criaSequenceSeNaoExistir(sequenceName, tabela);
            sequencesExistentes.add(sequenceName);
        }
        return sequenceName;
    }

    /**
     * A tabela da classe concreta da resposta (@Table), ou o nome da classe em minúsculas.
     */
    private static String getTabela(Class<?> tipoResposta) {
        return Optional.ofNullable(tipoResposta.getAnnotation(Table.class))
                .map(Table::name)
                .filter(nome -> !nome.isBlank())
                .orElse(tipoResposta.getSimpleName())
                .toLowerCase(Locale.ROOT);
    }

    private void criaSequenceSeNaoExistir(String sequenceName, String tabela) {
        Boolean existe = jdbcTemplate.queryForObject("select to_regclass(?) is not null", Boolean.class, sequenceName);
        if (Boolean.TRUE.equals(existe)) {
            return;
        }
        Boolean tabelaExiste = jdbcTemplate.queryForObject("select to_regclass(?) is not null", Boolean.class, tabela);
        Long maiorId = Boolean.TRUE.equals(tabelaExiste)
                ? jdbcTemplate.queryForObject(String.format("select coalesce(max(id), 0) from %s", tabela), Long.class)
                : 0L;
        jdbcTemplate.execute(String.format("create sequence if not exists %s start with %d minvalue 1",
                sequenceName, Math.max(1L, maiorId + 1L)));
    }
}
