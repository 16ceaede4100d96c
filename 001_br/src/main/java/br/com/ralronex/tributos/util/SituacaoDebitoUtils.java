package br.com.ralronex.tributos.util;

import br.com.ralronex.tributos.dto.SituacaoLegal;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A situação de um débito como é mostrada ao usuário: a situação da parcela (quando houver)
 * seguida das marcas da situação legal, do parcelamento e do protesto.
 */
public final class SituacaoDebitoUtils {

    private static final String SEPARADOR_DESCRICAO = " - ";
    private static final String SEPARADOR_SIGLA = "/";

    private SituacaoDebitoUtils() {
    }

    /**
     * Por exemplo "Aberto/Devedor - Dívida Ativa - Parcelado - Protestado". Um débito no exercício
     * não leva a situação legal; reparcelado prevalece sobre parcelado.
     */
    public static String getDescricaoSituacao(String descricaoSituacao, SituacaoLegal situacaoLegal,
            Boolean parcelado, Boolean reparcelado, Boolean protestado) {
        List<String> partes = new ArrayList<>();
        if (StringUtils.isNotBlank(descricaoSituacao)) {
            partes.add(descricaoSituacao.trim());
        }
        if (situacaoLegal != null && situacaoLegal.isDividaAtivaOrJuizo()) {
            partes.add(situacaoLegal.getDescricao());
        }
        if (Boolean.TRUE.equals(reparcelado)) {
            partes.add("Reparcelado");
        } else if (Boolean.TRUE.equals(parcelado)) {
            partes.add("Parcelado");
        }
        if (Boolean.TRUE.equals(protestado)) {
            partes.add("Protestado");
        }
        if (partes.isEmpty() && situacaoLegal != null) {
            partes.add(situacaoLegal.getDescricao());
        }
        return String.join(SEPARADOR_DESCRICAO, partes);
    }

    /**
     * A forma curta da mesma situação, por exemplo "A/DA/P/PR": sigla da situação da parcela,
     * DA (dívida ativa) ou J (juízo), R (reparcelado) ou P (parcelado) e PR (protestado).
     */
    public static String getSiglaSituacao(String siglaSituacao, SituacaoLegal situacaoLegal,
            Boolean parcelado, Boolean reparcelado, Boolean protestado) {
        List<String> partes = new ArrayList<>();
        if (StringUtils.isNotBlank(siglaSituacao)) {
            partes.add(siglaSituacao.trim());
        }
        if (SituacaoLegal.DIVIDA_ATIVA.equals(situacaoLegal)) {
            partes.add("DA");
        } else if (SituacaoLegal.JUIZO.equals(situacaoLegal)) {
            partes.add("J");
        }
        if (Boolean.TRUE.equals(reparcelado)) {
            partes.add("R");
        } else if (Boolean.TRUE.equals(parcelado)) {
            partes.add("P");
        }
        if (Boolean.TRUE.equals(protestado)) {
            partes.add("PR");
        }
        return String.join(SEPARADOR_SIGLA, partes);
    }
}
