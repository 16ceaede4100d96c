/*
 * Turns a DocumentoTipo entity into an editable form through of. That method copies the flags
 * directly, inverts inativo into ativo, reduces validade to its code, and copies or maps every
 * collection. The collections become new lists, so adding or removing elements in the DTO does not
 * touch the entity's collections, although the elements themselves are shared.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DocumentoTipo;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.protocolo.Assunto;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Configuração de um tipo de documento: flags de emissão, validade (código do
 * TipoValidadeDocumento), relatórios, tipos de cadastro, grupos, finalidades e assinaturas.
 * ativo é o contrário do inativo da entidade.
 */
@Data
public class DocumentoTipoDTO {

    private Long id;
    @NotBlank
    private String descricao;
    private Boolean ativo;
    private Boolean impressaoWeb;
    private Boolean porCadastroGeral;
    private Boolean exigeProcesso;
    private Boolean exigeProjeto;
    private Boolean possuiCabecalho;
    private Boolean possuiRodape;
    private Boolean possuiObservacao;
    private Boolean possuiHistorico;
    private Boolean armazenarComoPdf;
    private Boolean maisDeUmLayout;
    private Boolean verificaDebitoPendente;
    private Boolean verificaAssinaturaDigital;
    private Boolean geraDocumentoCentral;
    private Assunto assunto;
    private String validade;
    private Long validadeDia;
    private LocalDate validadeData;
    private Relatorio relatorio;
    /**
     * Default empty lists let a DTO from the no-arg constructor be used before of or the setters
     * fill it.
     */
    private List<Relatorio> relatorios = new ArrayList<>();
    private List<TipoCadastro> tiposCadastro = new ArrayList<>();
    private List<Long> gruposDocumento = new ArrayList<>();
    private List<DocumentoFinalidadeDTO> finalidades = new ArrayList<>();
    private List<DocumentoTipoAssinaturaDTO> assinaturas = new ArrayList<>();

    public static DocumentoTipoDTO of(DocumentoTipo documentoTipo) {
        DocumentoTipoDTO dto = new DocumentoTipoDTO();
        dto.setId(documentoTipo.getId());
        dto.setDescricao(documentoTipo.getDescricao());
        // Only an explicit TRUE counts as inactive: inativo null or false both give ativo true.
        dto.setAtivo(!Boolean.TRUE.equals(documentoTipo.getInativo()));
        dto.setImpressaoWeb(documentoTipo.getImpressaoWeb());
        dto.setPorCadastroGeral(documentoTipo.getPorCadastroGeral());
        dto.setExigeProcesso(documentoTipo.getExigeProcesso());
        dto.setExigeProjeto(documentoTipo.getExigeProjeto());
        dto.setPossuiCabecalho(documentoTipo.getPossuiCabecalho());
        dto.setPossuiRodape(documentoTipo.getPossuiRodape());
        dto.setPossuiObservacao(documentoTipo.getPossuiObservacao());
        dto.setPossuiHistorico(documentoTipo.getPossuiHistorico());
        dto.setArmazenarComoPdf(documentoTipo.getArmazenarComoPdf());
        dto.setMaisDeUmLayout(documentoTipo.getMaisDeUmLayout());
        dto.setVerificaDebitoPendente(documentoTipo.getVerificaDebitoPendente());
        dto.setVerificaAssinaturaDigital(documentoTipo.getVerificaAssinaturaDigital());
        dto.setGeraDocumentoCentral(documentoTipo.getGeraDocumentoCentral());
        dto.setAssunto(documentoTipo.getAssunto());
        // A null validade leaves the field null; otherwise only the code string from getValue is
        // kept.
        Optional.ofNullable(documentoTipo.getValidade()).ifPresent(validade -> dto.setValidade(validade.getValue()));
        // Widened to Long only when present, so a null day stays null.
        Optional.ofNullable(documentoTipo.getValidadeDia()).ifPresent(dia -> dto.setValidadeDia(dia.longValue()));
        dto.setValidadeData(documentoTipo.getValidadeData());
        dto.setRelatorio(documentoTipo.getRelatorio());
        // Copied into fresh ArrayLists; the entity's collections must be non-null or this throws.
        dto.setRelatorios(new ArrayList<>(documentoTipo.getRelatorios()));
        dto.setTiposCadastro(new ArrayList<>(documentoTipo.getTiposCadastro()));
        dto.setGruposDocumento(new ArrayList<>(documentoTipo.getGruposDocumento()));
        // Each finalidade is mapped and then sorted by descricao; Comparator.comparing throws on a
        // null descricao, so every finalidade needs one.
        dto.setFinalidades(documentoTipo.getFinalidades().stream()
                .map(DocumentoFinalidadeTributosDTO::from)
                .sorted(Comparator.comparing(DocumentoFinalidadeDTO::getDescricao))
                .collect(Collectors.toList()));
        // Signatures keep the iteration order of the entity's collection, with no sorting.
        dto.setAssinaturas(documentoTipo.getAssinaturas().stream()
                .map(DocumentoTipoAssinaturaDTO::from)
                .collect(Collectors.toList()));
        return dto;
    }
}
