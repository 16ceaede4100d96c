/*
 * Turns one row of a joined result set into a CadastroRuralCalculoDTO that wraps a nested
 * RuralDTO. Each column is read through getvalue with the matching ResultSet getter, so a column's
 * SQL type must fit the getter used here. The query behind it must alias its columns exactly as
 * named below. The cr_ and cg_ prefixes are part of those aliases.
 */
package br.com.ralronex.tributos.calculo.repository;

import static br.com.ralronex.tributos.calculo.repository.RowMapperUtils.getvalue;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.calculo.dto.CadastroRuralCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.RuralDTO;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row mapper used by CadastroRuralCalculoRepository for the rural cadastro query; it builds every
 * object by hand instead of relying on bean-property matching.
 */
public class CadastroRuralCalculoDTORowMapper extends RalronexBeanPropertyRowMapper<CadastroRuralCalculoDTO> {

    /**
     * The DTO class is still handed to the parent constructor, but mapRow below does not call the
     * parent's mapping, so that class only matters to the parent.
     */
    public CadastroRuralCalculoDTORowMapper() {
        super(CadastroRuralCalculoDTO.class);
    }

    /**
     * Reads a fixed set of aliases from the current row only and never advances the cursor, so
     * JDBC templates can call it once per row.
     */
    @Override
    public CadastroRuralCalculoDTO mapRow(ResultSet rs, int rowNumber) throws SQLException {
        // The outer object carries the keys that the repository groups on: id, plus the type and
        // general-cadastro values copied from the first row of each group.
        CadastroRuralCalculoDTO root = new CadastroRuralCalculoDTO();
        root.setTipoCadastro(getvalue(rs, "cr_tipocadastro", ResultSet::getLong));
        root.setCadastroGeral(getvalue(rs, "cr_cadastrogeral", ResultSet::getLong));
        root.setId(getvalue(rs, "id", ResultSet::getLong));

        // The same id, cr_tipocadastro and cr_cadastrogeral columns are read a second time for the
        // nested DTO, so both levels hold identical keys for a row.
        RuralDTO cadastro = new RuralDTO();
        cadastro.setId(getvalue(rs, "id", ResultSet::getLong));
        cadastro.setTipocadastro(getvalue(rs, "cr_tipocadastro", ResultSet::getLong));
        cadastro.setCadastrogeral(getvalue(rs, "cr_cadastrogeral", ResultSet::getLong));
        cadastro.setPessoa(getvalue(rs, "cg_pessoa", ResultSet::getLong));
        cadastro.setLogradouro(getvalue(rs, "cg_logradouro", ResultSet::getLong));
        cadastro.setNumero(getvalue(rs, "cg_numero", ResultSet::getString));
        cadastro.setEnglobado(getvalue(rs, "cg_englobado", ResultSet::getString));
        cadastro.setComplemento(getvalue(rs, "cg_complemento", ResultSet::getString));
        cadastro.setCidade(getvalue(rs, "cg_cidade", ResultSet::getLong));
        cadastro.setBairro(getvalue(rs, "cg_bairro", ResultSet::getLong));
        cadastro.setLote(getvalue(rs, "cr_lote", ResultSet::getString));
        cadastro.setMatricula(getvalue(rs, "cr_matricula", ResultSet::getLong));
        cadastro.setOficio(getvalue(rs, "cr_oficio", ResultSet::getLong));
        cadastro.setCep(getvalue(rs, "cg_cep", ResultSet::getLong));
        cadastro.setCorrespondencialocal(getvalue(rs, "cg_correspondencialocal", ResultSet::getString));
        // Date-like columns here are read with getString and kept as text in whatever format the
        // driver returns, not converted to date types.
        cadastro.setDatainclusao(getvalue(rs, "cg_datainclusao", ResultSet::getString));
        cadastro.setDataalteracao(getvalue(rs, "cg_dataalteracao", ResultSet::getString));
        cadastro.setTipocadastroanterior(getvalue(rs, "cg_tipocadastroanterior", ResultSet::getLong));
        cadastro.setCadastrogeralanterior(getvalue(rs, "cg_cadastrogeralanterior", ResultSet::getLong));
        cadastro.setEnderecocorrespondencia(getvalue(rs, "cg_enderecocorrespondencia", ResultSet::getString));
        cadastro.setNumerocorrespondencia(getvalue(rs, "cg_numerocorrespondecia", ResultSet::getString));
        cadastro.setComplementocorrespondencia(getvalue(rs, "cg_complementocorrespondencia", ResultSet::getString));
        cadastro.setCidadeufcorrespondencia(getvalue(rs, "cg_cidadeufcorrespondencia", ResultSet::getString));
        cadastro.setCepcorrespondencia(getvalue(rs, "cg_cepcorrespondencia", ResultSet::getString));
        cadastro.setBairrocorrespondencia(getvalue(rs, "cg_bairrocorrespondencia", ResultSet::getString));
        cadastro.setEnderecoentregacarneanual(getvalue(rs, "cg_enderecoentregacarneanual", ResultSet::getString));
        cadastro.setUfcorrespondencia(getvalue(rs, "cg_ufcorrespondencia", ResultSet::getString));
        cadastro.setNumeroimovelreceita(getvalue(rs, "cr_numeroimovelreceita", ResultSet::getLong));
        cadastro.setNumeroincra(getvalue(rs, "cr_numeroincra", ResultSet::getString));
        // Areas, land value and the alqueire and hectare quantities are read as doubles.
        cadastro.setAreatotal(getvalue(rs, "cr_areatotal", ResultSet::getDouble));
        cadastro.setAreatotalconstruida(getvalue(rs, "cr_areatotalconstruida", ResultSet::getDouble));
        cadastro.setAreaarrendada(getvalue(rs, "cr_areaarrendada", ResultSet::getDouble));
        cadastro.setAreacultivo(getvalue(rs, "cr_areacultivo", ResultSet::getDouble));
        cadastro.setAreapasto(getvalue(rs, "cr_areapasto", ResultSet::getDouble));
        cadastro.setValorterreno(getvalue(rs, "cr_valorterreno", ResultSet::getDouble));
        cadastro.setQuantidadealqueires(getvalue(rs, "cr_quantidadealqueires", ResultSet::getDouble));
        cadastro.setQuantidadehectares(getvalue(rs, "cr_quantidadehectares", ResultSet::getDouble));
        cadastro.setResideimovel(getvalue(rs, "cr_resideimovel", ResultSet::getString));
        cadastro.setDataaquisicao(getvalue(rs, "cr_dataaquisicao", ResultSet::getString));

        // Links the nested DTO to the outer one; the repository later fills its boletim and
        // isencoes through getCadastro(), so this link is required.
        root.setCadastro(cadastro);

        return root;
    }

}
