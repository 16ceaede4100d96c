/*
 * Runs the Sanepar write-off processing over HTTP in two scenarios that share one setup. Without a
 * Sanepar configuration for the baixa's year, the validated item records a debt-generation error.
 * With the configuration, tributo, guia, payment form and convênio in place, the item ends paid
 * with a debt and a boleto. Each test builds a baixa whose id and year come from the clock, so its
 * rows stand apart from those of earlier runs. processa posts the request, waits on the returned
 * job execution id through JobExplorer, and checks that the item still IMPORTADO was left alone.
 */
package br.com.ralronex.tributos.batch.sanepar;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.Chamadas;
import br.com.ralronex.tributos.service.ContextService;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The Sanepar processing of a write-off file, started by POST /api/baixas-sanepar/{id}/processar:
 * the validated item is processed (its debt made for the matrícula's cadastro, a boleto of it, and the
 * boleto settled, since Sanepar already collected the amount) and saved with the situation it reached;
 * an item not yet validated is not read.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProcessamentoSaneparJobTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ContextService contextService;
    @Autowired
    private JobExplorer jobExplorer;

    /**
     * Id of this test's baixa. Its items take baixa*10+1 and baixa*10+2, and the second test
     * reuses the same number for most of its keys.
     */
    private long baixa;
    /**
     * Year of the baixa, derived from its id.
     */
    private int ano;
    /**
     * The principal entity the service reports; it is used in keys and in the expected error text.
     */
    private Long entidade;

    /** A baixa of a year of its own, with a validated item of matrícula 1234 and one just imported. */
    @BeforeEach
    void umaBaixa() {
        // Example: if nanoTime % 100000 is 12345, baixa is 9,812,345.
        baixa = 9_800_000L + System.nanoTime() % 100_000L;
        // The year is 2200 plus baixa % 700; for 9,812,345 the remainder is 445, giving 2645.
        ano = 2200 + (int) (baixa % 700);
        // Entity 9800 is created as principal only when the database has no principal entity yet.
        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (9800, 'Município Teste', 'S')");
        }
        entidade = contextService.getEntidadePrincipal();
        // Tipo 9800 is shared by every run, so a repeated insert is ignored.
        jdbc.update("insert into tribtipobaixasanepar (id, descricao) values (9800, 'Tarifa de lixo') on conflict do nothing");
        // The baixa is launched by maria on 10 March of its year; that date is later expected as
        // the boleto's due date.
        jdbc.update("insert into tribbaixasanepar (id, idtipobaixasanepar, datalancamento, usuario) values (?, 9800, ?, 'maria')", baixa, Date.valueOf(LocalDate.of(ano, 3, 10)));
        // Both items are for 25.00 and take the baixa id as their matrícula.
        String item = "insert into tribbaixasaneparitem (id, idbaixasanepar, linha, matricula, valor, situacao) values (?, ?, ?, ?, 25.00, ?)";
        jdbc.update(item, baixa * 10 + 1, baixa, 1, baixa, "VALIDADO");
        jdbc.update(item, baixa * 10 + 2, baixa, 2, baixa, "IMPORTADO");
    }

    @Test
    void semConfiguracaoDoAnoOItemGuardaOErro() throws Exception {
        // No tribsaneparconfiguracao exists for this year, so the job stores the error in the
        // item's situacao and mensagem and still completes.
        processa();
        assertThat(jdbc.queryForMap("select situacao, mensagem from tribbaixasaneparitem where id = ?", baixa * 10 + 1))
                .containsEntry("situacao", "ERRO_GERACAO_DEBITO")
                .containsEntry("mensagem", String.format("Erro ao gerar débito. Erro: Não foi encontrada configuração Sanepar da entidade %d para o exercício %d.",
                        entidade, ano));
    }

    @Test
    void comConfiguracaoGeraDebitoEBoletoEBaixaOBoleto() throws Exception {
        // The cadastro number equals the baixa id and the guia is one above it; atual is today's
        // year, which the boleto's forma de pagamento is looked up under.
        long cadastro = baixa, guia = baixa + 1, atual = LocalDate.now().getYear();
        // Receita, guia and guia-receita of the baixa's year tie the tributo LIXO to guia baixa+1.
        jdbc.update("insert into tribreceita (id, entidade, exercicio, receita, descricao) values (?, ?, ?, 'LIXO', 'Tarifa de lixo')", baixa, entidade, ano);
        jdbc.update("insert into tribguiarecolhimento (idkey, guiarecolhimento, entidade, exercicio, descricao, constituido) values (?, ?, ?, ?, 'Lixo', 'S')", baixa, guia, entidade, ano);
        jdbc.update("insert into tribguiarecolhimentoreceita (entidade, exercicio, guiarecolhimento, receita, ordem) values (?, ?, ?, 'LIXO', 1)", entidade, ano, guia);
        // The configuration for this entity and year maps tipo 9800 to tributo id and dívida id,
        // both equal to baixa: the receita id and the guia idkey inserted above.
        jdbc.update("insert into tribsaneparconfiguracao (id, entidade, exercicio) values (?, ?, ?)", baixa, entidade, ano);
        jdbc.update("insert into tribsaneparconfiguracaotipo (id, idsaneparconfiguracao, idtipobaixasanepar, idtributo, iddivida) values (?, ?, 9800, ?, ?)", baixa, baixa, baixa, baixa);
        // Forma de correção 9800 is shared between runs; the exercise parameter below names it as
        // this year's default.
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda)"
                + " values (9800, 'Vencimento', 'V', 'N', 'N', 'N') on conflict do nothing");
        jdbc.update("insert into exercicio (idkey, exercicio, entidade) values (?, ?, ?)", baixa, ano, entidade);
        jdbc.update("insert into parametroentidadeexercicio (idkey, modulo, parametro, valor, exercicio_idkey) values (?, '05', 'FORMACORRECAOPADRAO', '9800', ?)", baixa, baixa);
        // Situações 1 (open) and 2 (paid); the settled parcel is expected in situação 2.
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (1, 'Aberto', 'AB', 1), (2, 'Pago', 'PG', 2) on conflict do nothing");
        jdbc.update("insert into pessoa (pessoa, nome) values (?, 'Contribuinte Sanepar')", cadastro);
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, 1, ?, ?, 'N')", cadastro, cadastro, cadastro);
        // The debt is made by the user who imported the file, who may launch every dívida.
        jdbc.update("insert into usuario (usuario, nome, permissaototaldivida) values ('maria', 'Maria', 'S') on conflict do nothing");
        // Matrícula baixa, which is also the matrícula of the items, points to cadastro idkey
        // baixa.
        jdbc.update("insert into tribsaneparmatricula (id, matricula, tribcadastrogeral_idkey) values (?, ?, ?)", baixa, baixa, cadastro);
        // The boleto takes the dívida's default forma de pagamento of the current year, on a DAM convênio.
        Chamadas.preparaAcrescimos(jdbc, entidade, atual, baixa);
        // queryForObject throws when no row matches, so the current year must already hold
        // FORMAPAGTOPADRAO by this point. Its value is stored as text and is parsed into a Long.
        Long forma = Long.valueOf(jdbc.queryForObject("select p.valor from parametroentidadeexercicio p join exercicio e on e.idkey = p.exercicio_idkey"
                + " where e.entidade = ? and e.exercicio = ? and p.parametro = 'FORMAPAGTOPADRAO'", String.class, entidade, atual));
        jdbc.update("insert into banco (banco, descricao) values (?, 'Banco DAM')", baixa);
        jdbc.update("insert into tribconvenio (id, entidade, convenio, descricao, banco, contabancaria, tipocodigobarras, maximadiferencavalor,"
                + " maximadiferencapercentual, descontomaximopermitido, numeroconvenio) values (?, ?, ?, 'DAM', ?, 1, 1, 0, 0, 0, '1234')", baixa, entidade, baixa, baixa);
        jdbc.update("insert into tribmodelobloqueto (modelobloqueto, entidade, descricao, idconvenio) values (?, ?, 'DAM', ?)", baixa, entidade, baixa);
        // The guia's forma de pagamento for the current year uses the DAM bloqueto model, which
        // ties the boleto to convênio baixa.
        jdbc.update("insert into tribguiarecolhimentoformapag (idkey, entidade, exercicio, guiarecolhimento, tribguiarecolhimento_idkey, formapagamento, modelobloqueto)"
                + " values (?, ?, ?, ?, ?, ?, ?)", baixa, entidade, atual, guia, baixa, forma, baixa);

        processa();

        Map<String, Object> item = jdbc.queryForMap("select situacao, mensagem, parcela, iddebito, idbloqueto from tribbaixasaneparitem where id = ?", baixa * 10 + 1);
        // The item ends PAGO with the message Pago and refers to parcel 1, its debt and its
        // boleto.
        assertThat(item).containsEntry("situacao", "PAGO").containsEntry("mensagem", "Pago").containsEntry("parcela", 1L);
        // The map is compared as text. This relies on the result map keeping the select's column
        // order and on valor printing with two decimals.
        assertThat(jdbc.queryForMap("select d.exercicio, d.tipocadastro, d.cadastrogeral, d.guiarecolhimento, p.situacaodebito, r.valor from tribdebito d"
                + " join tribdebitoparcela p on p.entidade = d.entidade and p.exercicio = d.exercicio and p.tipocadastro = d.tipocadastro"
                + " and p.cadastrogeral = d.cadastrogeral and p.guiarecolhimento = d.guiarecolhimento and p.subdivida = d.subdivida"
                + " join tribdebitoparcelareceita r on r.entidade = d.entidade and r.exercicio = d.exercicio and r.tipocadastro = d.tipocadastro"
                + " and r.cadastrogeral = d.cadastrogeral and r.guiarecolhimento = d.guiarecolhimento and r.subdivida = d.subdivida where d.iddebito = ?",
                item.get("iddebito")).toString())
                .isEqualTo(String.format("{exercicio=%d, tipocadastro=1, cadastrogeral=%d, guiarecolhimento=%d, situacaodebito=2, valor=25.00}", ano, cadastro, guia));
        // The boleto is of the baixa's year, for the cadastro and its pessoa, due on the baixa's
        // launch date, worth 25.00 and already paid.
        assertThat(jdbc.queryForMap("select exerciciobloqueto, cadastrogeral, pessoa, formapagamento, datavencimento, valorprincipal, pago from tribbloqueto where idkey = ?",
                item.get("idbloqueto")).toString())
                .isEqualTo(String.format("{exerciciobloqueto=%d, cadastrogeral=%d, pessoa=%d, formapagamento=%d, datavencimento=%d-03-10, valorprincipal=25.00, pago=S}",
                        ano, cadastro, cadastro, forma, ano));
    }

    private void processa() throws Exception {
        // The endpoint answers with the job execution id, which is then waited on through the
        // shared helper.
        Long id = rest.postForObject("/api/baixas-sanepar/" + baixa + "/processar", new HttpEntity<>(Chamadas.autenticado("maria")), Long.class);
        assertThat(Chamadas.aguardaFim(jobExplorer, id).getStatus()).isEqualTo(BatchStatus.COMPLETED);
        assertThat(jdbc.queryForObject("select situacao from tribbaixasaneparitem where id = ?", String.class, baixa * 10 + 2)).isEqualTo("IMPORTADO");
    }
}
