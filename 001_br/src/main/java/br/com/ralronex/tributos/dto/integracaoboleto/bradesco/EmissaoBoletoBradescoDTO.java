/*
 * Builds the request body for registering a Bradesco boleto from a Bloqueto, its CNAB240
 * parameters and the issuing entity. Every field starts at a default of "0" or "" or a fixed
 * constant, and the static from() method overwrites only the fields it can derive. Jackson writes
 * fields with @JsonProperty under the given key and the rest under names taken from their Lombok
 * getters. Amounts and rates go out as digit-only strings with the decimal separator removed.
 */
package br.com.ralronex.tributos.dto.integracaoboleto.bradesco;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Agencia;
import br.com.ralronex.tributos.domain.Bairro;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.UnidadeFederacao;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoCarteira;
import br.com.ralronex.tributos.domain.cnab240.CNAB240CodigoEspecieTitulo;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
public class EmissaoBoletoBradescoDTO {

	private static final Long VALOR = 1L;
	private static final Long PORCENTAGEM = 2L;

	//Configuração autenticação
	private static final String TIPO_ACESSO_FIXO_BOLETO_REGISTRADO = "2";
	/**
	 * tipoAcesso, clubBanco and tipoContrato start from these fixed constants, and from() never
	 * changes them.
	 */
	private static final String CLUB_BANCO_FIXO_BOLETO_REGISTRADO = "2269651";
	private static final String TIPO_CONTRATO_FIXO_BOLETO_REGISTRADO = "48";

	/**
	 * These stay "0" until from() splits the entity's CNPJ into root, branch and check digits.
	 */
	@JsonProperty(value = "nuCPFCNPJ")
	private String cpfCnpjRaiz = "0";
	private String filialCPFCNPJ = "0"; 
	@JsonProperty(value = "ctrlCPFCNPJ")
	private String controleCpfCnpj = "0";
	@JsonProperty(value = "cdTipoAcesso")
	private String tipoAcesso = TIPO_ACESSO_FIXO_BOLETO_REGISTRADO;
	private String clubBanco = CLUB_BANCO_FIXO_BOLETO_REGISTRADO;

	//Contrato boleto
	@JsonProperty(value = "cdTipoContrato")
	private String tipoContrato = TIPO_CONTRATO_FIXO_BOLETO_REGISTRADO;
	@JsonProperty(value = "nuSequenciaContrato")
	private String sequenciaContrato = "0";

	private String idProduto = "0";
	@JsonProperty(value = "nuNegociacao")
	private String negociacao = "0";
	@JsonProperty(value = "cdBanco")
	private String banco = String.valueOf(Banco.CODIGO_BRADESCO);
	@JsonProperty(value = "eNuSequenciaContrato")
	private String eSequenciaContrato = "0";

	@JsonProperty(value = "tpRegistro")
	private String registro = "1";
	@JsonProperty(value = "cdProduto")
	private String produto = "0";
	@JsonProperty(value = "nuTitulo")
	private String titulo = "0";
	@JsonProperty(value = "nuCliente")
	private String numeroCliente = "";

	/**
	 * from() fills both dates in dd.MM.yyyy form. For example, day 5 of month 3 starts with
	 * "05.03.", followed by the four-digit year.
	 */
	private String dtEmissaoTitulo = "";
	private String dtVencimentoTitulo = "";
	@JsonProperty(value = "tpVencimento")
	private String vencimento = "0";

	/**
	 * Holds principal plus interest, fine and correction as a 16-digit string with two implied
	 * decimals.
	 */
	@JsonProperty(value = "vlNominalTitulo")
	private String valorNominalTitulo = "0";
	@JsonProperty(value = "cdEspecieTitulo")
	private String especieTitulo = "0";

	@JsonProperty(value = "tpProtestoAutomaticoNegativacao")
	private String protestoAutomaticoNegativacao = "0";
	private String prazoProtestoAutomaticoNegativacao = "0";
	private String controleParticipante = "";
	@JsonProperty(value = "cdPagamentoParcial")
	private String pagamentoParcial = "";
	private String qtdePagamentoParcial = "0";

