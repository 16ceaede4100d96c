package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.dto.LogradouroDTO;
import br.com.ralronex.tributos.repository.LogradouroRepository;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Logradouros das cidades.
 */
@Service
public class LogradouroService extends CrudService<Logradouro, Long> {

    private final LogradouroRepository logradouroRepository;

    public LogradouroService(LogradouroRepository logradouroRepository) {
        this.logradouroRepository = logradouroRepository;
    }

    /**
     * O logradouro da cidade pelo código informado (o código do logradouro na cidade) ou, sem
     * ele, pela descrição (sem diferenciar maiúsculas); não achando, cria o logradouro na cidade
     * com o código informado (ou o seguinte ao maior da cidade) quando há descrição, com o id do
     * Único informado (ou o seu próprio id, pelo qual o Único o acha), gravado de imediato. Sem
     * código e sem descrição, vazio.
     */
    @Transactional
    public Optional<Logradouro> buscaOuCriaLogradouro(LogradouroDTO logradouroDTO) {
        Long idCidade = logradouroDTO.getIdCidade();
        Optional<Logradouro> porCodigo = Optional.ofNullable(logradouroDTO.getId())
                .flatMap(codigo -> logradouroRepository.findByCidadeIdAndLogradouro(idCidade, codigo));
        if (porCodigo.isPresent()) {
            return porCodigo;
        }
        String descricao = StringUtils.trimToNull(logradouroDTO.getDescricao());
        if (Objects.isNull(descricao)) {
            return Optional.empty();
        }
        Optional<Logradouro> porDescricao = getEm().createQuery("select l from Logradouro l where l.cidade.id = :cidade "
                        + "and upper(l.descricao) = :descricao order by l.id", Logradouro.class)
                .setParameter("cidade", idCidade)
                .setParameter("descricao", descricao.toUpperCase())
                .setMaxResults(1)
                .getResultStream()
                .findFirst();
        if (porDescricao.isPresent()) {
            return porDescricao;
        }

        Logradouro logradouro = new Logradouro();
        logradouro.setCidade(getEm().getReference(Cidade.class, idCidade));
        logradouro.setLogradouro(Optional.ofNullable(logradouroDTO.getId()).orElseGet(() -> getProximoCodigo(idCidade)));
        logradouro.setDescricao(descricao);
        logradouro.setDataCriacao(LocalDate.now());
        logradouro.setUsuario(SecurityUtils.getUserAise());
        logradouro = getCrudRepository().save(logradouro);
        logradouro.setIdunico(Optional.ofNullable(logradouroDTO.getIdUnico()).orElse(logradouro.getId()));
        return Optional.of(getCrudRepository().saveAndFlush(logradouro));
    }

    private Long getProximoCodigo(Long idCidade) {
        Long maior = getEm().createQuery("select max(l.logradouro) from Logradouro l where l.cidade.id = :cidade", Long.class)
                .setParameter("cidade", idCidade)
                .getSingleResult();
        return Objects.isNull(maior) ? 1L : maior + 1L;
    }
}
