/*
 * Flattens a CadastroMobiliario into a search row for companies. from() guards every read with
 * Optional, so any null source value leaves the matching field null, including a null pessoa or
 * current situation. The situation is kept only as its description text.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.SituacaoMobiliario;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;

import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha da busca de cadastros mobiliários (empresas). Campos sem valor na origem ficam nulos.
 */
@NoArgsConstructor
@Data
public class CadastroMobiliarioRowDTO {
	private Long idCadastro;
	private Long cadastroGeral;
	private Long cadastroGeralAnterior;
	private String cnpjCpf;
	private String pessoaNome;
	private String pessoaNomeFantasia;
	private String enderecoCompleto;
	private String complemento;
	private String atividadePrincipal;
	/**
	 * Description of the current situation, taken from SituacaoMobiliario, not its code.
	 */
	private String situacao;
	private Long numeroAlvara;
	private Long exercicioAlvara;
	private LocalDate dataAbertura;
	private LocalDate dataEncerramento;
	private Boolean exclusaoLogica;

	public static CadastroMobiliarioRowDTO from(CadastroMobiliario cadastro) {
		CadastroMobiliarioRowDTO dto = new CadastroMobiliarioRowDTO();
		Optional.ofNullable(cadastro.getId()).ifPresent(dto::setIdCadastro);
		Optional.ofNullable(cadastro.getCadastroGeral()).ifPresent(dto::setCadastroGeral);
		Optional.ofNullable(cadastro.getCadastroGeralAnterior()).ifPresent(dto::setCadastroGeralAnterior);
		// getPessoa() is read once for each of the three person fields; a null pessoa leaves all
		// three null.
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getCnpjCpf).ifPresent(dto::setCnpjCpf);
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getNome).ifPresent(dto::setPessoaNome);
		Optional.ofNullable(cadastro.getPessoa()).map(Pessoa::getNomeFantasia).ifPresent(dto::setPessoaNomeFantasia);
		Optional.ofNullable(cadastro.getEnderecoFormatado()).ifPresent(dto::setEnderecoCompleto);
		Optional.ofNullable(cadastro.getComplemento()).ifPresent(dto::setComplemento);
		Optional.ofNullable(cadastro.getAtividadePrincipal()).ifPresent(dto::setAtividadePrincipal);
		// getSituacaoAtual() supplies the current situation; a null one gives a null situacao.
		Optional.ofNullable(cadastro.getSituacaoAtual()).map(SituacaoMobiliario::getDescricao).ifPresent(dto::setSituacao);
		Optional.ofNullable(cadastro.getNumeroAlvara()).ifPresent(dto::setNumeroAlvara);
		Optional.ofNullable(cadastro.getExercicioAlvara()).ifPresent(dto::setExercicioAlvara);
		Optional.ofNullable(cadastro.getDataAbertura()).ifPresent(dto::setDataAbertura);
		Optional.ofNullable(cadastro.getDataEncerramento()).ifPresent(dto::setDataEncerramento);
		Optional.ofNullable(cadastro.getExclusaoLogica()).ifPresent(dto::setExclusaoLogica);
		return dto;
	}
}
