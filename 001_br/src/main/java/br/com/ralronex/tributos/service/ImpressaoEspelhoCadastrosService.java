/*
 * Builds the print request for a registration "espelho" report, chosen by registration type.
 * buildImpressaoEspelhoDTO starts an ImprimirRelatorioDTO with the caller's report number. For
 * IMOBILIARIO or MOBILIARIO it then reads two tax-module general parameters that may replace the
 * report number and type with a stored Relatorio. It also sets a query filter on the registration,
 * the parameter list from the matching loader, and a set of named subreports with their filters.
 * For any other type the DTO keeps only the caller's report number.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.domain.relatorio.RelatorioPK;
import br.com.ralronex.tributos.domain.relatorio.TipoRelatorio;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.SubReportDTO;
import br.com.ralronex.tributos.dto.SubReportItemDTO;
import br.com.ralronex.tributos.report.loader.EspelhoImobiliarioParamLoader;
import br.com.ralronex.tributos.report.loader.EspelhoMobiliarioParamLoader;

import com.google.common.collect.Sets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ImpressaoEspelhoCadastrosService {

    private final EspelhoImobiliarioParamLoader espelhoImobiliarioParamLoader;
    private final EspelhoMobiliarioParamLoader espelhoMobiliarioParamLoader;
    private final ParametroGeralService parametroGeralService;
    private final RelatorioService relatorioService;

    public ImpressaoEspelhoCadastrosService(final EspelhoImobiliarioParamLoader espelhoImobiliarioParamLoader,
                                            final EspelhoMobiliarioParamLoader espelhoMobiliarioParamLoader,
                                            final ParametroGeralService parametroGeralService,
                                            final RelatorioService relatorioService) {
        this.espelhoImobiliarioParamLoader = espelhoImobiliarioParamLoader;
        this.espelhoMobiliarioParamLoader = espelhoMobiliarioParamLoader;
        this.parametroGeralService = parametroGeralService;
        this.relatorioService = relatorioService;
    }

    /**
     * relatorioSistema is only a default: it stays in the DTO unless both configured parameters
     * are non-blank and point to an existing report.
     */
    public ImprimirRelatorioDTO buildImpressaoEspelhoDTO(final Integer relatorioSistema, final TipoCadastro tipoCadastro, final Long cadastroGeral) {
        var dto = new ImprimirRelatorioDTO();
        dto.setRelatorio(relatorioSistema);
        completeRelatorioDTO(dto, tipoCadastro, cadastroGeral);
        return dto;
    }

    private void completeRelatorioDTO(final ImprimirRelatorioDTO dto, final TipoCadastro tipoCadastro, final Long cadastroGeral) {
        // Switching on a null tipoCadastro throws NullPointerException, so callers must pass a
        // type.
        switch (tipoCadastro) {
            case IMOBILIARIO:
                final var parametroRelatorioCadImobiliario = getParametro(ParametroGeralEnum.RELATORIO_CAD_IMOBILIARIO_WEB);
                final var parametroTipoRelatorioCadImobiliario = getParametro(ParametroGeralEnum.TIPO_RELATORIO_CAD_IMOBILIARIO_WEB);
                updateRelatorioAndTipoRelatorio(dto, parametroRelatorioCadImobiliario, parametroTipoRelatorioCadImobiliario);
                // The filter is built with %d. For cadastroGeral 123 it ends in "cg.CadastroGeral
                // = 123". A null cadastroGeral is printed as "null" in the filter.
                dto.setFiltro(String.format(" cg.TipoCadastro = %d and cg.CadastroGeral = %d", tipoCadastro.getValue(), cadastroGeral));
                dto.setListParametros(espelhoImobiliarioParamLoader.load());
                // The subreports are built from the filter already stored in the DTO, so most of
                // them share the main report's condition.
                dto.setSubReports(getSubReportImobiliarioDTO(dto.getFiltro(), cadastroGeral));
                break;
            case MOBILIARIO:
                final var parametroRelatorioCadMobiliario = getParametro(ParametroGeralEnum.RELATORIO_CAD_MOBILIARIO_WEB);
                final var parametroTipoRelatorioCadMobiliario = getParametro(ParametroGeralEnum.TIPO_RELATORIO_CAD_MOBILIARIO_WEB);
                updateRelatorioAndTipoRelatorio(dto, parametroRelatorioCadMobiliario, parametroTipoRelatorioCadMobiliario);
                // The MOBILIARIO filter checks only cadastroGeral under the tcm alias, wrapped in
                // parentheses. For 123 it reads " ( tcm.CadastroGeral = 123 ) ".
                dto.setFiltro(String.format(" ( tcm.CadastroGeral = %d ) ", cadastroGeral));
                dto.setListParametros(espelhoMobiliarioParamLoader.load());
                dto.setSubReports(getSubReportMobiliarioDTO(dto.getFiltro()));
                break;
            default:
                break;
        }
    }

    /**
     * Every parameter is looked up in the tax module, matching the module used for the report key
     * below.
     */
    private ParametroGeral getParametro(
            final ParametroGeralEnum parametroGeralEnum) {
        return parametroGeralService
                .findByParametroAndModulo(parametroGeralEnum,
                        ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }

    private void updateRelatorioAndTipoRelatorio(final ImprimirRelatorioDTO dto,
                                                 final ParametroGeral parametroRelatorio, final ParametroGeral parametroTipoRelatorio) {
        // If either parameter value is blank, the method returns early and the DTO keeps the
        // caller's report number and type.
        if (StringUtils.isBlank(parametroRelatorio.getValor()) || StringUtils.isBlank(parametroTipoRelatorio.getValor())) {
            return;
        }
        // The key combines the tax module, the type parsed by TipoRelatorio.fromValue and the
        // number parsed by Integer.valueOf. A non-numeric report value throws
        // NumberFormatException before the lookup. If no report matches the key, an
        // EloValidationException is thrown that names the module, the type description and the
        // report value.
        final Relatorio relatorio = relatorioService.findById(
                RelatorioPK.builder()
                        .modulo(ModuloEnum.MODULO_TRIBUTARIO.getValue())
                        .tipoRelatorio(TipoRelatorio.fromValue(parametroTipoRelatorio.getValor()))
                        .relatorio(Integer.valueOf(parametroRelatorio.getValor()))
                        .build()
        ).orElseThrow(() -> new EloValidationException(String.format("Não foi possível encontrar relatório com os parâmetros: Módulo: [%s], Tipo Relatório: [%s], Relatório: [%s].", ModuloEnum.MODULO_TRIBUTARIO.getValue(), TipoRelatorio.fromValue(parametroTipoRelatorio.getValor()).getDescricao(), parametroRelatorio.getValor())));
        dto.setRelatorio(relatorio.getRelatorio());
        // The type is taken from the stored report, not from the parameter, and is converted
        // through its value back to the enum before it is set.
        dto.setTipoRelatorioFromEnum(TipoRelatorio.fromValue(relatorio.getTipoRelatorio().getValue()));
    }

    private SubReportDTO getSubReportImobiliarioDTO(final String filtro, final Long cadastroGeral) {
        var subReportDTO = new SubReportDTO();
        // Geminada and SegmentoDemolicao filter on their own aliases rather than on cg, always
        // using the IMOBILIARIO type together with the given cadastroGeral.
        final var filtroGeminada = String.format(" tcig.TipoCadastro = %d and tcig.CadastroGeral = %d", TipoCadastro.IMOBILIARIO.getValue(), cadastroGeral);
        final var filtroSegmentoDemolicao = String.format(" tisd.TipoCadastro = %d and tisd.CadastroGeral = %d", TipoCadastro.IMOBILIARIO.getValue(), cadastroGeral);
        // The items go into a HashSet, so the order written here is not kept when the set is
        // iterated.
        subReportDTO.setItems(Sets.newHashSet(
                new SubReportItemDTO("PROPRIETARIOS", filtro),
                new SubReportItemDTO("TESTADA", filtro),
                new SubReportItemDTO("CAUCAO", filtro),
                new SubReportItemDTO("TERRENO", filtro),
                new SubReportItemDTO("SEGMENTO", filtro),
                new SubReportItemDTO("ObservacaoImobiliario", filtro),
                new SubReportItemDTO("AREAVERDE", filtro),
                new SubReportItemDTO("Geminada", filtroGeminada),
                new SubReportItemDTO("Isencao", filtro),
                new SubReportItemDTO("SegmentoDemolicao", filtroSegmentoDemolicao),
                new SubReportItemDTO("TESTADA_GENERICA", filtro)
        ));
        return subReportDTO;
    }

    private SubReportDTO getSubReportMobiliarioDTO(final String filtro) {
        var subReportDTO = new SubReportDTO();
        // All six MOBILIARIO subreports use the same tcm filter as the main report.
        subReportDTO.setItems(Sets.newHashSet(
                new SubReportItemDTO("Atividade", filtro),
                new SubReportItemDTO("Servico", filtro),
                new SubReportItemDTO("Socio", filtro),
                new SubReportItemDTO("Observacao", filtro),
                new SubReportItemDTO("BOLETIMMOBILIARIO", filtro),
                new SubReportItemDTO("CNAE", filtro)
        ));
        return subReportDTO;
    }

}
