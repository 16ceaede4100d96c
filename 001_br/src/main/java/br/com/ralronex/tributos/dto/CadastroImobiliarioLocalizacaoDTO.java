/*
 * Copies the location of a CadastroImobiliario into flat strings through from(). The related
 * objects (distrito, setor, quadra) are each reduced to one of their fields and guarded against
 * null. Lote, unidade and the fiscalização fields are plain values copied as they stand.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Distrito;
import br.com.ralronex.tributos.domain.Setor;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;

import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Localização de um imóvel (inscrição, distrito, setor, quadra, lote, unidade e a localização
 * de fiscalização), como a certidão de dívida ativa a mostra.
 */
@Data
@NoArgsConstructor
public class CadastroImobiliarioLocalizacaoDTO {

    private Long idCadastro;
    private Long cadastroGeral;
    private String inscricaoCadastral;
    /**
     * Holds the Distrito's id as returned by its getter, while distritoDescricao holds its text.
     */
    private String distrito;
    private String distritoDescricao;
    private String setor;
    private String quadra;
    private String lote;
    private String unidade;
    private String quadraFiscalizacao;
    private String loteFiscalizacao;
    private String complementoLote;
    private String matricula;

    public static CadastroImobiliarioLocalizacaoDTO from(CadastroImobiliario cadastro) {
        CadastroImobiliarioLocalizacaoDTO dto = new CadastroImobiliarioLocalizacaoDTO();
        dto.setIdCadastro(cadastro.getId());
        dto.setCadastroGeral(cadastro.getCadastroGeral());
        dto.setInscricaoCadastral(cadastro.getInscricaoCadastral());
        // The district is read twice, once for its id and once for its description; a null
        // district leaves both null.
        Optional.ofNullable(cadastro.getDistritoLocalizacao()).map(Distrito::getId).ifPresent(dto::setDistrito);
        Optional.ofNullable(cadastro.getDistritoLocalizacao()).map(Distrito::getDescricao).ifPresent(dto::setDistritoDescricao);
        Optional.ofNullable(cadastro.getSetorLocalizacao()).map(Setor::getSetor).ifPresent(dto::setSetor);
        // Keeps the Quadra object's own quadra value, not its id.
        Optional.ofNullable(cadastro.getQuadraLocalizacao()).ifPresent(quadra -> dto.setQuadra(quadra.getQuadra()));
        dto.setLote(cadastro.getLoteLocalizacao());
        dto.setUnidade(cadastro.getUnidadeLocalizacao());
        dto.setQuadraFiscalizacao(cadastro.getQuadraFiscalizacao());
        dto.setLoteFiscalizacao(cadastro.getLoteFiscalizacao());
        dto.setComplementoLote(cadastro.getComplementoLote());
        dto.setMatricula(cadastro.getMatricula());
        return dto;
    }
}
