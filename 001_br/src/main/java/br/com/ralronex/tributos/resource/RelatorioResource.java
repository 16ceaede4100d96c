package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.utils.web.ResponseUtils;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.service.ws.AiseRelatorioService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Impressão de relatórios do AISE: o relatório pedido é gerado pelo serviço de relatórios do AISE
 * e o PDF vai direto na resposta. Os demais recursos montam o pedido e delegam a impressão aqui.
 */
@RestController
@RequestMapping("/api/relatorios")
public class RelatorioResource {

    private final AiseRelatorioService aiseRelatorioService;

    public RelatorioResource(AiseRelatorioService aiseRelatorioService) {
        this.aiseRelatorioService = aiseRelatorioService;
    }

    /**
     * O PDF é mostrado em linha com o nome relatorio-NUMERO.pdf.
     */
    @PostMapping("/imprimir")
    public void imprimirRelatorioGenerico(@RequestBody ImprimirRelatorioDTO imprimirRelatorioDTO,
            HttpServletResponse response) throws IOException {
        byte[] relatorio = aiseRelatorioService.imprimirRelatorioGenerico(imprimirRelatorioDTO);
        String nomeArquivo = String.format("relatorio-%s.pdf", imprimirRelatorioDTO.getRelatorio());
        response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");
        ResponseUtils.writePdfToResponse(response, relatorio, nomeArquivo);
    }
}
