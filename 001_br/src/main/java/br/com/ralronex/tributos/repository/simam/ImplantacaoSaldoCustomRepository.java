/*
 * Declares the balance-implantation reads: accounting data for an entidade and exercício, in
 * detailed and grouped forms, summary information on the last implantation, and parcela and
 * tributo detail driven by an ImplantacaoSaldoReceitaDTO filter. Every method also takes a
 * situação string alongside its other filters.
 */
package br.com.ralronex.tributos.repository.simam;

import br.com.ralronex.tributos.dto.ImplantacaoSaldoReceitaDTO;
import br.com.ralronex.tributos.dto.simam.ImplantacaoSaldoContabilidadeDTO;
import br.com.ralronex.tributos.dto.simam.ImplantacaoSaldoContabilidadeGroupedDTO;
import br.com.ralronex.tributos.dto.simam.ImplantacaoSaldoDebitoParcelaDTO;
import br.com.ralronex.tributos.dto.simam.ImplantacaoSaldoInformationDTO;
import br.com.ralronex.tributos.dto.simam.ImplantacaoSaldoTributosDTO;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Balance-implantation queries, implemented in ImplantacaoSaldoCustomRepositoryImpl.
 */
public interface ImplantacaoSaldoCustomRepository {

    List<ImplantacaoSaldoContabilidadeDTO> findDadosContabilidade(Long entidade, Long exercicio, String situacao);

    List<ImplantacaoSaldoContabilidadeGroupedDTO> findDadosContabilidadeGrouped(Long entidade, Long exercicio, String situacao);

    ImplantacaoSaldoInformationDTO getInformationFromLastImplantacaoSaldo(Long entidade, Long exercicio, String situacao);

    /**
     * The only paged method; the others return whole lists or a single DTO.
     */
    Page<ImplantacaoSaldoDebitoParcelaDTO> findDebitoParcelaTributos(ImplantacaoSaldoReceitaDTO dto, String situacao, Pageable pageable);

    List<ImplantacaoSaldoTributosDTO> findTributosDetalhados(ImplantacaoSaldoReceitaDTO dto, String situacao);
}
