/*
 * Turns one row of the mobiliario calculation query into a CadastroMobiliarioCalculoDTO that holds
 * a MobiliarioDTO plus one activity, one CNAE and one service entry. The cm_, cg_, sit_, reg_,
 * hora_ and p_ columns all fill the nested cadastro, while the atv_, cnae_ and serv_ columns fill
 * the three child DTOs. Each child is filled only when its key column is non-null, but all three
 * are attached to the root in every case, so callers get empty objects rather than null. The
 * repository in this document passes a new instance to its cadastro query and then groups the
 * mapped rows by id.
 */
package br.com.ralronex.tributos.calculo.repository;

import static br.com.ralronex.tributos.calculo.repository.RowMapperUtils.getvalue;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.calculo.dto.CadastroMobiliarioCalculoDTO;
import br.com.ralronex.tributos.calculo.dto.MobiliarioAtividadeDTO;
import br.com.ralronex.tributos.calculo.dto.MobiliarioCnaeDTO;
import br.com.ralronex.tributos.calculo.dto.MobiliarioDTO;
import br.com.ralronex.tributos.calculo.dto.MobiliarioServicoDTO;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Because mapRow is overridden and never calls the parent's mapping, no bean-property matching
 * happens for this DTO, so every column name here must match the query's aliases exactly.
 */
public class CadastroMobiliarioCalculoDTORowMapper extends RalronexBeanPropertyRowMapper<CadastroMobiliarioCalculoDTO> {

  public CadastroMobiliarioCalculoDTORowMapper() {
    super(CadastroMobiliarioCalculoDTO.class);
  }

