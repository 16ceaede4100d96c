package br.com.ralronex.tributos.batch.comunicado;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.Chamadas;
import br.com.ralronex.tributos.enums.OrigemComunicado;
import br.com.ralronex.tributos.service.ContextService;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The comunicados of a consulta de débito, a livro of dívida ativa, a CDA lot and a simulated
 * calculation, each started by POST /api/comunicados/gerar/{origem}: the job writes one
 * comunicado cadastro for the one cadastro its origin holds.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ComunicadoOrigemResourceTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ContextService contextService;
    @Autowired
    private JobExplorer jobExplorer;

    private long unico;
    private long pessoa;
    private long idCadastro;
    private long cadastroGeral;
    private Long entidade;

    @BeforeEach
    void umCadastroComPessoa() {
        unico = System.nanoTime() % 100_000_000L;
        pessoa = 820_000_000L + unico;
        idCadastro = 620_000_000L + unico;
        cadastroGeral = 720_000_000L + unico;
        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (9700, 'Município Teste', 'S')");
        }
        entidade = contextService.getEntidadePrincipal();
        jdbc.update("insert into pessoa (pessoa, nome) values (?, 'Contribuinte Comunicado')", pessoa);
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, 1, ?, ?, 'N')", idCadastro, cadastroGeral, pessoa);
    }

    @Test
    void deUmaConsultaDeDebito() throws Exception {
        jdbc.update("insert into consultadebito (id) values (?)", unico);
        jdbc.update("insert into consultadebitoitem (id, idconsultadebito, tipocadastro, cadastrogeral, pessoa, iddebitotributo) values (?, ?, 1, ?, ?, ?)",
                unico, unico, cadastroGeral, pessoa, parcelaEmAberto());
        // exercicio as a JSON number, as a client sends it
        geraUmComunicadoCadastro(OrigemComunicado.CONSULTA_DEBITO, Map.of("id", String.valueOf(unico), "exercicio", LocalDate.now().getYear()));
    }

    @Test
    void deUmLivroDeDividaAtiva() throws Exception {
        jdbc.update("insert into triblivro (entidade, exercicio, livro) values (?, 2026, ?)", entidade, unico);
        jdbc.update("insert into triblivroregistro (entidade, exercicio, livro, sequencia, pessoacontribuinte, nomecontribuinte, tipocadastro, cadastrogeral)"
                + " values (?, 2026, ?, 1, ?, 'Contribuinte Comunicado', 1, ?)", entidade, unico, pessoa, cadastroGeral);
        geraUmComunicadoCadastro(OrigemComunicado.LIVRO_DA, Map.of("livro", String.valueOf(unico), "entidade", String.valueOf(entidade), "exercicio", "2026"));
    }

    @Test
    void deUmLoteDeCda() throws Exception {
        jdbc.update("insert into triblotecda (id, datasimulacao, filtro, situacao, usuario) values (?, current_date, 'filtro', 3, 'maria')", unico);
        jdbc.update("insert into triblotecdaitem (id, sequencia, tribcadastrogeral_idkey, idlotecda) values (?, 1, ?, ?)", unico, idCadastro, unico);
        jdbc.update("insert into triblotecdaitemdetalhe (id, idlotecdaitem, iddebitoparcelareceita, valor, valorjuros, valormulta, valorcorrecao)"
                + " values (?, ?, ?, 100.00, 0, 0, 0)", unico, unico, parcelaEmAberto());
        geraUmComunicadoCadastro(OrigemComunicado.GERACAO_CDA, Map.of("idLoteSimulacao", String.valueOf(unico)));
    }

    @Test
    void deUmaSimulacaoDeCalculo() throws Exception {
        jdbc.update("insert into calculo (id, exercicio) values (?, 2026)", unico);
        jdbc.update("insert into calculocadastro (id, calculo, cadastro) values (?, ?, ?)", unico, unico, idCadastro);
        jdbc.update("insert into calculoresultado (id, calculocadastro, valor) values (?, ?, 100.00)", unico, unico);
        geraUmComunicadoCadastro(OrigemComunicado.SIMULACAO_CALCULO, Map.of("idCalculo", String.valueOf(unico)));
    }

    /** An open parcela of the cadastro, with one tributo of 100.00; answers the tributo's id. */
    private long parcelaEmAberto() {
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda)"
                + " values (9700, 'Vencimento', 'V', 'N', 'N', 'N') on conflict do nothing");
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (9700, 'Aberto', 'AB', 1) on conflict do nothing");
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                + " parcelado, reparcelado, datalancamento) values (?, ?, 2026, 1, ?, 77, 0, 9700, 'S', 'N', 'N', current_date)", unico, entidade, cadastroGeral);
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento,"
                + " situacaolegal, situacaodebito) values (?, 2026, 1, ?, 77, 0, 1, current_date, 0, 9700)", entidade, cadastroGeral);
        jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida,"
                + " parcela, receita, valor) values (?, ?, 2026, 1, ?, 77, 0, 1, 'TX1', 100.00)", unico, entidade, cadastroGeral);
        return unico;
    }

    private void geraUmComunicadoCadastro(OrigemComunicado origem, Map<String, Object> identificador) throws Exception {
        HttpHeaders headers = Chamadas.autenticado("maria");
        Map<String, Object> pedido = Map.of("identificador", identificador, "tipoNotificacao", Map.of("id", 0), "descricao", "Comunicado de " + origem,
                "dataGeracao", LocalDate.now().toString(), "dataValidade", LocalDate.now().plusDays(30).toString(), "usuario", "maria");
        Long id = rest.postForObject("/api/comunicados/gerar/" + origem, new HttpEntity<>(pedido, headers), Long.class);

        JobExecution execucao = Chamadas.aguardaFim(jobExplorer, id);
        assertThat(execucao.getStatus()).isEqualTo(BatchStatus.COMPLETED);
        Object[] comunicado = {execucao.getJobParameters().getLong("entidade"), execucao.getJobParameters().getLong("exercicioComunicado"),
                execucao.getJobParameters().getLong("idComunicado")};
        assertThat(jdbc.queryForObject("select origem from tribcomunicado where entidade = ? and exercicio = ? and idcomunicado = ?", String.class, comunicado))
                .isEqualTo(origem.name());
        List<Map<String, Object>> cadastros = jdbc.queryForList("select pessoa, cadastrogeral from tribcomunicadocadastro"
                + " where entidade = ? and exercicio = ? and idcomunicado = ?", comunicado);
        assertThat(cadastros).hasSize(1);
        assertThat(((Number) cadastros.get(0).get("pessoa")).longValue()).isEqualTo(pessoa);
        assertThat(((Number) cadastros.get(0).get("cadastrogeral")).longValue()).isEqualTo(cadastroGeral);
    }
}
