// Stand-in support for the banks' Pix APIs: one Pix charge a bank holds (a charge with due date,
// the Pix of a registered boleto or a collection QR code) and the Pix payments it received.
package stubs.servers.comum;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cobranca {

    public static final String ATIVA = "ATIVA";
    public static final String CONCLUIDA = "CONCLUIDA";

    public String banco;
    public String txid;
    public String chave;
    public BigDecimal valor;
    public LocalDate vencimento;
    public Integer validadeAposVencimento;
    /** Debtor as sent: cpf or cnpj, nome and the address fields. */
    public Map<String, String> devedor = new LinkedHashMap<>();
    public String solicitacaoPagador;
    /** Additional information, name to value (the boleto bar code goes as "codbarra"). */
    public Map<String, String> infoAdicionais = new LinkedHashMap<>();
    /** Bar code of the boleto the charge belongs to, when there is one. */
    public String codigoBarras;
    public String location;
    public String copiaECola;
    public OffsetDateTime criacao = OffsetDateTime.now();
    public int revisao;
    public String status = ATIVA;
    public final List<Pix> pix = new ArrayList<>();

    /**
     * A Pix received for a charge.
     */
    public static class Pix {
        public String endToEndId;
        public String txid;
        public String chave;
        public BigDecimal valor;
        public OffsetDateTime horario;
        public String infoPagador;
        public String cpf;
        public String cnpj;
        public String nome;
    }
}
