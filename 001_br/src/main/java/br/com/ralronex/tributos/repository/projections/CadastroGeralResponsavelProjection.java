package br.com.ralronex.tributos.repository.projections;

/**
 * A cadastro for which a person answers, read from the aliases of
 * ProprietarioRepository.findResponsavel.
 */
public interface CadastroGeralResponsavelProjection {

    Long getCadastroGeral();

    Long getIdCadastroGeralIss();

    Long getPessoa();

    Long getTipoCadastro();

    /**
     * "PR" for an owner link.
     */
    String getTipoVinculo();
}
