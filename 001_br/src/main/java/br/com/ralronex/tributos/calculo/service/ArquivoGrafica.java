package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressao;
import br.com.ralronex.tributos.calculo.dto.ArquivoGraficaBoletoDTO;
import br.com.ralronex.tributos.calculo.dto.ArquivoGraficaItemDTO;
import br.com.ralronex.tributos.domain.inscricaocadastral.ConfiguracaoInscricaoCadastral;
import br.com.ralronex.tributos.domain.inscricaocadastral.ConfiguracaoInscricaoCadastralItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;

/**
 * The print-shop file of a print lot: a text file, one record per line, fields separated by ";",
 * the first field the segment letter. A is the header, then per item C (taxpayer), D (addresses),
 * E and F (real estate data and values), J (buyer under contract), N (debt), O (one line per
 * boleto), Q (one line per variable field), and Z closes the file with the item and line counts.
 * The text (UTF-8) is zipped as a single entry named after the file; the zip bytes are in
 * getOutStream() once finalizaGeracaoArquivo has run.
 */
public class ArquivoGrafica {

    private static final String SEPARADOR = ";";
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private final String nomeArquivo;
    private final StringBuilder conteudo = new StringBuilder();
    private long quantidadeLinhas;

    @Getter
    private final ByteArrayOutputStream outStream = new ByteArrayOutputStream();

    public ArquivoGrafica(String nomeArquivo) {
        this.nomeArquivo = nomeArquivo;
    }

    /**
     * Header: lot id, order and description, entity, calculation id and year, generation date and time.
     */
    public void gerarSegmentoA(CalculoLoteImpressao calculoLoteImpressao, String entidade) {
        Calculo calculo = calculoLoteImpressao.getCalculoGeracaoLote().getCalculo();
        linha("A",
                calculoLoteImpressao.getId(),
                calculoLoteImpressao.getOrdem(),
                calculoLoteImpressao.getDescricao(),
                entidade,
                calculo.getId(),
                calculo.getExercicio(),
                LocalDateTime.now().format(DATA_HORA));
    }

    /**
     * Taxpayer: item order and id, cadastro type and code, inscription split into its parts as
     * configured, person code, name and CPF/CNPJ.
     */
    public void gerarSegmentoC(ArquivoGraficaItemDTO item, ConfiguracaoInscricaoCadastral configuracao) {
        linha("C",
                item.getOrdem(),
                item.getIdItemLoteImpressao(),
                item.getTipoCadastro(),
                item.getCadastroGeral(),
                formatarInscricao(item.getInscricaoCadastral(), configuracao),
                item.getCodigoPessoa(),
                item.getNomePessoa(),
                item.getCpfCnpjPessoa());
    }

    /**
     * Addresses: the cadastro's address, then the mailing address.
     */
    public void gerarSegmentoD(ArquivoGraficaItemDTO item) {
        linha("D",
                item.getLogradouro(),
                item.getNumero(),
                item.getComplemento(),
                item.getBairro(),
                item.getCidade(),
                item.getUf(),
                item.getCep(),
                item.getEnderecoCorrespondencia(),
                item.getNumeroCorrespondencia(),
                item.getComplementoCorrespondencia(),
                item.getBairroCorrespondencia(),
                item.getCidadeCorrespondencia(),
                item.getUfCorrespondencia(),
                item.getCepCorrespondencia());
    }

    /**
     * Real estate data: inscription, land area and built area.
     */
    public void gerarSegmentoE(ArquivoGraficaItemDTO item) {
        linha("E",
                item.getInscricaoCadastral(),
                item.getAreaTerreno(),
                item.getAreaConstruida());
    }

    /**
     * Real estate values: land value, building value, their sum and the rate.
     */
    public void gerarSegmentoF(ArquivoGraficaItemDTO item) {
        BigDecimal valorVenalTotal = Stream.of(item.getValorVenalTerritorial(), item.getValorVenalPredial())
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        linha("F",
                item.getValorVenalTerritorial(),
                item.getValorVenalPredial(),
                valorVenalTotal,
                item.getAliquota());
    }

    /**
     * Buyer under contract: person code, name and CPF/CNPJ.
     */
    public void gerarSegmentoJ(ArquivoGraficaItemDTO item) {
        linha("J",
                item.getCodigoPessoaCompromissario(),
                item.getNomeCompromissario(),
                item.getCpfCnpjCompromissario());
    }

