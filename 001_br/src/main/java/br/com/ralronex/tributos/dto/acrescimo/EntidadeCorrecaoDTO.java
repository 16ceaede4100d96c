/*
 * Builds a detached copy of an EntidadeCorrecao record's settings for fines, interest and monetary
 * correction. Lombok generates the accessors, equals and hashCode, and the static factory fills
 * the instance from the source record. Scalar values are copied only when non-null, so unset ones
 * keep the field defaults. The bases and indices must be present in the source; if any is missing,
 * creation fails. The source's collections are copied into lists owned by this object.
 */
package br.com.ralronex.tributos.dto.acrescimo;

import br.com.ralronex.tributos.domain.BaseCorrecaoMonetaria;
import br.com.ralronex.tributos.domain.BaseJurosCorrecao;
import br.com.ralronex.tributos.domain.BaseMultaCorrecao;
import br.com.ralronex.tributos.domain.EntidadeCorrecao;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoDivida;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoIndiceCorrecao;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoIndiceJuros;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoIndiceMulta;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoMulta;
import br.com.ralronex.tributos.domain.EntidadeCorrecaoMultaEspecial;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.MultaDiasCorrecao;
import br.com.ralronex.tributos.domain.acrescimo.TipoJuros;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.ToString;

import net.sf.ehcache.pool.sizeof.annotations.IgnoreSizeOf;

import org.springframework.util.Assert;

@Data
@ToString(of = {"entidade", "exercicio", "sequencia"})
public class EntidadeCorrecaoDTO {

    // Together with exercicio and sequencia, this holds the parts of the source's id, and it stays
    // null when the source has no id.
    private Long entidade;
    private Long exercicio;
    private Long sequencia;
    private String descricao;
    // These flags default to FALSE because the factory copies only non-null source values, so a
    // null flag in the source ends up as false rather than null.
    private Boolean multaEspecial = Boolean.FALSE;
    private Boolean principal = Boolean.FALSE;
    private Boolean sobreporMulta = Boolean.FALSE;
    private Boolean arredondaPorPartesNoCalculo = Boolean.FALSE;
    // With @IgnoreSizeOf, Ehcache's size estimate of a cached instance does not walk into the
    // annotated reference.
    @IgnoreSizeOf
    private FormaCorrecao formaCorrecao;
    private BigDecimal unidadeFiscal;
    private BigDecimal juroMora;
    @IgnoreSizeOf
    private MultaDiasCorrecao multaDias;
    private TipoJuros mesJuros;
    private BaseCorrecaoMonetaria baseCorrecaoMonetaria;
    private BaseJurosCorrecao baseJuros;
    private BaseMultaCorrecao baseMulta;
    @IgnoreSizeOf
    private List<EntidadeCorrecaoMulta> correcaoMulta = new ArrayList<>();
    @IgnoreSizeOf
    private List<EntidadeCorrecaoMultaEspecial> correcaoMultaEspecial = new ArrayList<>();
    @IgnoreSizeOf
    private List<EntidadeCorrecaoDivida> entidadeCorrecaoDivida = new ArrayList<>();
    @IgnoreSizeOf
    private EntidadeCorrecaoIndiceMulta entidadeCorrecaoIndiceMulta;
    @IgnoreSizeOf
    private EntidadeCorrecaoIndiceCorrecao entidadeCorrecaoIndiceCorrecao;
    @IgnoreSizeOf
    private EntidadeCorrecaoIndiceJuros entidadeCorrecaoIndiceJuros;

