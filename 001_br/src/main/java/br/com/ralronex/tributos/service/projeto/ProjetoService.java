/*
 * Prepares Projeto entities for saving and turns them into response objects. The beforeSave
 * override gives a new project a composite key from the current context and hands it to
 * EloSequenceGenerator. It then links items, responsible persons and observations back to the
 * project, and numbers new responsible persons from the project's next sequence. The read methods
 * reuse the inherited RSQL and id lookups and convert the results to row or detail DTOs. They can
 * also build ISS integration responses from the project's key, ART, payment option, responsible
 * person and the address of its general register.
 */
package br.com.ralronex.tributos.service.projeto;

import br.com.ralronex.core.jpa.support.EloSequenceCache;
import br.com.ralronex.core.jpa.support.EloSequenceGenerator;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.projeto.Projeto;
import br.com.ralronex.tributos.domain.projeto.ProjetoPK;
import br.com.ralronex.tributos.domain.projeto.ProjetoResponsavelPK;
import br.com.ralronex.tributos.dto.EnderecoResumidoResponse;
import br.com.ralronex.tributos.dto.IntegracaoProjetoIssResponse;
import br.com.ralronex.tributos.dto.PessoaDTO;
import br.com.ralronex.tributos.dto.projeto.ProjetoDTO;
import br.com.ralronex.tributos.dto.projeto.ProjetoRowDTO;
import br.com.ralronex.tributos.repository.projeto.ProjetoRepository;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.exception.projeto.ProjetoNotFoundException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ProjetoService extends CrudService<Projeto, ProjetoPK> {
    private final ContextService contextService;
    private final EloSequenceCache eloSequenceCache;
    private final ProjetoRepository projetoRepository;

    @Override
    protected void beforeSave(Projeto projeto, Authentication authentication) {
        super.beforeSave(projeto, authentication);

        // Only a project without a key gets one. Entidade and exercicio come from the current
        // context and are set before attrNextValues runs. The responsible-person keys built below
        // copy entidade, exercicio and projeto from this key, so it has to be complete by then.
        if (Objects.isNull(projeto.getId())) {
            var projetoPK = new ProjetoPK();
            projetoPK.setEntidade(contextService.getEntidadePrincipal());
            projetoPK.setExercicio(contextService.getExercicioAtual());
            projeto.setId(projetoPK);

            EloSequenceGenerator.attrNextValues(projeto,
                    getEm().getEntityManagerFactory().unwrap(SessionFactoryImplementor.class),
                    eloSequenceCache);
        }

        // Back-references are set only where missing, so children already tied to a project keep
        // their link.
        projeto.getItens().forEach(item -> {
            if (Objects.isNull(item.getProjeto())) {
                item.setProjeto(projeto);
            }
        });
        // AtomicLong serves as a mutable counter inside the lambda. Only responsible persons
        // without an id take a number: if getNextSequenciaResponsavel returns 3 and two new ones
        // are present, they get sequences 3 and 4, and existing ones consume nothing.
        var sequencia = new AtomicLong(projeto.getNextSequenciaResponsavel());
        projeto.getResponsaveis().forEach(responsavel -> {
            if (Objects.isNull(responsavel.getId())) {
                var projetoResponsavelPK = new ProjetoResponsavelPK();
                projetoResponsavelPK.setEntidade(projeto.getId().getEntidade());
                projetoResponsavelPK.setExercicio(projeto.getId().getExercicio());
                projetoResponsavelPK.setProjeto(projeto.getId().getProjeto());
                projetoResponsavelPK.setSequencia(sequencia.getAndIncrement());
                responsavel.setId(projetoResponsavelPK);
                responsavel.setProjeto(projeto);
            }
        });
        projeto.getObservacoes().forEach(observacao -> {
            if (Objects.isNull(observacao.getProjeto())) {
                observacao.setProjeto(projeto);
            }
        });
    }

    /**
     * Page.map converts only the content, so the total count and paging data of the RSQL query are
     * kept.
     */
    public Page<ProjetoRowDTO> findByRsqlProjetoRowDTOS(String search, Pageable pageable) {
        Page<Projeto> projetos = findByRsql(search, pageable);
        return projetos.map(ProjetoRowDTO::from);
    }

    /**
     * A missing id raises ProjetoNotFoundException rather than yielding an empty result.
     */
    public ProjetoDTO findOneProjetoDTO(ProjetoPK id) {
        return findById(id)
                .map(ProjetoDTO::from)
                .orElseThrow(() -> new ProjetoNotFoundException(id));
    }

    public List<IntegracaoProjetoIssResponse> findProjetoIntegracao(Long idProcesso, Long exercicio) {
        List<Projeto> projetos = projetoRepository.findAllProjetosIntegradosByProcessoAndExercicio(idProcesso, exercicio);
        return projetos.stream().map(this::mapIntegracaoProjetoIssResponse).collect(Collectors.toList());
    }

    /**
     * Responsible person, general register and payment option are dereferenced without checks, so
     * each must be present on the project or a NullPointerException follows. Only the payment
     * option's code is sent.
     */
    public IntegracaoProjetoIssResponse mapIntegracaoProjetoIssResponse(Projeto projeto) {
        IntegracaoProjetoIssResponse response = new IntegracaoProjetoIssResponse();
        response.setResponsavel(setResponsavel(projeto));
        response.setEndereco(setEndereco(projeto));
        response.setArt(projeto.getArt());
        response.setExercicio(projeto.getId().getExercicio());
        response.setEntidade(projeto.getId().getEntidade());
        response.setProjeto(projeto.getId().getProjeto());
        response.setOpcaoPagamento(projeto.getOpcaoPagamento().getCodigo());
        return response;
    }

    /**
     * Copies only the name and CNPJ/CPF of the project's responsible person.
     */
    private PessoaDTO setResponsavel(Projeto projeto) {
        PessoaDTO responsavel = new PessoaDTO();
        responsavel.setNome(projeto.getResponsavel().getNome());
        responsavel.setCnpjCpf(projeto.getResponsavel().getCnpjCpf());
        return responsavel;
    }

    /**
     * CEP, number and complement are copied as they are. Neighbourhood, city (with its federation
     * unit) and street are optional and leave their fields unset when null. The street type is
     * read only when a street exists.
     */
    private EnderecoResumidoResponse setEndereco(Projeto projeto) {
        EnderecoResumidoResponse endereco = new EnderecoResumidoResponse();
        var cadastroGeral = projeto.getCadastroGeral();
        endereco.setCep(cadastroGeral.getCep());
        endereco.setNumero(cadastroGeral.getNumero());
        endereco.setComplemento(cadastroGeral.getComplemento());
        Optional.ofNullable(cadastroGeral.getBairro())
                .ifPresent(bairro -> endereco.setBairro(bairro.getDescricao()));
        Optional.ofNullable(cadastroGeral.getCidade())
                .ifPresent(cidade -> {
                    endereco.setCidade(cidade.getDescricao());
                    endereco.setUnidadeFederacao(cidade.getUnidadeFederacao());
                });
        Optional.ofNullable(cadastroGeral.getLogradouro())
                .ifPresent(logradouro -> {
                    endereco.setLogradouro(logradouro.getDescricao());
                    Optional.ofNullable(logradouro.getTipoLogradouro())
                            .ifPresent(tipo -> endereco.setTipoLogradouro(tipo.getDescricao()));
                });

        return endereco;
    }

}
