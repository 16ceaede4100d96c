/*
 * Maps one row of a joined property-registration query into a CadastroImobiliarioCalculoDTO that
 * holds a nested ImobiliarioDTO and three sub-records: segment, frontage and generic frontage.
 * Every field is read by an explicit column label, mostly through getvalue with a ResultSet getter
 * method reference. The nested record takes its values from the ci_, cg_ and sit_ column groups.
 * Each sub-record is always created and attached, but it is filled only when its key column is
 * present, so a missing join gives an empty object rather than null. Whether a generic frontage
 * exists also decides where two frontage totals on the nested record come from.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.calculo.dto.CadastroImobiliarioCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.ImobiliarioDTO;
import br.com.ralronex.tributos.calculo.dto.ImobiliarioSegmentoDTO;
import br.com.ralronex.tributos.calculo.dto.ImobiliarioTestadaDTO;
import br.com.ralronex.tributos.calculo.dto.ImobiliarioTestadaGenericaDTO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import static br.com.ralronex.tributos.calculo.repository.RowMapperUtils.getvalue;

/**
 * Row mapper for the calculation query. mapRow builds a fresh object tree on every call, and this
 * class keeps no state of its own between rows.
 */
public class CadastroImobiliarioCalculoDTORowMapper extends RalronexBeanPropertyRowMapper<CadastroImobiliarioCalculoDTO> {

    /**
     * Passes the target type to the base mapper. The mapping for this type is done by the
     * overridden mapRow below, which reads every column by its label.
     */
    public CadastroImobiliarioCalculoDTORowMapper() {
        super(CadastroImobiliarioCalculoDTO.class);
    }