    /**
     * Debt: id, year, dívida code and description, total value and the carnê (entity, year, number).
     */
    public void gerarSegmentoN(ArquivoGraficaItemDTO item) {
        linha("N",
                item.getIdDebito(),
                item.getExercicio(),
                item.getDivida(),
                item.getDescricaoDivida(),
                item.getValorTotal(),
                item.getEntidadeCarne(),
                item.getExercicioCarne(),
                item.getCarne());
    }

    /**
     * One line per boleto: installment, single quota (S/N), due date, value, discount, nosso
     * número, bar code, digitable line and PIX QR code text. No lines when the item has no boletos.
     */
    public void gerarSegmentoO(List<ArquivoGraficaBoletoDTO> boletos) {
        if (Objects.isNull(boletos)) {
            return;
        }
        boletos.forEach(boleto -> linha("O",
                boleto.getParcela(),
                Boolean.TRUE.equals(boleto.getCotaUnica()) ? "S" : "N",
                boleto.getDataVencimento(),
                boleto.getValor(),
                boleto.getValorDesconto(),
                boleto.getNossoNumero(),
                boleto.getCodigoBarras(),
                boleto.getLinhaDigitavel(),
                boleto.getTextoQrCode()));
    }

    /**
     * One line per variable field: its position (from 1) and text.
     */
    public void gerarSegmentoQ(List<String> camposVariaveis) {
        for (int i = 0; i < camposVariaveis.size(); i++) {
            linha("Q", i + 1, camposVariaveis.get(i));
        }
    }

    /**
     * Trailer: item count and line count, this line included.
     */
    public void gerarSegmentoZ(int quantidadeItens) {
        linha("Z", quantidadeItens, quantidadeLinhas + 1);
    }

    /**
     * Zips the text into getOutStream().
     */
    public void finalizaGeracaoArquivo() {
        try (ZipOutputStream zip = new ZipOutputStream(outStream)) {
            zip.putNextEntry(new ZipEntry(nomeArquivo + ".txt"));
            zip.write(conteudo.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void linha(String segmento, Object... campos) {
        List<String> valores = new ArrayList<>();
        valores.add(segmento);
        Arrays.stream(campos).map(ArquivoGrafica::texto).forEach(valores::add);
        conteudo.append(String.join(SEPARADOR, valores)).append("\r\n");
        quantidadeLinhas++;
    }

    private static String texto(Object valor) {
        if (Objects.isNull(valor)) {
            return "";
        }
        if (valor instanceof BigDecimal) {
            return ((BigDecimal) valor).toPlainString();
        }
        if (valor instanceof LocalDate) {
            return ((LocalDate) valor).format(DATA);
        }
        // The separator and line breaks inside a value would break the layout.
        return valor.toString().replaceAll("[;\\r\\n]", " ").trim();
    }

    /**
     * The inscription cut into the widths of the active parts of the configuration, joined with
     * "."; as stored when its length is not the configured total.
     */
    private static String formatarInscricao(String inscricao, ConfiguracaoInscricaoCadastral configuracao) {
        if (Objects.isNull(inscricao)) {
            return null;
        }
        List<Integer> tamanhos = Stream.of(configuracao.getQuadricula(), configuracao.getDistrito(),
                        configuracao.getSetor(), configuracao.getQuadra(), configuracao.getLote(),
                        configuracao.getUnidade())
                .filter(parte -> Objects.nonNull(parte) && Boolean.TRUE.equals(parte.getAtivo())
                        && Objects.nonNull(parte.getTamanho()))
                .map(ConfiguracaoInscricaoCadastralItem::getTamanho)
                .map(Long::intValue)
                .collect(Collectors.toList());
        if (tamanhos.isEmpty() || tamanhos.stream().mapToInt(Integer::intValue).sum() != inscricao.length()) {
            return inscricao;
        }
        List<String> partes = new ArrayList<>();
        int inicio = 0;
        for (Integer tamanho : tamanhos) {
            partes.add(inscricao.substring(inicio, inicio + tamanho));
            inicio += tamanho;
        }
        return String.join(".", partes);
    }
}
