package br.com.ralronex.tributos.dto.dividaativa;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Last counters used in a book of the active debt: registration sequence, page and position in
 * the page; a new registration continues from them.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LivroExistenteSequenciadoresDTO {
    private Long lastSequencia;
    private Long lastNumeroInscricao;
    private Long lastNumeroFolha;
    private Long lastSequenciaFolha;

    /**
     * Counters of a book without registrations are given as (sequência, folha, sequência na
     * folha); the inscription number follows the sequence.
     */
    public static LivroExistenteSequenciadoresDTO of(long lastSequencia, long lastNumeroFolha, long lastSequenciaFolha) {
        return new LivroExistenteSequenciadoresDTO(lastSequencia, lastSequencia, lastNumeroFolha, lastSequenciaFolha);
    }
}
