/*
 * Lists the document types a user may create for an entity, sorted by description. A type is kept
 * when it is active, marked to generate centrally and grants the user insert permission. It must
 * also either not be restricted by registration type or include the requested one.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DocumentoTipo;
import br.com.ralronex.tributos.domain.TipoCadastro;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DocumentoTipoRepository extends CrudRepository<DocumentoTipo, Long>, JpaSpecificationExecutor<DocumentoTipo> {

    /**
     * When a type's porCadastroGeral is false the tipoCadastro argument has no effect on it;
     * otherwise its tiposCadastro collection must contain that value.
     */
    @Query("   select tipo " +
            " from DocumentoTipo tipo inner join DocumentoTipoUsuario usuario " +
            "    on entidade = :entidade " +
            "   and tipo.id = usuario.id.tipoDocumento " +
            "   and usuario.id.usuario = :usuario" +
            " where tipo.inativo = false " +
            "   and usuario.inserir = true " +
            "   and tipo.geraDocumentoCentral = true " +
            "   and (tipo.porCadastroGeral = false " +
            "     or :tipoCadastro in elements(tipo.tiposCadastro))" +
            " order by tipo.descricao")
    List<DocumentoTipo> findPermitidos(@Param("entidade") Long entidade,
                                       @Param("usuario") String usuario,
                                       @Param("tipoCadastro") TipoCadastro tipoCadastro);

}
