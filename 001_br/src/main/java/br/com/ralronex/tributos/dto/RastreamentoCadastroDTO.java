/*
 * Groups owner records into one record per registration and classifies each record's debt
 * certificate from its debts. agruparPorCadastro builds the records. calculaSituacaoDebitos must
 * run on each record before getSituacaoDebitos, which reads the class with no null check. The
 * static getTipoCertidaoDebitos then reduces a set of records, plus the records linked to their
 * owners, to the single worst class.
 */
package br.com.ralronex.tributos.dto;

import static br.com.ralronex.tributos.domain.TipoCertidaoDebitos.NEGATIVA;
import static br.com.ralronex.tributos.domain.TipoCertidaoDebitos.POSITIVA;
import static br.com.ralronex.tributos.domain.TipoCertidaoDebitos.POSITIVA_EFEITO_NEGATIVA;
import static java.lang.Boolean.FALSE;

import br.com.ralronex.tributos.domain.TipoCertidaoDebitos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Equality and hash use only id, so a HashSet keeps at most one record per id.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class RastreamentoCadastroDTO {

    private Long idCadastro;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private Long id;

    private String situacao;

    private TipoCertidaoDebitos tipoCertidaoDebitos;

    private String tipoLogradouro;

    private String logradouro;

    private String numero;

    private String bairro;

    private String cidade;

    private String unidadeFederacao;

    /**
     * Debts and owners are kept out of JSON; owners are written instead through
     * getSortedProprietarios.
     */
    @JsonIgnore
    private List<RastreamentoDebitoDTO> debitos;

    @JsonIgnore
    private Set<RastreamentoProprietarioDTO> proprietarios;

    /**
     * Each group's identity, situation and address come from its first owner, so owners sharing an
     * id are taken to agree on them. Example: owners A(7), B(7), C(9) give two records, id 7 with
     * {A, B} and id 9 with {C}. Empty input gives an empty set, and a null getIdCadastro makes
     * groupingBy throw.
     */
    public static Set<RastreamentoCadastroDTO> agruparPorCadastro(List<RastreamentoProprietarioDTO> proprietarios) {
        Map<Long, List<RastreamentoProprietarioDTO>> proprietariosAgrupados = proprietarios.stream()
                .collect(Collectors.groupingBy(RastreamentoProprietarioDTO::getIdCadastro));

        Set<RastreamentoCadastroDTO> cadastros = new HashSet<>();
        proprietariosAgrupados.forEach((id, listProprietarios) -> {
            RastreamentoCadastroDTO cadastro = new RastreamentoCadastroDTO();
            cadastro.setId(id);
            cadastro.setIdCadastro(listProprietarios.get(0).getIdCadastro());
            cadastro.setTipoCadastro(listProprietarios.get(0).getTipoCadastro());
            cadastro.setCadastroGeral(listProprietarios.get(0).getCadastroGeral());
            cadastro.setSituacao(listProprietarios.get(0).getSituacao());
            // Owners that are equal under their own equals collapse into one entry here.
            cadastro.setProprietarios(listProprietarios.stream().collect(Collectors.toSet()));

            cadastro.setTipoLogradouro(listProprietarios.get(0).getTipoLogradouro());
            cadastro.setLogradouro(listProprietarios.get(0).getLogradouro());
            cadastro.setNumero(listProprietarios.get(0).getNumero());
            cadastro.setBairro(listProprietarios.get(0).getBairro());
            cadastro.setCidade(listProprietarios.get(0).getCidade());
            cadastro.setUnidadeFederacao(listProprietarios.get(0).getUnidadeFederacao());

            cadastros.add(cadastro);
        });

        return cadastros;
    }

    /**
     * A null or empty list gives false; otherwise true as soon as any debt's flag is true, and a
     * null flag would throw on unboxing.
     */
    public Boolean getRecursoAdministrativo() {
        if (Objects.isNull(debitos) || debitos.isEmpty()) {
            return FALSE;
        }
        return debitos.stream().anyMatch(RastreamentoDebitoDTO::getRecursoAdministrativo);
    }

    /**
     * Ranks POSITIVA over POSITIVA_EFEITO_NEGATIVA over NEGATIVA across the given records and
     * their owners' linked records, and null classes match nothing. Example: given records all
     * NEGATIVA with one linked POSITIVA_EFEITO_NEGATIVA returns POSITIVA_EFEITO_NEGATIVA. An empty
     * set returns NEGATIVA.
     */
    public static TipoCertidaoDebitos getTipoCertidaoDebitos(Set<RastreamentoCadastroDTO> cadastros) {
        // tipos de certidão dos cadastros vinculados aos proprietários
        Set<TipoCertidaoDebitos> tiposCertidaoCadastrosVinculados = cadastros.stream()
                .filter(op -> Objects.nonNull(op.getProprietarios()))
                .map(RastreamentoCadastroDTO::getProprietarios)
                .flatMap(Collection::stream)
                .filter(op -> Objects.nonNull(op.getCadastrosVinculados()))
                .map(RastreamentoProprietarioDTO::getCadastrosVinculados)
                .flatMap(Collection::stream)
                .map(RastreamentoCadastroDTO::getTipoCertidaoDebitos)
                .collect(Collectors.toSet());

        // POSITIVA is tested first so it wins over any positive-with-negative-effect class.
        if (cadastros.stream().map(RastreamentoCadastroDTO::getTipoCertidaoDebitos).anyMatch(POSITIVA::equals) ||
            tiposCertidaoCadastrosVinculados.stream().anyMatch(POSITIVA::equals)) {
            return POSITIVA;
        }

        if (cadastros.stream().map(RastreamentoCadastroDTO::getTipoCertidaoDebitos).anyMatch(POSITIVA_EFEITO_NEGATIVA::equals) ||
            tiposCertidaoCadastrosVinculados.stream().anyMatch(POSITIVA_EFEITO_NEGATIVA::equals)) {
            return POSITIVA_EFEITO_NEGATIVA;
        }

        return NEGATIVA;
    }

    /**
     * Both flags are unboxed, so a null flag throws once its branch reads it. Only debts with a
     * value above zero count, and a null valor throws in compareTo.
     */
    public void calculaSituacaoDebitos(Boolean parametroCertidaoNegativaSemContrato, Boolean parametroConsideraContencioso) {
        if (Objects.nonNull(this.debitos)) {
            Boolean hasValorVencido = this.debitos.stream().anyMatch(debito -> debito.getVencido() && BigDecimal.ZERO.compareTo(debito.getValor()) < 0);

            // getAVencer is also true when the due date is null, so such a positive debt counts as
            // upcoming.
            Boolean hasValorAVencer = this.debitos.stream().anyMatch(debito -> debito.getAVencer() && BigDecimal.ZERO.compareTo(debito.getValor()) < 0);

            Boolean existeParcelamento = this.debitos.stream().anyMatch(RastreamentoDebitoDTO::existeParcelamento);

            // allMatch is true on an empty stream, but the result is only read when an overdue
            // positive debt exists.
            Boolean todosDebitosVencidosTemContencioso = this.debitos.stream().filter(debito -> debito.getVencido() && BigDecimal.ZERO.compareTo(debito.getValor()) < 0)
                    .map(RastreamentoDebitoDTO::getIdContencioso)
                    .allMatch(Objects::nonNull);

            if (hasValorVencido) {
                this.tipoCertidaoDebitos = POSITIVA;
                // Example: two overdue debts, both with idContencioso, and the litigation flag
                // true give POSITIVA_EFEITO_NEGATIVA; if one lacks idContencioso the result stays
                // POSITIVA.
                if (parametroConsideraContencioso && todosDebitosVencidosTemContencioso) {
                    this.tipoCertidaoDebitos = POSITIVA_EFEITO_NEGATIVA;
                }
            } else if (hasValorAVencer && (!parametroCertidaoNegativaSemContrato || existeParcelamento)) {
                // Reached when the no-contract flag is off, or when it is on and any debt,
                // upcoming or not, is in installments.
                this.tipoCertidaoDebitos = POSITIVA_EFEITO_NEGATIVA;
            } else {
                this.tipoCertidaoDebitos = NEGATIVA;
            }
        } else {
            // A null list gives NEGATIVA; an empty list reaches the same result through the else
            // above.
            this.tipoCertidaoDebitos = NEGATIVA;
        }
    }

    /**
     * True when any owner reports a positive certificate; a null owner set gives false.
     */
    public Boolean certidaoPositivaDebitoCadastrosVinculados() {
        return Objects.nonNull(this.proprietarios) && this.proprietarios.stream().anyMatch(RastreamentoProprietarioDTO::getCertidaoPositivaDebitos);
    }

    public Boolean getCertidaoPositivaDebito() {
        return certidaoPositivaDebitoCadastro() || certidaoPositivaDebitoCadastrosVinculados();
    }

    /**
     * A class never calculated (null) counts as not positive.
     */
    public Boolean certidaoPositivaDebitoCadastro() {
        return Objects.nonNull(this.tipoCertidaoDebitos) && !NEGATIVA.equals(this.tipoCertidaoDebitos);
    }

    /**
     * Returns a new list sorted by getCpfCnpj, or an empty list when owners are null; a null
     * getCpfCnpj value throws in the comparator.
     */
    @JsonProperty("proprietarios")
    public List<RastreamentoProprietarioDTO> getSortedProprietarios() {
        if (Objects.nonNull(this.proprietarios)) {
            return this.proprietarios.stream().sorted(Comparator.comparing(RastreamentoProprietarioDTO::getCpfCnpj)).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Throws NullPointerException when the class has not been calculated yet.
     */
    public String getSituacaoDebitos() {
        return this.tipoCertidaoDebitos.getSituacaoDebito();
    }
}
