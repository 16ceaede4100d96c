/*
 * Maps a rural property record both ways. from() reads a CadastroRural into this DTO, turning
 * logradouro, bairro, owners, observations and matriculas into their DTOs. toEntity() builds a
 * fresh CadastroRural from the DTO. Child objects made in toEntity() receive that new entity, so
 * their links to the parent are set during the build. updateReferenciaRespostaRural() runs last,
 * once all answers have been added.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Distrito;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.Setor;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoCondicaoPessoaImovel;
import br.com.ralronex.tributos.domain.TipoOrigemInscricao;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaRural;
import br.com.ralronex.tributos.domain.rural.CadastroRural;
import br.com.ralronex.tributos.dto.cadastroimobiliario.ObservacaoDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.ProprietarioDTO;
import br.com.ralronex.tributos.dto.camposdinamicos.GrupoRespostasDTO;
import br.com.ralronex.tributos.dto.sanepar.SaneparMatriculaDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Cadastro de imóvel rural, convertido de e para CadastroRural.
 */
@Data
public class CadastroRuralDTO {

    /**
     * Copied unchanged in both directions, like cadastroGeral and cadastroGeralAnterior.
     */
    private Long id;
    /**
     * Read from the entity by from(). toEntity always writes RURAL.
     */
    private TipoCadastro tipoCadastro;
    private Long cadastroGeral;
    private Long cadastroGeralAnterior;
    /**
     * pessoa, cidade, distrito and setor are entities, not DTOs, and pass through both directions
     * as the same object references.
     */
    private Pessoa pessoa;
    private LogradouroDTO logradouro;
    private String numero;
    private String complemento;
    /**
     * Example: a stored CEP of 1310100 is shown as "01310100", and toEntity() turns that text back
     * into 1310100.
     */
    private String cep;
    private Cidade cidade;
    private BairroDTO bairro;
    /**
     * usuario, dataInclusao, dataAlteracao and exclusaoLogica are filled by from() but never
     * written by toEntity(), so changes to them do not reach the entity from here.
     */
    private String usuario;
    private LocalDate dataInclusao;
    private LocalDate dataAlteracao;
    private Boolean exclusaoLogica;

    private Long numeroImovelReceita;
    private String codigoIncra;
    private String nomePropriedade;
    /**
     * Area and value fields start at zero, but from() replaces them with the entity's values as
     * they are.
     */
    private BigDecimal areaTotal = BigDecimal.ZERO;
    private BigDecimal areaTotalConstruida = BigDecimal.ZERO;
    private BigDecimal areaArrendada = BigDecimal.ZERO;
    private BigDecimal areaCultivo = BigDecimal.ZERO;
    private BigDecimal areaPasto = BigDecimal.ZERO;
    private BigDecimal valorTerreno = BigDecimal.ZERO;
    private BigDecimal quantidadeAlqueires = BigDecimal.ZERO;
    private BigDecimal quantidadeHectares = BigDecimal.ZERO;
    private String lote;
    private String matricula;
    private Long oficio;
    private TipoOrigemInscricao origemInscricao;
    private TipoCondicaoPessoaImovel condicaoPessoaImovel;
    private Boolean resideImovel;
    private LocalDate dataAquisicao;
    private LocalDate data;
    private String endereco;
    @JsonIgnoreProperties("setores")
    private Distrito distrito;
    @JsonIgnoreProperties("quadras")
    private Setor setor;

    /**
     * Collections start empty so toEntity can stream them when JSON omits the field.
     */
    private List<ProprietarioDTO> proprietarios = new ArrayList<>();
    /**
     * from() fills this list newest first, and toEntity() adds its items to the entity in that
     * same order.
     */
    private List<ObservacaoDTO> observacoes = new ArrayList<>();
    private List<GrupoRespostasDTO> respostasRurais = new ArrayList<>();
    /**
     * Filled from getSaneparMatriculas() in from() and written back through each item's
     * toEntity(cadastroRural).
     */
    private List<SaneparMatriculaDTO> convenioSaneparMatriculas = new ArrayList<>();

