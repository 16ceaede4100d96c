/*
 * Converts a registration record, with its location, address, owner, area, segment and
 * correspondence data, between the persisted CadastroImobiliario entity and this JSON-facing DTO.
 * The static from copies scalar fields, turns optional references and child collections into their
 * DTOs, pads the CEP and derives the unlaunched area. toEntity runs the reverse path: it forces
 * the registration type, rebuilds child entities and keeps correspondence data only for one
 * address type. fromComRespostaAgrupada calls from first and then fills the grouped answers, using
 * getSegmentoById to find the DTO segment that from created for each entity segment.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Distrito;
import br.com.ralronex.tributos.domain.Quadricula;
import br.com.ralronex.tributos.domain.Setor;
import br.com.ralronex.tributos.domain.SetorQuadra;
import br.com.ralronex.tributos.domain.SituacaoImobiliario;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoEnderecoCorrespondencia;
import br.com.ralronex.tributos.domain.TipoImovel;
import br.com.ralronex.tributos.domain.TipoLote;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaTerreno;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioAreaVerde;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioProfundidade;
import br.com.ralronex.tributos.dto.BairroDTO;
import br.com.ralronex.tributos.dto.LogradouroDTO;
import br.com.ralronex.tributos.dto.camposdinamicos.GrupoRespostasDTO;
import br.com.ralronex.tributos.dto.sanepar.SaneparMatriculaDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CadastroImobiliarioDTO {

    private Long id;
    private TipoCadastro tipoCadastro;
    private Long cadastroGeral;
    private Long cadastroGeralAnterior;
    /**
     * This default survives only when a DTO is built with new or deserialized without the field;
     * from always overwrites it with the entity's value, even a null one.
     */
    private TipoImovel tipoImovel = TipoImovel.TERRITORIAL;
    /**
     * The constraint is checked only when a bean validator runs on the DTO; toEntity itself copies
     * tipoLote without checking it.
     */
    @NotNull
    private TipoLote tipoLote;
    /**
     * Jackson skips the nested situation's tipoSituacaoImobiliario property, so the embedded
     * entity is written and read without it.
     */
    @JsonIgnoreProperties("tipoSituacaoImobiliario")
    private SituacaoImobiliario situacaoImobiliario;
    private Quadricula quadriculaLocalizacao;
    private Distrito distritoLocalizacao;
    /**
     * The sector's quadras collection is likewise left out of the JSON for this embedded entity.
     */
    @JsonIgnoreProperties("quadras")
    private Setor setorLocalizacao;
    private SetorQuadra quadraLocalizacao;
    private String loteLocalizacao;
    private String unidadeLocalizacao;
    private String inscricaoCadastral;
    private String inscricaoCadastralAnterior;
    private LoteamentoDTO loteamento;
    private BairroDTO bairro;
    /**
     * Held as text here but as a Long on the entity: from left-pads it to eight digits and
     * toEntity parses it back, so the value must be all digits for the round trip to work.
     */
    @NotNull
    private String cep;
    private String complemento;
    private String faceQuadra;
    private CondominioDTO condominio;
    private LogradouroDTO logradouro;
    private Cidade cidade;
    private String matricula;
    private String usuario;
    private LocalDate dataAlteracao;
    private LocalDate dataInclusao;
    private Boolean englobado;
    private Boolean exclusaoLogica;
    private LocalDate dataMatricula;
    private String cartorio;
    private String livro;
    private String folha;
    private String quadraFiscalizacao;
    private String loteFiscalizacao;
    private String complementoLote;
    private String numero;

    /**
     * Child lists start empty so that toEntity can stream them when the JSON omits them; an
     * explicit JSON null would replace the list with null.
     */
    private List<ProprietarioDTO> proprietarios = new ArrayList<>();

    /**
     * Areas default to zero so a DTO built without them still carries numeric values into
     * toEntity.
     */
    private BigDecimal areaLote = BigDecimal.ZERO;
    private BigDecimal areaUtilLote = BigDecimal.ZERO;
    private BigDecimal areaPrivativa = BigDecimal.ZERO;
    private BigDecimal areaComum = BigDecimal.ZERO;

    /**
     * Profundidades and areasVerde hold entity objects directly rather than DTOs, so both
     * directions pass the elements through without conversion.
     */
    private List<CadastroImobiliarioProfundidade> profundidades = new ArrayList<>();
    private List<TestadaDTO> testadas = new ArrayList<>();
    private List<TestadaGenericaDTO> testadasGenericas = new ArrayList<>();
    private List<CadastroImobiliarioAreaVerde> areasVerde = new ArrayList<>();
    private List<SaneparMatriculaDTO> convenioSaneparMatriculas = new ArrayList<>();
    /**
     * Only fromComRespostaAgrupada fills this list; from leaves it empty, and toEntity flattens
     * whatever groups it holds.
     */
    private List<GrupoRespostasDTO> respostasTerreno = new ArrayList<>();
    private List<SegmentoDTO> segmentos = new ArrayList<>();

    private BigDecimal areaTotalConstruida = BigDecimal.ZERO;
    /**
     * Derived in from and never written back by toEntity.
     */
    private BigDecimal areaTotalNaoLancada = BigDecimal.ZERO;
    private BigDecimal areaTotalInscricao = BigDecimal.ZERO;
    private BigDecimal areaUnidadeConstruida = BigDecimal.ZERO;

    /**
     * from appends to this initial list instead of replacing it, so the initializer must stay.
     */
    private List<ObservacaoDTO> observacoes = new ArrayList<>();

    /**
     * The correspondence fields reach the entity in toEntity only when tipoEnderecoCorrespondencia
     * is OUTROS.
     */
    private String cepCorrespondencia;
    private String enderecoCorrespondencia;
    private String numeroCorrespondencia;
    private String complementoCorrespondencia;
    private String bairroCorrespondencia;
    private String cidadeUfCorrespondencia;
    private String ufCorrespondencia;
    private TipoEnderecoCorrespondencia tipoEnderecoCorrespondencia;

    /**
     * Every collection getter on the entity must return a non-null list, because each one is
     * streamed without a check; optional single references are mapped only when present.
     */
    public static CadastroImobiliarioDTO from(CadastroImobiliario entity) {
        var dto = new CadastroImobiliarioDTO();
        dto.setId(entity.getId());
        dto.setTipoCadastro(entity.getTipoCadastro());
        dto.setCadastroGeral(entity.getCadastroGeral());
        dto.setCadastroGeralAnterior(entity.getCadastroGeralAnterior());
        dto.setTipoImovel(entity.getTipoImovel());
        dto.setTipoLote(entity.getTipoLote());
        dto.setSituacaoImobiliario(entity.getSituacaoImobiliario());
        dto.setQuadriculaLocalizacao(entity.getQuadriculaLocalizacao());
        dto.setDistritoLocalizacao(entity.getDistritoLocalizacao());
        dto.setSetorLocalizacao(entity.getSetorLocalizacao());
        dto.setQuadraLocalizacao(entity.getQuadraLocalizacao());
        dto.setLoteLocalizacao(entity.getLoteLocalizacao());
        dto.setUnidadeLocalizacao(entity.getUnidadeLocalizacao());
        dto.setInscricaoCadastral(entity.getInscricaoCadastral());
        dto.setInscricaoCadastralAnterior(entity.getInscricaoCadastralAnterior());
        dto.setCidade(entity.getCidade());
        dto.setMatricula(entity.getMatricula());
        // When the entity has no logradouro, the DTO's logradouro stays null instead of holding an
        // empty DTO.
        Optional.ofNullable(entity.getLogradouro()).ifPresent(logradouro -> dto.setLogradouro(LogradouroDTO.from(logradouro)));
        Optional.ofNullable(entity.getLoteamento())
            .map(LoteamentoDTO::from)
            .ifPresent(dto::setLoteamento);
        Optional.ofNullable(entity.getBairro())
            .map(BairroDTO::from)
            .ifPresent(dto::setBairro);
        // The numeric CEP becomes an eight-character string, for example 1310100 becomes
        // "01310100"; a null CEP leaves the field null.
        Optional.ofNullable(entity.getCep())
            .ifPresent(cep -> dto.setCep(StringUtils.leftPad(cep.toString(), 8, "0")));
        dto.setComplemento(entity.getComplemento());
        Optional.ofNullable(entity.getCondominio())
            .map(CondominioDTO::from)
            .ifPresent(dto::setCondominio);
        dto.setUsuario(entity.getUsuario());
        dto.setDataAlteracao(entity.getDataAlteracao());
        dto.setDataInclusao(entity.getDataInclusao());
        dto.setEnglobado(entity.getEnglobado());
        dto.setExclusaoLogica(entity.getExclusaoLogica());
        dto.setFaceQuadra(entity.getFaceQuadra());
        dto.setDataMatricula(entity.getDataMatricula());
        dto.setCartorio(entity.getCartorio());
        dto.setLivro(entity.getLivro());
        dto.setFolha(entity.getFolha());
        dto.setQuadraFiscalizacao(entity.getQuadraFiscalizacao());
        dto.setLoteFiscalizacao(entity.getLoteFiscalizacao());
        dto.setComplementoLote(entity.getComplementoLote());
        dto.setNumero(entity.getNumero());
        // Each owner is converted in the entity's list order into a new list that replaces the
        // default empty one.
        dto.setProprietarios(entity.getProprietarios()
            .stream()
            .map(ProprietarioDTO::from)
            .collect(Collectors.toList())
        );
        dto.setAreaLote(entity.getAreaLote());
        dto.setAreaUtilLote(entity.getAreaUtilLote());
        dto.setAreaPrivativa(entity.getAreaPrivativa());
        dto.setAreaComum(entity.getAreaComum());
        // The list that the entity getter returns is stored as it is, without converting its
        // elements.
        dto.setProfundidades(entity.getProfundidades());
        dto.setTestadas(entity.getTestadas()
            .stream()
            .map(TestadaDTO::from)
            .collect(Collectors.toList())
        );
        dto.setTestadasGenericas(entity.getTestadasGenericas()
            .stream()
            .map(TestadaGenericaDTO::from)
            .collect(Collectors.toList())
        );
        dto.setAreasVerde(entity.getAreasVerde());
        // The entity's getSaneparMatriculas feeds the DTO field convenioSaneparMatriculas, so the
        // names differ across the two sides.
        dto.setConvenioSaneparMatriculas(entity.getSaneparMatriculas()
            .stream()
            .map(SaneparMatriculaDTO::from)
            .collect(Collectors.toList())
        );
        dto.setSegmentos(entity.getSegmentos()
            .stream()
            .map(SegmentoDTO::from)
            .collect(Collectors.toList())
        );
        dto.setAreaTotalConstruida(entity.getAreaTotalConstruida());
        dto.setAreaTotalInscricao(entity.getAreaTotalInscricao());
        dto.setAreaUnidadeConstruida(entity.getAreaUnidadeConstruida());
        // The total comes from the entity's segment sum for the FALSE flag. Subtracting the
        // constructed area gives the unlaunched area: for example 150.00 minus 120.00 gives 30.00,
        // and a smaller segment total gives a negative result unchanged.
        var areaCadastroLancada = entity.getAreaTotalSegmentos(Boolean.FALSE);
        dto.setAreaTotalNaoLancada(areaCadastroLancada.subtract(entity.getAreaTotalConstruida()));
        // Appended to the initial empty list rather than set, so the field keeps its own list
        // instance.
        dto.getObservacoes().addAll(
            entity.getObservacoes()
                .stream()
                .map(ObservacaoDTO::from)
                .collect(Collectors.toList())
        );
        dto.setCepCorrespondencia(entity.getCepCorrespondencia());
        dto.setEnderecoCorrespondencia(entity.getEnderecoCorrespondencia());
        dto.setNumeroCorrespondencia(entity.getNumeroCorrespondencia());
        dto.setComplementoCorrespondencia(entity.getComplementoCorrespondencia());
        dto.setBairroCorrespondencia(entity.getBairroCorrespondencia());
        dto.setCidadeUfCorrespondencia(entity.getCidadeUfCorrespondencia());
        dto.setUfCorrespondencia(entity.getUfCorrespondencia());
        dto.setTipoEnderecoCorrespondencia(entity.getTipoEnderecoCorrespondencia());
        return dto;
    }

    /**
     * Builds a new entity from this DTO. The entity's child lists are filled with addAll, so they
     * must already exist on a new CadastroImobiliario.
     */
    public CadastroImobiliario toEntity() {
        var cadastroImobiliario = new CadastroImobiliario();
        cadastroImobiliario.setId(getId());
        // The registration type is fixed to IMOBILIARIO whatever the DTO holds, and the segment
        // conversion below reads it back from the entity.
        cadastroImobiliario.setTipoCadastro(TipoCadastro.IMOBILIARIO);
        cadastroImobiliario.setCadastroGeral(getCadastroGeral());
        cadastroImobiliario.setCadastroGeralAnterior(getCadastroGeralAnterior());
        cadastroImobiliario.setTipoImovel(getTipoImovel());
        cadastroImobiliario.setTipoLote(getTipoLote());
        cadastroImobiliario.setSituacaoImobiliario(getSituacaoImobiliario());
        cadastroImobiliario.setQuadriculaLocalizacao(getQuadriculaLocalizacao());
        cadastroImobiliario.setDistritoLocalizacao(getDistritoLocalizacao());
        cadastroImobiliario.setSetorLocalizacao(getSetorLocalizacao());
        cadastroImobiliario.setQuadraLocalizacao(getQuadraLocalizacao());
        cadastroImobiliario.setLoteLocalizacao(getLoteLocalizacao());
        cadastroImobiliario.setUnidadeLocalizacao(getUnidadeLocalizacao());
        cadastroImobiliario.setInscricaoCadastral(getInscricaoCadastral());
        cadastroImobiliario.setInscricaoCadastralAnterior(getInscricaoCadastralAnterior());
        cadastroImobiliario.setMatricula(getMatricula());
        // Unlike the optional references handled below, logradouro is dereferenced directly, so
        // this call needs a DTO that carries one.
        cadastroImobiliario.setLogradouro(getLogradouro().toEntity());
        cadastroImobiliario.setFaceQuadra(getFaceQuadra());
        cadastroImobiliario.setDataMatricula(getDataMatricula());
        cadastroImobiliario.setCartorio(getCartorio());
        cadastroImobiliario.setLivro(getLivro());
        cadastroImobiliario.setFolha(getFolha());
        cadastroImobiliario.setQuadraFiscalizacao(getQuadraFiscalizacao());
        cadastroImobiliario.setLoteFiscalizacao(getLoteFiscalizacao());
        cadastroImobiliario.setComplementoLote(getComplementoLote());
        cadastroImobiliario.setNumero(getNumero());
        Optional.ofNullable(getLoteamento())
            .map(LoteamentoDTO::toEntity)
            .ifPresent(cadastroImobiliario::setLoteamento);
        Optional.ofNullable(getBairro())
            .map(BairroDTO::toEntity)
            .ifPresent(cadastroImobiliario::setBairro);
        // Parsing drops leading zeros, so "01310100" is stored as 1310100. A null or non-numeric
        // CEP throws NumberFormatException before the remaining fields are copied.
        cadastroImobiliario.setCep(Long.valueOf(getCep()));
        cadastroImobiliario.setComplemento(getComplemento());
        Optional.ofNullable(getCondominio())
            .map(CondominioDTO::toEntity)
            .ifPresent(cadastroImobiliario::setCondominio);
        cadastroImobiliario.getProprietarios().addAll(proprietarios.stream()
            .map(ProprietarioDTO::toEntity)
            .collect(Collectors.toList()));
        cadastroImobiliario.setAreaLote(getAreaLote());
        cadastroImobiliario.setAreaUtilLote(getAreaUtilLote());
        cadastroImobiliario.setAreaComum(getAreaComum());
        cadastroImobiliario.setAreaPrivativa(getAreaPrivativa());
        cadastroImobiliario.getProfundidades().addAll(profundidades);
        cadastroImobiliario.getTestadas().addAll(testadas.stream()
            .map(TestadaDTO::toEntity)
            .collect(Collectors.toList()));
        cadastroImobiliario.getTestadasGenericas().addAll(testadasGenericas.stream()
            .map(TestadaGenericaDTO::toEntity)
            .collect(Collectors.toList()));
        cadastroImobiliario.getAreasVerde().addAll(areasVerde);
        // Each registry entry receives the entity under construction, so the child can point back
        // to its parent.
        cadastroImobiliario.getSaneparMatriculas().addAll(convenioSaneparMatriculas.stream()
            .map(saneparMatricula -> saneparMatricula.toEntity(cadastroImobiliario))
            .collect(Collectors.toList()));
        // Segments get the forced IMOBILIARIO type and this DTO's cadastroGeral, so they share the
        // parent's number even if the DTO's segments carried another.
        cadastroImobiliario.getSegmentos().addAll(segmentos.stream()
            .map(segmento -> segmento.toEntity(cadastroImobiliario.getTipoCadastro(), getCadastroGeral()))
            .collect(Collectors.toList()));
        cadastroImobiliario.setAreaTotalConstruida(getAreaTotalConstruida());
        cadastroImobiliario.setAreaTotalInscricao(getAreaTotalInscricao());
        cadastroImobiliario.setAreaUnidadeConstruida(getAreaUnidadeConstruida());
        cadastroImobiliario.getObservacoes().addAll(observacoes.stream()
            .map(observacao -> observacao.toEntity(cadastroImobiliario))
            .collect(Collectors.toList()));
        // Reverses the grouping done by fromComRespostaAgrupada. Only the filled answers of each
        // group are copied into fresh RespostaTerreno objects, and the grouping itself is
        // discarded.
        getRespostasTerreno().forEach(grupoRespostasDTO -> {
            grupoRespostasDTO.getRespostasPreenchidas().forEach(resposta -> {
                cadastroImobiliario.getRespostaTerrenos().add(resposta.copyTo(new RespostaTerreno()));
            });
        });
        cadastroImobiliario.setTipoEnderecoCorrespondencia(getTipoEnderecoCorrespondencia());
        // For any other address type, including null, the correspondence fields stay unset on the
        // new entity even if the DTO carries values.
        if (TipoEnderecoCorrespondencia.OUTROS.equals(getTipoEnderecoCorrespondencia())) {
            cadastroImobiliario.setCepCorrespondencia(getCepCorrespondencia());
            cadastroImobiliario.setEnderecoCorrespondencia(getEnderecoCorrespondencia());
            cadastroImobiliario.setNumeroCorrespondencia(getNumeroCorrespondencia());
            cadastroImobiliario.setComplementoCorrespondencia(getComplementoCorrespondencia());
            cadastroImobiliario.setBairroCorrespondencia(getBairroCorrespondencia());
            cadastroImobiliario.setCidadeUfCorrespondencia(getCidadeUfCorrespondencia());
            cadastroImobiliario.setUfCorrespondencia(getUfCorrespondencia());
        }
        return cadastroImobiliario;
    }

    /**
     * Extends from with grouped dynamic answers for the terrain and for each segment. It must run
     * after from, because from supplies the DTO segments that receive the segment answers.
     */
    public static CadastroImobiliarioDTO fromComRespostaAgrupada(CadastroImobiliario entity) {
        CadastroImobiliarioDTO dto = CadastroImobiliarioDTO.from(entity);
        List<GrupoRespostasDTO> respostasTerrenoAgrupadas = GrupoRespostasDTO.agruparRespostasPorGrupoCampo(entity.getRespostaTerrenos());
        dto.setRespostasTerreno(respostasTerrenoAgrupadas);
        // Each entity segment is matched by id to its DTO counterpart. This depends on
        // SegmentoDTO.from carrying the id across, and a segment without a match aborts the call
        // with EloValidationException.
        entity.getSegmentos().forEach(segmento -> {
            final SegmentoDTO segmentoDTO = dto.getSegmentoById(segmento.getId());
            final List<GrupoRespostasDTO> respostasSegmentoAgrupadas = GrupoRespostasDTO.agruparRespostasPorGrupoCampo(segmento.getRespostasSegmento());
            segmentoDTO.setRespostasSegmento(respostasSegmentoAgrupadas);
        });
        return dto;
    }

    /**
     * Excluded from JSON mapping. The method does a linear scan that returns the first segment
     * with an equal id, so segments with a null id never match, and a null idSegmento throws
     * NullPointerException.
     */
    @JsonIgnore
    public SegmentoDTO getSegmentoById(Long idSegmento) {
        return segmentos.stream()
            .filter(segmento -> idSegmento.equals(segmento.getId()))
            .findFirst()
            .orElseThrow(() -> {
                // The message reports both ids with %d; a null cadastroGeral is printed as "null"
                // rather than causing a failure.
                var msg = String.format("Não foi possível encontrar segmento com id %d no cadastro %d", idSegmento, cadastroGeral);
                return new EloValidationException(msg);
            });
    }

}
