/*
 * Pulls the convenio code and bank code from the header line of a payment return file, using fixed
 * character positions chosen by the file layout type. The static factory switches on the type, and
 * each handled case either slices those codes out of the line or uses a fixed bank constant. Types
 * it cannot handle end in an EloValidationException. The entidade, convenio, banco and
 * contaBancaria fields are not set here.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.utils.NumberUtils;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.TipoArquivoRetornoPagamento;

import lombok.Data;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class ConvenioArquivoRetornoDTO {
    private Long entidade;
    private Long convenio;
    private Long banco;
    private String convenioArquivo;
    private Long bancoArquivo;
    private Long contaBancaria;
    private TipoArquivoRetornoPagamento tipoArquivoRetornoPagamento;

    public static ConvenioArquivoRetornoDTO from(TipoArquivoRetornoPagamento tipoArquivoRetorno, String primeiraLinha) {
        ConvenioArquivoRetornoDTO convenioArquivoRetornoDTO = new ConvenioArquivoRetornoDTO();
        convenioArquivoRetornoDTO.setTipoArquivoRetornoPagamento(tipoArquivoRetorno);

        // StringUtils.substring takes a zero-based start and an exclusive end, and clamps both to
        // the line length. A short line therefore gives a shorter or empty slice rather than an
        // exception, and a null line gives null.
        switch (tipoArquivoRetorno) {
            case FEBRABAN  -> {
                // In FEBRABAN the convenio is the 20 characters at indexes 2–21, and the bank code
                // is the three characters at indexes 42–44.
                convenioArquivoRetornoDTO.setConvenioArquivo(StringUtils.trim(StringUtils.substring(primeiraLinha, 2, 22)));
                convenioArquivoRetornoDTO.setBancoArquivo(NumberUtils.toLong(StringUtils.substring(primeiraLinha, 42, 45)));
                return convenioArquivoRetornoDTO;
            }
            case CNAB240  -> {
                // In the CNAB240 layouts the bank code is the first three characters of the line.
                // Only the convenio's position differs between the CNAB240 variants below.
                convenioArquivoRetornoDTO.setConvenioArquivo(StringUtils.trim(StringUtils.substring(primeiraLinha, 58, 64)));
                convenioArquivoRetornoDTO.setBancoArquivo(NumberUtils.toLong(StringUtils.substring(primeiraLinha, 0, 3)));
                return convenioArquivoRetornoDTO;
            }
            case CNAB240_BANCO_DO_BRASIL -> {
                convenioArquivoRetornoDTO.setConvenioArquivo(StringUtils.trim(StringUtils.substring(primeiraLinha, 34, 41)));
                convenioArquivoRetornoDTO.setBancoArquivo(NumberUtils.toLong(StringUtils.substring(primeiraLinha, 0, 3)));
                return convenioArquivoRetornoDTO;
            }
            case CNAB240_SANTANDER -> {
                convenioArquivoRetornoDTO.setConvenioArquivo(StringUtils.trim(StringUtils.substring(primeiraLinha, 52, 61)));
                convenioArquivoRetornoDTO.setBancoArquivo(NumberUtils.toLong(StringUtils.substring(primeiraLinha, 0, 3)));
                return convenioArquivoRetornoDTO;
            }
            case CNAB240_SICREDI -> {
                // Sicredi strips leading zeros after trimming. For example, a 12-character field
                // "000000012345" becomes "12345".
                String numeroConvenio = RegExUtils.removeAll(StringUtils.trim(StringUtils.substring(primeiraLinha, 58, 70)), "^0+");
                convenioArquivoRetornoDTO.setConvenioArquivo(numeroConvenio);
                convenioArquivoRetornoDTO.setBancoArquivo(NumberUtils.toLong(StringUtils.substring(primeiraLinha, 0, 3)));
                return convenioArquivoRetornoDTO;
            }
            case SIAFI, SUPER_SIMPLES   -> {
                // SIAFI and SUPER_SIMPLES share one layout, and the bank comes from a Banco
                // constant instead of the line.
                convenioArquivoRetornoDTO.setConvenioArquivo(StringUtils.trim(StringUtils.substring(primeiraLinha, 9, 29)));
                convenioArquivoRetornoDTO.setBancoArquivo(Banco.CODIGO_BANCO_BRASIL);
                return convenioArquivoRetornoDTO;
            }
            case CBR643 -> {
                convenioArquivoRetornoDTO.setConvenioArquivo(StringUtils.trim(StringUtils.substring(primeiraLinha, 111, 118)));
                // Here the bank is a fixed literal rather than read from the file.
                convenioArquivoRetornoDTO.setBancoArquivo(399L);
                return convenioArquivoRetornoDTO;
            }
            case CNAB400_SIGCB -> {
                convenioArquivoRetornoDTO.setConvenioArquivo(StringUtils.trim(StringUtils.substring(primeiraLinha, 30, 36)));
                convenioArquivoRetornoDTO.setBancoArquivo(Banco.CODIGO_CAIXA_ECONOMICA);
                return convenioArquivoRetornoDTO;
            }
            case CNAB400_BRADESCO -> {
                convenioArquivoRetornoDTO.setConvenioArquivo(StringUtils.trim(StringUtils.substring(primeiraLinha, 26, 46)));
                // Bradesco keeps its bank code mid-line, at indexes 76–78, not at the start.
                convenioArquivoRetornoDTO.setBancoArquivo(NumberUtils.toLong(StringUtils.substring(primeiraLinha, 76, 79)));
                return convenioArquivoRetornoDTO;
            }
            case CBR643_PONTAL_DO_PARANA -> {
                convenioArquivoRetornoDTO.setConvenioArquivo(StringUtils.trim(StringUtils.substring(primeiraLinha, 40, 46)));
                convenioArquivoRetornoDTO.setBancoArquivo(Banco.CODIGO_BANCO_BRASIL);
                return convenioArquivoRetornoDTO;
            }
            case CNAB240_CRESOL -> {
                // Both Cresol layouts strip leading zeros from the convenio and use a fixed bank
                // constant. They differ only in where the convenio sits.
                convenioArquivoRetornoDTO.setConvenioArquivo(RegExUtils.removeAll(StringUtils.trim(StringUtils.substring(primeiraLinha, 32, 52)), "^0+"));
                convenioArquivoRetornoDTO.setBancoArquivo(Banco.CODIGO_CRESOL);
                return convenioArquivoRetornoDTO;
            }
            case CNAB400_CRESOL -> {
                convenioArquivoRetornoDTO.setConvenioArquivo(RegExUtils.removeAll(StringUtils.trim(StringUtils.substring(primeiraLinha, 26, 46)), "^0+"));
                convenioArquivoRetornoDTO.setBancoArquivo(Banco.CODIGO_CRESOL);
                return convenioArquivoRetornoDTO;
            }
            case CNR, BOLETO, CNAB240_SIGCB, DEBITO_AUTOMATICO -> {
                // These types are recognized, but no layout is mapped for them. The error message
                // carries the type's numeric code.
                throw new EloValidationException(String.format("Tipo de arquivo não implementado. Tipo: %d", tipoArquivoRetorno.getCodigo()));
            }
            // Any other type has no mapping and fails with a generic message.
            default -> throw new EloValidationException("Não foi encontrado convênio configurado para este tipo de arquivo!");
        }
    }
}
