package br.com.ralronex.tributos.domain.simam.validacoes;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.simam.SimAmConverters;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.ArrecadacaoCreditoValidacao;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.InscricaoDividaAtivaValidacao;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A SIM-AM import rule a record broke: the record (its id in its file), the file, the TCE error
 * code, the message and the day of the validation.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tceerrosimportacaosimam")
public class ErrosImportacaoSIMAM implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S_TCEERROSIMPORTACAOSIMAM")
    private Long id;

    private Long idRegistro;

    @Convert(converter = SimAmConverters.TipoRegistroSimAmConverter.class)
    private TipoRegistroSimAm identificadorArquivo;

    private Long codigoErro;

    @Column(length = 4000)
    private String mensagemErro;

    private LocalDate dataValidacao;

    /**
     * Error of a record of the given file, validated today.
     */
    public static ErrosImportacaoSIMAM from(Long idRegistro, String mensagemErro, Long codigoErro,
                                            TipoRegistroSimAm identificadorArquivo) {
        return ErrosImportacaoSIMAM.builder()
                .idRegistro(idRegistro)
                .identificadorArquivo(identificadorArquivo)
                .codigoErro(codigoErro)
                .mensagemErro(mensagemErro)
                .dataValidacao(LocalDate.now())
                .build();
    }

    /**
     * Error of a collection record (file ArrecadacaoCredito), validated today.
     */
    public static ErrosImportacaoSIMAM arrecadacao(ArrecadacaoCreditoValidacao arrecadacao, String mensagemErro,
                                                   Long codigoErro) {
        return from(arrecadacao.getIdTceArrTipoCredito(), mensagemErro, codigoErro,
                TipoRegistroSimAm.ARRECADACAO_TIPO_CREDITO);
    }

    /**
     * Error of an active-debt registration record (file InscricaoDividaAtiva), validated today.
     */
    public static ErrosImportacaoSIMAM inscricaoDividaAtiva(InscricaoDividaAtivaValidacao inscricao, String mensagemErro,
                                                            Long codigoErro) {
        return from(inscricao.getIdTceInscCreditoDa(), mensagemErro, codigoErro,
                TipoRegistroSimAm.INSCRICAO_DIVIDA_ATIVA);
    }
}