	/**
	 * from() always sets juros and multa to "0", so any interest or fine is sent only through the
	 * percentual fields below.
	 */
	@JsonProperty(value = "vlJuros")
	private String juros = "0";
	private String qtdeDiasJuros = "0";
	private String percentualJuros = "0";
	@JsonProperty(value = "vlMulta")
	private String multa = "0";
	private String qtdeDiasMulta = "0";
	private String percentualMulta = "0";

	/**
	 * Only the first discount slot is ever filled, and only when the boleto has a positive
	 * discount.
	 */
	@JsonProperty(value = "vlDesconto1")
	private String valorDesconto1 = "0";
	private String dataLimiteDesconto1 = "";
	private String percentualDesconto1 = "0";

	@JsonProperty(value = "vlDesconto2")
	private String valorDesconto2 = "0";
	private String dataLimiteDesconto2 = "";
	private String percentualDesconto2 = "0";

	@JsonProperty(value = "vlDesconto3")
	private String valorDesconto3 = "0";
	private String dataLimiteDesconto3 = "";
	private String percentualDesconto3 = "0";

	private String prazoBonificacao = "0";
	private String percentualBonificacao = "0";
	@JsonProperty(value = "vlBonificacao")
	private String valorBonificacao = "0";
	private String dtLimiteBonificacao = "";

	@JsonProperty(value = "vlAbatimento")
	private String valorAbatimento = "0";
	@JsonProperty(value = "vlIOF")
	private String valorIOF = "0";

	private String nomePagador = "";
	private String logradouroPagador = "";
	@JsonProperty(value = "nuLogradouroPagador")
	private String numeroLogradouroPagador = "";
	private String complementoLogradouroPagador = "";
	private String cepPagador = "0";
	private String complementoCepPagador = "0";
	private String bairroPagador = "";
	private String municipioPagador = "";
	private String ufPagador = "";
	@JsonProperty(value = "cdIndCpfcnpjPagador")
	private String indicadorCpfCnpjPagador = "0";
	@JsonProperty(value = "nuCpfcnpjPagador")
	private String cpfcnpjPagador = "0";
	@JsonProperty(value = "endEletronicoPagador")
	private String enderecoEletronicoPagador = "";

	/**
	 * from() never sets any sacador avalista field, so they always go out with their defaults.
	 */
	private String nomeSacadorAvalista = "";
	private String logradouroSacadorAvalista = "";
	@JsonProperty(value = "nuLogradouroSacadorAvalista")
	private String numeroLogradouroSacadorAvalista = "0";
	private String complementoLogradouroSacadorAvalista = "";
	private String cepSacadorAvalista = "0";
	private String complementoCepSacadorAvalista = "0";
	private String bairroSacadorAvalista = "";
	private String municipioSacadorAvalista = "";
	private String ufSacadorAvalista = "";
	@JsonProperty(value = "cdIndCpfcnpjSacadorAvalista")
	private String indicadorCpfCnpjAvalista = "0";
	@JsonProperty(value = "nuCpfcnpjSacadorAvalista")
	private String cpfcnpjSacadorAvalista = "0";
	@JsonProperty(value = "endEletronicoSacadorAvalista")
	private String enderecoEletronicoSacadorAvalista = "";

