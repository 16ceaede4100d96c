/*
 * Gathers the inputs needed to generate a document: the requester's identity, the process, the
 * registration or person it concerns, the document type and purpose, and the web and
 * special-certificate flags. Each of the three static from factories starts from an empty instance
 * and fills in a different subset of fields. Fields a factory does not set stay null, except web
 * and certidaoEspecial, which start as FALSE.
 */
package br.com.ralronex.tributos.dto;

import static java.lang.Boolean.FALSE;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;

import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString, and the no-argument
 * constructor that every factory uses.
 */
@Data
@NoArgsConstructor
public class GeracaoDocumentoDTO {

  private String requerenteNome;
  private String requerenteCpfCnpj;
  private TipoPessoa tipoPessoaRequerente;
  private Long idProcesso;
  private Long exercicioProcesso;
  private CadastroGeral cadastroGeral;
  private Long idTipoDocumento;
  private Long idFinalidade;
  private Pessoa pessoa;
  private String observacao;
  private String usuario;
  /**
   * FALSE is the statically imported Boolean.FALSE. The two DocumentoGenericoDTO factories
   * overwrite both flags with the source's values, so a null from the source replaces the default.
   */
  private Boolean web = FALSE;
  private Boolean certidaoEspecial = FALSE;
  private Long idSequenciaItbi;

  /**
   * Builds a localization-permit request with a fixed document type taken from
   * TipoDocumentoEnum.ALVARA_LOCALIZACAO. It does not set the pessoa field, purpose, observation
   * or user, and both flags stay FALSE.
   */
  public static GeracaoDocumentoDTO from(AlvaraLocalizacaoDTO alvaraLocalizacaoDTO,
      CadastroGeral cadastroGeral) {
    GeracaoDocumentoDTO geracaoDocumentoDTO = new GeracaoDocumentoDTO();
    geracaoDocumentoDTO.setIdProcesso(alvaraLocalizacaoDTO.getIdProcesso());
    geracaoDocumentoDTO.setExercicioProcesso(alvaraLocalizacaoDTO.getExercicioProcesso());
    geracaoDocumentoDTO.setCadastroGeral(cadastroGeral);
    geracaoDocumentoDTO.setIdTipoDocumento(TipoDocumentoEnum.ALVARA_LOCALIZACAO.getValue());
    // When the permit has no person, the three requester fields are left null instead of failing
    // on a null dereference.
    Optional.ofNullable(alvaraLocalizacaoDTO.getPessoa()).ifPresent(
        pessoa -> {
          geracaoDocumentoDTO.setRequerenteNome(pessoa.getNome());
          geracaoDocumentoDTO.setRequerenteCpfCnpj(pessoa.getCnpjCpf());
          geracaoDocumentoDTO.setTipoPessoaRequerente(pessoa.getTipoPessoa());
        });

    return geracaoDocumentoDTO;
  }

  /**
   * The caller picks the document type, and tipoDocumento must not be null because getValue is
   * called on it. This variant attaches a Pessoa but leaves cadastroGeral and idSequenciaItbi
   * null.
   */
  public static GeracaoDocumentoDTO from(DocumentoGenericoDTO documentoGenericoDTO, Pessoa pessoa,
      TipoDocumentoEnum tipoDocumento) {
    GeracaoDocumentoDTO geracaoDocumentoDTO = new GeracaoDocumentoDTO();
    geracaoDocumentoDTO.setIdProcesso(documentoGenericoDTO.getIdProcesso());
    geracaoDocumentoDTO.setExercicioProcesso(documentoGenericoDTO.getExercicioProcesso());
    geracaoDocumentoDTO.setIdTipoDocumento(tipoDocumento.getValue());
    geracaoDocumentoDTO.setRequerenteNome(documentoGenericoDTO.getPessoaNome());
    geracaoDocumentoDTO.setRequerenteCpfCnpj(documentoGenericoDTO.getPessoaCpfCnpj());
    geracaoDocumentoDTO.setTipoPessoaRequerente(documentoGenericoDTO.getTipoPessoa());
    geracaoDocumentoDTO.setIdFinalidade(documentoGenericoDTO.getFinalidade());
    geracaoDocumentoDTO.setObservacao(documentoGenericoDTO.getObservacao());
    geracaoDocumentoDTO.setPessoa(pessoa);
    geracaoDocumentoDTO.setUsuario(documentoGenericoDTO.getUsuario());
    geracaoDocumentoDTO.setWeb(documentoGenericoDTO.getWeb());
    geracaoDocumentoDTO.setCertidaoEspecial(documentoGenericoDTO.getCertidaoEspecial());
    return geracaoDocumentoDTO;
  }

  /**
   * This variant matches the Pessoa factory, but it attaches the CadastroGeral instead of a
   * Pessoa. It is also the only factory that copies idSequenciaItbi.
   */
  public static GeracaoDocumentoDTO from(DocumentoGenericoDTO documentoGenericoDTO,
      CadastroGeral cadastroGeral, TipoDocumentoEnum tipoDocumento) {
    GeracaoDocumentoDTO geracaoDocumentoDTO = new GeracaoDocumentoDTO();
    geracaoDocumentoDTO.setIdProcesso(documentoGenericoDTO.getIdProcesso());
    geracaoDocumentoDTO.setExercicioProcesso(documentoGenericoDTO.getExercicioProcesso());
    geracaoDocumentoDTO.setIdTipoDocumento(tipoDocumento.getValue());
    geracaoDocumentoDTO.setRequerenteNome(documentoGenericoDTO.getPessoaNome());
    geracaoDocumentoDTO.setRequerenteCpfCnpj(documentoGenericoDTO.getPessoaCpfCnpj());
    geracaoDocumentoDTO.setTipoPessoaRequerente(documentoGenericoDTO.getTipoPessoa());
    geracaoDocumentoDTO.setIdFinalidade(documentoGenericoDTO.getFinalidade());
    geracaoDocumentoDTO.setObservacao(documentoGenericoDTO.getObservacao());
    geracaoDocumentoDTO.setCadastroGeral(cadastroGeral);
    geracaoDocumentoDTO.setUsuario(documentoGenericoDTO.getUsuario());
    geracaoDocumentoDTO.setWeb(documentoGenericoDTO.getWeb());
    geracaoDocumentoDTO.setCertidaoEspecial(documentoGenericoDTO.getCertidaoEspecial());
    geracaoDocumentoDTO.setIdSequenciaItbi(documentoGenericoDTO.getIdSequenciaItbi());
    return geracaoDocumentoDTO;
  }
}
