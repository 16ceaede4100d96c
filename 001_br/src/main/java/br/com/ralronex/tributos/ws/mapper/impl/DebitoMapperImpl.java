/*
 * Converts between the debit DTOs. DebitoResponseDTO and DebitoDTO convert in both directions, as
 * do DebitoCarneResponseDTO and DebitoCarneAiseDTO, and DebitoDTO or DebitoResponseDTO convert to
 * the mobile DTOs. Every method returns null for null input, then creates the target and copies
 * fields one by one. Where the two sides hold different numeric widths, the value is converted
 * with longValue or intValue only when it is non-null, so a null stays unset. The Carne methods
 * copy the header fields themselves and hand the installment mapping to the injected
 * ParcelaMapper.
 */
package br.com.ralronex.tributos.ws.mapper.impl;

import br.com.ralronex.tributos.dto.DebitoDTO;
import br.com.ralronex.tributos.dto.mobile.DebitoMobileDTO;
import br.com.ralronex.tributos.dto.mobile.DebitoParcelaMobileDTO;
import br.com.ralronex.tributos.ws.rest.dto.DebitoCarneAiseDTO;
import br.com.ralronex.tributos.ws.rest.dto.DebitoCarneResponseDTO;
import br.com.ralronex.tributos.ws.rest.dto.DebitoMapper;
import br.com.ralronex.tributos.ws.rest.dto.DebitoResponseDTO;
import br.com.ralronex.tributos.ws.rest.dto.ParcelaMapper;

import org.springframework.stereotype.Component;

@Component
public class DebitoMapperImpl implements DebitoMapper {

  /**
   * Used only by the two Carne methods, which pass it both source and target so it can fill the
   * installments.
   */
  private final ParcelaMapper parcelaMapper;

  public DebitoMapperImpl(ParcelaMapper parcelaMapper) {
    this.parcelaMapper = parcelaMapper;
  }

  /**
   * Fills DebitoDTO from the response, including valorJuros, valorMulta, valorCorrecao,
   * valorPrincipal, the discount, dataLancamento and situacaoLegal. The reverse method does not
   * copy these back.
   */
  @Override
  public DebitoDTO toDebitoDTO(DebitoResponseDTO debitoResponseDTO) {
    if ( debitoResponseDTO == null ) {
      return null;
    }

    // A fresh target on each call; fields not copied below keep whatever defaults DebitoDTO's
    // constructor gives them.
    DebitoDTO debitoDTO = new DebitoDTO();

    debitoDTO.setCadastroGeral( debitoResponseDTO.getCadastroGeral() );
    debitoDTO.setDescricaoGuia( debitoResponseDTO.getDescricaoGuia() );
    debitoDTO.setEntidade( debitoResponseDTO.getEntidade() );
    debitoDTO.setExercicio( debitoResponseDTO.getExercicio() );
    debitoDTO.setGuiaRecolhimento( debitoResponseDTO.getGuiaRecolhimento() );
    debitoDTO.setNome( debitoResponseDTO.getNome() );
    debitoDTO.setPessoa( debitoResponseDTO.getPessoa() );
    debitoDTO.setSubDivida( debitoResponseDTO.getSubDivida() );
    debitoDTO.setTipoCadastro( debitoResponseDTO.getTipoCadastro() );
    debitoDTO.setValor( debitoResponseDTO.getValor() );
    debitoDTO.setDescricaoSituacao( debitoResponseDTO.getDescricaoSituacao() );
    debitoDTO.setEmiteBloqueto( debitoResponseDTO.getEmiteBloqueto() );

    // Guards the unboxing, here and for idParcelamento and numeroContrato below: a null leaves the
    // target field untouched instead of throwing.
    if ( debitoResponseDTO.getParcela() != null ) {
      debitoDTO.setParcela( debitoResponseDTO.getParcela().longValue() );
    }
    debitoDTO.setSituacao( debitoResponseDTO.getSituacao() );
    debitoDTO.setVencimento( debitoResponseDTO.getVencimento() );
    if ( debitoResponseDTO.getIdParcelamento() != null ) {
      debitoDTO.setIdParcelamento( debitoResponseDTO.getIdParcelamento().longValue() );
    }
    if ( debitoResponseDTO.getNumeroContrato() != null ) {
      debitoDTO.setNumeroContrato( debitoResponseDTO.getNumeroContrato().longValue() );
    }
    debitoDTO.setAnoContrato( debitoResponseDTO.getAnoContrato() );
    debitoDTO.setTipoContrato( debitoResponseDTO.getTipoContrato() );
    debitoDTO.setProprio( debitoResponseDTO.getProprio() );
    debitoDTO.setIdDebito( debitoResponseDTO.getIdDebito() );
    debitoDTO.setValorJuros( debitoResponseDTO.getValorJuros() );
    debitoDTO.setValorMulta( debitoResponseDTO.getValorMulta() );
    debitoDTO.setValorCorrecao( debitoResponseDTO.getValorCorrecao() );

    debitoDTO.setValorPrincipal( debitoResponseDTO.getValorPrincipal() );
    // The response's valorDesconto lands in the DebitoDTO field named for the principal discount.
    debitoDTO.setValorDescontoPrincipal( debitoResponseDTO.getValorDesconto() );

    debitoDTO.setDataLancamento( debitoResponseDTO.getDataLancamento() );
    debitoDTO.setSituacaoLegal( debitoResponseDTO.getSituacaoLegal() );

    return debitoDTO;
  }