    /**
     * respostasRurais is left empty; the service fills it with the grouped answers.
     */
    public static CadastroRuralDTO from(CadastroRural entity) {
        // The entity's proprietarios, observacoes and matricula collections are streamed directly,
        // so they must not be null.
        var dto = new CadastroRuralDTO();
        dto.setId(entity.getId());
        dto.setTipoCadastro(entity.getTipoCadastro());
        dto.setCadastroGeral(entity.getCadastroGeral());
        dto.setCadastroGeralAnterior(entity.getCadastroGeralAnterior());
        dto.setPessoa(entity.getPessoa());
        // Logradouro and bairro are converted only when present; BairroDTO.from also reads the
        // bairro's cidade, which must then be set.
        Optional.ofNullable(entity.getLogradouro()).ifPresent(logradouro -> dto.setLogradouro(LogradouroDTO.from(logradouro)));
        dto.setNumero(entity.getNumero());
        dto.setComplemento(entity.getComplemento());
        // The entity keeps the CEP as a number, so leading zeros are restored by padding to 8
        // digits.
        Optional.ofNullable(entity.getCep())
            .ifPresent(cep -> dto.setCep(StringUtils.leftPad(cep.toString(), 8, "0")));
        dto.setCidade(entity.getCidade());
        Optional.ofNullable(entity.getBairro()).map(BairroDTO::from).ifPresent(dto::setBairro);
        dto.setUsuario(entity.getUsuario());
        dto.setDataInclusao(entity.getDataInclusao());
        dto.setDataAlteracao(entity.getDataAlteracao());
        dto.setExclusaoLogica(entity.getExclusaoLogica());
        dto.setNumeroImovelReceita(entity.getNumeroImovelReceita());
        dto.setCodigoIncra(entity.getCodigoIncra());
        dto.setNomePropriedade(entity.getNomePropriedade());
        dto.setAreaTotal(entity.getAreaTotal());
        dto.setAreaTotalConstruida(entity.getAreaTotalConstruida());
        dto.setAreaArrendada(entity.getAreaArrendada());
        dto.setAreaCultivo(entity.getAreaCultivo());
        dto.setAreaPasto(entity.getAreaPasto());
        dto.setValorTerreno(entity.getValorTerreno());
        dto.setQuantidadeAlqueires(entity.getQuantidadeAlqueires());
        dto.setQuantidadeHectares(entity.getQuantidadeHectares());
        dto.setLote(entity.getLote());
        dto.setMatricula(entity.getMatricula());
        dto.setOficio(entity.getOficio());
        dto.setOrigemInscricao(entity.getOrigemInscricao());
        dto.setCondicaoPessoaImovel(entity.getCondicaoPessoaImovel());
        dto.setResideImovel(entity.getResideImovel());
        dto.setDataAquisicao(entity.getDataAquisicao());
        dto.setData(entity.getData());
        dto.setEndereco(entity.getEndereco());
        dto.setDistrito(entity.getDistrito());
        dto.setSetor(entity.getSetor());
        // proprietarios is replaced by a new list, while observacoes below is appended to the list
        // the field already holds.
        dto.setProprietarios(entity.getProprietarios()
            .stream()
            .map(ProprietarioDTO::from)
            .collect(Collectors.toList()));
        // Newest observation first.
        dto.getObservacoes().addAll(entity.getObservacoes()
            .stream()
            .map(ObservacaoDTO::from)
            .sorted(Comparator.comparing(ObservacaoDTO::getSequencia).reversed())
            .collect(Collectors.toList()));
        dto.setConvenioSaneparMatriculas(entity.getSaneparMatriculas()
            .stream()
            .map(SaneparMatriculaDTO::from)
            .collect(Collectors.toList()));
        return dto;
    }

