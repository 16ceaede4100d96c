package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.FormaPagamento;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Vínculos entre cadastros e formas de pagamento: numa dívida que verifica forma de pagamento
 * diferenciada, o cadastro só paga pelas formas vinculadas a ele naquela dívida (tabela
 * tribcadastroformapagamento).
 */
@Service
public class VinculoCadastroFormaPagamentoService {

    private static final String EXISTE_VINCULO = "select exists (select 1 from tribcadastroformapagamento vinculo "
            + "where vinculo.tribcadastrogeral_idkey = :cadastroGeral "
            + "and vinculo.tribguiarecolhimento_idkey = :divida "
            + "and vinculo.formapagamento = :formaPagamento)";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public VinculoCadastroFormaPagamentoService(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Se o cadastro (pelo id) tem a forma de pagamento vinculada na dívida.
     */
    public boolean existeVinculoComCadastroGeral(Long idCadastroGeral, Divida divida, FormaPagamento formaPagamento) {
        MapSqlParameterSource parametros = new MapSqlParameterSource()
                .addValue("cadastroGeral", idCadastroGeral)
                .addValue("divida", divida.getId())
                .addValue("formaPagamento", formaPagamento.getId());
        return Boolean.TRUE.equals(jdbcTemplate.queryForObject(EXISTE_VINCULO, parametros, Boolean.class));
    }
}