  /**
   * Reverses toDebitoDTO only for the identification, situation and contract fields. valorJuros,
   * valorMulta, valorCorrecao, valorPrincipal, the discount, dataLancamento and situacaoLegal are
   * left unset, so a round trip through both methods loses them.
   */
  @Override
  public DebitoResponseDTO toDebitoDelphiDTO(DebitoDTO debitoDTO) {
    if ( debitoDTO == null ) {
      return null;
    }

    DebitoResponseDTO debitoResponseDTO = new DebitoResponseDTO();

    debitoResponseDTO.setCadastroGeral( debitoDTO.getCadastroGeral() );
    debitoResponseDTO.setDescricaoGuia( debitoDTO.getDescricaoGuia() );
    debitoResponseDTO.setEntidade( debitoDTO.getEntidade() );
    debitoResponseDTO.setExercicio( debitoDTO.getExercicio() );
    debitoResponseDTO.setGuiaRecolhimento( debitoDTO.getGuiaRecolhimento() );
    debitoResponseDTO.setNome( debitoDTO.getNome() );
    debitoResponseDTO.setPessoa( debitoDTO.getPessoa() );
    debitoResponseDTO.setSubDivida( debitoDTO.getSubDivida() );
    debitoResponseDTO.setTipoCadastro( debitoDTO.getTipoCadastro() );
    debitoResponseDTO.setValor( debitoDTO.getValor() );
    debitoResponseDTO.setDescricaoSituacao( debitoDTO.getDescricaoSituacao() );
    debitoResponseDTO.setEmiteBloqueto( debitoDTO.getEmiteBloqueto() );
    debitoResponseDTO.setProprio( debitoDTO.getProprio() );

    if ( debitoDTO.getParcela() != null ) {
      // intValue narrows the value, so anything outside the int range wraps instead of failing,
      // e.g. 3000000000 becomes -1294967296. The same holds for idParcelamento and numeroContrato
      // below.
      debitoResponseDTO.setParcela( debitoDTO.getParcela().intValue() );
    }
    debitoResponseDTO.setSituacao( debitoDTO.getSituacao() );
    debitoResponseDTO.setVencimento( debitoDTO.getVencimento() );
    if ( debitoDTO.getIdParcelamento() != null ) {
      debitoResponseDTO.setIdParcelamento( debitoDTO.getIdParcelamento().intValue() );
    }
    if ( debitoDTO.getNumeroContrato() != null ) {
      debitoResponseDTO.setNumeroContrato( debitoDTO.getNumeroContrato().intValue() );
    }
    debitoResponseDTO.setAnoContrato( debitoDTO.getAnoContrato() );
    debitoResponseDTO.setTipoContrato( debitoDTO.getTipoContrato() );
    debitoResponseDTO.setIdDebito( debitoDTO.getIdDebito() );

    return debitoResponseDTO;
  }

  /**
   * Copies the ten shared header fields, then lets parcelaMapper write the installment data into
   * the new target before it is returned.
   */
  @Override
  public DebitoCarneAiseDTO toDebitoCarneDTO(DebitoCarneResponseDTO debitoCarneResponseDTO) {
    if ( debitoCarneResponseDTO == null ) {
      return null;
    }

    DebitoCarneAiseDTO debitoCarneDTO = new DebitoCarneAiseDTO();

    debitoCarneDTO.setCadastroGeral( debitoCarneResponseDTO.getCadastroGeral() );
    debitoCarneDTO.setDescricaoGuia( debitoCarneResponseDTO.getDescricaoGuia() );
    debitoCarneDTO.setEntidade( debitoCarneResponseDTO.getEntidade() );
    debitoCarneDTO.setExercicio( debitoCarneResponseDTO.getExercicio() );
    debitoCarneDTO.setGuiaRecolhimento( debitoCarneResponseDTO.getGuiaRecolhimento() );
    debitoCarneDTO.setNome( debitoCarneResponseDTO.getNome() );
    debitoCarneDTO.setPessoa( debitoCarneResponseDTO.getPessoa() );
    debitoCarneDTO.setSubDivida( debitoCarneResponseDTO.getSubDivida() );
    debitoCarneDTO.setTipoCadastro( debitoCarneResponseDTO.getTipoCadastro() );
    debitoCarneDTO.setValor( debitoCarneResponseDTO.getValor() );

    // Runs after the header copy; the mapper receives the source and the already built target, and
    // this method returns that same target.
    parcelaMapper.mapperParcelas(debitoCarneResponseDTO, debitoCarneDTO);

    return debitoCarneDTO;
  }