    /**
     * Each call returns a new entity. The list fields of this DTO are streamed directly, so they
     * must not be null.
     */
    public CadastroRural toEntity() {
        var cadastroRural = new CadastroRural();
        cadastroRural.setId(getId());
        cadastroRural.setTipoCadastro(TipoCadastro.RURAL);
        cadastroRural.setCadastroGeral(getCadastroGeral());
        cadastroRural.setCadastroGeralAnterior(getCadastroGeralAnterior());
        cadastroRural.setPessoa(getPessoa());
        // A null logradouro or bairro leaves the entity's value unset instead of clearing it to a
        // new empty object.
        Optional.ofNullable(getLogradouro()).map(LogradouroDTO::toEntity).ifPresent(cadastroRural::setLogradouro);
        cadastroRural.setNumero(getNumero());
        cadastroRural.setComplemento(getComplemento());
        // A blank CEP is stored as no CEP; otherwise it must hold digits only.
        Optional.ofNullable(getCep())
            .filter(StringUtils::isNotBlank)
            .map(Long::valueOf)
            .ifPresent(cadastroRural::setCep);
        cadastroRural.setCidade(getCidade());
        Optional.ofNullable(getBairro()).map(BairroDTO::toEntity).ifPresent(cadastroRural::setBairro);
        // The rural-specific fields below are copied one to one, the reverse of from().
        cadastroRural.setNumeroImovelReceita(getNumeroImovelReceita());
        cadastroRural.setCodigoIncra(getCodigoIncra());
        cadastroRural.setNomePropriedade(getNomePropriedade());
        cadastroRural.setAreaTotal(getAreaTotal());
        cadastroRural.setAreaTotalConstruida(getAreaTotalConstruida());
        cadastroRural.setAreaArrendada(getAreaArrendada());
        cadastroRural.setAreaCultivo(getAreaCultivo());
        cadastroRural.setAreaPasto(getAreaPasto());
        cadastroRural.setValorTerreno(getValorTerreno());
        cadastroRural.setQuantidadeAlqueires(getQuantidadeAlqueires());
        cadastroRural.setQuantidadeHectares(getQuantidadeHectares());
        cadastroRural.setLote(getLote());
        cadastroRural.setMatricula(getMatricula());
        cadastroRural.setOficio(getOficio());
        cadastroRural.setOrigemInscricao(getOrigemInscricao());
        cadastroRural.setCondicaoPessoaImovel(getCondicaoPessoaImovel());
        cadastroRural.setResideImovel(getResideImovel());
        cadastroRural.setDataAquisicao(getDataAquisicao());
        cadastroRural.setData(getData());
        cadastroRural.setEndereco(getEndereco());
        cadastroRural.setDistrito(getDistrito());
        cadastroRural.setSetor(getSetor());
        // Children are added to the entity's own collections rather than replacing them.
        // Observations and matriculas receive cadastroRural so each child points at its parent,
        // while owners are converted without it.
        cadastroRural.getProprietarios().addAll(proprietarios.stream()
            .map(ProprietarioDTO::toEntity)
            .collect(Collectors.toList()));
        cadastroRural.getObservacoes().addAll(observacoes.stream()
            .map(observacao -> observacao.toEntity(cadastroRural))
            .collect(Collectors.toList()));
        cadastroRural.getSaneparMatriculas().addAll(convenioSaneparMatriculas.stream()
            .map(saneparMatricula -> saneparMatricula.toEntity(cadastroRural))
            .collect(Collectors.toList()));
        // Only each group's filled answers are copied, each into a new RespostaRural that points
        // back at this record.
        getRespostasRurais().forEach(grupoRespostasDTO -> grupoRespostasDTO.getRespostasPreenchidas()
            .forEach(resposta -> cadastroRural.getRespostasRurais().add(resposta.copyTo(new RespostaRural()))));
        // Runs after the answer list is complete, so it acts on every answer added above.
        cadastroRural.updateReferenciaRespostaRural();
        return cadastroRural;
    }
}
