/*
 * Reads a taxpayer's properties and open debts for the mobile app through the repository, using
 * the context service for today's date, the principal entidade and the current exercício. The two
 * list methods that query open debts merge equal rows from the repository into a single entry,
 * keeping the order in which entries first appear. The lookup by type and code turns an empty
 * result into a validation error. The remaining methods return repository results unchanged.
 */
package br.com.ralronex.tributos.service.mobile;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.dto.mobile.PropriedadeMobileDTO;
import br.com.ralronex.tributos.dto.mobile.TipoCadastroMobileDTO;
import br.com.ralronex.tributos.repository.mobile.PropriedadeMobileRepository;
import br.com.ralronex.tributos.service.ContextService;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * The taxpayer's properties (cadastros) and their open debts, as the mobile app shows them.
 */
@Service
public class PropriedadeMobileService {

    /**
     * Injected through the constructor; it runs every query of this class.
     */
    private final PropriedadeMobileRepository propriedadeMobileRepository;
    /**
     * Source of today's date, the principal entidade and the current exercício.
     */
    private final ContextService contextService;

    public PropriedadeMobileService(PropriedadeMobileRepository propriedadeMobileRepository, ContextService contextService) {
        this.propriedadeMobileRepository = propriedadeMobileRepository;
        this.contextService = contextService;
    }

    /**
     * For each CPF/CNPJ, the properties with debt parcels falling due exactly diasAVencer days from
     * today, each property listed once with all those debts and parcels.
     */
    public List<PropriedadeMobileDTO> findPropriedadesByListCpfCnpjAndDataVencimento(List<String> inscricoes, Integer diasAVencer) {
        // A null diasAVencer counts as zero, meaning today. For example, with today 10 March and
        // diasAVencer 5, parcels due on 15 March are sought.
        Date vencimento = Date.valueOf(contextService.getDataAtual().plusDays(Objects.isNull(diasAVencer) ? 0L : diasAVencer));
        // Shared across all CPF/CNPJ values, so a property returned for two of them is merged into
        // a single entry.
        List<PropriedadeMobileDTO> propriedades = new ArrayList<>();
        inscricoes.forEach(cpfCnpj -> propriedadeMobileRepository
                .findPropriedadesDebitoEmAbertoByCpfCnpjAndDataVencimento(cpfCnpj, vencimento)
                .forEach(linha -> {
                    // The match uses the DTO's equals. A matching row adds its debts to the entry
                    // found first, and any other row is kept as a new entry. Each row is compared
                    // against the whole list.
                    int index = propriedades.indexOf(linha);
                    if (index >= 0) {
                        propriedades.get(index).addAllDebitoMobileDTO(linha.getDebitos());
                    } else {
                        propriedades.add(linha);
                    }
                }));
        // Order follows the first appearance of each property, in the order the inscricoes are
        // given.
        return propriedades;
    }

    /**
     * The properties of the CPF/CNPJ with debts open as of today, in the current exercício of the
     * principal entidade.
     */
    public List<PropriedadeMobileDTO> findPropriedades(String cpfCnpj) {
        List<PropriedadeMobileDTO> propriedades = new ArrayList<>();
        propriedadeMobileRepository.findPropriedadesDebitoEmAberto(cpfCnpj, contextService.getEntidadePrincipal(),
                        contextService.getExercicioAtual(), contextService.getDataAtual())
                .forEach(propriedade -> {
                    // Later duplicates add nothing except the possuiCotaUnica flag. Their other
                    // fields are dropped.
                    int index = propriedades.indexOf(propriedade);
                    if (index < 0) {
                        propriedades.add(propriedade);
                    } else if (Boolean.TRUE.equals(propriedade.getPossuiCotaUnica())) {
                        propriedades.get(index).setPossuiCotaUnica(Boolean.TRUE);
                    }
                });
        return propriedades;
    }

    /**
     * An empty result from the repository becomes a validation error that names the cadastro and
     * its type.
     */
    public PropriedadeMobileDTO findPropriedadeByTipoAndCodigo(Integer tipoCadastro, Long cadastroGeral) {
        try {
            return propriedadeMobileRepository.findPropriedadeByTipoAndCodigo(tipoCadastro, cadastroGeral);
        } catch (EmptyResultDataAccessException e) {
            throw new EloValidationException(String.format("Cadastro %d do tipo %d não encontrado.", cadastroGeral, tipoCadastro));
        }
    }

    public List<TipoCadastroMobileDTO> findTipoCadastroByCpfCnpj(String cpfCnpj) {
        return propriedadeMobileRepository.findTipoCadastroByCpfCnpj(cpfCnpj);
    }

    public List<PropriedadeMobileDTO> findPropriedadesByCpfCnpjAndTipoCadastro(String cpfCnpj, Long tipoCadastro) {
        return propriedadeMobileRepository.findPropriedadesByCpfCnpjAndTipoCadastro(cpfCnpj, tipoCadastro);
    }

    public List<PropriedadeMobileDTO> findPropriedadesByCpfCnpj(String cpfCnpj) {
        return propriedadeMobileRepository.findPropriedadesByCpfCnpj(cpfCnpj);
    }

    /**
     * The search Optional and the paging are passed to the repository as they are.
     */
    public Page<PropriedadeMobileDTO> findPropriedadesByCpfCnpjAndTipoAndCodigo(String cpfCnpj, Optional<String> search, Pageable pageable) {
        return propriedadeMobileRepository.findPropriedadesByCpfCnpjAndTipoAndCodigo(cpfCnpj, search, pageable);
    }
}
