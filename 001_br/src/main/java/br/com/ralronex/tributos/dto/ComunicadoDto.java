/*
 * Flattens a Comunicado entity for listing. The composite id splits into entidade, exercicio and
 * idComunicado, the tipo de notificação and the batch job execution are reduced to their ids, and
 * the rest is copied as it is. from never fills jobParameters, so it stays null unless a caller
 * sets it afterwards.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.enums.OrigemComunicado;

import java.time.LocalDate;
import java.util.Optional;
import java.util.UUID;

import lombok.Data;

import org.springframework.batch.core.JobParameters;

/**
 * Comunicado como a tela o lista, com os parâmetros do job que gerou seus cadastros.
 */
@Data
public class ComunicadoDto {

    private Long entidade;
    private Long exercicio;
    private Long idComunicado;
    private Long comunicado;
    private String descricao;
    private OrigemComunicado origem;
    private Long tipoNotificacao;
    private LocalDate dataGeracao;
    private LocalDate dataValidade;
    private String usuario;
    private String filtroUtilizado;
    private Boolean enderecoValidado;
    private SituacaoComunicado situacao;
    private UUID idArquivoImpressao;
    private Long idJobComunicado;
    private JobParameters jobParameters;

    public static ComunicadoDto from(Comunicado comunicado) {
        ComunicadoDto dto = new ComunicadoDto();
        dto.setEntidade(comunicado.getId().getEntidade());
        dto.setExercicio(comunicado.getId().getExercicio());
        dto.setIdComunicado(comunicado.getId().getIdComunicado());
        dto.setComunicado(comunicado.getComunicado());
        dto.setDescricao(comunicado.getDescricao());
        dto.setOrigem(comunicado.getOrigem());
        // A null tipoNotificacao leaves the id null instead of failing.
        Optional.ofNullable(comunicado.getTipoNotificacao()).ifPresent(tipo -> dto.setTipoNotificacao(tipo.getId()));
        dto.setDataGeracao(comunicado.getDataGeracao());
        dto.setDataValidade(comunicado.getDataValidade());
        dto.setUsuario(comunicado.getUsuario());
        dto.setFiltroUtilizado(comunicado.getFiltroUtilizado());
        dto.setEnderecoValidado(comunicado.getEnderecoValidado());
        dto.setSituacao(comunicado.getSituacao());
        dto.setIdArquivoImpressao(comunicado.getIdArquivoImpressao());
        // Only the execution's id is kept; with no linked execution, idJobComunicado stays null.
        Optional.ofNullable(comunicado.getBatchJobExecutionComunicado())
                .ifPresent(execucao -> dto.setIdJobComunicado(execucao.getId()));
        return dto;
    }
}
