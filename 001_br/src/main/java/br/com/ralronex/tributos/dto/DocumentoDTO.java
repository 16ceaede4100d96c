/*
 * Carries a tax document between layers as a flat Lombok bean, filled from the Documento entity by
 * static factories. from(Documento) copies scalar fields and flattens the situation, person,
 * purpose, document type, report key and registry address, skipping any relation that is null.
 * fromWithDocumentoItemDividaAtivas runs the same mapping and adds debt items only for the
 * active-debt certificate type, while from(Documento, String) builds a slim copy carrying a print
 * URL. agruparDocumentosDividaAtivaPorParcela works on an already filled instance and reads
 * tipoCadastro and cadastroGeral, so those must be set before it is called.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoHistoricoSituacao;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, including the
 * nested lists.
 */
@Data
public class DocumentoDTO {

    private Long id;

    private Long idCadastro;
    
    private TipoCadastro tipoCadastro;

    private Long cadastroGeral;

    private BigDecimal valorVenalInformado;

    private String nomeRequerente;
    
    private String cpfRequerente;

    private TipoPessoa tipoPessoaRequerente;

    private Long exercicio;

    private Long tipoDocumento;

    private String descricaoTipoDocumento;

    private Long documento;

    private String url;

    private String codigoValidacao;

    private String usuario;

    private String cpfCnpj;

    private Boolean geraDocumentoCentral;

    private LocalDate dataEmissao;

    private LocalDate dataValidade;

    private String finalidade;

    private String subTipo;

    private String subTipoDescricao;

    private Long idProcesso;

    private Long exercicioProcesso;

    private String pessoaNome;

    private Long codigoPessoa;

    private String tipoPessoa;

    private String situacaoDescricao;

    private String tipoLogradouro;

    private Long logradouroId;

    private String logradouro;

    private String enderecoNumero;

    private Long bairroId;

    private String bairro;

    private Long cep;

    private String cidade;

    private String unidadeFederacao;

    private String complemento;

    private CadastroImobiliarioLocalizacaoDTO cadastroImobiliarioLocalizacaoDTO;

    /**
     * The three lists start empty, so a factory that never fills them hands back empty lists
     * instead of null.
     */
    private List<DocumentoPessoasDTO> documentoPessoasDTO = new ArrayList<>();

    private List<DocumentoDividaAtivaDTO> documentoDividaAtivaDTO = new ArrayList<>();

    private List<DocumentoItemPeticaoDTO> documentosItensPeticaoDTO = new ArrayList<>();

    private Boolean cancelado;

    private LocalDate dataCancelamento;

    private String usuarioCancelamento;

    private String observacaoCancelamento;
    
    /**
     * Holds the entity type DocumentoHistoricoSituacao directly rather than a DTO.
     */
    private List<DocumentoHistoricoSituacao> listaHistoricoSituacao;
    
    /**
     * modulo, tipoRelatorio and relatorio together form the report key and are set only when the
     * document type has a report.
     */
    private String modulo;
    private String tipoRelatorio;
    private Long relatorio;

    private String observacao;
    /**
     * Copied from the registry record, not from the document itself.
     */
    private Boolean exclusaoLogica;

    private EnvioPeticaoDTO envioPeticaoDTO;
    
    private Boolean enviadoProcuradoria;

    private UUID idLaudo;

    /**
     * For any other type, or a null tipoDocumento on the entity, the equals check is false and the
     * debt list stays empty.
     */
    public static DocumentoDTO fromWithDocumentoItemDividaAtivas(Documento documento) {
        final DocumentoDTO documentoDTO = from(documento);

        // Compares the entity's own tipoDocumento value with the enum code, not the id of the
        // documentoTipo relation that from() maps.
        if (TipoDocumentoEnum.CERTIDAO_DIVIDA_ATIVA.getCodigo().equals(documento.getTipoDocumento())) {
            documentoDTO.setDocumentoDividaAtivaDTO(
                    documento.getDocumentoItemDividaAtivas().stream()
                            .map(DocumentoDividaAtivaDTO::from)
                            .collect(Collectors.toList())
            );
        }

        return documentoDTO;

    }

