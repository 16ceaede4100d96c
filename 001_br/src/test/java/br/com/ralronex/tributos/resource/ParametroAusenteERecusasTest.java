package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * A boolean general parameter with no row reads as false, so the attendance debt screen answers
 * on a database that never set it. The program's own refusals answer 400 with their message: a
 * boleto asked for a debt that is not open (GeraBoletoException) and a monetary update the AISE
 * web services (their stand-in, started here on a free port) refuse (AtualizacaoMonetariaException).
 */
class ParametroAusenteERecusasTest extends AiseStandInTest {

    private static final long ENTIDADE = 9151;

    /**
     * The attendance screens and boletos read the default payment form of the principal entidade
     * in the current exercício.
     */
    @BeforeEach
    void entidadePrincipalComFormaPagamentoPadrao() {
        if (jdbc.queryForObject("select count(*) from entidade where entidade = ?", Long.class, ENTIDADE) == 0) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'N')", ENTIDADE, "Municipio Parametros");
            jdbc.update("insert into exercicio (idkey, exercicio, entidade) values (?, ?, ?)", ENTIDADE, LocalDate.now().getYear(), ENTIDADE);
            jdbc.update("insert into tribformapagamento (formapagamento, descricao, tipoformapagamento) values (?, ?, 'P')", ENTIDADE, "Parcelado");
            jdbc.update("insert into parametroentidadeexercicio (idkey, modulo, parametro, valor, exercicio_idkey) values (?, '05', 'FORMAPAGTOPADRAO', ?, ?)",
                    ENTIDADE, String.valueOf(ENTIDADE), ENTIDADE);
        }
        jdbc.update("update entidade set entidadeprincipal = case when entidade = ? then 'S' else 'N' end", ENTIDADE);
    }

    @Test
    void telaDeDebitosDoAtendimentoSemParametroGravado() throws Exception {
        jdbc.update("delete from parametrogeral where modulo = '05' and parametro = 'VISUALIZADEBITONAOCONSTITUIDO'");

        ResponseEntity<Map> resposta = rest.exchange("/api/atendimentos/1/915100001/debitos/info", HttpMethod.GET,
                new HttpEntity<>(autenticado("maria")), Map.class);

        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(resposta.getBody()).containsEntry("vencido", false);
    }

    @Test
    void boletoSemDebitoEmAbertoResponde400ComAMensagem() throws Exception {
        Map<String, Object> geracao = Map.of("tipoBoleto", "P", "origemEmissao", "A",
                "debitos", List.of(Map.of("idDebito", 915_100_001L, "parcela", 1)));

        ResponseEntity<Map> resposta = rest.exchange("/api/gerar-boletos", HttpMethod.POST, new HttpEntity<>(geracao, autenticado("maria")), Map.class);

        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(resposta.getBody()).containsEntry("message", "Não foi encontrado débito disponível para geração do boleto.");
    }

    @Test
    void atualizacaoMonetariaRecusadaPeloAiseResponde400ComAMensagem() throws Exception {
        Map<String, Object> atualizacao = Map.of("ano", 2024, "mes", 13, "idparcelamento", 1);

        ResponseEntity<Map> resposta = rest.exchange("/api/atualizacao-monetaria/gerar-atualizacao", HttpMethod.POST,
                new HttpEntity<>(atualizacao, autenticado("maria")), Map.class);

        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat((String) resposta.getBody().get("message")).contains("Informe ano (4 dígitos), mês (1 a 12) e idparcelamento.");
    }
}
