/*
 * Snapshot of a CadastroMobiliario in the shape used for cadastral changes. from() reads the
 * entity and reduces each related object to its id. CNAEs and fiscal regime periods become their
 * own DTOs, and both lists are built fresh from the entity's collections, in the order those
 * collections give.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Alteração cadastral parcial de uma empresa, localizada por tipo de cadastro e cadastro geral.
 * Relações vão por id; campos nulos e listas vazias mantêm o que o cadastro já tem.
 */
@Data
public class CadastroMobiliarioAlteracaoCadastralDTO {

    /**
     * from() stores the numeric value of the entity's type here, so that type must not be null.
     */
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long pessoaEmpresa;
    private Long pessoaMobiliario;
    private Long categoriaMobiliario;
    private Long classificacaoMobiliario;
    /**
     * Holds the id of another CadastroGeral, read via CadastroGeral::getId, not a person id.
     */
    private Long cmcResponsavel;
    private LocalDate dataAbertura;
    private LocalDate dataEncerramento;
    private LocalDate dataValidadeAlvara;
    private LocalDate dataUltimaFiscalizacao;
    private BigDecimal areaUtilizada;
    private BigDecimal areaConstruida;
    private Long exercicioAlvara;
    private Long numeroAlvara;
    private Long exercicioProcessoAbertura;
    private Long exercicioProcessoEncerramento;
    private String numeroRegistro;
    /**
     * Both lists start empty, so an instance that never sets them reads as empty rather than null.
     */
    private List<CadastroMobiliarioCnaeDTO> cnaes = new ArrayList<>();
    private List<RegimeFiscalPeriodoAlteracaoDTO> regimesFiscais = new ArrayList<>();

    public static CadastroMobiliarioAlteracaoCadastralDTO from(CadastroMobiliario cadastroMobiliario) {
        CadastroMobiliarioAlteracaoCadastralDTO dto = new CadastroMobiliarioAlteracaoCadastralDTO();
        dto.setTipoCadastro(cadastroMobiliario.getTipoCadastro().getValue());
        dto.setCadastroGeral(cadastroMobiliario.getCadastroGeral());
        // Each relation is optional. A null relation leaves its id field null, and a present one
        // keeps just its id.
        Optional.ofNullable(cadastroMobiliario.getPessoaEmpresa()).map(Pessoa::getId).ifPresent(dto::setPessoaEmpresa);
        Optional.ofNullable(cadastroMobiliario.getPessoaMobiliario()).ifPresent(pessoa -> dto.setPessoaMobiliario(pessoa.getId()));
        Optional.ofNullable(cadastroMobiliario.getCategoriaMobiliario()).ifPresent(categoria -> dto.setCategoriaMobiliario(categoria.getId()));
        Optional.ofNullable(cadastroMobiliario.getClassificacaoMobiliario()).ifPresent(classificacao -> dto.setClassificacaoMobiliario(classificacao.getId()));
        Optional.ofNullable(cadastroMobiliario.getCmcResponsavel()).map(CadastroGeral::getId).ifPresent(dto::setCmcResponsavel);
        dto.setDataAbertura(cadastroMobiliario.getDataAbertura());
        dto.setDataEncerramento(cadastroMobiliario.getDataEncerramento());
        dto.setDataValidadeAlvara(cadastroMobiliario.getDataValidadeAlvara());
        dto.setDataUltimaFiscalizacao(cadastroMobiliario.getDataUltimaFiscalizacao());
        dto.setAreaUtilizada(cadastroMobiliario.getAreaUtilizada());
        dto.setAreaConstruida(cadastroMobiliario.getAreaConstruida());
        dto.setExercicioAlvara(cadastroMobiliario.getExercicioAlvara());
        dto.setNumeroAlvara(cadastroMobiliario.getNumeroAlvara());
        dto.setExercicioProcessoAbertura(cadastroMobiliario.getExercicioProcessoAbertura());
        dto.setExercicioProcessoEncerramento(cadastroMobiliario.getExercicioProcessoEncerramento());
        dto.setNumeroRegistro(cadastroMobiliario.getNumeroRegistro());
        // getCadastroMobiliarioCnaes() and getRegimeFiscalPeriodo() are streamed directly, so both
        // must return a collection, not null. Each element goes through its own DTO's from(); for
        // CNAEs that keeps the CNAE's getId_2() value and the principal flag.
        dto.setCnaes(cadastroMobiliario.getCadastroMobiliarioCnaes().stream()
                .map(CadastroMobiliarioCnaeDTO::from)
                .collect(Collectors.toList()));
        dto.setRegimesFiscais(cadastroMobiliario.getRegimeFiscalPeriodo().stream()
                .map(RegimeFiscalPeriodoAlteracaoDTO::from)
                .collect(Collectors.toList()));
        return dto;
    }
}
