/*
 * Loads the print-shop file data for one print lot. Every query is limited to the lot by its id.
 * loadItens runs the item query plus two side queries, real-estate data and compromissário owners,
 * and joins them in memory by cadastro id, so the number of queries does not grow with the number
 * of items. loadBoletos lists each item's boletos by matching the carnê key. Query rows are
 * positional Object[] arrays, so the select lists and the index reads below must change together.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressao;
import br.com.ralronex.tributos.calculo.dto.ArquivoGraficaBoletoDTO;
import br.com.ralronex.tributos.calculo.dto.ArquivoGraficaItemDTO;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.TipoCadastro;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Reads the data of a print lot for the print-shop file: one row per lot item and the boletos of
 * each item's carnê.
 */
@Repository
public class ArquivoGraficaRepository {

    /**
     * Inner joins drop items without a calculated cadastro or cadastro; the left joins keep items
     * lacking a person, address part, debt or debt type and leave those columns null. Each
     * subquery takes the highest venal value among the results of the calculated cadastro, giving
     * one value per row. Column 4, the cadastro id, is the key for both side maps.
     */
    private static final String JPQL_ITENS =
            "select item.id, item.ordem, cg.tipoCadastro, cg.cadastroGeral, cg.id, "
                    + "       p.id, p.nome, p.cnpjCpf, "
                    + "       l.descricao, cg.numero, cg.complemento, b.descricao, cid.descricao, "
                    + "       cid.unidadeFederacao, cg.cep, "
                    + "       cg.enderecoCorrespondencia, cg.numeroCorrespondencia, cg.complementoCorrespondencia, "
                    + "       cg.bairroCorrespondencia, cg.cidadeUfCorrespondencia, cg.ufCorrespondencia, "
                    + "       cg.cepCorrespondencia, cc.aliquota, "
                    + "       (select max(r.valorVenalTerritorial) from CalculoResultado r where r.calculoCadastro = cc), "
                    + "       (select max(r.valorVenalPredial) from CalculoResultado r where r.calculoCadastro = cc), "
                    + "       d, dv.divida, dv.descricao, cc.entidadeCarne, cc.exercicioCarne, cc.numeroCarne "
                    + "  from CalculoLoteImpressaoItem item "
                    + "  join item.calculoCadastro cc "
                    + "  join cc.cadastro cg "
                    + "  left join cg.pessoa p "
                    + "  left join cg.logradouro l "
                    + "  left join cg.bairro b "
                    + "  left join cg.cidade cid "
                    + "  left join cc.debito d "
                    + "  left join cc.divida dv "
                    + " where item.calculoLoteImpressao.id = :idLote "
                    + " order by item.ordem, item.id";

    /**
     * Returns only cadastros that exist as CadastroImobiliario, so other cadastro types get no
     * inscription or areas. Each one appears once, since it is selected from the cadastro table
     * filtered by the lot.
     */
    private static final String JPQL_IMOBILIARIOS =
            "select ci.id, ci.inscricaoCadastral, ci.areaLote, ci.areaTotalConstruida "
                    + "  from CadastroImobiliario ci "
                    + " where ci.id in (select item.calculoCadastro.cadastro.id from CalculoLoteImpressaoItem item "
                    + "                  where item.calculoLoteImpressao.id = :idLote)";

    /**
     * An owner counts as compromissário when the upper-cased link description contains COMPROMISS.
     * Ordering by owner id makes the in-memory merge keep the lowest id when a cadastro has
     * several.
     */
    private static final String JPQL_COMPROMISSARIOS =
            "select pr from Proprietario pr "
                    + "  join fetch pr.pessoa "
                    + "  join pr.vinculo v "
                    + " where upper(v.descricao) like '%COMPROMISS%' "
                    + "   and pr.cadastroGeral.id in (select item.calculoCadastro.cadastro.id from CalculoLoteImpressaoItem item "
                    + "                                where item.calculoLoteImpressao.id = :idLote) "
                    + " order by pr.id";

