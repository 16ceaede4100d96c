/*
 * Maps one row of an open-debt query into a DebitoEmAbertoDTO. It reads each aliased column
 * through getvalue with the JDBC getter that matches the DTO field type. SQL dates are turned into
 * LocalDate values.
 */
package br.com.ralronex.tributos.calculo.repository;

import static br.com.ralronex.tributos.calculo.repository.RowMapperUtils.getvalue;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Optional;

/**
 * Column aliases are lowercase and must match the query exactly.
 */
public class DebitoEmAbertoDTORowMapper extends RalronexBeanPropertyRowMapper<DebitoEmAbertoDTO> {

    public DebitoEmAbertoDTORowMapper() {
        super(DebitoEmAbertoDTO.class);
    }

    /**
     * Builds the DTO field by field from the current row and ignores the parent's bean-property
     * mapping and the row number.
     */
    @Override
    public DebitoEmAbertoDTO mapRow(ResultSet rs, int rowNumber) throws SQLException {
        DebitoEmAbertoDTO dto = new DebitoEmAbertoDTO();
        dto.setTipoCadastro(getvalue(rs, "tipocadastro", ResultSet::getLong));
        dto.setCadastroGeral(getvalue(rs, "cadastrogeral", ResultSet::getLong));
        dto.setPessoa(getvalue(rs, "pessoa", ResultSet::getLong));
        dto.setEntidade(getvalue(rs, "entidade", ResultSet::getLong));
        dto.setExercicio(getvalue(rs, "exercicio", ResultSet::getLong));
        dto.setDivida(getvalue(rs, "divida", ResultSet::getLong));
        dto.setSubDivida(getvalue(rs, "subdivida", ResultSet::getLong));
        dto.setTributo(getvalue(rs, "tributo", ResultSet::getString));
        // Wrapping in Optional means a null from getvalue stays null instead of failing in
        // toLocalDate. Converting java.sql.Date to LocalDate keeps the calendar date with no time
        // part.
        dto.setDataLancamento(Optional.ofNullable(getvalue(rs, "datalancamento", ResultSet::getDate)).map(Date::toLocalDate).orElse(null));
        dto.setDataVencimento(Optional.ofNullable(getvalue(rs, "datavencimento", ResultSet::getDate)).map(Date::toLocalDate).orElse(null));
        dto.setDataPrimeiraParcela(Optional.ofNullable(getvalue(rs, "dataprimeiraparcela", ResultSet::getDate)).map(Date::toLocalDate).orElse(null));
        // Legal status is read as an int, while most codes and ids in this mapper are read as
        // longs.
        dto.setSituacaoLegal(getvalue(rs, "situacaolegal", ResultSet::getInt));
        // The principal is read as a BigDecimal so the exact database decimal value is kept.
        dto.setValorPrincipal(getvalue(rs, "valorprincipal", ResultSet::getBigDecimal));
        dto.setFormaCorrecao(getvalue(rs, "formacorrecao", ResultSet::getLong));
        // The installment, re-installment, constituted and boleto flags are read with getBoolean,
        // so those columns must hold values the driver can turn into booleans.
        dto.setParcelado(getvalue(rs, "parcelado", ResultSet::getBoolean));
        dto.setReparcelado(getvalue(rs, "reparcelado", ResultSet::getBoolean));
        dto.setConstituido(getvalue(rs, "constituido", ResultSet::getBoolean));
        dto.setIdDebitoParcelaReceita(getvalue(rs, "iddebitoparcelareceita", ResultSet::getLong));
        dto.setIdDebito(getvalue(rs, "iddebito", ResultSet::getLong));
        dto.setParcela(getvalue(rs, "parcela", ResultSet::getLong));
        dto.setEmiteBoleto(getvalue(rs, "emiteboleto", ResultSet::getBoolean));
        dto.setDescricaoDivida(getvalue(rs, "descricaodivida", ResultSet::getString));
        dto.setTipoSituacaoParcela(getvalue(rs, "tiposituacaoparcela", ResultSet::getLong));
        dto.setIdProtesto(getvalue(rs, "idprotesto", ResultSet::getLong));
        dto.setSituacaoDebitoDescricao(getvalue(rs, "situacaodebitodescricao", ResultSet::getString));
        dto.setSituacaoDebitoSigla(getvalue(rs, "situacaodebitosigla", ResultSet::getString));
        dto.setNoProcessoComumUnica(getvalue(rs, "noprocessocomumunica", ResultSet::getString));
        dto.setIdParcelamento(getvalue(rs, "idparcelamento", ResultSet::getLong));
        dto.setNumeroParcelamento(getvalue(rs, "numeroparcelamento", ResultSet::getLong));
        dto.setExercicioParcelamento(getvalue(rs, "exercicioparcelamento", ResultSet::getLong));
        dto.setIdCertidao(getvalue(rs, "idcertidao", ResultSet::getLong));
        dto.setExercicioCertidao(getvalue(rs, "exerciciocertidao", ResultSet::getLong));
        dto.setNumeroCertidao(getvalue(rs, "numerocertidao", ResultSet::getLong));
        return dto;
    }
}
