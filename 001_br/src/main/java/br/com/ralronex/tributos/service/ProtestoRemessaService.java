/*
 * Creates protest remittance headers and counts them per date and type. createAndSave stamps a new
 * remittance with the entity and exercise from the current context and the logged-in user's name,
 * marks it as type R and saves it at once, so its id is available to the items built for it.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessa;
import br.com.ralronex.tributos.enums.SituacaoProtestoTipoRemessa;
import br.com.ralronex.tributos.repository.ProtestoRemessaRepository;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.time.LocalDate;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ProtestoRemessaService extends CrudService<ProtestoRemessa, Long> {

  private final ContextService contextService;
  private final ProtestoRemessaRepository protestoRemessaRepository;

  public ProtestoRemessa createAndSave() {
    Long exercicioAtual = contextService.getExercicioAtual();
    Long entidadePrincipal = contextService.getEntidadePrincipal();

    var protestoRemessa = new ProtestoRemessa();
    protestoRemessa.setEntidade(entidadePrincipal);
    protestoRemessa.setExercicio(exercicioAtual);
    protestoRemessa.setUsuario(SecurityUtils.getUserName());
    protestoRemessa.setTipoRemessa(SituacaoProtestoTipoRemessa.R);
    // The saved instance returned by the repository is what callers should use, rather than the
    // local object.
    return protestoRemessaRepository.save(protestoRemessa);
  }

  public Long getQtdRemessaPorData(LocalDate data, SituacaoProtestoTipoRemessa tipoRemessa) {
    return protestoRemessaRepository.getQtdRemessaPorData(data, tipoRemessa);
  }
}