    /**
     * Each nested relation is checked with Optional before it is read, so a document without
     * person, type or registry still maps; a null documento itself fails at the first getter.
     */
    public static DocumentoDTO from(Documento documento) {
        final DocumentoDTO documentoDTO = new DocumentoDTO();
        documentoDTO.setId(documento.getId());
        documentoDTO.setExercicio(documento.getExercicio());
        documentoDTO.setDocumento(documento.getDocumento());
        documentoDTO.setNomeRequerente(documento.getRequerente());
        documentoDTO.setCpfRequerente(documento.getCpfRequerente());
        documentoDTO.setTipoPessoaRequerente(documento.getTipoPessoaRequerente());
        documentoDTO.setCodigoValidacao(documento.getCodigoValidacao());
        documentoDTO.setUsuario(documento.getUsuario());
        documentoDTO.setCpfCnpj(documento.getCnpjCpf());
        documentoDTO.setDataEmissao(documento.getDataEmissao());
        documentoDTO.setDataValidade(documento.getDataValidade());
        documentoDTO.setSubTipo(documento.getSubTipo());
        documentoDTO.setIdProcesso(documento.getIdProcesso());
        documentoDTO.setExercicioProcesso(documento.getExercicioProcesso());
        documentoDTO.setCancelado(documento.getCancelado());
        documentoDTO.setDataCancelamento(documento.getDataCancelamento());
        documentoDTO.setUsuarioCancelamento(documento.getUsuarioCancelamento());
        documentoDTO.setObservacaoCancelamento(documento.getObservacaoCancelamento());
        documentoDTO.setListaHistoricoSituacao(documento.getDocumentoHistoricoSituacoes());
        documentoDTO.setObservacao(documento.getObservacao());

        Optional.ofNullable(documento.getSituacao()).ifPresent(sd -> {
            documentoDTO.setSituacaoDescricao(sd.getDescricao());
        });
        Optional.ofNullable(documento.getPessoa()).ifPresent(p -> {
            documentoDTO.setPessoaNome(p.getNome());
            documentoDTO.setCodigoPessoa(p.getId());
            // Stores the person type as its string value, whereas tipoPessoaRequerente keeps the
            // enum.
            documentoDTO.setTipoPessoa(Objects.nonNull(p.getTipoPessoa()) ? p.getTipoPessoa().getValue() : null);
        });
        Optional.ofNullable(documento.getDocumentoFinalidade()).ifPresent(finalidade -> {
            documentoDTO.setFinalidade(finalidade.getDescricao());
        });
        Optional.ofNullable(documento.getDocumentoTipo()).ifPresent(p -> {
            documentoDTO.setTipoDocumento(p.getId());
            documentoDTO.setDescricaoTipoDocumento(p.getDescricao());
            documentoDTO.setGeraDocumentoCentral(p.getGeraDocumentoCentral());
            // Only the report is null-checked; its id and nested parts are assumed present once it
            // exists.
            if (Objects.nonNull(p.getRelatorio())) {
            	documentoDTO.setModulo(p.getRelatorio().getId().getModulo());
            	documentoDTO.setTipoRelatorio(p.getRelatorio().getId().getTipoRelatorio().getTipo());
            	documentoDTO.setRelatorio(p.getRelatorio().getId().getRelatorio().longValue());
            }
        });
        Optional.ofNullable(documento.getCadastroGeral()).ifPresent(cg -> {
            documentoDTO.setIdCadastro(cg.getId());
            documentoDTO.setTipoCadastro(cg.getTipoCadastro());
            documentoDTO.setCadastroGeral(cg.getCadastroGeral());
            documentoDTO.setEnderecoNumero(cg.getNumero());
            documentoDTO.setCep(cg.getCep());
            documentoDTO.setComplemento(cg.getComplemento());
            // Reads the same registry object as cg through the entity again.
            Optional.ofNullable(documento.getCadastroGeral().getBairro()).ifPresent(b -> {
                documentoDTO.setBairroId(b.getId());
                documentoDTO.setBairro(b.getDescricao());
            });
            Optional.ofNullable(documento.getCadastroGeral().getLogradouro()).ifPresent(l -> {
                documentoDTO.setLogradouroId(l.getId());
                documentoDTO.setLogradouro(l.getDescricao());
            });
            Optional.ofNullable(documento.getCadastroGeral().getCidade()).ifPresent(c -> {
                documentoDTO.setCidade(c.getDescricao());
                documentoDTO.setUnidadeFederacao(c.getUnidadeFederacao());
            });

            documentoDTO.setExclusaoLogica(cg.getExclusaoLogica());

            // The street type can only be reached through a street, so it is looked up only when a
            // street exists.
            if (Objects.nonNull(documento.getCadastroGeral().getLogradouro())) {
                Optional.ofNullable(documento.getCadastroGeral().getLogradouro().getTipoLogradouro()).ifPresent(tipoLogradouro -> {
                    documentoDTO.setTipoLogradouro(tipoLogradouro.getDescricao());
                });
            }
        });

        // A null person collection leaves the default empty list in place.
        Optional.ofNullable(documento.getDocumentoPessoas()).ifPresent(docPessoas -> {
            documentoDTO.setDocumentoPessoasDTO(
                    docPessoas.stream().map(DocumentoPessoasDTO::from).collect(Collectors.toList())
            );
        });

        // Relies on tipoDocumento having been set by the document-type block above; moved before
        // it, the subtype description would never be copied.
        Optional.ofNullable(documentoDTO.getTipoDocumento()).ifPresent(tipoDocumento -> {
            documentoDTO.setSubTipoDescricao(documento.getSubTipoDescricao());
        });

        // A null flag leaves the field null rather than false.
        Optional.ofNullable(documento.getEnviadoProcuradoria()).ifPresent(enviadoProc -> {
            documentoDTO.setEnviadoProcuradoria(documento.getEnviadoProcuradoria());
        });

        return documentoDTO;
    }

