/*
 * Lists the reversals recorded for one installment plan. Rows are read by plan id, converted to
 * row DTOs, and sorted by DTO id in descending order, so the highest id comes first; an unknown
 * plan gives an empty list.
 */
package br.com.ralronex.tributos.service.impl;

import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.tributos.domain.parcelamento.EstornoParcelamento;
import br.com.ralronex.tributos.dto.parcelamento.EstornoParcelamentoRowDTO;
import br.com.ralronex.tributos.repository.parcelamento.EstornoParcelamentoRepository;
import br.com.ralronex.tributos.service.EstornoParcelamentoService;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class EstornoParcelamentoServiceImpl extends ReadOnlyService<EstornoParcelamento, Long> implements EstornoParcelamentoService {

    private final EstornoParcelamentoRepository estornoParcelamentoRepository;

    public EstornoParcelamentoServiceImpl(EstornoParcelamentoRepository estornoParcelamentoRepository) {
        this.estornoParcelamentoRepository = estornoParcelamentoRepository;
    }

    @Override
    public List<EstornoParcelamentoRowDTO> findByIdParcelamento(Long idParcelamento) {
        // Sorting runs after conversion and compares the DTO ids by natural order, so with ids 3,
        // 7 and 5 the result is 7, 5, 3; a null id would make the comparator throw.
        return estornoParcelamentoRepository.findByIdParcelamento(idParcelamento)
            .stream()
            .map(EstornoParcelamento::toDto)
            .sorted(Comparator.comparing(EstornoParcelamentoRowDTO::getId).reversed())
            .collect(Collectors.toList());
    }
}
