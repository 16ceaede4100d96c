/*
 * Persists the link between one Pessoa and one LoteCdaItem, with a validity flag and a message
 * field for the invalid case. The static factory sets both ends of the link and takes the flag
 * from the person's CPF/CNPJ check, leaving the message null.
 */
package br.com.ralronex.tributos.domain.documento.cda;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.domain.Pessoa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "triblotecdaitempessoa")
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
@NoArgsConstructor
public class LoteCdaItemPessoa implements EloEntity<Long> {

  /**
   * Equality and hash code rest on this id alone, so an instance's hash code changes once the
   * sequence assigns its id.
   */
  @Id
  @EloSequence(sequenceName = "SLOTECDAITEMPESSOA", applyOnMerge = true)
  @EqualsAndHashCode.Include
  private Long id;

  @ManyToOne
  @JoinColumn(name = "IDPESSOA", nullable = false)
  @JsonIgnoreProperties({"enderecos", "bancos", "contatos"})
  private Pessoa pessoa;

  /**
   * Lazy, and left out of JSON and toString, so printing or serializing this row never loads the
   * parent item.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idlotecdaitem", referencedColumnName = "id", nullable = false)
  @JsonIgnore
  @MetaModelIgnore
  @ToString.Exclude
  private LoteCdaItem loteItem;

  /**
   * Defaults to false, but the factory always overwrites it with the person's check result.
   */
  private Boolean valido = Boolean.FALSE;

  private String mensagemInvalida;

  /**
   * pessoa must not be null, because isValidCnpjCpf is called on it directly.
   */
  public static LoteCdaItemPessoa of(Pessoa pessoa, LoteCdaItem loteCdaItem) {
    LoteCdaItemPessoa loteCdaItemPessoa = new LoteCdaItemPessoa();
    loteCdaItemPessoa.setLoteItem(loteCdaItem);
    loteCdaItemPessoa.setPessoa(pessoa);
    loteCdaItemPessoa.setValido(pessoa.isValidCnpjCpf());
    return loteCdaItemPessoa;
  }
}
