/*
 * Turns a CadastroImobiliario and its terrain-bulletin answers into the nested shape Geomais
 * reads: a top record with the taxpayer and owners, and an imobiliario block with location, areas,
 * address, bulletin, segments and frontages. oxyFrom drives the whole conversion. It hands people
 * to PessoaGeomaisDTO, segments to SegmentoGeomaisDTO and frontages to TestadaGeomaisDTO, each of
 * which copies only scalar fields. The characteristics lists of segments and street sections start
 * empty and are not filled here, so whoever calls oxyFrom must add them afterwards.
 */
package br.com.ralronex.tributos.dto.integracaogeomais;

import br.com.ralronex.tributos.domain.Distrito;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.Setor;
import br.com.ralronex.tributos.domain.SetorQuadra;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSegmento;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioTestada;
import br.com.ralronex.tributos.dto.BairroDTO;
import br.com.ralronex.tributos.dto.LogradouroDTO;
import br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A real-estate cadastro as Geomais reads it: taxpayer, owners, location, areas, address, the
 * terrain bulletin, the segments with their characteristics and the frontages with the
 * characteristics of their street sections.
 */
@Data
@NoArgsConstructor
public class CadastroGeralGeomaisDTO {

    private Long id;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private PessoaGeomaisDTO pessoa;
    /**
     * Starts empty; oxyFrom replaces it with the owners that have a person.
     */
    private List<PessoaGeomaisDTO> proprietarios = new ArrayList<>();
    /**
     * Defaults to an empty block so a DTO from the no-arg constructor never holds a null
     * imobiliario; oxyFrom replaces it with a filled one.
     */
    private ImobiliarioGeomaisDTO imobiliario = new ImobiliarioGeomaisDTO();

    /**
     * The segment and frontage characteristics are filled afterwards by the service.
     */
    public static CadastroGeralGeomaisDTO oxyFrom(CadastroImobiliario cadastro, List<RespostaDTO> boletimTerreno) {
        CadastroGeralGeomaisDTO dto = new CadastroGeralGeomaisDTO();
        dto.setId(cadastro.getId());
        // Null when the cadastro has no type; otherwise the enum's stored value.
        dto.setTipoCadastro(Objects.nonNull(cadastro.getTipoCadastro()) ? cadastro.getTipoCadastro().getValue() : null);
        dto.setCadastroGeral(cadastro.getCadastroGeral());
        // With no taxpayer the setter is skipped and pessoa stays null.
        Optional.ofNullable(cadastro.getPessoa()).map(PessoaGeomaisDTO::from).ifPresent(dto::setPessoa);
        // Owners without a person are dropped, since PessoaGeomaisDTO.from reads the person's
        // fields. The owner, segment and frontage lists of the cadastro are streamed directly, so
        // none of them may be null.
        dto.setProprietarios(cadastro.getProprietarios().stream()
                .filter(proprietario -> Objects.nonNull(proprietario.getPessoa()))
                .map(PessoaGeomaisDTO::from)
                .collect(Collectors.toList()));

        // A fresh block is built and replaces the default one at the end.
        ImobiliarioGeomaisDTO imobiliario = new ImobiliarioGeomaisDTO();
        imobiliario.setInscricaoCadastral(cadastro.getInscricaoCadastral());
        // Each location part (distrito, setor, quadra) is null when the related entity is missing.
        imobiliario.setDistrito(Optional.ofNullable(cadastro.getDistritoLocalizacao()).map(Distrito::getDistrito).orElse(null));
        imobiliario.setSetor(Optional.ofNullable(cadastro.getSetorLocalizacao()).map(Setor::getSetor).orElse(null));
        imobiliario.setQuadra(Optional.ofNullable(cadastro.getQuadraLocalizacao()).map(SetorQuadra::getQuadra).orElse(null));
        imobiliario.setLote(cadastro.getLoteLocalizacao());
        imobiliario.setUnidade(cadastro.getUnidadeLocalizacao());
        imobiliario.setAreaLote(cadastro.getAreaLote());
        imobiliario.setAreaTotalConstruida(cadastro.getAreaTotalConstruida());
        imobiliario.setLogradouro(LogradouroDTO.from(cadastro.getLogradouro()));
        imobiliario.setNumero(cadastro.getNumero());
        imobiliario.setComplemento(cadastro.getComplemento());
        Optional.ofNullable(cadastro.getBairro()).map(BairroDTO::from).ifPresent(imobiliario::setBairro);
        // CEP is left-padded with zeros to eight characters: a stored 1310100 becomes "01310100".
        // A null CEP leaves cep null.
        Optional.ofNullable(cadastro.getCep()).map(cep -> StringUtils.leftPad(cep.toString(), 8, "0")).ifPresent(imobiliario::setCep);
        // Answers with a null resposta are skipped. boletimTerreno itself must not be null.
        imobiliario.setBoletim(boletimTerreno.stream()
                .filter(resposta -> Objects.nonNull(resposta.getResposta()))
                .map(resposta -> BoletimGeomaisDTO.from(resposta.getResposta()))
                .collect(Collectors.toList()));
        // Segments and frontages carry no characteristics yet.
        imobiliario.setSegmentos(cadastro.getSegmentos().stream().map(SegmentoGeomaisDTO::from).collect(Collectors.toList()));
        imobiliario.setTestadas(cadastro.getTestadas().stream().map(TestadaGeomaisDTO::from).collect(Collectors.toList()));
        dto.setImobiliario(imobiliario);
        return dto;
    }

