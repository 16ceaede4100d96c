/*
 * Serves instalment-tribute data (DebitoParcelaTributo) to cancellation and tribute-description
 * queries, and also runs a native SQL query for the unexpired boletos of a dívida ativa document.
 * The legal-situation filter goes through getSituacaoLegal, where code 3 expands to the three
 * known legal situations and any other code becomes a single-element list. The cancellation lookup
 * runs one repository query per requested tribute, then merges and sorts the results by debt key.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.dto.CancelamentoDebitoTributoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.TributoDTO;
import br.com.ralronex.tributos.dto.dividaativa.DividaAtivaBoletoDebitoDTO;
import br.com.ralronex.tributos.params.DebitoFilterParams;
import br.com.ralronex.tributos.params.DebitoTributosPorcentagemParams;
import br.com.ralronex.tributos.repository.DebitoParcelaTributoRepository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DebitoParcelaTributoService extends CrudService<DebitoParcelaTributo, Long> {

    /**
     * Sentinel code meaning "every legal situation". It is compared with the caller's code in
     * getSituacaoLegal.
     */
    private static final Integer TODAS_SITUACOES_LEGAL = 3;

    private final DebitoParcelaTributoRepository debitoParcelaTributoRepository;

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public DebitoParcelaTributoService(DebitoParcelaTributoRepository debitoParcelaTributoRepository, NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.debitoParcelaTributoRepository = debitoParcelaTributoRepository;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    public List<DebitoParcelaTributo> findByDebitoParcelaDebitoIdAndTributo(final Long id, final String tributo) {
        return debitoParcelaTributoRepository.findByDebitoParcelaDebitoIdAndTributo(id, tributo);
    }

    /**
     * The raw situacaoLegal code is turned into a list before it reaches the repository, so 3
     * widens the filter.
     */
    public List<CancelamentoDebitoTributoDTO> findByDebitoAndAberto(final DebitoFilterParams debito, final Integer situacaoLegal) {
        return debitoParcelaTributoRepository.findByDebitoAndAberto(debito, getSituacaoLegal(situacaoLegal));
    }

    public List<TributoDTO> getDebitoTributoDescricao(final DebitoFilterParams params, final Integer situacaoLegal) {
        return debitoParcelaTributoRepository.findDebitoDescricao(params, getSituacaoLegal(situacaoLegal));
    }

    /**
     * The repository is queried once per entry in params.getTributos(), and the results are
     * concatenated. A tribute listed twice therefore returns its rows twice.
     */
    public List<CancelamentoDebitoTributoDTO> getDebitoParcelaTributoCancelamento(final DebitoTributosPorcentagemParams params) {
        List<Integer> situacoesLegais = getSituacaoLegal(params.getSituacaoLegal());
        List<CancelamentoDebitoTributoDTO> debitoParcelaTributoCancelamento = new ArrayList<>();
        params.getTributos().forEach(tributo -> {
            debitoParcelaTributoCancelamento.addAll(debitoParcelaTributoRepository.findDebitoParcelaTributoCancelamento(
                    params.getDebitoFilters(), tributo, situacoesLegais));
        });
        // Sorting by the full key (entity, year, tipo cadastro, cadastro geral, dívida, subdívida,
        // parcela, then tributo) makes the output order independent of the order in which tributes
        // were requested.
        Comparator<CancelamentoDebitoTributoDTO> comparator = Comparator.comparing(CancelamentoDebitoTributoDTO::getEntidade)
                .thenComparing(CancelamentoDebitoTributoDTO::getExercicio)
                .thenComparing(CancelamentoDebitoTributoDTO::getTipoCadastro)
                .thenComparing(CancelamentoDebitoTributoDTO::getCadastroGeral)
                .thenComparing(CancelamentoDebitoTributoDTO::getDivida)
                .thenComparing(CancelamentoDebitoTributoDTO::getSubDivida)
                .thenComparing(CancelamentoDebitoTributoDTO::getParcela)
                .thenComparing(CancelamentoDebitoTributoDTO::getTributo);
        return debitoParcelaTributoCancelamento.stream().sorted(comparator).collect(Collectors.toList());
    }

    /**
     * For example, 3 becomes [NO_EXERCICIO, DIVIDA_ATIVA, JUIZO] values, 1 becomes [1], and null
     * fails the equals test and becomes a one-element list holding null.
     */
    private List<Integer> getSituacaoLegal(final Integer situacaoLegal) {
        if (TODAS_SITUACOES_LEGAL.equals(situacaoLegal)) {
            return Arrays.asList(SituacaoLegal.NO_EXERCICIO.getValue(), SituacaoLegal.DIVIDA_ATIVA.getValue(),SituacaoLegal.JUIZO.getValue());
        }
        return Arrays.asList(situacaoLegal);
    }

    public List<DebitoParcelaTributo> saveAll(final List<DebitoParcelaTributo> entities) {
        return debitoParcelaTributoRepository.saveAll(entities);
    }

    /**
     * Spring Data's findAllById omits ids that have no row, so the result can be shorter than the
     * input.
     */
    public List<DebitoParcelaTributo> findByIds(List<Long> ids) {
        return debitoParcelaTributoRepository.findAllById(ids);
    }

    /**
     * Lists the boletos due on or after data that cover receipt rows of debts listed as items of
     * the given document. Each receipt row links to a boleto through TRIBBLOQUETODEBITO, and to
     * the document item by entity, year, cadastro, guia, receita and subdívida. There is no
     * DISTINCT, so a receipt row covered by several boletos yields one row per boleto.
     */
    public List<DividaAtivaBoletoDebitoDTO> findBoletosNaoVencidosDividaAtiva(Long exercicio, Long entidade, Long tipoDocumento, Long documento,
                                                                              LocalDate data) {
        String sql = " SELECT TDPR.EXERCICIO as exercicio," +
                "              TDPR.TIPOCADASTRO as tipoCadastro," +
                "              TDPR.CADASTROGERAL as cadastroGeral," +
                "              TDPR.GUIARECOLHIMENTO as guiaRecolhimento," +
                "              TDPR.SUBDIVIDA as subdivida," +
                "              TDPR.PARCELA as parcela," +
                "              TB.BLOQUETO as bloqueto," +
                "              TB.DATAVENCIMENTO as dataVencimento" +
                "       FROM TRIBDEBITOPARCELARECEITA TDPR" +
                "            INNER JOIN TRIBBLOQUETODEBITO TBD ON TBD.IDDEBITOPARCELARECEITA = TDPR.IDDEBITOPARCELARECEITA" +
                " " +
                "            INNER JOIN TRIBBLOQUETO TB ON TB.ENTIDADE = TBD.ENTIDADE AND TB.EXERCICIOBLOQUETO = TBD.EXERCICIOBLOQUETO" +
                "                                           AND TB.BLOQUETO = TBD.BLOQUETO" +
                "            INNER JOIN TRIBDOCUMENTOITEMDIVIDAATIVA IDA ON IDA.ENTIDADE = TDPR.ENTIDADE AND IDA.EXERCICIODEBITO = TDPR.EXERCICIO" +
                "                                                           AND IDA.TIPOCADASTRO = TDPR.TIPOCADASTRO AND IDA.CADASTROGERAL = TDPR.CADASTROGERAL" +
                "                                                           AND IDA.GUIARECOLHIMENTO = TDPR.GUIARECOLHIMENTO AND IDA.RECEITA = TDPR.RECEITA" +
                "                                                           AND IDA.SUBDIVIDA = TDPR.SUBDIVIDA" +
                "            INNER JOIN TRIBDOCUMENTO DOC ON DOC.ENTIDADE = IDA.ENTIDADE AND DOC.EXERCICIO = IDA.EXERCICIO" +
                "                                           AND DOC.TIPODOCUMENTO = IDA.TIPODOCUMENTO AND DOC.DOCUMENTO = IDA.DOCUMENTO" +
                " WHERE TB.DATAVENCIMENTO >= :data" +
                "    AND DOC.ENTIDADE = :entidade" +
                "    AND DOC.EXERCICIO = :exercicio" +
                "    AND DOC.TIPODOCUMENTO = :tipodocumento" +
                "    AND DOC.DOCUMENTO = :documento ";


        // The keys must match the placeholders in the SQL exactly, including the lowercase
        // tipodocumento.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("data", data);
        params.addValue("entidade", entidade);
        params.addValue("exercicio", exercicio);
        params.addValue("tipodocumento", tipoDocumento);
        params.addValue("documento", documento);

        // The column aliases in the SELECT are written to line up with the DTO's property names
        // for the row mapper.
        return namedParameterJdbcTemplate.query(sql, params, new RalronexBeanPropertyRowMapper(DividaAtivaBoletoDebitoDTO.class));
    }
}
