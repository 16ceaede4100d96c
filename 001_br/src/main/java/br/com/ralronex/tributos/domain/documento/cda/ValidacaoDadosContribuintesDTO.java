package br.com.ralronex.tributos.domain.documento.cda;

import br.com.ralronex.tributos.domain.Pessoa;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of revalidating the contributors (item persons) of a CDA lot: one message per person
 * whose data is invalid. The lot is valid when there is none.
 */
@Data
@NoArgsConstructor
public class ValidacaoDadosContribuintesDTO {

  private List<String> mensagensInvalidas = new ArrayList<>();

  /**
   * One message per person marked not valid: the person's name and document followed by the
   * row's mensagemInvalida, or by "CPF/CNPJ inválido" when the row has none.
   */
  public static ValidacaoDadosContribuintesDTO of(List<LoteCdaItemPessoa> pessoas) {
    final ValidacaoDadosContribuintesDTO dto = new ValidacaoDadosContribuintesDTO();
    dto.setMensagensInvalidas(pessoas.stream()
        .filter(itemPessoa -> !Boolean.TRUE.equals(itemPessoa.getValido()))
        .map(ValidacaoDadosContribuintesDTO::mensagem)
        .distinct()
        .collect(Collectors.toList()));
    return dto;
  }

  private static String mensagem(LoteCdaItemPessoa itemPessoa) {
    final Pessoa pessoa = itemPessoa.getPessoa();
    final String motivo = Objects.nonNull(itemPessoa.getMensagemInvalida())
        ? itemPessoa.getMensagemInvalida() : "CPF/CNPJ inválido";
    if (Objects.isNull(pessoa)) {
      return motivo;
    }
    return String.format("%s (%s): %s", pessoa.getNome(), pessoa.getCnpjCpf(), motivo);
  }

  @JsonProperty("valid")
  public boolean isValid() {
    return mensagensInvalidas.isEmpty();
  }

  @JsonProperty("invalidMessage")
  public String getInvalidMessage() {
    return String.join("; ", mensagensInvalidas);
  }
}