    @Data
    @NoArgsConstructor
    public static class PessoaGeomaisDTO {
        /**
         * principal is set only by the Proprietario overload, so it stays null for the taxpayer.
         */
        private Long id;
        private String nome;
        private String cnpjCpf;
        private Boolean principal;

        /**
         * pessoa must be non-null, as its getters are called directly.
         */
        public static PessoaGeomaisDTO from(Pessoa pessoa) {
            PessoaGeomaisDTO dto = new PessoaGeomaisDTO();
            dto.setId(pessoa.getId());
            dto.setNome(pessoa.getNome());
            dto.setCnpjCpf(pessoa.getCnpjCpf());
            return dto;
        }

        /**
         * Reuses the Pessoa mapping and adds only the owner's principal flag.
         */
        public static PessoaGeomaisDTO from(Proprietario proprietario) {
            PessoaGeomaisDTO dto = from(proprietario.getPessoa());
            dto.setPrincipal(proprietario.getPrincipal());
            return dto;
        }
    }

    @Data
    @NoArgsConstructor
    public static class ImobiliarioGeomaisDTO {
        private String inscricaoCadastral;
        private String distrito;
        private String setor;
        private String quadra;
        private String lote;
        private String unidade;
        private BigDecimal areaLote;
        private BigDecimal areaTotalConstruida;
        private LogradouroDTO logradouro;
        private String numero;
        private String complemento;
        private BairroDTO bairro;
        private String cep;
        /**
         * All three lists start empty rather than null.
         */
        private List<BoletimGeomaisDTO> boletim = new ArrayList<>();
        private List<SegmentoGeomaisDTO> segmentos = new ArrayList<>();
        private List<TestadaGeomaisDTO> testadas = new ArrayList<>();
    }

    @Data
    @NoArgsConstructor
    public static class SegmentoGeomaisDTO {
        private Long id;
        private Long sequencia;
        private Long tipoSegmento;
        private BigDecimal areaConstruida;
        /**
         * Left empty by from; the characteristics are added after the conversion.
         */
        private List<BoletimGeomaisDTO> caracteristicas = new ArrayList<>();

        public static SegmentoGeomaisDTO from(CadastroImobiliarioSegmento segmento) {
            SegmentoGeomaisDTO dto = new SegmentoGeomaisDTO();
            dto.setId(segmento.getId());
            dto.setSequencia(segmento.getSequencia());
            dto.setTipoSegmento(segmento.getIdTipoSegmento());
            dto.setAreaConstruida(segmento.getAreaConstruida());
            return dto;
        }
    }

    @Data
    @NoArgsConstructor
    public static class TestadaGeomaisDTO {
        private Long id;
        private Boolean principal;
        private BigDecimal tamanho;
        private String numero;
        private Long secaoId;
        /**
         * Defaults to an empty section; from always replaces it.
         */
        private SecaoGeomaisDTO secao = new SecaoGeomaisDTO();

        public static TestadaGeomaisDTO from(CadastroImobiliarioTestada testada) {
            TestadaGeomaisDTO dto = new TestadaGeomaisDTO();
            dto.setId(testada.getId());
            dto.setPrincipal(testada.getPrincipal());
            dto.setTamanho(testada.getTamanhoTestada());
            dto.setNumero(testada.getNumero());
            // The frontage keeps the section id at top level as well as inside secao, so the id is
            // present even when the linked section entity is null.
            dto.setSecaoId(testada.getIdLogradouroTestada());
            SecaoGeomaisDTO secao = new SecaoGeomaisDTO();
            secao.setId(testada.getIdLogradouroTestada());
            // Street and block face are filled only when the frontage has a linked section;
            // otherwise both stay null while secao.id may still be set.
            Optional.ofNullable(testada.getLogradouroTestada()).ifPresent(logradouroTestada -> {
                secao.setLogradouro(LogradouroDTO.from(logradouroTestada.getLogradouro()));
                secao.setFaceQuadra(logradouroTestada.getFaceQuadra());
            });
            dto.setSecao(secao);
            return dto;
        }
    }

    /**
     * A street section (logradouro testada) of a frontage with its characteristics.
     */
    @Data
    @NoArgsConstructor
    public static class SecaoGeomaisDTO {
        private Long id;
        private LogradouroDTO logradouro;
        private String faceQuadra;
        /**
         * Stays empty after TestadaGeomaisDTO.from; filled later.
         */
        private List<BoletimGeomaisDTO> caracteristicas = new ArrayList<>();
    }
}