    /**
     * Called once per row, with the cursor already on that row; the row index i is never used. The
     * column labels and their prefixes (ci_, cg_, sit_, seg_, sitseg_, tiposeg_, lt_, lte_, itg_,
     * it_) must match the aliases returned by the query that feeds this mapper.
     */
    @Override
    public CadastroImobiliarioCalculoDTO mapRow(ResultSet rs, int i) throws SQLException {
        var cadastroImobiliario = new CadastroImobiliarioCalculoDTO();

        // The top-level keys come from the same ci_ columns that the nested record reads again
        // below with different capitalisation. JDBC matches column labels without regard to case,
        // so each pair reads the same value.
        cadastroImobiliario.setTipoCadastro(getvalue(rs, "ci_tipocadastro", ResultSet::getLong));
        cadastroImobiliario.setCadastroGeral(getvalue(rs, "ci_cadastrogeral", ResultSet::getLong));
        // Unlike the getvalue calls, this uses the primitive getLong directly, so a SQL NULL key
        // becomes 0 here. For example, a row with a null idkey gets a top-level id of 0, while the
        // nested record's id is set from getvalue.
        cadastroImobiliario.setId(rs.getLong("ci_tribcadastrogeral_idkey"));

        // The nested record is filled first from the ci_ registration columns, then from the cg_
        // general-registration columns, and last from the sit_ situation columns.
        var cadastro = new ImobiliarioDTO();
        cadastro.setId(getvalue(rs, "ci_tribcadastrogeral_idkey", ResultSet::getLong));
        cadastro.setTipocadastro(getvalue(rs, "ci_tipoCadastro", ResultSet::getLong));
        cadastro.setCadastrogeral(getvalue(rs, "ci_cadastroGeral", ResultSet::getLong));
        cadastro.setAreatotalconstruida(getvalue(rs, "ci_areaTotalConstruida", ResultSet::getDouble));
        cadastro.setQuantidadeconstrucoes(getvalue(rs, "quantidadeConstrucoes", ResultSet::getLong));
        cadastro.setInscricaocadastral(getvalue(rs, "ci_inscricaoCadastral", ResultSet::getString));
        cadastro.setInscricaocadastralanterior(getvalue(rs, "ci_inscricaoCadastralAnterior", ResultSet::getString));
        cadastro.setQuadra_inscricaocadastral(getvalue(rs, "ci_quadra_inscricaocadastral", ResultSet::getString));
        cadastro.setLote_inscricaocadastral(getvalue(rs, "ci_lote_inscricaocadastral", ResultSet::getString));
        cadastro.setDistrito_inscricaocadastral(getvalue(rs, "ci_distrito_inscricaocadastral", ResultSet::getString));
        cadastro.setSetor_inscricaocadastral(getvalue(rs, "ci_setor_inscricaocadastral", ResultSet::getString));
        cadastro.setUnidade_inscricaocadastral(getvalue(rs, "ci_unidade_inscricaocadastral", ResultSet::getString));
        cadastro.setDistrito_descr(getvalue(rs, "ci_distrito_descr", ResultSet::getString));
        cadastro.setSetor_descr(getvalue(rs, "ci_setor_descr", ResultSet::getString));
        cadastro.setQuadra_descr(getvalue(rs, "ci_quadra_descr", ResultSet::getString));
        cadastro.setLote_descr(getvalue(rs, "ci_lote_descr", ResultSet::getString));
        cadastro.setUnidade_descr(getvalue(rs, "ci_unidade_descr", ResultSet::getString));
        cadastro.setImobiliaria(getvalue(rs, "ci_imobiliaria", ResultSet::getLong));
        cadastro.setCondominio(getvalue(rs, "ci_condominio", ResultSet::getLong));
        cadastro.setLoteamento(getvalue(rs, "ci_loteamento", ResultSet::getLong));
        cadastro.setArealote(getvalue(rs, "ci_arealote", ResultSet::getDouble));
        cadastro.setProfundidademedia(getvalue(rs, "ci_profundidademedia", ResultSet::getDouble));
        cadastro.setAreatotalconstruida(getvalue(rs, "ci_areatotalconstruida", ResultSet::getDouble));
        cadastro.setMatricula(getvalue(rs, "ci_matricula", ResultSet::getString));
        cadastro.setCartorio(getvalue(rs, "ci_cartorio", ResultSet::getString));
        cadastro.setDatamatricula(getvalue(rs, "ci_datamatricula", ResultSet::getString));
        cadastro.setFacequadra(getvalue(rs, "ci_facequadra", ResultSet::getString));
        cadastro.setAreaunidadeconstruida(getvalue(rs, "ci_areaunidadeconstruida", ResultSet::getDouble));
        cadastro.setAreautillote(getvalue(rs, "ci_areautillote", ResultSet::getDouble));
        cadastro.setAreaprivativa(getvalue(rs, "ci_areaprivativa", ResultSet::getDouble));
        cadastro.setAreacomum(getvalue(rs, "ci_areacomum", ResultSet::getDouble));
        cadastro.setComplementolote(getvalue(rs, "ci_complementolote", ResultSet::getString));
        cadastro.setTipoimovel(getvalue(rs, "ci_tipoimovel", ResultSet::getString));
        cadastro.setTipolote(getvalue(rs, "ci_tipolote", ResultSet::getString));
        cadastro.setQuadricula_inscricaocadastral(getvalue(rs, "ci_quadricula_inscricao", ResultSet::getString));
        cadastro.setNumeroincra(getvalue(rs, "ci_numeroincra", ResultSet::getString));
        cadastro.setSituacaodesapropriado(getvalue(rs, "ci_situacaodesapropriado", ResultSet::getString));
        cadastro.setQuadricula_descri(getvalue(rs, "ci_quadricula_descri", ResultSet::getString));
        cadastro.setAreatotalinscricao(getvalue(rs, "ci_areatotalinscricao", ResultSet::getDouble));
        cadastro.setPessoa(getvalue(rs, "cg_pessoa", ResultSet::getLong));
        cadastro.setLogradouro(getvalue(rs, "cg_logradouro", ResultSet::getLong));
        cadastro.setNumero(getvalue(rs, "cg_numero", ResultSet::getString));
        cadastro.setEnglobado(getvalue(rs, "cg_englobado", ResultSet::getString));
        cadastro.setComplemento(getvalue(rs, "cg_complemento", ResultSet::getString));
        cadastro.setSuspensoemissao(getvalue(rs, "cg_suspensoemissao", ResultSet::getString));
        cadastro.setCidade(getvalue(rs, "cg_cidade", ResultSet::getLong));
        cadastro.setBairro(getvalue(rs, "cg_bairro", ResultSet::getLong));
        cadastro.setCorrespondencialocal(getvalue(rs, "cg_correspondencialocal", ResultSet::getString));
        cadastro.setDatainclusao(getvalue(rs, "cg_datainclusao", ResultSet::getString));
        cadastro.setDataalteracao(getvalue(rs, "cg_dataalteracao", ResultSet::getString));
        cadastro.setCep(getvalue(rs, "cg_cep", ResultSet::getLong));
        cadastro.setTipocadastroanterior(getvalue(rs, "cg_tipocadastroanterior", ResultSet::getLong));
        cadastro.setCadastrogeralanterior(getvalue(rs, "cg_cadastrogeralanterior", ResultSet::getLong));
        cadastro.setEnderecocorrespondencia(getvalue(rs, "cg_enderecocorrespondencia", ResultSet::getString));
        cadastro.setNumerocorrespondencia(getvalue(rs, "cg_numerocorrespondencia", ResultSet::getString));
        cadastro.setComplementocorrespondencia(getvalue(rs, "cg_complementocorrespondencia", ResultSet::getString));
        cadastro.setCidadeufcorrespondencia(getvalue(rs, "cg_cidadeufcorrespondencia", ResultSet::getString));
        cadastro.setCepcorrespondencia(getvalue(rs, "cg_cepcorrespondencia", ResultSet::getString));
        cadastro.setBairrocorrespondencia(getvalue(rs, "cg_bairrocorrespondencia", ResultSet::getString));
        cadastro.setEnderecoentregacarneanual(getvalue(rs, "cg_enderecoentregacarneanual", ResultSet::getString));
        cadastro.setUfcorrespondencia(getvalue(rs, "cg_ufcorrespondencia", ResultSet::getString));
        // The sit_ columns hold the registration's situation and its type, plus the caution flag.
        // They are stored as longs, like the other foreign-key style values.
        cadastro.setSituacaoimobiliario(getvalue(rs, "sit_situacaoimobiliario", ResultSet::getLong));
        cadastro.setTiposituacaoimobiliario(getvalue(rs, "sit_tiposituacaoimobiliario", ResultSet::getLong));
        cadastro.setExistecaucao(getvalue(rs, "sit_existecaucao", ResultSet::getLong));

        // The nested record is attached here, but it is still changed later by reference: the
        // generic-frontage branch at the end writes its two frontage totals into this same object.
        cadastroImobiliario.setCadastro(cadastro);

        // The segment is optional. An empty DTO is always created and attached, so a row without a
        // segment gives callers an object with unset fields, never a null segment.
        var segmento = new ImobiliarioSegmentoDTO();
        // The value is read as a primitive and then boxed, so a NULL seg_id would give 0. wasNull
        // must run right after this getLong, because it reports only on the last column read; any
        // getvalue call placed in between would change its answer.
        Long idSegmento = rs.getLong("seg_id");
        if (!rs.wasNull()) {
            segmento.setIdsegmento(idSegmento);
            segmento.setPrincipal(getvalue(rs, "seg_principal", ResultSet::getString));
            segmento.setSequencia(getvalue(rs, "seg_sequencia", ResultSet::getLong));
            segmento.setTiposegmento(getvalue(rs, "seg_tiposegmento", ResultSet::getLong));
            segmento.setAreaconstruida(getvalue(rs, "seg_areaconstruida", ResultSet::getDouble));
            segmento.setAreacoberta(getvalue(rs, "seg_areacoberta", ResultSet::getDouble));
            segmento.setAreadescoberta(getvalue(rs, "seg_areadescoberta", ResultSet::getDouble));
            // The sitseg_ and tiposeg_ columns come from joins tied to the segment, and they are
            // read only when seg_id is present.
            segmento.setLancaimposto(getvalue(rs, "sitseg_lancaimposto", ResultSet::getString));
            segmento.setSituacaoregular(getvalue(rs, "sitseg_situacaoregular", ResultSet::getString));
            segmento.setDescricaotiposegmento(getvalue(rs, "tiposeg_descricao", ResultSet::getString));
        }
        // The segment is attached whether it was filled or left empty.
        cadastroImobiliario.setSegmento(segmento);

        // The frontage follows the same rule as the segment: a NULL lt_idlogradourotestada leaves
        // this DTO empty but still attached.
        var testada = new ImobiliarioTestadaDTO();
        // As with seg_id, wasNull must come right after this read, before any other column is
        // touched.
        Long idTestada = rs.getLong("lt_idlogradourotestada");
        if (!rs.wasNull()) {
            testada.setIdlogradourotestada(idTestada);
            testada.setDistrito(getvalue(rs, "lt_distrito", ResultSet::getString));
            testada.setSetor(getvalue(rs, "lt_setor", ResultSet::getString));
            testada.setCidade(getvalue(rs, "lt_cidade", ResultSet::getLong));
            testada.setLogradouro(getvalue(rs, "lt_logradouro", ResultSet::getLong));
            testada.setQuadra(getvalue(rs, "lt_quadra", ResultSet::getString));
            testada.setFacequadra(getvalue(rs, "lt_facequadra", ResultSet::getString));
            testada.setLado(getvalue(rs, "lt_lado", ResultSet::getString));
            testada.setQuadraoposta(getvalue(rs, "lt_quadraoposta", ResultSet::getString));
            testada.setQuadricula(getvalue(rs, "lt_quadricula", ResultSet::getString));
            // The per-year lte_ values (exercise, street width, land values) are read only when
            // the frontage id is present, even if those columns hold data.
            testada.setExercicio(getvalue(rs, "lte_exercicio", ResultSet::getLong));
            testada.setLargurarua(getvalue(rs, "lte_largurarua", ResultSet::getDouble));
            testada.setValorterreno(getvalue(rs, "lte_valorterreno", ResultSet::getDouble));
            testada.setValorterrenoitbi(getvalue(rs, "lte_valorterrenoitbi", ResultSet::getDouble));
            testada.setValorterrenooutro(getvalue(rs, "lte_valorterrenooutro", ResultSet::getDouble));
        }
        cadastroImobiliario.setTestada(testada);

        // The generic frontage uses a different presence test. Its code is read through getvalue
        // and then checked for null, with no wasNull call.
        var testadaGenerica = new ImobiliarioTestadaGenericaDTO();
        testadaGenerica.setCodigotestadagenerica(getvalue(rs, "itg_codigotestadagenerica", ResultSet::getLong));
        if (Objects.nonNull(testadaGenerica.getCodigotestadagenerica())) {
            testadaGenerica.setCidade(getvalue(rs, "itg_cidade", ResultSet::getLong));
            testadaGenerica.setLogradouro(getvalue(rs, "itg_logradouro", ResultSet::getLong));
            testadaGenerica.setTamanho(getvalue(rs, "itg_tamanho", ResultSet::getDouble));
            testadaGenerica.setProfundidade(getvalue(rs, "itg_profundidade", ResultSet::getDouble));
            testadaGenerica.setFace(getvalue(rs, "itg_face", ResultSet::getString));
            testadaGenerica.setValorm2(getvalue(rs, "itg_valorm2", ResultSet::getDouble));
            testadaGenerica.setNumero(getvalue(rs, "itg_numero", ResultSet::getString));

            // When a generic frontage exists, the principal frontage size and the frontage sum on
            // the nested record are forced to 0.0. For example, a row with
            // itg_codigotestadagenerica 5 and it_somatestada 12.5 still ends with somatestada 0.0.
            cadastro.setTamanhotestadaprincipal(0d);
            cadastro.setSomatestada(0d);
        } else {
            // These it_ totals are set only when no generic frontage code was found.
            cadastro.setTamanhotestadaprincipal(getvalue(rs, "it_testadaprincipal", ResultSet::getDouble));
            // These totals come from the it_ columns only on this branch, so a non-null generic
            // code fully overrides them.
            cadastro.setSomatestada(getvalue(rs, "it_somatestada", ResultSet::getDouble));
        }

        // The generic frontage is attached in every case. When the code was null, the object
        // carries only that null code and no other field has been set.
        cadastroImobiliario.setTestadaGenerica(testadaGenerica);
        return cadastroImobiliario;
    }
}
