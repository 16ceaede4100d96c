/*
 * Looks up, describes, searches and logically deletes registrations (CadastroGeral) for a
 * transactional Spring service built on CrudService. Most lookups go through repository queries
 * that skip logically excluded rows. Those rows are turned into web or mobile DTOs, with the
 * CPF/CNPJ masked and with extra mobiliario or imobiliario detail. Portal listings combine the
 * registrations where a CPF/CNPJ is a responsible party with those owned by that person, then
 * filter them by situation codes read from general parameters. Responsible people are found per
 * registration type, full-text searches run through HibernateSearchService, and the exclude and
 * restore operations change the exclusion flag, dates and reason.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.MotivoExclusaoLogica;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.SituacaoMobiliario;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSituacao;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;
import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscal;
import br.com.ralronex.tributos.dto.CadastroAvulsoRowDTO;
import br.com.ralronex.tributos.dto.CadastroGeralAcessoWebDTO;
import br.com.ralronex.tributos.dto.CadastroGeralResponsavelDTO;
import br.com.ralronex.tributos.dto.CadastroGeralResumidoDTO;
import br.com.ralronex.tributos.dto.CadastroGeralRowDTO;
import br.com.ralronex.tributos.dto.CadastroGeralSearchParamsDTO;
import br.com.ralronex.tributos.dto.CadastroSearchDTO;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.mobile.CadastroGeralMobileDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoCadastroDTO;
import br.com.ralronex.tributos.enums.hibernatesearch.TipoCadastroIndexacao;
import br.com.ralronex.tributos.hibernatesearch.domain.HibernateSearchParams;
import br.com.ralronex.tributos.hibernatesearch.facet.FacetCadastroGeral;
import br.com.ralronex.tributos.repository.CadastroGeralRepository;
import br.com.ralronex.tributos.repository.projections.CadastroGeralResponsavelProjection;
import br.com.ralronex.tributos.service.exception.CadastroExclusaoLogicaException;
import br.com.ralronex.tributos.service.exception.CadastroNaoEncontradoException;
import br.com.ralronex.tributos.util.DateUtils;
import br.com.ralronex.tributos.util.MaskCnpjCpf;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import liquibase.util.StringUtils;

import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
@Transactional
public class CadastroGeralService extends CrudService<CadastroGeral, Long> {

	/**
	 * Both placeholders are %d, so the type value and the registration number passed in must be
	 * integral.
	 */
	private static final String RESPONSAVEL_PRINCIPAL_NOT_FOUND = "Não existe um proprietário principal para o cadastro: %d-%d";
	/**
	 * Id of the MotivoExclusaoLogica record attached by excludeCadastroLogicamente(TipoCadastro,
	 * Long).
	 */
	private static final Long EXCLUSAO_LOGICA = 2L;

	private final ResponsavelCadastroService responsavelCadastroService;
	private final CadastroGeralRepository cadastroGeralRepository;
	private final RegimeFiscalPeriodoService regimeFiscalPeriodoService;
	private final PessoaService pessoaService;
	private final HibernateSearchService hibernateSearchService;
	private final DebitoCotaUnicaService debitoCotaUnicaService;
	private final ParametroGeralService parametroGeralService;
	private final DebitoEmAbertoService debitoEmAbertoService;
	private final MotivoExclusaoLogicaService motivoExclusaoLogicaService;

	public CadastroGeralService(CadastroGeralRepository cadastroGeralRepository,
								ResponsavelCadastroService responsavelCadastroService,
								RegimeFiscalPeriodoService regimeFiscalPeriodoService,
								PessoaService pessoaService,
								HibernateSearchService hibernateSearchService,
								DebitoCotaUnicaService debitoCotaUnicaService,
								ParametroGeralService parametroGeralService,
								DebitoEmAbertoService debitoEmAbertoService,
								MotivoExclusaoLogicaService motivoExclusaoLogicaService) {
		this.cadastroGeralRepository = cadastroGeralRepository;
		this.responsavelCadastroService = responsavelCadastroService;
		this.regimeFiscalPeriodoService = regimeFiscalPeriodoService;
		this.pessoaService = pessoaService;
		this.hibernateSearchService = hibernateSearchService;
		this.debitoCotaUnicaService = debitoCotaUnicaService;
		this.parametroGeralService = parametroGeralService;
		this.debitoEmAbertoService = debitoEmAbertoService;
		this.motivoExclusaoLogicaService = motivoExclusaoLogicaService;
	}

	/**
	 * Builds the SQL filter text that loadDebitoEmAberto receives, using the alias in columnName
	 * for the debt columns and aliasDebitoParcela for the due date. For example, ("TRIBDEBITO",
	 * "TRIBDEBITOPARCELA", 1, 42) gives " TRIBDEBITO.TIPOCADASTRO = 1 and TRIBDEBITO.CADASTROGERAL
	 * = 42 ", followed by a constitution clause.
	 */
	private String mountFiltro(String columnName, String aliasDebitoParcela, Long tipoCadastro, Long cadastroGeral) {
		String filtroAtual = String.format(" %s.TIPOCADASTRO = %d and %s.CADASTROGERAL = %d ", columnName, tipoCadastro, columnName, cadastroGeral);
		// When VISUALIZA_DEBITO_NAO_CONSTITUIDO is true, non-constituted debts also count if their
		// parcel is due today or later. Today's date is written as text by
		// DateUtils.localDateToString. Otherwise only constituted ('S') debts count.
		if(parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.VISUALIZA_DEBITO_NAO_CONSTITUIDO)) {
			filtroAtual +=  String.format(" and ( %s.CONSTITUIDO='S' or ( %s.CONSTITUIDO='N' and %s.DATAVENCIMENTO >= '%s'))", columnName, columnName, aliasDebitoParcela, DateUtils.localDateToString(LocalDate.now()));
		} else {
			filtroAtual +=  String.format(" and %s.CONSTITUIDO='S' ", columnName);
		}
		return filtroAtual;
	}

	public List<CadastroGeral> findByPessoaCnpjCpf(String cnpjCpf){
		return this.cadastroGeralRepository.findByPessoaCnpjCpfAndExclusaoLogicaFalse(cnpjCpf);
	}

	/**
	 * Fails if the id does not exist or if the registration is not currently excluded, so
	 * restoring twice is rejected. The order is: clear the flag, stamp the restoration date,
	 * reindex by id, then save through CrudService.save.
	 */
	public CadastroGeral restoreCadastroGeral(Long cadastroGeralId) {
		CadastroGeral cadastroGeral = findById(cadastroGeralId)
				.orElseThrow(() -> new EloValidationException(String.format("Cadastro Geral %d não Encontrado!", cadastroGeralId)));
		if(!cadastroGeral.getExclusaoLogica()) {
			throw new EloValidationException("Esse cadastro já foi restaurado");
		}
		cadastroGeral.setExclusaoLogica(false);
		cadastroGeral.setDataRestauracaoLogica(LocalDate.now());
		indexCadastroGeralById(cadastroGeralId);
		return save(cadastroGeral, null);
	}

	/**
	 * Registrations that are missing or logically excluded give an EloValidationException, not an
	 * empty result.
	 */
	public CadastroGeralMobileDTO getCadastroGeralResumidoMobile(TipoCadastro tipoCadastro, Long cadastroGeral) {
		Optional<CadastroGeral> cadastroGeralOptional = findByTipoCadastroAndCadastroGeral(tipoCadastro, cadastroGeral);
		return cadastroGeralOptional
				.map(CadastroGeralMobileDTO::from)
				.orElseThrow(() -> new EloValidationException(String.format("Cadastro Geral %s não encontrado.", cadastroGeral)));
	}

	/**
	 * The Optional is empty both when no row exists and when the row is logically excluded.
	 */
	public Optional<CadastroGeral> findByTipoCadastroAndCadastroGeral(TipoCadastro tipoCadastro, Long cadastroGeral) {
		return this.cadastroGeralRepository.findOneByTipoCadastroAndCadastroGeralAndExclusaoLogicaFalse(tipoCadastro, cadastroGeral);
	}

	/**
	 * Turns the numeric type in the projection into a TipoCadastro with fromValue before doing the
	 * same lookup.
	 */
	private Optional<CadastroGeral> findByTipoCadastroAndCadastroGeral(CadastroGeralResponsavelProjection projection) {
		return findByTipoCadastroAndCadastroGeral(TipoCadastro.fromValue(projection.getTipoCadastro()), projection.getCadastroGeral());
	}

	/**
	 * Same lookup as the mobile variant, but a missing registration gives an empty Optional
	 * instead of an exception.
	 */
	public Optional<CadastroGeralAcessoWebDTO> getCadastro(TipoCadastro tipoCadastro, Long codigoCadastroGeral) {
		return findByTipoCadastroAndCadastroGeral(tipoCadastro, codigoCadastroGeral).map(this::preencheDTO);
	}

	/**
	 * Both situation parameters are read under the MAIS_ISS module, whatever the registration
	 * type.
	 */
	public List<CadastroGeralAcessoWebDTO> getCadastrosByCnpjCpf(String cnpjCpf) {

		ParametroGeral parametroSituacoesMobiliario =
			this.parametroGeralService.findByParametroAndModulo(ParametroGeralEnum.SITUACAO_MOBILIARIA_VISIVEL_PORTAL, ModuloEnum.MODULO_MAIS_ISS.getValue());

		ParametroGeral parametroSituacoesImobiliario =
			this.parametroGeralService.findByParametroAndModulo(ParametroGeralEnum.SITUACAO_IMOBILIARIA_VISIVEL_PORTAL, ModuloEnum.MODULO_MAIS_ISS.getValue());

		// Each responsible link from responsavelCadastroService has to resolve to an active
		// registration, because Optional::get is applied to every lookup. The Set merges these
		// with the directly owned registrations added below.
		Set<CadastroGeral> cadastros = responsavelCadastroService.findResponsavelList(cnpjCpf)
																 .stream()
																 .map(this::findByTipoCadastroAndCadastroGeral)
																 .map(Optional::get)
																 .collect(Collectors.toSet());

		// Adds the registrations whose own pessoa has this CPF/CNPJ, leaving out logically
		// excluded ones.
		cadastros.addAll(cadastroGeralRepository.findByPessoaCnpjCpfAndExclusaoLogicaFalse(cnpjCpf));

		List<Integer> situacoesMobiliario = this.getSituacoesCadastro(parametroSituacoesMobiliario);

		List<Integer> situacoesImobiliario = this.getSituacoesCadastro(parametroSituacoesImobiliario);

		// The filter runs after the DTOs are built, because the predicate reads the situation
		// fields that preencheDTO fills in.
		return cadastros.stream()
						.map(this::preencheDTO)
						.filter(this.filterCadastros(situacoesMobiliario, situacoesImobiliario))
						.collect(Collectors.toList());
	}

	/**
	 * If both lists are empty, every registration passes. With imobiliario codes [1,2], an
	 * imobiliario DTO whose situacaoCadastro is 3 is rejected, and one with no situation is
	 * rejected as well. A mobiliario DTO is checked against its situacao only when the mobiliario
	 * list is non-empty. Other types, such as rural or avulso, always pass.
	 */
	private Predicate<CadastroGeralAcessoWebDTO> filterCadastros(List<Integer> situacoesMobiliario, List<Integer> situacoesImobiliario) {
		return (cadastro) -> {

			if (situacoesMobiliario.isEmpty() && situacoesImobiliario.isEmpty()) {
				return true;
			}
			else if (TipoCadastro.IMOBILIARIO.getValue().equals(cadastro.getTipoCadastro()) && !situacoesImobiliario.isEmpty()) {
				return Objects.nonNull(cadastro.getSituacaoCadastro()) && situacoesImobiliario.contains(cadastro.getSituacaoCadastro().intValue());
			}
			else if (TipoCadastro.MOBILIARIO.getValue().equals(cadastro.getTipoCadastro()) && !situacoesMobiliario.isEmpty()) {
				return Objects.nonNull(cadastro.getSituacao()) && situacoesMobiliario.contains(cadastro.getSituacao().intValue());
			}

			return true;
		};
	}

	/**
	 * Parses a comma-separated parameter value into situation codes. A missing parameter or an
	 * empty value gives an empty list, which turns the filter off. "1,2,3" gives [1,2,3].
	 */
	private List<Integer> getSituacoesCadastro(ParametroGeral parametroSituacoesCadastro) {

		String valor = Optional.ofNullable(parametroSituacoesCadastro)
			.map(ParametroGeral::getValor)
			.orElse("");

		if (StringUtils.isEmpty(valor)) {
			return Collections.emptyList();
		}
		else {

			try {
				// No trimming is done, so "1, 2" fails on " 2". The NumberFormatException is
				// rethrown as a validation error that quotes the stored value.
				return Arrays.stream(valor.split(","))
							 .map(Integer::parseInt)
							 .collect(Collectors.toList());
			}
			catch (NumberFormatException e) {
				throw new EloValidationException(String.format(
					"Não foi possível converter o valor do parâmetro, 'Situações visíveis no portal do contribuinte'. "
						+ "Utilizar apenas números separados por virgula."
						+ " Ex: 1,2,3. Valor Atual: %s",
					parametroSituacoesCadastro.getValor()
				));
			}
		}
	}

	/**
	 * Copies the shared fields for every type and masks the CPF/CNPJ through
	 * MaskCnpjCpf.ocultaCnpjCpf. The type-specific branches cast the entity, so a MOBILIARIO type
	 * must be a CadastroMobiliario instance and an IMOBILIARIO type must be a CadastroImobiliario
	 * instance. Other types get the shared fields only.
	 */
	private CadastroGeralAcessoWebDTO preencheDTO(CadastroGeral cadastroGeral) {

		CadastroGeralAcessoWebDTO cadastroGeralAcessoWebDTO = new CadastroGeralAcessoWebDTO();

		cadastroGeralAcessoWebDTO.setIdCadastro(cadastroGeral.getId());
		cadastroGeralAcessoWebDTO.setTipoCadastro(cadastroGeral.getTipoCadastro().getValue());
		cadastroGeralAcessoWebDTO.setDescTipoCadastro(cadastroGeral.getTipoCadastro().getDescricao());
		cadastroGeralAcessoWebDTO.setCadastroGeral(cadastroGeral.getCadastroGeral());
		cadastroGeralAcessoWebDTO.setIdPessoa(cadastroGeral.getPessoa().getId());
		cadastroGeralAcessoWebDTO.setNome(cadastroGeral.getPessoa().getNome());
		cadastroGeralAcessoWebDTO.setCnpjCpf(MaskCnpjCpf.ocultaCnpjCpf(cadastroGeral.getPessoa().getCnpjCpf()));
		cadastroGeralAcessoWebDTO.setEndereco(cadastroGeral.getEnderecoFormatado());
		cadastroGeralAcessoWebDTO.setCidadeUf(cadastroGeral.getCidadeFormatada());
		cadastroGeralAcessoWebDTO.setCep(cadastroGeral.getCep());

		if (TipoCadastro.MOBILIARIO.equals(cadastroGeral.getTipoCadastro())) {
			CadastroMobiliario cadastroMobiliario = (CadastroMobiliario) cadastroGeral;
			// The fiscal regime is looked up by the ISS registration number. When no regime is
			// found, the description is left unset.
			RegimeFiscal regimeFiscal = regimeFiscalPeriodoService.findRegimeFiscal(cadastroMobiliario.getCadastroGeralISS());
			if(Objects.nonNull(regimeFiscal)) {
				cadastroGeralAcessoWebDTO.setRegimeFiscal(regimeFiscal.getDescricao());
			}
			final SituacaoMobiliario situacao = cadastroMobiliario.getSituacaoAtual();
			if(Objects.nonNull(situacao)) {
				cadastroGeralAcessoWebDTO.setSituacao(situacao.getId());
				cadastroGeralAcessoWebDTO.setDescSituacao(situacao.getDescricao());
			}
			cadastroGeralAcessoWebDTO.setNumeroAlvara(cadastroMobiliario.getNumeroAlvara());
			cadastroGeralAcessoWebDTO.setExercicioAlvara(cadastroMobiliario.getExercicioAlvara());
			cadastroGeralAcessoWebDTO.setAtividadePrincipal(cadastroMobiliario.getAtividadePrincipal());
			cadastroGeralAcessoWebDTO.setObservacaoAlvara(cadastroMobiliario.getObservacaoAlvara());
			cadastroGeralAcessoWebDTO.setDataAbertura(cadastroMobiliario.getDataAbertura());
			cadastroGeralAcessoWebDTO.setDataEncerramento(cadastroMobiliario.getDataEncerramento());
			cadastroGeralAcessoWebDTO.setDataValidadeAlvara(cadastroMobiliario.getDataValidadeAlvara());
			cadastroGeralAcessoWebDTO.setDataUltimaFiscalizacao(cadastroMobiliario.getDataUltimaFiscalizacao());
		} else if (TipoCadastro.IMOBILIARIO.equals(cadastroGeral.getTipoCadastro())) {
			// For imobiliario, situacao holds the CadastroImobiliarioSituacao id while
			// situacaoCadastro holds the SituacaoImobiliario id. filterCadastros compares the
			// latter.
			final CadastroImobiliarioSituacao situacao = ((CadastroImobiliario) cadastroGeral).getSituacaoAtual();
			if(Objects.nonNull(situacao)){
				cadastroGeralAcessoWebDTO.setSituacao(situacao.getId());
				cadastroGeralAcessoWebDTO.setSituacaoCadastro(situacao.getSituacaoImobiliario().getId());
				cadastroGeralAcessoWebDTO.setDescSituacao(situacao.getSituacaoImobiliario().getDescricao());
			}
		}

		return cadastroGeralAcessoWebDTO;
	}

	public boolean exists(TipoCadastro tipoCadastro, Long cadastroGeral) {
		return cadastroGeralRepository.existsByTipoCadastroAndCadastroGeral(tipoCadastro, cadastroGeral);
	}

	/**
	 * Throws CadastroNaoEncontradoException carrying the type and number when exists returns
	 * false.
	 */
	public void validaCadastroGeral(TipoCadastro tipoCadastro, Long cadastroGeral) {
		if( ! exists(tipoCadastro, cadastroGeral)) {
			throw new CadastroNaoEncontradoException(tipoCadastro, cadastroGeral);
		}
	}

	/**
	 * Only entities that are already persisted are checked. The check uses the stored copy's flag,
	 * not the incoming one, so it rejects edits to registrations that are already excluded. New
	 * entities skip the check.
	 */
	public void validaCadastroGeralExclusaoLogica(CadastroGeral cadastroGeral) {
		if(!cadastroGeral.isNew()) {
			CadastroGeral cadastroGeralSalvo = findOne(cadastroGeral.getId());
			if (cadastroGeralSalvo != null && cadastroGeralSalvo.getExclusaoLogica()) {
				throw new CadastroExclusaoLogicaException(cadastroGeral.getTipoCadastro(), cadastroGeral.getCadastroGeral());
			}
		}
	}

	/**
	 * Loads by primary key and throws CadastroNaoEncontradoException with the id when no row
	 * exists.
	 */
	public Pessoa getResponsavel(Long idCadastro) {
		CadastroGeral cadastroGeral = cadastroGeralRepository.findOne(idCadastro);
		if (Objects.isNull(cadastroGeral)) {
			throw new CadastroNaoEncontradoException(idCadastro);
		}
		return cadastroGeral.getPessoaResponsavel();
	}

	/**
	 * Fills the message with the numeric type value and the registration number.
	 */
	private String getResponsavelPrincipalNotFoundExceptionMessage(CadastroGeral cadastroGeral) {
		return String.format(RESPONSAVEL_PRINCIPAL_NOT_FOUND, cadastroGeral.getTipoCadastro().getValue(), cadastroGeral.getCadastroGeral());
	}

	/**
	 * Imobiliario, rural and avulso registrations use the proprietor query, and mobiliario uses
	 * the partner query. In both, the first entry flagged as responsible is loaded through
	 * pessoaService. Any other type falls back to the registration's own pessoa. Every branch
	 * throws the same validation error when nothing is found.
	 */
	public Pessoa getResponsavelPrincipal(CadastroGeral cadastroGeral) {
		final Supplier<EloValidationException> eloValidationExceptionSupplier = () -> new EloValidationException(getResponsavelPrincipalNotFoundExceptionMessage(cadastroGeral));
		if (Arrays.asList(TipoCadastro.IMOBILIARIO, TipoCadastro.RURAL, TipoCadastro.AVULSO).contains(cadastroGeral.getTipoCadastro())) {
			return this.cadastroGeralRepository.findProprietario(cadastroGeral.getTipoCadastro().getValue(), cadastroGeral.getCadastroGeral())
					.stream().filter(CadastroGeralResponsavelDTO::getResponsavel).findFirst().map(dto -> pessoaService.findOne(dto.getPessoa()))
					.orElseThrow(eloValidationExceptionSupplier);
		} else if (TipoCadastro.MOBILIARIO.equals(cadastroGeral.getTipoCadastro())) {
			return this.cadastroGeralRepository.findSocioMobiliario(cadastroGeral.getTipoCadastro().getValue(), cadastroGeral.getCadastroGeral())
					.stream().filter(CadastroGeralResponsavelDTO::getResponsavel).findFirst().map(dto -> pessoaService.findOne(dto.getPessoa()))
					.orElseThrow(eloValidationExceptionSupplier);
		}
		return this.cadastroGeralRepository.findById(cadastroGeral.getId())
				.map(CadastroGeral::getPessoa)
				.orElseThrow(eloValidationExceptionSupplier);
	}

	/**
	 * Same type split as getResponsavelPrincipal, but every returned entry is loaded with no
	 * responsible flag filter. Other types read the proprietarios by registration id.
	 */
	public List<Pessoa> getTodosResponsaveis(CadastroGeral cadastroGeral) {
		if (Arrays.asList(TipoCadastro.IMOBILIARIO, TipoCadastro.RURAL, TipoCadastro.AVULSO).contains(cadastroGeral.getTipoCadastro())) {
			return this.cadastroGeralRepository.findProprietario(cadastroGeral.getTipoCadastro().getValue(), cadastroGeral.getCadastroGeral())
					.stream().map(CadastroGeralResponsavelDTO::getPessoa).map(pessoaService::findOne).collect(Collectors.toList());
		} else if (TipoCadastro.MOBILIARIO.equals(cadastroGeral.getTipoCadastro())) {
			return this.cadastroGeralRepository.findSocioMobiliario(cadastroGeral.getTipoCadastro().getValue(), cadastroGeral.getCadastroGeral())
					.stream().map(dto -> pessoaService.findOne(dto.getPessoa())).collect(Collectors.toList());
		}
		return this.cadastroGeralRepository.findProprietariosById(cadastroGeral.getId())
				.stream().map(Proprietario::getPessoa).collect(Collectors.toList());
	}

	public Page<ParcelamentoCadastroDTO> getCadastrosByCpfCnpj(String cpfCnpj, Optional<String> search, Pageable page) {

		return this.cadastroGeralRepository.getCadastrosByCpfCnpj(cpfCnpj, search, page);

	}

	/**
	 * Rebuilds the search index for all CadastroGeral entities and may be interrupted.
	 */
	public void indexCadastrosGerais() throws InterruptedException {
		this.hibernateSearchService.indexEntities(CadastroGeral.class);
	}

	/**
	 * A null type is rejected before indexing. Progress is reported through the given SseEmitter
	 * by HibernateSearchService.
	 */
	public void indexCadastrosPorTipoCadastro(TipoCadastroIndexacao tipoCadastro, SseEmitter emitter) {
		if(Objects.isNull(tipoCadastro)) {
			throw new EloValidationException("Tipo cadastro não informado.");
		}
		this.hibernateSearchService.indexEntities(tipoCadastro, emitter);
	}

	/**
	 * Does nothing when the id does not exist.
	 */
	public void indexCadastroGeralById(Long id) {
		findById(id).ifPresent(this.hibernateSearchService::indexEntity);
	}

	public Boolean hasDebitoVencido(Long idCadastro) {
		return cadastroGeralRepository.hasDebitoVencido(idCadastro);
	}

	/**
	 * Searches only avulso registrations: the type description must match, while the fuzzy field
	 * query and an exact match on cadastroGeral are optional. The exact-number match is boosted by
	 * 1.5, so a hit on the registration number ranks above fuzzy hits of equal score. No facets
	 * are declared, but the requested facets are still passed on.
	 */
	public CadastroSearchDTO<CadastroAvulsoRowDTO> searchCadastrosAvulsos(CadastroGeralSearchParamsDTO searchParams, Pageable pageable) {
		// Unlike searchCadastros, this adds nomeFantasia and rg and leaves cadastroGeral out of
		// the fuzzy fields, because it has its own boosted clause.
		List<String> searchFields = Arrays.asList(
				"cep",
				"pessoa.nome",
				"pessoa.cnpjCpf",
				"pessoa.nomeFantasia",
				"pessoa.rg",
				"proprietarios.pessoa.nome",
				"proprietarios.pessoa.cnpjCpf",
				"proprietarios.pessoa.nomeFantasia",
				"proprietarios.pessoa.rg",
				"enderecoFormatado"
		);

		final HibernateSearchParams hibernateSearchParams = new HibernateSearchParams(getEm(),CadastroGeral.class,
				pageable, searchParams.getSearch(),searchFields, Collections.emptyList());

		final Query query = hibernateSearchParams.getQueryBuilder().bool()
				.must(hibernateSearchParams.createQueryWithSpecificField("tipoCadastroDescricao", TipoCadastro.AVULSO.getDescricao()))
				.should(hibernateSearchParams.createFuzzyQuery())
				.should(new BoostQuery(hibernateSearchParams.createQueryWithSpecificField("cadastroGeral", searchParams.getSearch()), 1.5f))
				.createQuery();

		return hibernateSearchService.geraCadastroSearchDTO(query, hibernateSearchParams, searchParams.getFacets(), CadastroAvulsoRowDTO::from);
	}

	/**
	 * Searches every registration type through the configured fields, with all FacetCadastroGeral
	 * values available for faceting.
	 */
	public CadastroSearchDTO<CadastroGeralRowDTO> searchCadastros(CadastroGeralSearchParamsDTO searchParams, Pageable pageable) {
		List<String> searchFields = Arrays.asList(
				"cadastroGeral",
				"cep",
				"pessoa.nome",
				"pessoa.cnpjCpf",
				"proprietarios.pessoa.nome",
				"proprietarios.pessoa.cnpjCpf",
				"enderecoFormatado"
		);

		final HibernateSearchParams hibernateSearchParams = new HibernateSearchParams(getEm(), CadastroGeral.class,
				pageable, searchParams.getSearch(), searchFields, Arrays.asList(FacetCadastroGeral.values()));

		final Query query = hibernateSearchParams.getQueryBuilder().bool()
				.must(hibernateSearchParams.createQueryFromSearchFields())
				.createQuery();

		return hibernateSearchService.geraCadastroSearchDTO(query, hibernateSearchParams, searchParams.getFacets(), CadastroGeralRowDTO::from);
	}

	/**
	 * Builds the same merged set of responsible and owned registrations as getCadastrosByCnpjCpf,
	 * but without the situation filter. It keeps only the registrations whose ids
	 * debitoCotaUnicaService returns for the web payment forms.
	 */
	public List<CadastroGeralAcessoWebDTO> getCadastrosComCarneByCnpjCpf(String cnpjCpf) {
		Set<CadastroGeral> vinculos = responsavelCadastroService.findResponsavelList(cnpjCpf)
				.stream()
				.map(this::findByTipoCadastroAndCadastroGeral)
				.map(Optional::get)
				.collect(Collectors.toSet());

		vinculos.addAll(cadastroGeralRepository.findByPessoaCnpjCpfAndExclusaoLogicaFalse(cnpjCpf));

		List<CadastroGeralAcessoWebDTO> cadastros = vinculos.stream().map(this::preencheDTO).collect(Collectors.toList());

		List<Long> idsCadastro = debitoCotaUnicaService.buscaDebitosAgrupadosPorFormaPagamentoDisponivelWeb(
				cadastros.stream()
						.map(CadastroGeralAcessoWebDTO::getIdCadastro)
						.collect(Collectors.toList()));

		// List.contains does a linear scan, so the cost grows with the number of registrations
		// times the number of returned ids.
		return cadastros.stream().filter(item -> idsCadastro.contains(item.getIdCadastro())).collect(Collectors.toList());
	}

	public List<CadastroGeralResumidoDTO> findCadastrosPessoa(CadastroGeralResumidoDTO cadastro) {
		return this.cadastroGeralRepository.findCadastrosPessoa(cadastro.getTipoCadastro(), cadastro.getCadastroGeral());
	}

	/**
	 * Lookup by id. It only sets the flag and saves through CrudService.save. There is no debt
	 * check, and no reason or exclusion date is recorded, unlike the type-and-number overload.
	 */
	public CadastroGeral excludeCadastroLogicamente(Long idCadastro) {
		CadastroGeral cadastroGeral = findOne(idCadastro);
		if (Objects.isNull(cadastroGeral)) {
			throw new CadastroNaoEncontradoException(idCadastro);
		}
		cadastroGeral.setExclusaoLogica(Boolean.TRUE);
		return save(cadastroGeral, null);
	}

	/**
	 * Only active registrations qualify, so an already excluded one gets
	 * CadastroNaoEncontradoException. Exclusion is refused when mountFiltro finds any open debt
	 * for this type and number. Otherwise the reason with id EXCLUSAO_LOGICA, today's date and the
	 * flag are set, and the entity is saved directly through the repository.
	 */
	public CadastroGeral excludeCadastroLogicamente(TipoCadastro tipoCadastro, Long cadastroGeral) {
		CadastroGeral cadastro = cadastroGeralRepository
					.findOneByTipoCadastroAndCadastroGeralAndExclusaoLogicaFalse(tipoCadastro, cadastroGeral)
					.orElseThrow(() -> new CadastroNaoEncontradoException(tipoCadastro, cadastroGeral));
		List<DebitoEmAbertoDTO> debitos = debitoEmAbertoService.loadDebitoEmAberto(mountFiltro("TRIBDEBITO", "TRIBDEBITOPARCELA", tipoCadastro.getValue(), cadastroGeral), Boolean.FALSE);

		if (!debitos.isEmpty()) {
			throw new EloValidationException(String.format("Não é possível excluir cadastro com débitos em aberto! Tipo cadastro = %s, Cadastro Geral %s", tipoCadastro, cadastroGeral));
		}
		MotivoExclusaoLogica motivoExclusaoLogica = motivoExclusaoLogicaService.findOne(EXCLUSAO_LOGICA);
		cadastro.setMotivoExclusaoLogica(motivoExclusaoLogica);
		cadastro.setDataExclusaoLogica(LocalDate.now());
		cadastro.setExclusaoLogica(Boolean.TRUE);
		return cadastroGeralRepository.save(cadastro);
	}

	/**
	 * Converts the numeric type, finds the active registration and checks for overdue debt by its
	 * id. A missing or excluded registration gives a 400 RestException that names the number and
	 * the type description.
	 */
	public Boolean isInadimplente(Long cadastroGeral, Long tipoCadastroValue) {
		final TipoCadastro tipoCadastro = TipoCadastro.fromValue(tipoCadastroValue);
		return findByTipoCadastroAndCadastroGeral(tipoCadastro, cadastroGeral)
				.map(cadastro -> hasDebitoVencido(cadastro.getId()))
				.orElseThrow(() -> new RestException(HttpStatus.BAD_REQUEST, String.format("Cadastro não encontrado. CadastroGeral: %s e tipoCadastro: %s. Entre em contato com o município para dúvidas.",
						cadastroGeral, tipoCadastro.getDescricao())));
	}
}
