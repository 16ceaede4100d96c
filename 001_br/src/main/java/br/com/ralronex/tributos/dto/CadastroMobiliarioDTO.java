/*
 * Converts a mobiliário registration between the CadastroMobiliario entity and a flat object that
 * Jackson reads and writes, with bean-validation rules on the required address and identity
 * fields. from copies the entity field by field. It sorts several of the entity's own child lists
 * in place and shares most child objects rather than copying them. fromComRespostaAgrupada adds
 * the grouped dynamic-field answers on top of from. toEntity builds a fresh entity from the DTO.
 * Linked registrations (imobiliário, rural and the responsible registration) travel as thin stubs
 * carrying only id, type and general code.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.CategoriaMobiliario;
import br.com.ralronex.tributos.domain.ClassificacaoMobiliario;
import br.com.ralronex.tributos.domain.NaturezaJuridica;
import br.com.ralronex.tributos.domain.PessoaMobiliario;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoEnderecoCorrespondencia;
import br.com.ralronex.tributos.domain.Veiculo;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaMobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioAtividade;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioCbo;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioCnae;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioHorarioEspecial;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioVeiculo;
import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscalPeriodo;
import br.com.ralronex.tributos.domain.rural.CadastroRural;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.LoteamentoDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.ObservacaoDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.PessoaDTO;
import br.com.ralronex.tributos.dto.camposdinamicos.GrupoRespostasDTO;
import br.com.ralronex.tributos.dto.sanepar.SaneparMatriculaDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString. cmcResponsavel is of this
 * same type, so those methods walk into it. The stub that from builds for it never has its own
 * cmcResponsavel, which keeps that walk one level deep. Unknown JSON properties are dropped
 * instead of failing deserialisation.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CadastroMobiliarioDTO {

    private Long id;
    /**
     * Stays MOBILIARIO after from, because from never copies the entity's type into the main DTO.
     * toEntity ignores this field and always writes MOBILIARIO.
     */
    private TipoCadastro tipoCadastro = TipoCadastro.MOBILIARIO;
    private Long cadastroGeral;
    private String numeroRegistro;
    /**
     * These constraint annotations only act when a validator is run on the DTO. Neither from nor
     * toEntity checks them, so a null pessoa, cidade or bairro simply leaves the matching entity
     * field unset.
     */
    @NotNull(message = "É necessário informar uma empresa.")
    private PessoaDTO pessoa;
    private String atividadePrincipal;
    private CadastroImobiliarioDTO cadastroImobiliario;
    private CadastroRuralDTO cadastroRural;
    @NotNull(message = "Cidade é obrigatória.")
    private CidadeDTO cidade;
    @NotNull(message = "Logradouro é obrigatório.")
    private LogradouroDTO logradouro;
    @NotEmpty(message = "Número é obrigatório.")
    private String numero;
    @NotNull(message = "Cep é obrigatório.")
    private Long cep;
    private LoteamentoDTO loteamento;
    @NotNull(message = "Bairro é obrigatório.")
    private BairroDTO bairro;
    private String complemento;
    private String telefone;
    /**
     * Flattened from the entity's situacaoAtual as its id plus description. toEntity never writes
     * either value back, so the situation cannot be changed through this DTO.
     */
    private Long situacaoMobiliario;
    private String situacaoMobiliarioDescricao;
    /**
     * dataInclusao, dataAlteracao and usuario are filled by from only. toEntity does not copy
     * them, so the new entity keeps whatever its own defaults are.
     */
    private LocalDate dataInclusao;
    private LocalDate dataAlteracao;
    private String usuario;
    private Long exercicioAlvara;
    private Long numeroAlvara;
    private LocalDate dataAlvara;
    private LocalDate dataValidadeAlvara;
    @NotNull(message = "Data de Abertura é obrigatória.")
    private LocalDate dataAbertura;
    private Long exercicioProcessoAbertura;
    private Long idProcessoAbertura;
    @NotNull(message = "Tipo Pessoa é obrigatório.")
    private PessoaMobiliario pessoaMobiliario;
    /**
     * Filled by from only with id, type, general code and pessoa. toEntity reduces it to a bare
     * CadastroGeral, so the responsible's pessoa is lost on the way back.
     */
    private CadastroMobiliarioDTO cmcResponsavel;
    private String observacaoAlvara;
    private NaturezaJuridica naturezaJuridica;
    private ClassificacaoMobiliario classificacaoMobiliario;
    private CategoriaMobiliario categoriaMobiliario;
    /**
     * The FALSE defaults survive from when the entity's value is null, since from only overwrites
     * on non-null. A JSON null sent by a client still replaces the default and reaches the entity
     * as null.
     */
    private Boolean microEmpresa = Boolean.FALSE;
    private Boolean dispensaNotaFiscal = Boolean.FALSE;
    private Boolean substituicaoTributaria = Boolean.FALSE;
    private Boolean visivelNfse = Boolean.FALSE;
    private LocalDate dataAuditoriaInicio;
    private LocalDate dataAuditoriaFim;
    private LocalDate dataHomologacao;
    private BigDecimal areaUtilizada;
    private BigDecimal areaConstruida;
    private BigDecimal areaBombeiro;
    private BigDecimal areaPublicidade1;
    private BigDecimal areaPublicidade2;
    private BigDecimal areaPatio;
    private Long qtdeFuncionario;
    /**
     * Lists start empty so from can addAll into them without null checks. For atividades,
     * horários, CNAEs and CBOs the elements are the entity's own objects, not copies.
     */
    private List<CadastroMobiliarioAtividade> cadastroMobiliarioAtividades = new ArrayList<>();
    private List<CadastroMobiliarioHorarioEspecial> cadastroMobiliarioHorariosEspeciais = new ArrayList<>();
    private List<ObservacaoDTO> observacoes = new ArrayList<>();
    private List<CadastroMobiliarioCnae> cadastroMobiliarioCnaes = new ArrayList<>();
    /**
     * Holds the vehicles themselves, unwrapped from the entity's link rows. The link-row ids are
     * not kept here.
     */
    private List<Veiculo> veiculos = new ArrayList<>();
    /**
     * Filled by from in descending id order, so the highest id comes first.
     */
    private List<RegimeFiscalPeriodoDTO> regimeFiscalPeriodo = new ArrayList<>();
    /**
     * Left empty by from. Only fromComRespostaAgrupada fills it, and toEntity reads just the
     * filled answers of each group.
     */
    private List<GrupoRespostasDTO> respostasMobiliario = new ArrayList<>();
    /**
     * The correspondence fields are copied out by from whatever the type is. toEntity writes them
     * back only when tipoEnderecoCorrespondencia is OUTROS.
     */
    private String cepCorrespondencia;
    private String enderecoCorrespondencia;
    private String numeroCorrespondencia;
    private String complementoCorrespondencia;
    private String bairroCorrespondencia;
    private String cidadeUfCorrespondencia;
    private String ufCorrespondencia;
    private TipoEnderecoCorrespondencia tipoEnderecoCorrespondencia;
    private List<SaneparMatriculaDTO> convenioSaneparMatriculas = new ArrayList<>();
    private List<CadastroMobiliarioCbo> cadastroMobiliarioCbos = new ArrayList<>();
    private BigDecimal valorIssEstimado;
    private String protocolo;
    
    /**
     * A null cadastro fails at once on getId. Most scalars go through Optional.ofNullable, so a
     * null entity value leaves the DTO default in place rather than writing null.
     */
    public static CadastroMobiliarioDTO from(CadastroMobiliario cadastro) {
        CadastroMobiliarioDTO dto = new CadastroMobiliarioDTO();
        dto.setId(cadastro.getId());
        Optional.ofNullable(cadastro.getCadastroGeral()).ifPresent(dto::setCadastroGeral);
        Optional.ofNullable(cadastro.getPessoa()).ifPresent(pessoa -> dto.setPessoa(PessoaDTO.from(pessoa)));
        Optional.ofNullable(cadastro.getNumeroRegistro()).ifPresent(dto::setNumeroRegistro);
        Optional.ofNullable(cadastro.getAtividadePrincipal()).ifPresent(dto::setAtividadePrincipal);
        // Only id, type and general code of the linked imobiliário are carried. The loteamento is
        // read from that linked imobiliário, so a mobiliário without one gets no loteamento.
        if (Objects.nonNull(cadastro.getCadastroImobiliario())){
            CadastroImobiliarioDTO cadastroImobiliarioDTO = new CadastroImobiliarioDTO();
            cadastroImobiliarioDTO.setId(cadastro.getCadastroImobiliario().getId());
            cadastroImobiliarioDTO.setTipoCadastro(cadastro.getCadastroImobiliario().getTipoCadastro());
            cadastroImobiliarioDTO.setCadastroGeral(cadastro.getCadastroImobiliario().getCadastroGeral());
            dto.setCadastroImobiliario(cadastroImobiliarioDTO);
            Optional.ofNullable(cadastro.getCadastroImobiliario().getLoteamento())
                    .ifPresent(loteamento -> dto.setLoteamento(LoteamentoDTO.from(loteamento)));
        }
        // Same thin copy as for imobiliário, without any loteamento lookup.
        if (Objects.nonNull(cadastro.getCadastroRural())){
            CadastroRuralDTO cadastroRuralDTO = new CadastroRuralDTO();
            cadastroRuralDTO.setId(cadastro.getCadastroRural().getId());
            cadastroRuralDTO.setTipoCadastro(cadastro.getCadastroRural().getTipoCadastro());
            cadastroRuralDTO.setCadastroGeral(cadastro.getCadastroRural().getCadastroGeral());
            dto.setCadastroRural(cadastroRuralDTO);
        }
        Optional.ofNullable(cadastro.getCidade()).ifPresent(cidade -> dto.setCidade(CidadeDTO.from(cidade)));
        Optional.ofNullable(cadastro.getLogradouro()).ifPresent(logradouro -> dto.setLogradouro(LogradouroDTO.from(logradouro)));
        Optional.ofNullable(cadastro.getNumero()).ifPresent(dto::setNumero);
        Optional.ofNullable(cadastro.getCep()).ifPresent(dto::setCep);
        Optional.ofNullable(cadastro.getBairro()).ifPresent(bairro -> dto.setBairro(BairroDTO.from(bairro)));
        Optional.ofNullable(cadastro.getComplemento()).ifPresent(dto::setComplemento);
        Optional.ofNullable(cadastro.getTelefone()).ifPresent(dto::setTelefone);
        // Both situation fields come from one object, so they are either both set or both left
        // null.
        Optional.ofNullable(cadastro.getSituacaoAtual()).ifPresent(situacao -> {
            dto.setSituacaoMobiliario(situacao.getId());
            dto.setSituacaoMobiliarioDescricao(situacao.getDescricao());
        });
        Optional.ofNullable(cadastro.getDataInclusao()).ifPresent(dto::setDataInclusao);
        Optional.ofNullable(cadastro.getDataAlteracao()).ifPresent(dto::setDataAlteracao);
        Optional.ofNullable(cadastro.getUsuario()).ifPresent(dto::setUsuario);
        Optional.ofNullable(cadastro.getExercicioAlvara()).ifPresent(dto::setExercicioAlvara);
        Optional.ofNullable(cadastro.getNumeroAlvara()).ifPresent(dto::setNumeroAlvara);
        Optional.ofNullable(cadastro.getDataAlvara()).ifPresent(dto::setDataAlvara);
        Optional.ofNullable(cadastro.getDataValidadeAlvara()).ifPresent(dto::setDataValidadeAlvara);
        Optional.ofNullable(cadastro.getDataAbertura()).ifPresent(dto::setDataAbertura);
        Optional.ofNullable(cadastro.getExercicioProcessoAbertura()).ifPresent(dto::setExercicioProcessoAbertura);
        Optional.ofNullable(cadastro.getIdProcessoAbertura()).ifPresent(dto::setIdProcessoAbertura);
        Optional.ofNullable(cadastro.getPessoaMobiliario()).ifPresent(dto::setPessoaMobiliario);
        // A new stub DTO is built rather than calling from recursively. That keeps the
        // responsible's lists empty and stops a chain of responsibles from being followed.
        Optional.ofNullable(cadastro.getCmcResponsavel()).ifPresent(responsavel -> {
            CadastroMobiliarioDTO responsavelDTO = new CadastroMobiliarioDTO();
            responsavelDTO.setId(responsavel.getId());
            responsavelDTO.setTipoCadastro(responsavel.getTipoCadastro());
            responsavelDTO.setCadastroGeral(responsavel.getCadastroGeral());
            Optional.ofNullable(responsavel.getPessoa())
                    .ifPresent(pessoa -> responsavelDTO.setPessoa(PessoaDTO.from(pessoa)));
            dto.setCmcResponsavel(responsavelDTO);
        });
        Optional.ofNullable(cadastro.getObservacaoAlvara()).ifPresent(dto::setObservacaoAlvara);
        Optional.ofNullable(cadastro.getNaturezaJuridica()).ifPresent(dto::setNaturezaJuridica);
        Optional.ofNullable(cadastro.getClassificacaoMobiliario()).ifPresent(dto::setClassificacaoMobiliario);
        Optional.ofNullable(cadastro.getCategoriaMobiliario()).ifPresent(dto::setCategoriaMobiliario);
        Optional.ofNullable(cadastro.getMicroEmpresa()).ifPresent(dto::setMicroEmpresa);
        Optional.ofNullable(cadastro.getDispensaNotaFiscal()).ifPresent(dto::setDispensaNotaFiscal);
        Optional.ofNullable(cadastro.getSubstituicaoTributaria()).ifPresent(dto::setSubstituicaoTributaria);
        Optional.ofNullable(cadastro.getVisivelNfse()).ifPresent(dto::setVisivelNfse);
        Optional.ofNullable(cadastro.getDataAuditoriaInicio()).ifPresent(dto::setDataAuditoriaInicio);
        Optional.ofNullable(cadastro.getDataAuditoriaFim()).ifPresent(dto::setDataAuditoriaFim);
        Optional.ofNullable(cadastro.getDataHomologacao()).ifPresent(dto::setDataHomologacao);
        Optional.ofNullable(cadastro.getAreaUtilizada()).ifPresent(dto::setAreaUtilizada);
        Optional.ofNullable(cadastro.getAreaConstruida()).ifPresent(dto::setAreaConstruida);
        Optional.ofNullable(cadastro.getAreaBombeiro()).ifPresent(dto::setAreaBombeiro);
        Optional.ofNullable(cadastro.getAreaPublicidade1()).ifPresent(dto::setAreaPublicidade1);
        Optional.ofNullable(cadastro.getAreaPublicidade2()).ifPresent(dto::setAreaPublicidade2);
        Optional.ofNullable(cadastro.getAreaPatio()).ifPresent(dto::setAreaPatio);
        Optional.ofNullable(cadastro.getQtdeFuncionario()).ifPresent(dto::setQtdeFuncionario);
        Optional.ofNullable(cadastro.getValorIssEstimado()).ifPresent(dto::setValorIssEstimado);
        Optional.ofNullable(cadastro.getProtocolo()).ifPresent(dto::setProtocolo);
        
        // Sorts the entity's own list in place, so the caller's entity order changes too. For
        // example, activity ids 7, 3 become 3, 7. A null atividade or id throws as soon as two
        // elements are compared.
        cadastro.getCadastroMobiliarioAtividades()
                .sort(Comparator.comparing(mobiliarioAtividade -> mobiliarioAtividade.getAtividade().getId()));
        dto.getCadastroMobiliarioAtividades().addAll(cadastro.getCadastroMobiliarioAtividades());
        
        cadastro.getCadastroMobiliarioHorariosEspeciais()
                .sort(Comparator.comparing(mobiliarioHorarioEspecial -> mobiliarioHorarioEspecial.getHorarioEspecial()
                        .getId()));
        dto.getCadastroMobiliarioHorariosEspeciais().addAll(cadastro.getCadastroMobiliarioHorariosEspeciais());
        // Observações are converted to ObservacaoDTO. Unlike the lists around them, they are not
        // sorted.
        dto.getObservacoes().addAll(cadastro.getObservacoes().stream().map(ObservacaoDTO::from).collect(Collectors.toList()));
        // Ordered by CNAE code using the natural ordering of that code's type, again mutating the
        // entity's list.
        cadastro.getCadastroMobiliarioCnaes()
                .sort(Comparator.comparing(mobiliarioCnae -> mobiliarioCnae.getCnae().getCodigo()));
        dto.getCadastroMobiliarioCnaes().addAll(cadastro.getCadastroMobiliarioCnaes());
        // Link rows are sorted by vehicle id, and then only the Veiculo is kept. toEntity later
        // rebuilds link rows whose id is the vehicle id.
        cadastro.getCadastroMobiliarioVeiculos()
                .sort(Comparator.comparing(mobiliarioVeiculo -> mobiliarioVeiculo.getVeiculo().getId()));
        cadastro.getCadastroMobiliarioVeiculos().forEach(cadastroMob -> dto.getVeiculos().add(cadastroMob.getVeiculo()));
        // Reversed id order puts the newest period first. Ids 5, 9, 2 end up as 9, 5, 2 in both
        // the entity and the DTO.
        cadastro.getRegimeFiscalPeriodo().sort(Comparator.comparing(RegimeFiscalPeriodo::getId).reversed());
        dto.getRegimeFiscalPeriodo()
                .addAll(cadastro.getRegimeFiscalPeriodo()
                        .stream()
                        .map(RegimeFiscalPeriodoDTO::from)
                        .collect(Collectors.toList()));
        // Unlike most fields above, these are assigned directly, so an entity null overwrites the
        // DTO value with null.
        dto.setCepCorrespondencia(cadastro.getCepCorrespondencia());
        dto.setEnderecoCorrespondencia(cadastro.getEnderecoCorrespondencia());
        dto.setNumeroCorrespondencia(cadastro.getNumeroCorrespondencia());
        Optional.ofNullable(cadastro.getComplementoCorrespondencia()).ifPresent(dto::setComplementoCorrespondencia);
        dto.setBairroCorrespondencia(cadastro.getBairroCorrespondencia());
        dto.setCidadeUfCorrespondencia(cadastro.getCidadeUfCorrespondencia());
        dto.setUfCorrespondencia(cadastro.getUfCorrespondencia());
        dto.setTipoEnderecoCorrespondencia(cadastro.getTipoEnderecoCorrespondencia());
        // Replaces the DTO's initial empty list with a newly built one.
        dto.setConvenioSaneparMatriculas(cadastro.getSaneparMatriculas().stream()
                .map(SaneparMatriculaDTO::from).collect(Collectors.toList()));
        // The setter stores the entity's own list reference, so the DTO and the entity now share
        // one CBO list.
        dto.setCadastroMobiliarioCbos(cadastro.getCadastroMobiliarioCbos());
        return dto;
    }
    
    /**
     * Built on top of from, so every sorting side effect of from also happens here. The empty
     * answer list is then replaced with the grouped result.
     */
    public static CadastroMobiliarioDTO fromComRespostaAgrupada(CadastroMobiliario entity) {
        CadastroMobiliarioDTO dto = from(entity);
        List<GrupoRespostasDTO> respostasMobiliarioAgrupadas = GrupoRespostasDTO
                .agruparRespostasPorGrupoCampo(entity.getRespostasMobiliarios());
        dto.setRespostasMobiliario(respostasMobiliarioAgrupadas);
        return dto;
    }
    
    /**
     * Returns a new, detached entity. Situation, inclusion and alteration dates, usuario,
     * loteamento and the DTO's tipoCadastro field are not transferred.
     */
    public CadastroMobiliario toEntity() {
        CadastroMobiliario cadastroMobiliario = new CadastroMobiliario();
        cadastroMobiliario.setId(this.id);
        cadastroMobiliario.setTipoCadastro(TipoCadastro.MOBILIARIO);
        cadastroMobiliario.setCadastroGeral(this.cadastroGeral);
        // The entity's pessoa is set only when the DTO has one. Otherwise the entity default
        // remains.
        Optional.ofNullable(this.pessoa).ifPresent(pessoaDTO -> cadastroMobiliario.setPessoa(pessoaDTO.toEntity()));
        cadastroMobiliario.setNumeroRegistro(this.getNumeroRegistro());
        cadastroMobiliario.setAtividadePrincipal(this.getAtividadePrincipal());
        // The reverse of from: a stub CadastroImobiliario carrying only id, type and general code.
        if (Objects.nonNull(this.cadastroImobiliario)){
            CadastroImobiliario cadastroImobiliario = new CadastroImobiliario();
            cadastroImobiliario.setId(this.cadastroImobiliario.getId());
            cadastroImobiliario.setTipoCadastro(this.cadastroImobiliario.getTipoCadastro());
            cadastroImobiliario.setCadastroGeral(this.cadastroImobiliario.getCadastroGeral());
            cadastroMobiliario.setCadastroImobiliario(cadastroImobiliario);
        }
        // A stub CadastroRural carrying only id, type and general code.
        if (Objects.nonNull(this.cadastroRural)){
            CadastroRural cadastroRural = new CadastroRural();
            cadastroRural.setId(this.cadastroRural.getId());
            cadastroRural.setTipoCadastro(this.cadastroRural.getTipoCadastro());
            cadastroRural.setCadastroGeral(this.cadastroRural.getCadastroGeral());
            cadastroMobiliario.setCadastroRural(cadastroRural);
        }
        Optional.ofNullable(cidade).ifPresent(cidadeDTO -> cadastroMobiliario.setCidade(cidadeDTO.toEntity()));
        Optional.ofNullable(logradouro).ifPresent(logradouroDTO -> cadastroMobiliario.setLogradouro(logradouroDTO.toEntity()));
        // numero, cep, complemento and telefone are assigned directly, so nulls pass through
        // unchanged.
        cadastroMobiliario.setNumero(numero);
        cadastroMobiliario.setCep(cep);
        Optional.ofNullable(bairro).ifPresent(bairroDTO -> cadastroMobiliario.setBairro(bairroDTO.toEntity()));
        cadastroMobiliario.setComplemento(complemento);
        cadastroMobiliario.setTelefone(telefone);
        cadastroMobiliario.setExercicioAlvara(exercicioAlvara);
        cadastroMobiliario.setNumeroAlvara(numeroAlvara);
        cadastroMobiliario.setDataAlvara(dataAlvara);
        cadastroMobiliario.setDataValidadeAlvara(dataValidadeAlvara);
        cadastroMobiliario.setDataAbertura(dataAbertura);
        cadastroMobiliario.setExercicioProcessoAbertura(exercicioProcessoAbertura);
        cadastroMobiliario.setIdProcessoAbertura(idProcessoAbertura);
        cadastroMobiliario.setPessoaMobiliario(pessoaMobiliario);
        // The responsible becomes a plain CadastroGeral built from the stub's id, type and general
        // code. Its pessoa is not transferred.
        Optional.ofNullable(this.cmcResponsavel).ifPresent(responsavel -> {
            CadastroGeral cadastroGeral = new CadastroGeral();
            cadastroGeral.setId(responsavel.getId());
            cadastroGeral.setTipoCadastro(responsavel.getTipoCadastro());
            cadastroGeral.setCadastroGeral(responsavel.getCadastroGeral());
            cadastroMobiliario.setCmcResponsavel(cadastroGeral);
        });
        cadastroMobiliario.setObservacaoAlvara(observacaoAlvara);
        // These three, and the areas below, are guarded, so a null in the DTO leaves the entity's
        // own default. The dates in between are assigned even when null.
        Optional.ofNullable(naturezaJuridica).ifPresent(cadastroMobiliario::setNaturezaJuridica);
        Optional.ofNullable(classificacaoMobiliario).ifPresent(cadastroMobiliario::setClassificacaoMobiliario);
        Optional.ofNullable(categoriaMobiliario).ifPresent(cadastroMobiliario::setCategoriaMobiliario);
        cadastroMobiliario.setMicroEmpresa(microEmpresa);
        cadastroMobiliario.setDispensaNotaFiscal(dispensaNotaFiscal);
        cadastroMobiliario.setSubstituicaoTributaria(substituicaoTributaria);
        cadastroMobiliario.setVisivelNfse(visivelNfse);
        cadastroMobiliario.setDataAuditoriaInicio(dataAuditoriaInicio);
        cadastroMobiliario.setDataAuditoriaFim(dataAuditoriaFim);
        cadastroMobiliario.setDataHomologacao(dataHomologacao);
        Optional.ofNullable(areaUtilizada).ifPresent(cadastroMobiliario::setAreaUtilizada);
        Optional.ofNullable(areaConstruida).ifPresent(cadastroMobiliario::setAreaConstruida);
        Optional.ofNullable(areaBombeiro).ifPresent(cadastroMobiliario::setAreaBombeiro);
        Optional.ofNullable(areaPublicidade1).ifPresent(cadastroMobiliario::setAreaPublicidade1);
        Optional.ofNullable(areaPublicidade2).ifPresent(cadastroMobiliario::setAreaPublicidade2);
        Optional.ofNullable(areaPatio).ifPresent(cadastroMobiliario::setAreaPatio);
        Optional.ofNullable(qtdeFuncionario).ifPresent(cadastroMobiliario::setQtdeFuncionario);
        Optional.ofNullable(valorIssEstimado).ifPresent(cadastroMobiliario::setValorIssEstimado);
        Optional.ofNullable(protocolo).ifPresent(cadastroMobiliario::setProtocolo);
        // The same activity, schedule and CNAE objects are added without being re-linked to the
        // new entity.
        cadastroMobiliario.getCadastroMobiliarioAtividades().addAll(cadastroMobiliarioAtividades);
        cadastroMobiliario.getCadastroMobiliarioHorariosEspeciais().addAll(cadastroMobiliarioHorariosEspeciais);
        // Each observação is built with the new entity as its parent, unlike the shared lists
        // around it.
        cadastroMobiliario.getObservacoes().addAll(observacoes.stream()
                .map(observacao -> observacao.toEntity(cadastroMobiliario))
                .collect(Collectors.toList()));
        cadastroMobiliario.getCadastroMobiliarioCnaes().addAll(cadastroMobiliarioCnaes);
        // Every vehicle gets a new link row whose id is set to the vehicle's id. This mirrors
        // from, which dropped the original link ids.
        veiculos.forEach(veiculo -> {
            CadastroMobiliarioVeiculo cadastro = new CadastroMobiliarioVeiculo();
            cadastro.setId(veiculo.getId());
            cadastro.setVeiculo(veiculo);
            cadastroMobiliario.getCadastroMobiliarioVeiculos().add(cadastro);
        });
        // Only each group's filled answers are copied, each into a new RespostaMobiliario. Groups
        // with no filled answers add nothing.
        this.getRespostasMobiliario().forEach(grupoRespostasDTO -> grupoRespostasDTO.getRespostasPreenchidas()
                .forEach(resposta -> cadastroMobiliario.getRespostasMobiliarios()
                        .add(resposta.copyTo(new RespostaMobiliario()))));
        // Each period DTO is turned into an entity through RegimeFiscalPeriodo.of, in the list's
        // current order.
        cadastroMobiliario.getRegimeFiscalPeriodo().addAll(regimeFiscalPeriodo.stream()
                .map(RegimeFiscalPeriodo::of)
                .collect(Collectors.toList()));
        cadastroMobiliario.setTipoEnderecoCorrespondencia(this.getTipoEnderecoCorrespondencia());
        // A null or non-OUTROS type skips this block, so any correspondence address sent with it
        // is ignored. For example, a request with another type and a filled cepCorrespondencia
        // produces an entity without that CEP.
        if (TipoEnderecoCorrespondencia.OUTROS.equals(this.getTipoEnderecoCorrespondencia())) {
            cadastroMobiliario.setCepCorrespondencia(this.cepCorrespondencia);
            cadastroMobiliario.setEnderecoCorrespondencia(this.enderecoCorrespondencia);
            cadastroMobiliario.setNumeroCorrespondencia(this.numeroCorrespondencia);
            cadastroMobiliario.setComplementoCorrespondencia(this.complementoCorrespondencia);
            cadastroMobiliario.setBairroCorrespondencia(this.bairroCorrespondencia);
            cadastroMobiliario.setCidadeUfCorrespondencia(this.cidadeUfCorrespondencia);
            cadastroMobiliario.setUfCorrespondencia(this.ufCorrespondencia);
        }
        // Each matrícula is built with the new entity as its parent.
        cadastroMobiliario.getSaneparMatriculas()
                .addAll(convenioSaneparMatriculas.stream().map(saneparMatricula -> saneparMatricula.toEntity(cadastroMobiliario))
                        .collect(Collectors.toList()));
        // Adds the same CBO objects that from shared with the original entity.
        cadastroMobiliario.getCadastroMobiliarioCbos().addAll(cadastroMobiliarioCbos);
        return cadastroMobiliario;
    }
}