    /**Método static para criar objeto de EntidadeCorrecaoDTO  a partir de EntidadeCorrecao*/
    public static final EntidadeCorrecaoDTO of(final EntidadeCorrecao entidadeCorrecao) {
        final EntidadeCorrecaoDTO dto = new EntidadeCorrecaoDTO();
        // When the source id is null, entidade, exercicio and sequencia all remain null.
        Optional.ofNullable(entidadeCorrecao.getId()).ifPresent(id -> {
            dto.setEntidade(id.getEntidade());
            dto.setExercicio(id.getExercicio());
            dto.setSequencia(id.getSequencia());
        });
        Optional.ofNullable(entidadeCorrecao.getDescricao()).ifPresent(dto::setDescricao);
        Optional.ofNullable(entidadeCorrecao.getMultaEspecial()).ifPresent(dto::setMultaEspecial);
        Optional.ofNullable(entidadeCorrecao.getPrincipal()).ifPresent(dto::setPrincipal);
        Optional.ofNullable(entidadeCorrecao.getSobreporMulta()).ifPresent(dto::setSobreporMulta);
        Optional.ofNullable(entidadeCorrecao.getArredondaPorPartesNoCalculo()).ifPresent(dto::setArredondaPorPartesNoCalculo);
        Optional.ofNullable(entidadeCorrecao.getFormaCorrecao()).ifPresent(dto::setFormaCorrecao);
        Optional.ofNullable(entidadeCorrecao.getUnidadeFiscal()).ifPresent(dto::setUnidadeFiscal);
        Optional.ofNullable(entidadeCorrecao.getJuroMora()).ifPresent(dto::setJuroMora);
        Optional.ofNullable(entidadeCorrecao.getMultaDias()).ifPresent(dto::setMultaDias);
        Optional.ofNullable(entidadeCorrecao.getMesJuros()).ifPresent(dto::setMesJuros);
        // Each Assert.notNull throws IllegalArgumentException with a message naming the source id,
        // so a missing base aborts creation before anything is returned. Because of these asserts,
        // the three ifPresent calls that follow always set their field.
        Assert.notNull(entidadeCorrecao.getBaseCorrecaoMonetaria(), String.format("Entidade correção sem base correção monetária %s", entidadeCorrecao.getId()));
        Assert.notNull(entidadeCorrecao.getBaseJuros(), String.format("Entidade correção sem base juros %s", entidadeCorrecao.getId()));
        Assert.notNull(entidadeCorrecao.getBaseMulta(), String.format("Entidade correção sem base multa %s ", entidadeCorrecao.getId()));
        Optional.ofNullable(entidadeCorrecao.getBaseCorrecaoMonetaria()).ifPresent(dto::setBaseCorrecaoMonetaria);
        Optional.ofNullable(entidadeCorrecao.getBaseJuros()).ifPresent(dto::setBaseJuros);
        Optional.ofNullable(entidadeCorrecao.getBaseMulta()).ifPresent(dto::setBaseMulta);
        // Elements are added to this object's own ArrayList, so later adds or removals on the
        // source's list do not change it, though the element objects are shared. If the source
        // returns null here, addAll throws NullPointerException.
        dto.getCorrecaoMulta().addAll(entidadeCorrecao.getCorrecaoMulta());
        dto.getCorrecaoMultaEspecial().addAll(entidadeCorrecao.getCorrecaoMultaEspecial());
        dto.getEntidadeCorrecaoDivida().addAll(entidadeCorrecao.getEntidadeCorrecaoDivida());
        // The three index references are checked only after the lists are copied. A record missing
        // one of them still fails before return, and the partly filled instance is discarded.
        Assert.notNull(entidadeCorrecao.getEntidadeCorrecaoIndiceCorrecao(), String.format("Entidade correção sem índice correção %s", entidadeCorrecao.getId()));
        Assert.notNull(entidadeCorrecao.getEntidadeCorrecaoIndiceJuros(), String.format("Entidade correção sem índice juros %s", entidadeCorrecao.getId()));
        Assert.notNull(entidadeCorrecao.getEntidadeCorrecaoIndiceMulta(), String.format("Entidade correção sem índice multa %s ", entidadeCorrecao.getId()));
        Optional.ofNullable(entidadeCorrecao.getEntidadeCorrecaoIndiceCorrecao()).ifPresent(dto::setEntidadeCorrecaoIndiceCorrecao);
        Optional.ofNullable(entidadeCorrecao.getEntidadeCorrecaoIndiceJuros()).ifPresent(dto::setEntidadeCorrecaoIndiceJuros);
        Optional.ofNullable(entidadeCorrecao.getEntidadeCorrecaoIndiceMulta()).ifPresent(dto::setEntidadeCorrecaoIndiceMulta);
        // Flags that were null in the source come back as FALSE, and other unset scalars come back
        // as null.
        return dto;
    }
}
