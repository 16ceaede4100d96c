/*
 * Integration test on the full Spring context and its database. It inserts a user with one
 * payment-guide permission row (guide 95, insert S, cancel N), copies that user's debt permissions
 * onto the same user, and checks that exactly the original row remains.
 */
package br.com.ralronex.tributos.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Copying a user's debt permissions onto the same user keeps them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PermissoesDividaServiceTest {

    @Autowired
    private PermissoesDividaService permissoesDividaService;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void copiaParaOProprioUsuarioGuardaAsPermissoes() {
        // The nanoTime suffix gives each run its own user name, so repeated runs against the same
        // database do not collide on it.
        String usuario = "copia-" + System.nanoTime();
        jdbc.update("insert into usuario (usuario, nome, permissaototaldivida) values (?, 'Caixa', 'N')", usuario);
        jdbc.update("insert into tribguiarecolhimentousuario (entidade, exercicio, guiarecolhimento, usuario, inserir, cancelar) values (9500, 2026, 95, ?, 'S', 'N')",
                usuario);

        permissoesDividaService.copiarPermissoes(usuario, usuario);

        // Joins the three columns into one string, so 95 + S + N gives "95SN". containsExactly
        // also fails if the copy left a duplicate row.
        assertThat(jdbc.queryForList("select guiarecolhimento || inserir || cancelar from tribguiarecolhimentousuario where usuario = ?", String.class, usuario))
                .containsExactly("95SN");
    }
}
