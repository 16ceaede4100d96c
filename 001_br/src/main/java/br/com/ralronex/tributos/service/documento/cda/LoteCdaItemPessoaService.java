package br.com.ralronex.tributos.service.documento.cda;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemPessoa;
import br.com.ralronex.tributos.domain.documento.cda.ValidacaoDadosContribuintesDTO;
import br.com.ralronex.tributos.repository.documento.cda.LoteCdaItemRepository;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Contributors (owners) of the items of a lote de CDA.
 */
@Service
@RequiredArgsConstructor
public class LoteCdaItemPessoaService extends CrudService<LoteCdaItemPessoa, Long> {

    private static final String MENSAGEM_SEM_PESSOA = "Contribuinte não informado";
    private static final String MENSAGEM_CNPJ_CPF_INVALIDO = "CPF/CNPJ inválido";

    private final LoteCdaItemRepository loteCdaItemRepository;

    /**
     * Checks again, against the current person data, every contributor of the lote (its CPF/CNPJ
     * may have been corrected since the simulation), stores the result on each row and returns the
     * messages of the ones still invalid.
     */
    @Transactional
    public ValidacaoDadosContribuintesDTO revalidarDadosContribuintes(Long idLote) {
        List<LoteCdaItemPessoa> pessoas = loteCdaItemRepository.findPessoasByLoteId(idLote);
        pessoas.forEach(itemPessoa -> {
            Pessoa pessoa = itemPessoa.getPessoa();
            if (Objects.isNull(pessoa)) {
                itemPessoa.setValido(Boolean.FALSE);
                itemPessoa.setMensagemInvalida(MENSAGEM_SEM_PESSOA);
            } else if (Boolean.TRUE.equals(pessoa.isValidCnpjCpf())) {
                itemPessoa.setValido(Boolean.TRUE);
                itemPessoa.setMensagemInvalida(null);
            } else {
                itemPessoa.setValido(Boolean.FALSE);
                itemPessoa.setMensagemInvalida(MENSAGEM_CNPJ_CPF_INVALIDO);
            }
            save(itemPessoa, null);
        });
        return ValidacaoDadosContribuintesDTO.of(pessoas);
    }
}
