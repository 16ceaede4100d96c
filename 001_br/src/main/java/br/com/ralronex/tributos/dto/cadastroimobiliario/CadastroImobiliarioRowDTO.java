/*
 * Flattens a property registration, given as a CadastroGeral that must really be a
 * CadastroImobiliario, into one row of plain values through the static factory from. Lombok
 * generates the no-argument constructor, getters, setters, equals, hashCode and toString, so from
 * starts with an empty instance and fills it through setters. Related entities are reduced to a
 * single identifier or text value, and any null source value leaves the matching field null.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Distrito;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.Quadricula;
import br.com.ralronex.tributos.domain.Setor;
import br.com.ralronex.tributos.domain.SetorQuadra;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;

import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class CadastroImobiliarioRowDTO {
	private Long idCadastro;
	private Long cadastroGeral;
	private Long cadastroGeralAnterior;
	private String cnpjCpf;
	private String pessoaNome;
	private String enderecoCompleto;
	private String quadricula;
	private String distrito;
	private String setor;
	private String quadra;
	private String lote;
	private String unidade;
	/**
	 * A Boolean wrapper rather than a primitive, so it stays null when the source gives no value
	 * instead of turning into false.
	 */
	private Boolean exclusaoLogica;
	private String quadraFiscalizacao;
    private String loteFiscalizacao;
	private String tipoImovel;
	private String tipoLote;
	private String complemento;
	private String complementoLote;
	private String situacao;
	private String inscricaoCadastralAnterior;
	private String possuiAreaVerdeRelacionada;
	private String matricula;
	
	/**
	 * The argument must not be null, because cadastro.getId() is called on it first.
	 */
	public static CadastroImobiliarioRowDTO from(CadastroGeral cadastro) {
		CadastroImobiliarioRowDTO dto = new CadastroImobiliarioRowDTO();
		
		// Each ofNullable and ifPresent pair skips the setter when the value is null, so a missing
		// value leaves the field at its default of null.
		Optional.ofNullable(cadastro.getId()).ifPresent(dto::setIdCadastro);
		Optional.ofNullable(cadastro.getCadastroGeral()).ifPresent(dto::setCadastroGeral);
		Optional.ofNullable(cadastro.getCadastroGeralAnterior()).ifPresent(dto::setCadastroGeralAnterior);
		// When getPessoa() returns null, both cnpjCpf and pessoaNome stay null, and map also skips
		// a person whose CPF/CNPJ or name is null.
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getCnpjCpf).ifPresent(dto::setCnpjCpf);
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getNome).ifPresent(dto::setPessoaNome);
		Optional.ofNullable(cadastro.getEnderecoFormatado()).ifPresent(dto::setEnderecoCompleto);
		Optional.ofNullable(cadastro.getExclusaoLogica()).ifPresent(dto::setExclusaoLogica);
		Optional.ofNullable(cadastro.getComplemento()).ifPresent(dto::setComplemento);
		
		// The cast throws ClassCastException for any other subtype of CadastroGeral, and the
		// partly filled dto is then lost.
		final CadastroImobiliario cadastroImobiliario = (CadastroImobiliario) cadastro;
		
		// Quadricula and distrito keep only their id, setor and quadra keep only their code, and
		// lote and unidade below are copied as they are.
		Optional.ofNullable(cadastroImobiliario.getQuadriculaLocalizacao()).map(Quadricula::getId).ifPresent(dto::setQuadricula);
		Optional.ofNullable(cadastroImobiliario.getDistritoLocalizacao()).map(Distrito::getId).ifPresent(dto::setDistrito);
		Optional.ofNullable(cadastroImobiliario.getSetorLocalizacao()).map(Setor::getSetor).ifPresent(dto::setSetor);
		Optional.ofNullable(cadastroImobiliario.getQuadraLocalizacao()).map(SetorQuadra::getQuadra).ifPresent(dto::setQuadra);
		Optional.ofNullable(cadastroImobiliario.getLoteLocalizacao()).ifPresent(dto::setLote);
		Optional.ofNullable(cadastroImobiliario.getUnidadeLocalizacao()).ifPresent(dto::setUnidade);
		Optional.ofNullable(cadastroImobiliario.getQuadraFiscalizacao()).ifPresent(dto::setQuadraFiscalizacao);
		Optional.ofNullable(cadastroImobiliario.getLoteFiscalizacao()).ifPresent(dto::setLoteFiscalizacao);
		// Type and situation are copied as descriptions, not as codes.
		Optional.ofNullable(cadastroImobiliario.getTipoImovelDescricao()).ifPresent(dto::setTipoImovel);
		Optional.ofNullable(cadastroImobiliario.getTipoLoteDescricao()).ifPresent(dto::setTipoLote);
		Optional.ofNullable(cadastroImobiliario.getComplementoLote()).ifPresent(dto::setComplementoLote);
		Optional.ofNullable(cadastroImobiliario.getSituacaoImobiliarioDescricao()).ifPresent(dto::setSituacao);
		Optional.ofNullable(cadastroImobiliario.getInscricaoCadastralAnterior()).ifPresent(dto::setInscricaoCadastralAnterior);
		Optional.ofNullable(cadastroImobiliario.getPossuiAreaVerdeRelacionada()).ifPresent(dto::setPossuiAreaVerdeRelacionada);
		Optional.ofNullable(cadastroImobiliario.getMatricula()).ifPresent(dto::setMatricula);
		 
		 return dto;
	}
}
