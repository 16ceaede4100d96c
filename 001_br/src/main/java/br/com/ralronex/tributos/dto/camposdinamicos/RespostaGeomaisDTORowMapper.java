package br.com.ralronex.tributos.dto.camposdinamicos;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Reads one row of the union of answer tables: the answer's own columns (id, referencia, valor,
 * idcampo) and the aliased columns of campo, alternativa and grupo.
 */
public class RespostaGeomaisDTORowMapper implements RowMapper<RespostaGeomaisDTO> {

	@Override
	public RespostaGeomaisDTO mapRow(ResultSet rs, int rowNum) throws SQLException {
		RespostaGeomaisDTO dto = new RespostaGeomaisDTO();
		dto.setId(getLong(rs, "id"));
		dto.setReferencia(getLong(rs, "referencia"));
		dto.setValor(rs.getString("valor"));
		dto.setIdCampo(getLong(rs, "campoid"));
		dto.setCampoDescricao(rs.getString("campodescricao"));
		dto.setCampoTipo(rs.getString("campotipo"));
		dto.setCampoCodigo(getLong(rs, "campocodigo"));
		dto.setAlternativaId(getLong(rs, "alternativaid"));
		dto.setAlternativaCodigo(getLong(rs, "alternativacodigo"));
		dto.setAlternativaDescricao(rs.getString("alternativadesc"));
		dto.setGrupoId(getLong(rs, "grupoid"));
		dto.setGrupoDescricao(rs.getString("grupodesc"));
		return dto;
	}

	private static Long getLong(ResultSet rs, String coluna) throws SQLException {
		long valor = rs.getLong(coluna);
		return rs.wasNull() ? null : valor;
	}
}
