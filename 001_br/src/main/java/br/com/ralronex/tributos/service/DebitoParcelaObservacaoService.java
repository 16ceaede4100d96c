/*
 * Reads and stores notes attached to a debit parcel, whose key combines entity, exercise, register
 * type, general register, debt, subdebt and parcel. Saving fills in defaults for date, user and
 * sequence, then copies the DTO into a new DebitoParcelaObservacao and persists it.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.DebitoParcelaObservacao;
import br.com.ralronex.tributos.dto.DebitoParcelaObservacaoDTO;
import br.com.ralronex.tributos.repository.DebitoParcelaObservacaoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class DebitoParcelaObservacaoService {

    private final DebitoParcelaObservacaoRepository debitoParcelaObservacaoRepository;

    public DebitoParcelaObservacaoService(DebitoParcelaObservacaoRepository debitoParcelaObservacaoRepository) {
        this.debitoParcelaObservacaoRepository = debitoParcelaObservacaoRepository;
    }

    public List<DebitoParcelaObservacao> findByDebitoParcela(Long entidade, Long exercicio, Long tipoCadastro, Long cadastroGeral, Long divida, Long subdivida, Long parcela) {
        return this.debitoParcelaObservacaoRepository.findObservacoesParcelas(entidade, exercicio, tipoCadastro, cadastroGeral, divida, subdivida, parcela);
    }

    /**
     * The date defaults to today and the user to the current AISE user only when the DTO leaves
     * them null, so supplied values are kept.
     */
    public DebitoParcelaObservacao saveObservacaoParcela(DebitoParcelaObservacaoDTO observacaoDTO) {
        if (Objects.isNull(observacaoDTO.getDataInclusao())) {
            observacaoDTO.setDataInclusao(LocalDate.now());
        }

        if (Objects.isNull(observacaoDTO.getUsuario())) {
            observacaoDTO.setUsuario(SecurityUtils.getUserAise());
        }

        // Without a sequence, the next one is the highest stored for the same parcel key plus one:
        // if the last note has sequence 3, the new note gets 4. The DTO's id must be present,
        // since its fields are read here.
        if (Objects.isNull(observacaoDTO.getId().getSequencia())) {
            observacaoDTO.getId().setSequencia(debitoParcelaObservacaoRepository.findLastSequence(
                observacaoDTO.getId().getEntidade(),
                observacaoDTO.getId().getExercicio(),
                observacaoDTO.getId().getTipoCadastro(),
                observacaoDTO.getId().getCadastroGeral(),
                observacaoDTO.getId().getDivida(),
                observacaoDTO.getId().getSubDivida(),
                observacaoDTO.getId().getParcela()) + 1L);
        }

        // The DTO's id object is reused as the entity key, so the sequence set above is the one
        // that gets saved.
        DebitoParcelaObservacao observacao = new DebitoParcelaObservacao();
        observacao.setId(observacaoDTO.getId());
        observacao.setObservacao(observacaoDTO.getObservacao());
        observacao.setUsuario(observacaoDTO.getUsuario());
        observacao.setDataInclusao(observacaoDTO.getDataInclusao());

        return this.debitoParcelaObservacaoRepository.save(observacao);
    }
}