	/**
	 * Builds the DTO by reading the boleto's convenio, payer and address, the entity's CNPJ and
	 * the CNPJ240 carteira, especie and rates. boleto, its modelo and convenio, the payer,
	 * entidade and its CNPJ are dereferenced before any null check, so all must be present. The
	 * parameter block is skipped if parametroCNAB240Bradesco is null, which leaves produto,
	 * especie and rate fields at "0".
	 */
	public static EmissaoBoletoBradescoDTO from(Bloqueto boleto, ParametroCNAB240 parametroCNAB240Bradesco, 
			Entidade entidade) {
		// Uses the default locale's symbols, with at least 3 integer and 5 fraction digits. Under
		// a comma separator, 2.5 becomes "002,50000", and removing the comma gives "00250000".
		DecimalFormat percentualFormatter = new DecimalFormat();
		percentualFormatter.setDecimalSeparatorAlwaysShown(false);
		percentualFormatter.setMinimumIntegerDigits(3);
		percentualFormatter.setMinimumFractionDigits(5);

		// Fourteen mandatory integer digits and two fraction digits with a comma separator. For
		// example, 123.45 formats as "00000000000123,45", and the later replace turns it into
		// "0000000000012345".
		DecimalFormat valueFormatter = new DecimalFormat("#00000000000000.00");
		DecimalFormatSymbols valueSymbols = valueFormatter.getDecimalFormatSymbols();
		valueSymbols.setDecimalSeparator(',');
		valueFormatter.setDecimalFormatSymbols(valueSymbols);

		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		Convenio convenio = boleto.getModeloBloqueto().getConvenio();
		Pessoa pessoa = boleto.getPessoa();
		EnderecoPessoa enderecoPessoa = pessoa.getEnderecoPrincipal();

		EmissaoBoletoBradescoDTO dto = new EmissaoBoletoBradescoDTO();

		// The CNPJ is split by position. For a 14-character value, characters 0–7 are the root and
		// the last two are the control digits, while the branch is always sent as "0001".
		dto.setCpfCnpjRaiz(StringUtils.substring(entidade.getCnpj(), 0, 8));
		dto.setFilialCPFCNPJ("0001");
		dto.setControleCpfCnpj(entidade.getCnpj().substring(entidade.getCnpj().length() - 2));
		dto.setNegociacao(getCodigoNegociacao(convenio));

		if (Objects.nonNull(boleto)) {
			// Takes the first 11 characters of the nosso número. Shorter values send "0" instead.
			dto.setTitulo(Optional.of(boleto.getNossoNumero())
					.filter(nossoNumero -> nossoNumero.length() >= 11)
					.map(nossoNumero -> nossoNumero.substring(0, 11))
					.orElse("0"));
			dto.setNumeroCliente(boleto.getCadastroGeral().getCadastroGeral().toString());

			dto.setDtEmissaoTitulo(boleto.getDataEmissao().format(dateFormatter));
			dto.setDtVencimentoTitulo(boleto.getDataVencimento().format(dateFormatter));

			// All four amounts must be non-null, because BigDecimal.add throws on null.
			dto.setValorNominalTitulo(
					valueFormatter.format(boleto.getValorPrincipal()
							.add(boleto.getValorJuros())
							.add(boleto.getValorMulta())
							.add(boleto.getValorCorrecao()))
					.replace(",", ""));

			// Sends "1" only when the boleto carries a positive interest or fine amount. Zero or
			// negative sends "0".
			dto.setQtdeDiasJuros(boleto.getValorJuros()
					.compareTo(BigDecimal.ZERO) > 0 ? "1" : "0");
			dto.setQtdeDiasMulta(boleto.getValorMulta()
					.compareTo(BigDecimal.ZERO) > 0 ? "1" : "0");			

			BigDecimal valorDescontoBoleto = boleto.getValorDesconto();
			// The discount limit date reuses the boleto's payment limit date. If that date is
			// null, dataLimiteDesconto1 stays empty.
			if (Objects.nonNull(valorDescontoBoleto) && valorDescontoBoleto.compareTo(BigDecimal.ZERO) > 0) {
				dto.setValorDesconto1(valueFormatter.format(valorDescontoBoleto).replace(",", ""));
				Optional.ofNullable(boleto.getDataLimitePagamento())
				.ifPresent(dataLimite -> 
				dto.setDataLimiteDesconto1(dataLimite.format(dateFormatter)));
			}

			dto.setNomePagador(pessoa.getNome());
			// Each address part falls back to "" (or "0" for the number) when the address or the
			// nested object is missing.
			dto.setLogradouroPagador(Optional.ofNullable(enderecoPessoa)
					.map(EnderecoPessoa::getLogradouro)
					.map(Logradouro::getDescricao)
					.orElse(""));
			dto.setNumeroLogradouroPagador(Optional.ofNullable(enderecoPessoa)
					.map(EnderecoPessoa::getNumero)
					.orElse("0"));
			Optional.ofNullable(enderecoPessoa)
			.map(EnderecoPessoa::getCep)
			.map(String::valueOf).ifPresent(cep -> {
				// The CEP's string form is split after five characters, so "12345678" gives
				// "12345" and "678". A string shorter than five characters makes substring throw.
				dto.setCepPagador(cep.substring(0, 5));    			
				dto.setComplementoCepPagador(cep.substring(5));
			});
			dto.setBairroPagador(Optional.ofNullable(enderecoPessoa)
					.map(EnderecoPessoa::getBairro)
					.map(Bairro::getDescricao)
					.orElse(""));
			dto.setMunicipioPagador(Optional.ofNullable(enderecoPessoa)
					.map(EnderecoPessoa::getCidade)
					.map(Cidade::getDescricao)
					.orElse(""));
			dto.setUfPagador(Optional.ofNullable(enderecoPessoa)
					.map(EnderecoPessoa::getUnidadeFederacao)
					.map(UnidadeFederacao::getUnidadeFederacao)
					.orElse(""));
			// Any type other than FISICA, including null, is sent as "2".
			dto.setIndicadorCpfCnpjPagador(TipoPessoa.FISICA.equals(pessoa.getTipoPessoa()) ? "1" : "2");
			dto.setCpfcnpjPagador(pessoa.getCnpjCpfSemMascara());
		}

		if (Objects.nonNull(parametroCNAB240Bradesco)) {
			// Prefixes a zero to the carteira code, so code 9 becomes "09". A missing carteira
			// gives "00". The especie below follows the same rule.
			dto.setIdProduto("0" + Optional.ofNullable(parametroCNAB240Bradesco.getCodigoCarteira())
			.map(CNAB240CodigoCarteira::getCodigo)
			.map(String::valueOf)
			.orElse("0"));

			dto.setEspecieTitulo("0" + Optional.ofNullable(parametroCNAB240Bradesco.getIdEspecieTitulo())
			.map(CNAB240CodigoEspecieTitulo::getEspecieTitulo)
			.map(String::valueOf)
			.orElse("0"));

			// The interest rate is sent only when the boleto has positive interest and the
			// parameter rate is positive. Otherwise percentualJuros stays "0".
			if (boleto.getValorJuros().compareTo(BigDecimal.ZERO) > 0) {
				BigDecimal valorJuros = Optional
						.ofNullable(parametroCNAB240Bradesco.getValorJurosDiaTaxa()).orElse(BigDecimal.ZERO);
				dto.setPercentualJuros(valorJuros.compareTo(BigDecimal.ZERO) > 0 
						? percentualFormatter.format(valorJuros).replace(",", "")
								: BigDecimal.ZERO.toString());
			}
			dto.setJuros(BigDecimal.ZERO.toString());

			// The fine percentage follows the same rule as interest, using the parameter's
			// percentual multa.
			if (boleto.getValorMulta().compareTo(BigDecimal.ZERO) > 0) {
				BigDecimal percentualMulta = Optional
						.ofNullable(parametroCNAB240Bradesco.getValorPercentualMulta()).orElse(BigDecimal.ZERO);
				dto.setPercentualMulta(percentualMulta.compareTo(BigDecimal.ZERO) > 0 
						? percentualFormatter.format(percentualMulta).replace(",", "")
								: BigDecimal.ZERO.toString());			
			}
			dto.setMulta(BigDecimal.ZERO.toString());
		}

		return dto;
	}

	/**
	 * Builds the negotiation code from the convenio's bank account. It throws
	 * EloValidationException when the agency, its number or the account number is absent.
	 */
	private static String getCodigoNegociacao(Convenio convenio) {
		String agenciaNegociacaoNumeros = Optional.ofNullable(convenio.getContaBancaria().getAgencia())
				.map(Agencia::getAgencia)
				.map(agencia -> StringUtils.left(agencia.replaceAll("[^\\d]", ""), 4))
				.orElseThrow(() -> new EloValidationException("Agência não encontrada"));

		String contaBancariaNegocioacaoNumeros = Optional.ofNullable(convenio.getContaBancaria().getConta())
				.map(conta -> StringUtils.leftPad(conta.replaceAll("[^\\d]", ""), 7, "0"))
				.orElseThrow(() -> new EloValidationException("Conta bancária não encontrada"));

		// Joins the 4-digit agency, seven zeros and the 7-digit account. Agency "1234-5" and
		// account "98765-4" give "1234" + "0000000" + "0987654", that is "123400000000987654".
		return (agenciaNegociacaoNumeros + "0000000" + contaBancariaNegocioacaoNumeros).trim();
	}
}
