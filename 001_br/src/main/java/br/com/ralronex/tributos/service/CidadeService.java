package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.dto.CidadeDTO;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cidades.
 */
@Service
public class CidadeService extends CrudService<Cidade, Long> {

    /**
     * A cidade do código informado ou, sem ela, a de mesma descrição e UF (sem diferenciar
     * maiúsculas); não achando, cria a cidade com o código informado (ou o seguinte ao maior
     * código) quando há descrição, com o id do Único informado (ou o próprio código, pelo qual o
     * Único a acha), gravada de imediato. Sem código e sem descrição, vazio.
     */
    @Transactional
    public Optional<Cidade> buscaOuCriaCidade(CidadeDTO cidadeDTO) {
        Optional<Cidade> porCodigo = Optional.ofNullable(cidadeDTO.getId()).flatMap(this::findById);
        if (porCodigo.isPresent()) {
            return porCodigo;
        }
        String descricao = StringUtils.trimToNull(cidadeDTO.getDescricao());
        if (Objects.isNull(descricao)) {
            return Optional.empty();
        }
        String uf = StringUtils.upperCase(StringUtils.trimToNull(cidadeDTO.getUf()));
        TypedQuery<Cidade> query = getEm().createQuery("select c from Cidade c where upper(c.descricao) = :descricao"
                + (Objects.isNull(uf) ? "" : " and upper(c.unidadeFederacao) = :uf") + " order by c.id", Cidade.class)
                .setParameter("descricao", descricao.toUpperCase());
        if (Objects.nonNull(uf)) {
            query.setParameter("uf", uf);
        }
        Optional<Cidade> porDescricao = query.setMaxResults(1).getResultStream().findFirst();
        if (porDescricao.isPresent()) {
            return porDescricao;
        }

        Cidade cidade = new Cidade();
        cidade.setId(Optional.ofNullable(cidadeDTO.getId()).orElseGet(this::getProximoCodigo));
        cidade.setDescricao(descricao);
        cidade.setUnidadeFederacao(uf);
        cidade.setCodigoIbge(cidadeDTO.getCodigoIbge());
        cidade.setIdUnico(Optional.ofNullable(cidadeDTO.getIdUnico()).orElse(cidade.getId()));
        cidade.setAtiva(Boolean.TRUE);
        cidade.setDataCriacao(LocalDate.now());
        cidade.setUsuario(SecurityUtils.getUserAise());
        return Optional.of(getCrudRepository().saveAndFlush(cidade));
    }

    private Long getProximoCodigo() {
        Long maior = getEm().createQuery("select max(c.id) from Cidade c", Long.class).getSingleResult();
        return Objects.isNull(maior) ? 1L : maior + 1L;
    }
}