    /**
     * CarneBoleto is joined by the three-part carnê key (entidade, exercicio, numero) taken from
     * the calculated cadastro, so items without carnê numbers get no boletos. Rows come by item
     * order, then due date.
     */
    private static final String JPQL_BOLETOS =
            "select item.id, boleto "
                    + "  from CalculoLoteImpressaoItem item "
                    + "  join item.calculoCadastro cc, "
                    + "       CarneBoleto carneBoleto "
                    + "  join carneBoleto.boleto boleto "
                    + " where item.calculoLoteImpressao.id = :idLote "
                    + "   and carneBoleto.carne.id.entidade = cc.entidadeCarne "
                    + "   and carneBoleto.carne.id.exercicio = cc.exercicioCarne "
                    + "   and carneBoleto.carne.id.carne = cc.numeroCarne "
                    + " order by item.ordem, item.id, boleto.dataVencimento, boleto.id";

    private final EntityManager entityManager;

    public ArquivoGraficaRepository(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * One entry per item of the lot, in item order. Real-estate items also carry the inscription
     * and areas, and the buyer under contract when a proprietário has a compromissário link.
     */
    public List<ArquivoGraficaItemDTO> loadItens(CalculoLoteImpressao calculoLoteImpressao) {
        Long idLote = calculoLoteImpressao.getId();
        List<Object[]> linhas = entityManager.createQuery(JPQL_ITENS, Object[].class)
                .setParameter("idLote", idLote)
                .getResultList();

        // Keyed by the cadastro id in column 0; toMap needs unique keys, which this query gives,
        // since each cadastro comes back once.
        Map<Long, Object[]> imobiliarios = entityManager.createQuery(JPQL_IMOBILIARIOS, Object[].class)
                .setParameter("idLote", idLote)
                .getResultList()
                .stream()
                .collect(Collectors.toMap(linha -> (Long) linha[0], Function.identity()));

        // The merge function keeps the first owner found; with the query's pr.id order, that is
        // the lowest id.
        Map<Long, Proprietario> compromissarios = entityManager.createQuery(JPQL_COMPROMISSARIOS, Proprietario.class)
                .setParameter("idLote", idLote)
                .getResultList()
                .stream()
                .collect(Collectors.toMap(pr -> pr.getCadastroGeral().getId(), Function.identity(), (primeiro, outro) -> primeiro));

        // Keeps the item query's order, by ordem then id, so the file lists items in lot order.
        return linhas.stream().map(linha -> {
            ArquivoGraficaItemDTO dto = new ArquivoGraficaItemDTO();
            dto.setIdItemLoteImpressao((Long) linha[0]);
            // Goes through Number so the ordem column becomes a Long whatever numeric type the
            // provider returns.
            dto.setOrdem(longo(linha[1]));
            // Stores the numeric value of the cadastro type enum, or null when absent.
            dto.setTipoCadastro(linha[2] == null ? null : ((TipoCadastro) linha[2]).getValue());
            dto.setCadastroGeral((Long) linha[3]);
            // Kept only to look up the real-estate and compromissário maps; it is not copied into
            // the result.
            Long idCadastro = (Long) linha[4];
            dto.setCodigoPessoa((Long) linha[5]);
            dto.setNomePessoa((String) linha[6]);
            dto.setCpfCnpjPessoa((String) linha[7]);
            dto.setLogradouro((String) linha[8]);
            dto.setNumero((String) linha[9]);
            dto.setComplemento((String) linha[10]);
            dto.setBairro((String) linha[11]);
            dto.setCidade((String) linha[12]);
            // UF and CEP go through toString, so any column type becomes text.
            dto.setUf(texto(linha[13]));
            dto.setCep(texto(linha[14]));
            dto.setEnderecoCorrespondencia((String) linha[15]);
            dto.setNumeroCorrespondencia((String) linha[16]);
            dto.setComplementoCorrespondencia((String) linha[17]);
            dto.setBairroCorrespondencia((String) linha[18]);
            dto.setCidadeCorrespondencia((String) linha[19]);
            dto.setUfCorrespondencia((String) linha[20]);
            dto.setCepCorrespondencia(texto(linha[21]));
            // The rate and the max subquery values may come back as a non-BigDecimal number;
            // decimal normalizes them.
            dto.setAliquota(decimal(linha[22]));
            dto.setValorVenalTerritorial(decimal(linha[23]));
            dto.setValorVenalPredial(decimal(linha[24]));
            // The debt is a whole entity; null when the left join found none, leaving debt id,
            // exercise and total null.
            Debito debito = (Debito) linha[25];
            if (Objects.nonNull(debito)) {
                dto.setIdDebito(debito.getId());
                dto.setExercicio(debito.getExercicio());
                dto.setValorTotal(debito.getValorTotalDebito());
            }
            dto.setDivida((Long) linha[26]);
            dto.setDescricaoDivida((String) linha[27]);
            dto.setEntidadeCarne((Long) linha[28]);
            dto.setExercicioCarne((Long) linha[29]);
            dto.setCarne((Long) linha[30]);

            // Null for cadastros that are not real estate, which leaves inscription and areas
            // null.
            Object[] imobiliario = imobiliarios.get(idCadastro);
            if (Objects.nonNull(imobiliario)) {
                dto.setInscricaoCadastral((String) imobiliario[1]);
                dto.setAreaTerreno(decimal(imobiliario[2]));
                dto.setAreaConstruida(decimal(imobiliario[3]));
            }
            // Null when no owner of the cadastro has a compromissário link.
            Proprietario compromissario = compromissarios.get(idCadastro);
            if (Objects.nonNull(compromissario)) {
                dto.setCodigoPessoaCompromissario(compromissario.getPessoa().getId());
                dto.setNomeCompromissario(compromissario.getPessoa().getNome());
                dto.setCpfCnpjCompromissario(compromissario.getPessoa().getCnpjCpf());
            }
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * The boletos of the carnê of every item of the lot, tagged with the item id.
     */
    public List<ArquivoGraficaBoletoDTO> loadBoletos(Long idCalculoLoteImpressao) {
        // One DTO per boleto, so an item with several boletos repeats its item id. The caller
        // groups them by that id.
        return entityManager.createQuery(JPQL_BOLETOS, Object[].class)
                .setParameter("idLote", idCalculoLoteImpressao)
                .getResultList()
                .stream()
                .map(linha -> {
                    Bloqueto boleto = (Bloqueto) linha[1];
                    ArquivoGraficaBoletoDTO dto = new ArquivoGraficaBoletoDTO();
                    dto.setIdItemLoteImpressao((Long) linha[0]);
                    dto.setCotaUnica(boleto.isCotaUnica());
                    // A single-payment boleto reports its own parcela number. Otherwise it takes
                    // the parcela of the first debit returned by the boleto's debit collection, or
                    // null when there is none.
                    dto.setParcela(boleto.isCotaUnica()
                            ? boleto.getParcelaCotaUnica()
                            : boleto.getDebitos().stream()
                                    .findFirst()
                                    .map(debito -> debito.getId().getDebitoParcelaTributo().getParcela())
                                    .orElse(null));
                    dto.setDataVencimento(boleto.getDataVencimento());
                    dto.setValor(boleto.getValorBloqueto());
                    dto.setValorDesconto(boleto.getValorDesconto());
                    dto.setNossoNumero(boleto.getNossoNumero());
                    dto.setCodigoBarras(boleto.getCodigoBarras());
                    dto.setLinhaDigitavel(boleto.getLinhaDigitavel());
                    dto.setTextoQrCode(boleto.getTextoQrCode());
                    return dto;
                })
                .collect(Collectors.toList());
    }

    private static BigDecimal decimal(Object valor) {
        if (valor == null) {
            return null;
        }
        // Non-BigDecimal values go through their text form: a Double 0.015 becomes "0.015" and
        // then BigDecimal 0.015.
        return valor instanceof BigDecimal ? (BigDecimal) valor : new BigDecimal(valor.toString());
    }

    private static Long longo(Object valor) {
        // Expects a Number and widens or narrows it to Long; null stays null.
        return valor == null ? null : ((Number) valor).longValue();
    }

    private static String texto(Object valor) {
        // Null stays null, so a missing column is not turned into the text "null".
        return valor == null ? null : valor.toString();
    }
}
