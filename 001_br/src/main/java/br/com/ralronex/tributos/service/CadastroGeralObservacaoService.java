/*
 * Builds, without persisting, a new observation for a general registration. Its composite key
 * combines the registration number, the type value and the next sequence for that pair, and the
 * date is set to today. The caller must save the returned entity.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.CadastroGeralObservacao;
import br.com.ralronex.tributos.domain.CadastroGeralObservacaoId;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.repository.CadastroGeralObservacaoRepository;

import java.time.LocalDate;

import org.springframework.stereotype.Service;

@Service
public class CadastroGeralObservacaoService
        extends CrudService<CadastroGeralObservacao, CadastroGeralObservacaoId> {

    private final CadastroGeralObservacaoRepository cadastroGeralObservacaoRepository;

    public CadastroGeralObservacaoService(CadastroGeralObservacaoRepository cadastroGeralObservacaoRepository) {
        this.cadastroGeralObservacaoRepository = cadastroGeralObservacaoRepository;
    }

    public CadastroGeralObservacao geraObservacao(CadastroGeral cadastroGeral, String texto, String usuario) {
        CadastroGeralObservacaoId cadastroGeralObservacaoId = CadastroGeralObservacaoId.builder()
                .cadastroGeral(cadastroGeral.getCadastroGeral())
                .tipoCadastro(cadastroGeral.getTipoCadastro().getValue())
                .sequencia(findLastSequencia(cadastroGeral.getTipoCadastro(), cadastroGeral.getCadastroGeral()))
                .build();
        CadastroGeralObservacao cadastroGeralObservacao = new CadastroGeralObservacao();
        cadastroGeralObservacao.setId(cadastroGeralObservacaoId);
        cadastroGeralObservacao.setData(LocalDate.now());
        cadastroGeralObservacao.setDescricao(texto);
        cadastroGeralObservacao.setUsuario(usuario);
        return cadastroGeralObservacao;
    }

    private Long findLastSequencia(TipoCadastro tipoCadastro, Long cadastroGeral) {
        // Next sequence is the repository's last value plus one; for example, a last sequence of 3
        // for that type and number yields 4.
        return cadastroGeralObservacaoRepository.findLastSequencia(tipoCadastro.getValue(), cadastroGeral) + 1;
    }
}