  /**
   * Builds a fresh object graph for each row and shares nothing between rows, so rows with the
   * same id become separate DTOs that the repository groups afterwards.
   */
  @Override
  public CadastroMobiliarioCalculoDTO mapRow(final ResultSet rs, final int rowNumber) throws
      SQLException {

    final var root = new CadastroMobiliarioCalculoDTO();

    // The root keeps its own copy of tipo and cadastro geral so that root building can read them
    // without going through the nested cadastro.
    root.setTipoCadastro(getvalue(rs, "cm_tipocadastro", ResultSet::getLong));
    root.setCadastroGeral(getvalue(rs, "cm_cadastrogeral", ResultSet::getLong));
    // The id is read with plain getLong, so a NULL id becomes 0 here rather than null.
    root.setId(rs.getLong("id"));

    final var cadastro = new MobiliarioDTO();
    cadastro.setId(rs.getLong("id"));
    cadastro.setId(getvalue(rs, "id", ResultSet::getLong));
    cadastro.setTipocadastro(getvalue(rs, "cm_tipocadastro", ResultSet::getLong));
    cadastro.setCadastrogeral(getvalue(rs, "cm_cadastrogeral", ResultSet::getLong));
    cadastro.setRegistrofederal(getvalue(rs, "cm_registrofederal", ResultSet::getString));
    cadastro.setJuntacomercial(getvalue(rs, "cm_juntacomercial", ResultSet::getString));
    cadastro.setInscricaoestadual(getvalue(rs, "cm_inscricaoestadual", ResultSet::getString));
    cadastro.setNumeroregistro(getvalue(rs, "cm_numeroregistro", ResultSet::getString));
    cadastro.setMicroempresa(getvalue(rs, "cm_microempresa", ResultSet::getString));
    cadastro.setAreautilizada(getvalue(rs, "cm_areautilizada", ResultSet::getDouble));
    cadastro.setDataabertura(getvalue(rs, "cm_dataabertura", ResultSet::getString));
    cadastro.setDatavalidadealvara(getvalue(rs, "cm_datavalidadealvara", ResultSet::getString));
    cadastro.setDataencerramento(getvalue(rs, "cm_dataencerramento", ResultSet::getString));
    cadastro.setDataultimafiscalizacao(getvalue(rs, "cm_dataultimafiscalizacao", ResultSet::getString));
    cadastro.setCategoriamobiliario(getvalue(rs, "cm_categoriamobiliario", ResultSet::getLong));
    cadastro.setClassificacaomobiliario(getvalue(rs, "cm_classificacaomobiliario", ResultSet::getLong));
    cadastro.setDataalvara(getvalue(rs, "cm_dataalvara", ResultSet::getString));
    cadastro.setTipocadastroimobiliario(getvalue(rs, "cm_tipocadastroimobiliario", ResultSet::getLong));
    cadastro.setCadastrogeralimobiliario(getvalue(rs, "cm_cadastrogeralimobiliario", ResultSet::getLong));
    cadastro.setExercicioalvara(getvalue(rs, "cm_exercicioalvara", ResultSet::getLong));
    cadastro.setNumeroalvara(getvalue(rs, "cm_numeroalvara", ResultSet::getLong));
    cadastro.setQuantidadefuncionario(getvalue(rs, "cm_qtdefuncionario", ResultSet::getLong));
    cadastro.setCmcresponsavel(getvalue(rs, "cm_cmcresponsavel", ResultSet::getLong));
    cadastro.setAreapublicidade1(getvalue(rs, "cm_areapublicidade1", ResultSet::getDouble));
    cadastro.setAreapublicidade2(getvalue(rs, "cm_areapublicidade2", ResultSet::getDouble));
    cadastro.setDataauditoriainicio(getvalue(rs, "cm_dataauditoriainicio", ResultSet::getString));
    cadastro.setDataauditoriafim(getvalue(rs, "cm_dataauditoriafim", ResultSet::getString));
    cadastro.setDatahomologacao(getvalue(rs, "cm_datahomologacao", ResultSet::getString));
    cadastro.setRamoatividade(getvalue(rs, "cm_ramoatividade", ResultSet::getLong));
    cadastro.setAreabombeiro(getvalue(rs, "cm_areabombeiro", ResultSet::getDouble));
    cadastro.setDispensanotafiscal(getvalue(rs, "cm_dispensanotafiscal", ResultSet::getString));
    cadastro.setSubstituicaotributaria(getvalue(rs, "cm_substituicaotributaria", ResultSet::getString));
    cadastro.setIdnaturezajuridica(getvalue(rs, "cm_idnaturezajuridica", ResultSet::getLong));
    cadastro.setAreapatio(getvalue(rs, "cm_areapatio", ResultSet::getDouble));
    cadastro.setAreaconstruida(getvalue(rs, "cm_areaconstruida", ResultSet::getDouble));
    cadastro.setSetorvistoria(getvalue(rs, "cm_setorvistoria", ResultSet::getLong));
    cadastro.setLotacaovistoria(getvalue(rs, "cm_lotacaovistoria", ResultSet::getLong));
    cadastro.setGraurisco(getvalue(rs, "cm_graurisco", ResultSet::getString));
    cadastro.setDatainicioatividades(getvalue(rs, "cm_datainicioatividades", ResultSet::getString));

    cadastro.setPessoamobiliario(getvalue(rs,"cm_pessoamobiliario", ResultSet::getLong));

    // These columns carry other prefixes but still land on the same MobiliarioDTO, so it holds
    // more than the cm_ columns.
    cadastro.setCidade(getvalue(rs, "cg_cidade", ResultSet::getLong));
    cadastro.setBairro(getvalue(rs, "cg_bairro", ResultSet::getLong));
    cadastro.setDatainclusao(getvalue(rs, "cg_datainclusao", ResultSet::getString));
    cadastro.setDataalteracao(getvalue(rs, "cg_dataalteracao", ResultSet::getString));
    cadastro.setVistoriado(getvalue(rs, "cg_vistoriado", ResultSet::getString));
    cadastro.setVisivelnfse(getvalue(rs, "cg_visivelnfse", ResultSet::getString));

    cadastro.setSituacaomobiliario(getvalue(rs, "sit_situacaomobiliario", ResultSet::getLong));
    cadastro.setTiposituacaomobiliario(getvalue(rs, "sit_tiposituacaomobiliario", ResultSet::getLong));

    cadastro.setIdregimefiscal(getvalue(rs, "reg_idregimefiscal", ResultSet::getLong));

    cadastro.setHorarioespecial(getvalue(rs, "hora_horarioespecial", ResultSet::getLong));

    cadastro.setTipopessoa(getvalue(rs, "p_tipopessoa", ResultSet::getString));

    // wasNull reports on the last column read, so it must come right after getLong on the key
    // column, before any getvalue call. For a row with NULL atv_atividade, getLong returns 0 and
    // wasNull is true, so the activity keeps unset fields.
    final var atividade = new MobiliarioAtividadeDTO();
    final Long idAtividade = rs.getLong("atv_atividade");
    if (!rs.wasNull()) {
      atividade.setCodigo(idAtividade);
      atividade.setGraurisco(getvalue(rs, "atv_graurisco", ResultSet::getLong));
      atividade.setTotalatividade(getvalue(rs, "atv_quantidade", ResultSet::getLong));
    }
    // The activity is attached even when empty, so this mapper never leaves getAtividade null.
    root.setAtividade(atividade);

    root.setCadastro(cadastro);

    // The same key-column rule applies to the CNAE: its detail columns are read only when
    // cnae_cnae is present, and wasNull is checked before any of them.
    final var cnae = new MobiliarioCnaeDTO();
    final Long idCnae = rs.getLong("cnae_cnae");
    if (!rs.wasNull()) {
      cnae.setCodigo(idCnae);
      cnae.setDatainicio(getvalue(rs, "cnae_datainicio", ResultSet::getString));
      cnae.setDatatermino(getvalue(rs, "cnae_datafim", ResultSet::getString));
      cnae.setTotalcnae(getvalue(rs, "cnae_quantidade", ResultSet::getLong));
      cnae.setGraurisco(getvalue(rs, "cnae_graurisco", ResultSet::getString));
      cnae.setValorbasecalculo(getvalue(rs, "cnae_valorbasecalculo", ResultSet::getDouble));
      cnae.setClassificacaoatividade(getvalue(rs, "cnae_classificacaoatividade", ResultSet::getLong));
      cnae.setMaiorgraurisco(getvalue(rs, "cnae_maior_graurisco", ResultSet::getString));
      cnae.setMaiorvalorbasecalculo(getvalue(rs, "cnae_maior_valorbasecalculo", ResultSet::getDouble));
      cnae.setPossuivigilanciasanitaria(getvalue(rs, "cnae_possui_vigilanciasanitaria", ResultSet::getDouble));
    }
    // Like the activity, the CNAE object is attached whether or not a code was found.
    root.setCnae(cnae);

    // Service details are read only when serv_servico is non-null, and the empty service is still
    // attached below.
    final var servico = new MobiliarioServicoDTO();
    final Long idServico = rs.getLong("serv_servico");
    if (!rs.wasNull()) {
      servico.setCodigo(idServico);
      servico.setTotalservicos(getvalue(rs, "serv_quantidade", ResultSet::getLong));
      servico.setAliquota(getvalue(rs, "serv_aliquota", ResultSet::getDouble));
      servico.setAliquotahomologada(getvalue(rs, "serv_aliquotahomologada", ResultSet::getDouble));
      servico.setBasecalculo(getvalue(rs, "serv_basecalculo", ResultSet::getString));
      servico.setPeriodo(getvalue(rs, "serv_periodo", ResultSet::getString));
      servico.setTiposervico(getvalue(rs, "serv_tiposervico", ResultSet::getString));
    }
    root.setServico(servico);

    return root;
  }
}
