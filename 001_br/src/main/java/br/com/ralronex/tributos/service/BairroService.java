package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Bairro;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.dto.BairroDTO;
import br.com.ralronex.tributos.repository.BairroRepository;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bairros das cidades.
 */
@Service
public class BairroService extends CrudService<Bairro, Long> {

    private final BairroRepository bairroRepository;

    public BairroService(BairroRepository bairroRepository) {
        this.bairroRepository = bairroRepository;
    }

    /**
     * O bairro da cidade pelo código informado (o código do bairro na cidade) ou, sem ele, pela
     * descrição (sem diferenciar maiúsculas); não achando, cria o bairro na cidade com o código
     * informado (ou o seguinte ao maior da cidade) quando há descrição, com o id do Único
     * informado (ou o seu próprio id, pelo qual o Único o acha), gravado de imediato. Sem código e
     * sem descrição, vazio.
     */
    @Transactional
    public Optional<Bairro> buscaOuCriaBairro(BairroDTO bairroDTO) {
        Long idCidade = bairroDTO.getIdCidade();
        Optional<Bairro> porCodigo = Optional.ofNullable(bairroDTO.getId())
                .flatMap(codigo -> bairroRepository.findByCidadeIdAndBairro(idCidade, codigo));
        if (porCodigo.isPresent()) {
            return porCodigo;
        }
        String descricao = StringUtils.trimToNull(bairroDTO.getDescricao());
        if (Objects.isNull(descricao)) {
            return Optional.empty();
        }
        Optional<Bairro> porDescricao = getEm().createQuery("select b from bairro b where b.cidade.id = :cidade "
                        + "and upper(b.descricao) = :descricao order by b.id", Bairro.class)
                .setParameter("cidade", idCidade)
                .setParameter("descricao", descricao.toUpperCase())
                .setMaxResults(1)
                .getResultStream()
                .findFirst();
        if (porDescricao.isPresent()) {
            return porDescricao;
        }

        Bairro bairro = new Bairro();
        bairro.setCidade(getEm().getReference(Cidade.class, idCidade));
        bairro.setBairro(Optional.ofNullable(bairroDTO.getId()).orElseGet(() -> getProximoCodigo(idCidade)));
        bairro.setDescricao(descricao);
        bairro = getCrudRepository().save(bairro);
        bairro.setIdunico(Optional.ofNullable(bairroDTO.getIdUnico()).orElse(bairro.getId()));
        return Optional.of(getCrudRepository().saveAndFlush(bairro));
    }

    private Long getProximoCodigo(Long idCidade) {
        Long maior = getEm().createQuery("select max(b.bairro) from bairro b where b.cidade.id = :cidade", Long.class)
                .setParameter("cidade", idCidade)
                .getSingleResult();
        return Objects.isNull(maior) ? 1L : maior + 1L;
    }
}