    /**
     * Fills only id, registry number, logical-deletion flag, year, type id, document number,
     * validation code and the given print URL; every other field stays at its default.
     */
    public static DocumentoDTO from(Documento documento, String urlImpressao) {
        DocumentoDTO dto = new DocumentoDTO();
        dto.id = documento.getId();

        Optional.ofNullable(documento.getCadastroGeral()).ifPresent(cadastroGeral -> {
            dto.setCadastroGeral(cadastroGeral.getCadastroGeral());
            dto.setExclusaoLogica(cadastroGeral.getExclusaoLogica());
        });

        dto.exercicio = documento.getExercicio();
        Optional.ofNullable(documento.getDocumentoTipo()).ifPresent(tipoDocumento -> {
            dto.setTipoDocumento(tipoDocumento.getId());
        });

        dto.documento = documento.getDocumento();
        dto.codigoValidacao = documento.getCodigoValidacao();
        dto.url = urlImpressao;

        return dto;
    }

    /**
     * Groups the debt items by a DebitoParcelaId built from entidade, the item's year, debt,
     * subdebt and installment, plus this document's registry type and number, so grouping depends
     * on DebitoParcelaId equality. tipoCadastro must be non-null whenever the list has items,
     * because its value is read for every key.
     */
    public List<DocumentoDividaAtivaDTO> agruparDocumentosDividaAtivaPorParcela(Long entidade) {
        var documentosDividaAtivaAgrupadoPorParcela = this.getDocumentoDividaAtivaDTO().stream()
                .collect(Collectors.groupingBy(documentoDividaAtiva -> DebitoParcelaId.builder()
                        .entidade(entidade)
                        .exercicio(documentoDividaAtiva.getExercicioDebito())
                        .tipoCadastro(this.getTipoCadastro().getValue())
                        .cadastroGeral(this.getCadastroGeral())
                        .divida(documentoDividaAtiva.getDivida())
                        .subDivida(documentoDividaAtiva.getSubDivida())
                        .parcela(documentoDividaAtiva.getParcela())
                        .build(), Collectors.toList()));

        // Receives one merged item per installment key.
        var documentosDividaAtivaAgrupado = new ArrayList<DocumentoDividaAtivaDTO>();

        documentosDividaAtivaAgrupadoPorParcela.forEach((chave, cdaList) -> {
            // Reduction adds each later item's amounts into the first item of its group and
            // returns that same instance, so objects in documentoDividaAtivaDTO are changed in
            // place. Example: two items for installment 1 with valor 100 and 50 yield the first
            // item with valor 150, and only it reaches the result. A null amount on any item
            // raises an exception from add.
            var cda = cdaList.stream().reduce((acumulator, item) -> {
                acumulator.setValor(acumulator.getValor().add(item.getValor()));
                acumulator.setValorJuros(acumulator.getValorJuros().add(item.getValorJuros()));
                acumulator.setValorMulta(acumulator.getValorMulta().add(item.getValorMulta()));
                acumulator.setValorCorrecao(acumulator.getValorCorrecao().add(item.getValorCorrecao()));
                acumulator.setValorTotal(acumulator.getValorTotal().add(item.getValorTotal()));

                return acumulator;
            }).orElseThrow(() -> new EloValidationException("Erro ao agrupar parcelas"));

            documentosDividaAtivaAgrupado.add(cda);
        });

        // groupingBy gives no defined key order, so the merged items are sorted ascending by year,
        // debt, subdebt and installment; a null in any of these fields makes the comparison throw.
        var comparator = Comparator.comparing(DocumentoDividaAtivaDTO::getExercicioDebito)
                .thenComparing(DocumentoDividaAtivaDTO::getDivida)
                .thenComparing(DocumentoDividaAtivaDTO::getSubDivida)
                .thenComparing(DocumentoDividaAtivaDTO::getParcela);

        return documentosDividaAtivaAgrupado.stream().sorted(comparator).collect(Collectors.toList());
    }
    
}
