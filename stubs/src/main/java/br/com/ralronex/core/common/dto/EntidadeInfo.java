// Stands in for the maker's framework (br.com.ralronex.core): what is known of an entity (municipality).
package br.com.ralronex.core.common.dto;

public class EntidadeInfo {

    private Long id;
    private String descricao;
    private Boolean principal;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public Boolean getPrincipal() {
        return principal;
    }

    public void setPrincipal(Boolean principal) {
        this.principal = principal;
    }
}
