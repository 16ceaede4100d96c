/*
 * Handles standalone (AVULSO) general registrations. The person-first flow creates a Pessoa, then
 * returns that person's oldest active AVULSO record or builds and saves a new one with the person
 * as sole principal owner. The DTO flows validate input in beforeSave and turn it into an entity
 * with a principal owner added. For update, the incoming data is merged onto the stored record.
 * Both flows then pass through the private save, which validates dynamic answers, and end in
 * loadDTO, which attaches the grouped answers.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoVinculo;
import br.com.ralronex.tributos.domain.Vinculo;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.dto.CadastroAvulsoDTO;
import br.com.ralronex.tributos.repository.CadastroGeralRepository;
import br.com.ralronex.tributos.service.camposdinamicos.RespostaService;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaAndCadastroAvulsoResponseDTO;
import br.com.ralronex.tributos.ws.rest.dto.pessoa.IncluirPessoaRequestDTO;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class CadastroAvulsoService {

    /**
     * Id given to a bare Vinculo in gerarParaPessoa; beforeSave instead looks the Vinculo up by
     * TipoVinculo.PRINCIPAL.
     */
    public static final long VINCULO_PRINCIPAL = 1L;

    private final CadastroGeralRepository cadastroGeralRepository;
    private final PessoaService pessoaService;
    private final VinculoService vinculoService;
    private final ParametroGeralService parametroGeralService;
    private final RespostaService respostaService;

    public CadastroAvulsoService(CadastroGeralRepository cadastroGeralRepository, PessoaService pessoaService,
                                 VinculoService vinculoService, ParametroGeralService parametroGeralService,
                                 RespostaService respostaService) {
        this.cadastroGeralRepository = cadastroGeralRepository;
        this.pessoaService = pessoaService;
        this.vinculoService = vinculoService;
        this.parametroGeralService = parametroGeralService;
        this.respostaService = respostaService;
    }

    /**
     * Builds an unsaved AVULSO entity for the person. Address fields are copied from the principal
     * address only when one exists; otherwise they stay unset.
     */
    private static CadastroGeral from(Pessoa pessoa) {
        CadastroGeral cadastroGeral = new CadastroGeral();
        cadastroGeral.setTipoCadastro(TipoCadastro.AVULSO);
        cadastroGeral.setPessoa(pessoa);
        EnderecoPessoa enderecoPrincipal = pessoa.getEnderecoPrincipal();
        if (Objects.nonNull(enderecoPrincipal)) {
            cadastroGeral.setBairro(enderecoPrincipal.getBairro());
            cadastroGeral.setLogradouro(enderecoPrincipal.getLogradouro());
            cadastroGeral.setComplemento(enderecoPrincipal.getComplemento());
            cadastroGeral.setCidade(enderecoPrincipal.getCidade());
            cadastroGeral.setNumero(enderecoPrincipal.getNumero());
            cadastroGeral.setCep(enderecoPrincipal.getCep());
        }
        return cadastroGeral;
    }

    /**
     * The person is included first so its id is available. If the derived query finds active
     * AVULSO records, the first (lowest cadastroGeral number) is returned and nothing new is
     * saved; otherwise one is generated and persisted.
     */
    public IncluirPessoaAndCadastroAvulsoResponseDTO incluirCadastroAvulsoEPessoa(IncluirPessoaRequestDTO incluirPessoaRequestDTO) {
        Pessoa pessoa = pessoaService.incluirPessoa(incluirPessoaRequestDTO);
        CadastroGeral cadastroAvulso = findByPessoaId(pessoa.getId())
                .stream()
                .findFirst()
                .orElseGet(() -> gerarParaPessoa(pessoa));
        return IncluirPessoaAndCadastroAvulsoResponseDTO.of(cadastroAvulso);
    }

    /**
     * The Vinculo carries only id 1, not a loaded row. The owner is principal at 100 percent. The
     * entity goes straight to the repository, so the answer validation in the private save does
     * not run on this path.
     */
    private CadastroGeral gerarParaPessoa(Pessoa pessoa) {
        Vinculo vinculoPrincipal = new Vinculo();
        vinculoPrincipal.setId(VINCULO_PRINCIPAL);
        CadastroGeral cadastroAvulso = CadastroAvulsoService.from(pessoa);
        Proprietario proprietario = new Proprietario();
        proprietario.setPessoa(pessoa);
        proprietario.setPrincipal(Boolean.TRUE);
        proprietario.setPercentual(new BigDecimal("100"));
        proprietario.setVinculo(vinculoPrincipal);
        cadastroAvulso.getProprietarios().add(proprietario);
        return this.cadastroGeralRepository.save(cadastroAvulso);
    }

    private List<CadastroGeral> findByPessoaId(Long pessoa) {
        // The derived query keeps only records that are not logically deleted and orders them
        // ascending by cadastroGeral, which is what findFirst in incluirCadastroAvulsoEPessoa
        // relies on.
        return cadastroGeralRepository.findByPessoaIdAndTipoCadastroAndExclusaoLogicaFalseOrderByCadastroGeralAsc(pessoa, TipoCadastro.AVULSO);
    }

    /**
     * Looks up by id alone and throws EloValidationException when no row exists.
     */
    public CadastroAvulsoDTO findCadastroAvulso(Long idCadastroAvulso) {
        return loadDTO(buscaCadastroAvulso(idCadastroAvulso));
    }

    private CadastroGeral buscaCadastroAvulso(Long idCadastroAvulso) {
        return this.cadastroGeralRepository.findById(idCadastroAvulso).orElseThrow(() -> new EloValidationException("Cadastro avulso não encontrado."));
    }

    public Boolean existsByCnpjCpf(String cnpjCpf) {
        // True only for an AVULSO record that is not logically deleted and whose person has
        // exactly this CPF/CNPJ.
        return cadastroGeralRepository.existsByTipoCadastroAndPessoaCnpjCpfAndExclusaoLogicaFalse(TipoCadastro.AVULSO, cnpjCpf);
    }

    /**
     * Validation runs before toEntity, so a missing contribuinte is reported as a validation
     * error. The principal owner is then appended at 100 percent, with the Vinculo resolved by
     * type.
     */
    public CadastroGeral beforeSave(CadastroAvulsoDTO cadastroAvulsoDTO) {
        beforeToEntityValidation(cadastroAvulsoDTO);
        CadastroGeral cadastroAvulso = cadastroAvulsoDTO.toEntity();
        Proprietario proprietarioPrincipal = new Proprietario();
        proprietarioPrincipal.setPessoa(cadastroAvulsoDTO.getProprietarioPrincipal());
        proprietarioPrincipal.setPrincipal(Boolean.TRUE);
        proprietarioPrincipal.setVinculo(vinculoService.findVinculoByTipoVinculo(TipoVinculo.PRINCIPAL));
        proprietarioPrincipal.setPercentual(BigDecimal.valueOf(100));
        cadastroAvulso.getProprietarios().add(proprietarioPrincipal);
        return cadastroAvulso;
    }

    public CadastroAvulsoDTO save(CadastroAvulsoDTO cadastroAvulsoDTO) {
        // Optional.of rejects a null DTO with NullPointerException. map(this::save) resolves to
        // the private save(CadastroGeral), because the element at that point is an entity.
        return Optional.of(cadastroAvulsoDTO)
                .map(this::beforeSave)
                .map(this::save)
                .map(this::loadDTO)
                .get();
    }

    public CadastroAvulsoDTO update(Long id, CadastroAvulsoDTO cadastroAvulsoDTO) {
        // merge sits between conversion and saving, so the stored record receives the incoming
        // fields. For example, a path id of 5 with a DTO id of 7 fails in merge before anything is
        // written.
        return Optional.of(cadastroAvulsoDTO)
                .map(this::beforeSave)
                .map(cadastroAvulsoToSave -> merge(id, cadastroAvulsoToSave))
                .map(this::save)
                .map(this::loadDTO)
                .get();
    }

    private CadastroGeral save(CadastroGeral cadastroAvulso) {
        // The repository save happens only after validaRespostas returns for the AVULSO
        // functionality.
        this.respostaService.validaRespostas(cadastroAvulso.getRespostasAvulso(), FuncionalidadeCampo.AVULSO);
        return this.cadastroGeralRepository.save(cadastroAvulso);
    }

    public CadastroAvulsoDTO loadDTO(CadastroGeral cadastroAvulso) {
        CadastroAvulsoDTO retorno = CadastroAvulsoDTO.from(cadastroAvulso);
        // The answers are fetched by the DTO's id, so this expects an entity that already has an
        // id.
        retorno.setRespostasAvulso(respostaService.getRespostasAgrupadas(FuncionalidadeCampo.AVULSO, retorno.getId()));
        return retorno;
    }

    /**
     * Rejects a stored record that is logically deleted, and one whose id differs from the
     * incoming entity's. It then copies the address fields, person, user and today's date onto the
     * stored entity, and leaves collection merging to the entity's own merge/add methods.
     */
    public CadastroGeral merge(Long id, CadastroGeral cadastroAvulsoToMerge) {
        CadastroGeral cadastroAvulsoFound = buscaCadastroAvulso(id);

        if (cadastroAvulsoFound.getExclusaoLogica()) {
            throw new EloValidationException("Cadastro avulso está inativo.");
        }

        // A null id on the incoming entity also fails here, because equals(null) is false.
        if (!cadastroAvulsoFound.getId().equals(cadastroAvulsoToMerge.getId())) {
            throw new EloValidationException("Para fazer o merge, os cadastros devem ter o mesmo id.");
        }

        cadastroAvulsoFound.setLogradouro(cadastroAvulsoToMerge.getLogradouro());
        cadastroAvulsoFound.setPessoa(cadastroAvulsoToMerge.getPessoa());
        cadastroAvulsoFound.setNumero(cadastroAvulsoToMerge.getNumero());
        cadastroAvulsoFound.setComplemento(cadastroAvulsoToMerge.getComplemento());
        cadastroAvulsoFound.setBairro(cadastroAvulsoToMerge.getBairro());
        cadastroAvulsoFound.setCidade(cadastroAvulsoToMerge.getCidade());
        cadastroAvulsoFound.setUsuario(cadastroAvulsoToMerge.getUsuario());
        cadastroAvulsoFound.setDataAlteracao(LocalDate.now());
        cadastroAvulsoFound.mergeProprietarios(cadastroAvulsoToMerge.getProprietarios());

        cadastroAvulsoFound.addObservacoes(cadastroAvulsoToMerge.getObservacoes());
        cadastroAvulsoFound.mergeRespostaAvulso(cadastroAvulsoToMerge.getRespostasAvulso());
        cadastroAvulsoFound.mergeSaneparMatriculas(cadastroAvulsoToMerge.getSaneparMatriculas());

        return cadastroAvulsoFound;
    }

    private void beforeToEntityValidation(CadastroAvulsoDTO cadastroAvulsoDTO) {
        // The code is required only when the sequential-code parameter is off.
        if (!this.codigoAvulsoSequencial() && Objects.isNull(cadastroAvulsoDTO.getCodigo())) {
            throw new EloValidationException("Código do cadastro é obrigatório.");
        }

        if (Objects.isNull(cadastroAvulsoDTO.getProprietarioPrincipal())) {
            throw new EloValidationException("Contribuinte é obrigatório.");
        }

        // This runs after the null check on the owner, so getCnpjCpf is never called on null.
        if (Objects.isNull(cadastroAvulsoDTO.getProprietarioPrincipal().getCnpjCpf())) {
            throw new EloValidationException("CPF/CNPJ é obrigatório.");
        }

        // Each responsável needs both a person and a vínculo; the first failure throws and stops
        // the loop.
        cadastroAvulsoDTO.getResponsaveis().forEach(proprietario -> {
            if (Objects.isNull(proprietario.getPessoa())) {
                throw new EloValidationException("Responsável é obrigatório.");
            }
            if (Objects.isNull(proprietario.getVinculo())) {
                throw new EloValidationException("Vínculo é obrigatório.");
            }
        });
    }

    private boolean codigoAvulsoSequencial() {
        // Reads the boolean general parameter for the tax module.
        return this.parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.CODIGO_AVULSO_SEQUENCIAL,
                ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }

    public void delete(Long idCadastroAvulso) {
        // Removes the row through the repository rather than setting the logical-deletion flag. An
        // unknown id throws first.
        this.cadastroGeralRepository.delete(this.buscaCadastroAvulso(idCadastroAvulso));
    }
}
