/*
 * Flattens a CadastroRural entity into one row of the rural-record search. It copies the scalar
 * fields and pulls names and codes out of the linked Pessoa, Distrito and Setor. Every value
 * passes through Optional, so a null source field or a null linked object leaves the matching DTO
 * field null instead of throwing; only a null cadastro itself fails, at its first getter.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Distrito;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.Setor;
import br.com.ralronex.tributos.domain.rural.CadastroRural;

import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha da busca de cadastros rurais. Campos sem valor na origem ficam nulos.
 */
@NoArgsConstructor
@Data
public class CadastroRuralRowDTO {
	private Long idCadastro;
	private Long cadastroGeral;
	private Long cadastroGeralAnterior;
	private String cnpjCpf;
	private String pessoaNome;
	private String nomePropriedade;
	private String enderecoCompleto;
	private String complemento;
	/**
	 * Both district fields come from the same Distrito: this one gets its id and distritoDescricao
	 * gets its description.
	 */
	private String distrito;
	private String distritoDescricao;
	private String setor;
	private String lote;
	private String matricula;
	private Boolean exclusaoLogica;

	/**
	 * Builds a fresh row on each call and sets a field only when its source value is non-null, so
	 * the nulls left by the no-argument constructor are the defaults; for example, a record whose
	 * pessoa is null gets neither cnpjCpf nor pessoaNome.
	 */
	public static CadastroRuralRowDTO from(CadastroRural cadastro) {
		CadastroRuralRowDTO dto = new CadastroRuralRowDTO();
		Optional.ofNullable(cadastro.getId()).ifPresent(dto::setIdCadastro);
		Optional.ofNullable(cadastro.getCadastroGeral()).ifPresent(dto::setCadastroGeral);
		Optional.ofNullable(cadastro.getCadastroGeralAnterior()).ifPresent(dto::setCadastroGeralAnterior);
		// Pessoa is read once for each of the two fields, and a null pessoa skips both.
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getCnpjCpf).ifPresent(dto::setCnpjCpf);
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getNome).ifPresent(dto::setPessoaNome);
		Optional.ofNullable(cadastro.getNomePropriedade()).ifPresent(dto::setNomePropriedade);
		// The rural record keeps its own free-text address, used in place of the formatted one.
		Optional.ofNullable(Optional.ofNullable(cadastro.getEndereco()).orElse(cadastro.getEnderecoFormatado()))
				.ifPresent(dto::setEnderecoCompleto);
		Optional.ofNullable(cadastro.getComplemento()).ifPresent(dto::setComplemento);
		Optional.ofNullable(cadastro.getDistrito()).map(Distrito::getId).ifPresent(dto::setDistrito);
		Optional.ofNullable(cadastro.getDistrito()).map(Distrito::getDescricao).ifPresent(dto::setDistritoDescricao);
		// The row keeps the text from Setor.getSetor, not the Setor object.
		Optional.ofNullable(cadastro.getSetor()).map(Setor::getSetor).ifPresent(dto::setSetor);
		Optional.ofNullable(cadastro.getLote()).ifPresent(dto::setLote);
		Optional.ofNullable(cadastro.getMatricula()).ifPresent(dto::setMatricula);
		Optional.ofNullable(cadastro.getExclusaoLogica()).ifPresent(dto::setExclusaoLogica);
		return dto;
	}
}
