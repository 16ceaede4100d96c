/*
 * Converts one filter of a batch calculation generation between its entity and this transport
 * form, and renders it as an upper-cased, parenthesised condition text. toEntity and of copy the
 * same fields in opposite directions, flattening or rebuilding the nested CampoDetalheDTO.
 * generateFiltro picks one of two renderings: a tabela.nome comparison, or, when the field has a
 * dynamic-field id, the field's own select in parentheses followed by the comparison. In both
 * renderings the value is quoted according to operator and field type.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.domain.CalculoGeracaoLote;
import br.com.ralronex.tributos.calculo.domain.CalculoGeracaoLoteFiltro;
import br.com.ralronex.tributos.calculo.domain.Operador;
import br.com.ralronex.tributos.domain.camposdinamicos.TipoCampo;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CalculoGeracaoLoteFiltroDTO {

    private Long id;
    private Long idGeracaoLote;
    private CampoDetalheDTO campo;
    @Enumerated(EnumType.STRING)
    private Operador operador;
    private String valor;

    /**
     * Needs campo to be set, since descricao, tabela, nome, the dynamic-field id and the type are
     * all read from it; the given batch becomes the owner and the id is kept, so an existing row
     * maps back to itself.
     */
    public CalculoGeracaoLoteFiltro toEntity(CalculoGeracaoLote calculoGeracaoLote) {
        CalculoGeracaoLoteFiltro filtro = new CalculoGeracaoLoteFiltro();
        filtro.setId(this.getId());
        filtro.setCalculoGeracaoLote(calculoGeracaoLote);
        filtro.setDescricao(getCampo().getDescricao());
        filtro.setTabela(getCampo().getTabela());
        filtro.setCampo(getCampo().getNome());
        filtro.setIdCampoDinamico(getCampo().getIdCampoDinamico());
        filtro.setTipoCampo(getCampo().getTipo());
        filtro.setOperador(getOperador());
        filtro.setValor(getValor());
        return filtro;
    }

    /**
     * Reads the owning batch's id, so filtro must have a batch; the flat field columns are
     * regrouped into a new CampoDetalheDTO.
     */
    public static CalculoGeracaoLoteFiltroDTO of(CalculoGeracaoLoteFiltro filtro) {
        CalculoGeracaoLoteFiltroDTO filtroDTO = new CalculoGeracaoLoteFiltroDTO();
        filtroDTO.setId(filtro.getId());
        filtroDTO.setIdGeracaoLote(filtro.getCalculoGeracaoLote().getId());
        final CampoDetalheDTO campoDetalheDTO = new CampoDetalheDTO();
        campoDetalheDTO.setTabela(filtro.getTabela());
        campoDetalheDTO.setNome(filtro.getCampo());
        campoDetalheDTO.setDescricao(filtro.getDescricao());
        campoDetalheDTO.setTipo(filtro.getTipoCampo());
        campoDetalheDTO.setIdCampoDinamico(filtro.getIdCampoDinamico());
        filtroDTO.setCampo(campoDetalheDTO);
        filtroDTO.setOperador(filtro.getOperador());
        filtroDTO.setValor(filtro.getValor());
        return filtroDTO;
    }

    /**
     * The whole text, values included, is upper-cased after assembly, so a TEXTO value abc ends up
     * as 'ABC'.
     */
    public String generateFiltro() {
        StringBuilder filtro = new StringBuilder();
        filtro.append("(");
        if (Objects.nonNull(campo.getIdCampoDinamico())) {
            filtro.append(generateFiltroCampoTabelaDinamica());
        } else {
            filtro.append(generateFiltroCampoTabela());
        }
        filtro.append(")");
        return filtro.toString().
                toUpperCase();
    }

    private String generateFiltroCampoTabela() {
        return String.format("%s.%s %s %s",
                campo.getTabela(),
                campo.getNome(),
                operador.getSimbolo(),
                getValorFormatado());
    }

    /**
     * Outside IN/NOT_IN, TEXTO and DATA values are quoted untrimmed while other types go through
     * formatarValorNaoTexto; with IN/NOT_IN the value is read as a comma-separated list.
     */
    private String getValorFormatado() {
        if (!operador.equals(Operador.IN)
                && !operador.equals(Operador.NOT_IN)) {
            if (!TipoCampo.TEXTO.equals(campo.getTipo())
                    && !TipoCampo.DATA.equals(campo.getTipo())) {
                return formatarValorNaoTexto(getValor());
            } else {
                return String.format("\'%s\'", StringUtils.replace(getValor(), "'", "''"));
            }
        } else if (TipoCampo.TEXTO.equals(campo.getTipo())) {
            // The limit 999 keeps trailing empty parts, which the blank filter then drops, and
            // caps the list at 999 pieces, the last holding any remaining commas; for example "a,
            // b,,c" gives ('a',' b','c'), since TEXTO items are not trimmed.
            final String[] split = getValor().split(",", 999);
            final String valores = Arrays.stream(split)
                    .filter(parte -> StringUtils.isNoneBlank(parte))
                    .map(item -> "'" + item.replace("'", "''") + "'")
                    .collect(Collectors.joining(","));
            return String.format("(%s)", valores);
        } else {
            // A blank non-text list is wrapped as given, so "  " becomes "(  )".
            if (StringUtils.isBlank(getValor())) {
                return String.format("(%s)", getValor());
            }
            // Non-text items are trimmed but still quoted: "1, 2" gives ('1','2').
            final String valores = Arrays.stream(getValor().split(",", 999))
                    .filter(parte -> StringUtils.isNoneBlank(parte))
                    .map(item -> literal(item.trim()))
                    .collect(Collectors.joining(","));
            return String.format("(%s)", valores);
        }
    }

    /**
     * Blank input is returned unchanged instead of being quoted; otherwise it is trimmed and
     * quoted, so " 5 " becomes '5'.
     */
    private String formatarValorNaoTexto(String texto) {
        return StringUtils.isBlank(texto) ? texto : literal(texto.trim());
    }

    /**
     * Doubling each apostrophe keeps it inside the quoted literal: O'NEIL becomes 'O''NEIL'.
     */
    private String literal(String texto) {
        return "'" + StringUtils.replace(texto, "'", "''") + "'";
    }

    private String generateFiltroCampoTabelaDinamica() {
        return String.format("(%s) %s",
                campo.generateSelectCampoDinamico(),
                generateCondicaoWhere());
    }

    /**
     * INTEIRO and MULTIPLA_ESCOLHA use the trimmed form, which is left unquoted only when blank;
     * every other type quotes the raw value with apostrophes doubled and no trimming.
     */
    private String generateCondicaoWhere() {
        if (TipoCampo.INTEIRO.equals(campo.getTipo())
                || TipoCampo.MULTIPLA_ESCOLHA.equals(campo.getTipo())) {
            return String.format("%s %s", operador.getSimbolo(), formatarValorNaoTexto(valor));
        }

        return String.format("%s '%s'", operador.getSimbolo(), StringUtils.replace(getValor(), "'", "''"));
    }

}
