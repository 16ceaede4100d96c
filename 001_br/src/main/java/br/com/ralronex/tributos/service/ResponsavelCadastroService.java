package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.repository.ProprietarioRepository;
import br.com.ralronex.tributos.repository.projections.CadastroGeralResponsavelProjection;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cadastros pelos quais uma pessoa responde como proprietária ou responsável.
 */
@Service
public class ResponsavelCadastroService {

    private final ProprietarioRepository proprietarioRepository;

    public ResponsavelCadastroService(ProprietarioRepository proprietarioRepository) {
        this.proprietarioRepository = proprietarioRepository;
    }

    /**
     * Os cadastros ativos em que a pessoa do CPF/CNPJ figura como responsável.
     */
    @Transactional(readOnly = true)
    public List<CadastroGeralResponsavelProjection> findResponsavelList(String cnpjCpf) {
        try (Stream<CadastroGeralResponsavelProjection> responsaveis = proprietarioRepository.findResponsavel(cnpjCpf)) {
            return responsaveis.collect(Collectors.toList());
        }
    }
}