  /**
   * Mirror of toDebitoCarneDTO: it copies the same ten header fields, and
   * parcelaMapper.mapperDtoParcelas fills the installments into the new response.
   */
  @Override
  public DebitoCarneResponseDTO toDebitoCarneResponseDTO(DebitoCarneAiseDTO debitoCarneDTO) {
    if(debitoCarneDTO == null){
      return null;
    }

    DebitoCarneResponseDTO debitoCarneResponseDTO = new DebitoCarneResponseDTO();

    debitoCarneResponseDTO.setCadastroGeral( debitoCarneDTO.getCadastroGeral() );
    debitoCarneResponseDTO.setDescricaoGuia( debitoCarneDTO.getDescricaoGuia() );
    debitoCarneResponseDTO.setEntidade( debitoCarneDTO.getEntidade() );
    debitoCarneResponseDTO.setExercicio( debitoCarneDTO.getExercicio() );
    debitoCarneResponseDTO.setGuiaRecolhimento( debitoCarneDTO.getGuiaRecolhimento() );
    debitoCarneResponseDTO.setNome( debitoCarneDTO.getNome() );
    debitoCarneResponseDTO.setPessoa( debitoCarneDTO.getPessoa() );
    debitoCarneResponseDTO.setSubDivida( debitoCarneDTO.getSubDivida() );
    debitoCarneResponseDTO.setTipoCadastro( debitoCarneDTO.getTipoCadastro() );
    debitoCarneResponseDTO.setValor( debitoCarneDTO.getValor() );

    parcelaMapper.mapperDtoParcelas(debitoCarneDTO, debitoCarneResponseDTO);

    return debitoCarneResponseDTO;

  }

  /**
   * Keeps only what one mobile installment entry needs: debit id, installment number, amount, due
   * date and the emiteBloqueto flag. parcela is passed across without conversion.
   */
  @Override
  public DebitoParcelaMobileDTO toDebitoParcelaMobileDTO(DebitoResponseDTO debitoResponseDTO) {
    if(debitoResponseDTO == null) {
      return null;
    }

    DebitoParcelaMobileDTO debitoParcelaMobileDTO = new DebitoParcelaMobileDTO();

    debitoParcelaMobileDTO.setIdDebito(debitoResponseDTO.getIdDebito());
    debitoParcelaMobileDTO.setParcela(debitoResponseDTO.getParcela());
    debitoParcelaMobileDTO.setValor(debitoResponseDTO.getValor());
    debitoParcelaMobileDTO.setVencimento(debitoResponseDTO.getVencimento());
    debitoParcelaMobileDTO.setEmiteBloqueto(debitoResponseDTO.getEmiteBloqueto());

    return debitoParcelaMobileDTO;
  }

  /**
   * Copies the same five fields from a DebitoDTO. Here parcela is narrowed to int when present,
   * with the same wrap-around beyond the int range.
   */
  @Override
  public DebitoParcelaMobileDTO toDebitoParcelaMobileDTO(DebitoDTO debitoDTO) {
    if (debitoDTO == null) {
      return null;
    }

    DebitoParcelaMobileDTO debitoParcelaMobileDTO = new DebitoParcelaMobileDTO();

    debitoParcelaMobileDTO.setIdDebito(debitoDTO.getIdDebito());
    if (debitoDTO.getParcela() != null) {
      debitoParcelaMobileDTO.setParcela(debitoDTO.getParcela().intValue());
    }
    debitoParcelaMobileDTO.setValor(debitoDTO.getValor());
    debitoParcelaMobileDTO.setVencimento(debitoDTO.getVencimento());
    debitoParcelaMobileDTO.setEmiteBloqueto(debitoDTO.getEmiteBloqueto());

    return debitoParcelaMobileDTO;
  }

  /**
   * Builds the mobile summary of a debit from seven fields. idParcelamento goes across as is,
   * while cadastroGeral needs a long conversion.
   */
  @Override
  public DebitoMobileDTO toDebitoMobileDTO(DebitoDTO debitoDTO) {
    if (debitoDTO == null) {
      return null;
    }

    DebitoMobileDTO debitoMobileDTO = new DebitoMobileDTO();

    debitoMobileDTO.setExercicio(debitoDTO.getExercicio());
    debitoMobileDTO.setIdParcelamento(debitoDTO.getIdParcelamento());
    debitoMobileDTO.setTipoCadastro(debitoDTO.getTipoCadastro());

    // Checked for null, so a missing cadastroGeral stays unset instead of failing on unboxing.
    if (debitoDTO.getCadastroGeral() != null) {
      debitoMobileDTO.setCadastroGeral(debitoDTO.getCadastroGeral().longValue());
    }
    debitoMobileDTO.setIdDebito(debitoDTO.getIdDebito());
    debitoMobileDTO.setDescricaoVisualizacao(debitoDTO.getDescricaoVisualizacao());
    debitoMobileDTO.setValor(debitoDTO.getValor());

    return debitoMobileDTO;

  }

}
