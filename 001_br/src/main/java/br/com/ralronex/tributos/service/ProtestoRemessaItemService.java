/*
 * Creates, looks up and numbers the items of a protest remittance through
 * ProtestoRemessaItemRepository. create builds an unsaved item by copying identifiers from the
 * protest and its document, while saveAll persists a batch of them. findNextSequence supplies the
 * sequence for a new item within an entity, exercise and remittance, so it is meant to be called
 * before create.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.TipoVinculo;
import br.com.ralronex.tributos.domain.Vinculo;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessa;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessaItem;
import br.com.ralronex.tributos.repository.ProtestoRemessaItemRepository;
import br.com.ralronex.tributos.util.LongUtils;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ProtestoRemessaItemService extends CrudService<ProtestoRemessaItem, Long> {

  private final ProtestoRemessaItemRepository protestoRemessaItemRepository;

  public void saveAll(List<ProtestoRemessaItem> protestos) {
    protestoRemessaItemRepository.saveAll(protestos);
  }

  public List<ProtestoRemessaItem> findByProtestoRemessa(ProtestoRemessa protestoRemessa) {
    return protestoRemessaItemRepository.findByProtestoRemessa(protestoRemessa);
  }

  /**
   * Returns the item with the highest id for the protest, that is, the most recently stored one.
   */
  public Optional<ProtestoRemessaItem> findByProtesto(Protesto protesto) {
    return protestoRemessaItemRepository.findFirstByProtestoOrderByIdDesc(protesto);
  }

  /**
   * The next number is derived from the repository's last sequence for that entity, exercise and
   * remittance by passing it to LongUtils.incrementAndGet.
   */
  public Long findNextSequence(Long entidade, Long exercicio, Long remessa) {
    return LongUtils.incrementAndGet(
        protestoRemessaItemRepository.findLastSequence(entidade, exercicio, remessa));
  }

  /**
   * The item is only built, not saved; the caller persists it, for example through saveAll.
   */
  public ProtestoRemessaItem create(
      ProtestoRemessa protestoRemessa, Protesto protesto, Long sequencia) {

    var protestoRemessaItem = new ProtestoRemessaItem();
    protestoRemessaItem.setProtesto(protesto);
    protestoRemessaItem.setCodigoProtesto(protesto.getProtesto());
    protestoRemessaItem.setProtestoRemessa(protestoRemessa);
    protestoRemessaItem.setSequencia(sequencia);
    protestoRemessaItem.setExercicioDocumento(protesto.getDocumento().getExercicio());
    protestoRemessaItem.setTipoDocumento(protesto.getDocumento().getTipoDocumento());
    protestoRemessaItem.setDocumento(protesto.getDocumento().getDocumento());
    protestoRemessaItem.setCadastroGeral(protesto.getDocumento().getCodigoCadastroGeral());
    protestoRemessaItem.setTipoCadastro(protesto.getDocumento().getTipoCadastro().getValue());
    protestoRemessaItem.setPessoa(protesto.getDocumento().getPessoa().getId());
    protestoRemessaItem.setExercicioProtesto(protesto.getExercicio());

    // getProprietarioPrincipal yields an Optional, which flatMap unwraps; the link code ends up
    // null when the document has no principal owner, link or link type.
    Long codigoVinculo =
        Optional.ofNullable(protesto.getDocumento())
            .map(Documento::getCadastroGeral)
            .map(CadastroGeral::getProprietarioPrincipal)
            .flatMap(optional -> optional)
            .map(Proprietario::getVinculo)
            .map(Vinculo::getTipoVinculo)
            .map(TipoVinculo::getValue)
            .orElse(null);

    protestoRemessaItem.setVinculo(codigoVinculo);
    return protestoRemessaItem;
  }
}
