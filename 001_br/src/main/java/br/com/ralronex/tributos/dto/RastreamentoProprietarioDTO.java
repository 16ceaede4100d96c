package br.com.ralronex.tributos.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * DTO que representa um proprietário (pessoa vinculada) e os cadastros vinculados a ele.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = {"pessoa", "idCadastro"})
public class RastreamentoProprietarioDTO {

    private String nome;
    private Long pessoa;
    private String tipoPessoa;
    private String cpfCnpj;
    private String vinculoDescricao;
    private Boolean principal;
    // Hidden from JSON; the "cadastrosVinculados" property is written by
    // getSortedCadastrosVinculados instead, so the list is not serialized twice.
    @JsonIgnore
    private List<RastreamentoCadastroDTO> cadastrosVinculados;

    // Equality and hashCode use only pessoa and idCadastro, so one person linked to two cadastros
    // gives two unequal objects.
    @JsonIgnore
    private Long idCadastro;
    @JsonIgnore
    private Long tipoCadastro;
    @JsonIgnore
    private Long cadastroGeral;
    @JsonIgnore
    private String situacao;
    @JsonIgnore
    private String tipoLogradouro;
    @JsonIgnore
    private String logradouro;
    @JsonIgnore
    private String numero;
    @JsonIgnore
    private String bairro;
    @JsonIgnore
    private String cidade;
    @JsonIgnore
    private String unidadeFederacao;

    /**
     * Indica se algum dos cadastros vinculados ao proprietário gera certidão positiva de débitos.
     *
     * @return boolean true se algum cadastro vinculado gerar certidão positiva de débitos.
     */
    public Boolean getCertidaoPositivaDebitos() {
        // A null or empty list yields false, not null.
        if (Objects.isNull(cadastrosVinculados) || cadastrosVinculados.isEmpty()) {
            return false;
        }

        return cadastrosVinculados.stream().anyMatch(RastreamentoCadastroDTO::certidaoPositivaDebitoCadastro);
    }

    /**
     * Retorna a lista de cadastros vinculados ordenada por tipo de cadastro e cadastro geral.
     */
    @JsonProperty("cadastrosVinculados")
    public List<RastreamentoCadastroDTO> getSortedCadastrosVinculados() {
        if (Objects.nonNull(cadastrosVinculados)) {
            // Builds a new sorted list and leaves the stored order unchanged; a null tipoCadastro
            // or cadastroGeral makes the comparator throw NullPointerException.
            return cadastrosVinculados.stream()
                    .sorted(Comparator.comparing(RastreamentoCadastroDTO::getTipoCadastro)
                            .thenComparing(RastreamentoCadastroDTO::getCadastroGeral))
                    .collect(Collectors.toList());
        }

        // Null becomes an empty list, so the JSON always holds an array.
        return new ArrayList<>();
    }
}
