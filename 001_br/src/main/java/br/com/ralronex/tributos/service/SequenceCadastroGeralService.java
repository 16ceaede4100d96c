package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.TipoCadastro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Service;

/**
 * Nome da sequência que numera o código (cadastroGeral) dos cadastros: uma por tipo de cadastro,
 * "s05cadastrogeral_&lt;código do tipo&gt;". A sequência que ainda não existe é criada começando
 * depois do maior código já gravado para o tipo, para que os códigos gerados não repitam os
 * existentes. A criação usa uma conexão própria, confirmada na hora, para que a sequência fique
 * visível às outras conexões (o gerador de sequências lê numa conexão própria) mesmo antes de a
 * transação de quem pediu o nome terminar.
 */
@Service
public class SequenceCadastroGeralService {

    private static final String PREFIXO_SEQUENCE = "s05cadastrogeral_";

    private final DataSource dataSource;

    public SequenceCadastroGeralService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getExpression(CadastroGeral cadastroGeral) {
        TipoCadastro tipoCadastro = Objects.requireNonNull(cadastroGeral.getTipoCadastro(),
                "O tipo de cadastro define a sequência do código do cadastro.");
        String sequenceName = PREFIXO_SEQUENCE + tipoCadastro.getValue();
        criaSequenceSeNaoExistir(sequenceName, tipoCadastro);
        return sequenceName;
    }

    private void criaSequenceSeNaoExistir(String sequenceName, TipoCadastro tipoCadastro) {
        try (Connection connection = dataSource.getConnection()) {
            boolean autoCommit = connection.getAutoCommit();
            try (PreparedStatement existe = connection.prepareStatement("select to_regclass(?) is not null")) {
                existe.setString(1, sequenceName);
                try (ResultSet rs = existe.executeQuery()) {
                    if (rs.next() && rs.getBoolean(1)) {
                        return;
                    }
                }
            }
            long maiorCodigo;
            try (PreparedStatement maior = connection.prepareStatement(
                    "select coalesce(max(cadastrogeral), 0) from tribcadastrogeral where tipocadastro = ?")) {
                maior.setLong(1, tipoCadastro.getValue());
                try (ResultSet rs = maior.executeQuery()) {
                    rs.next();
                    maiorCodigo = rs.getLong(1);
                }
            }
            try (Statement create = connection.createStatement()) {
                create.execute(String.format("create sequence if not exists %s start with %d minvalue 1",
                        sequenceName, Math.max(1L, maiorCodigo + 1L)));
            }
            if (!autoCommit) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new DataAccessResourceFailureException("Não foi possível preparar a sequência " + sequenceName, e);
        }
    }
}
