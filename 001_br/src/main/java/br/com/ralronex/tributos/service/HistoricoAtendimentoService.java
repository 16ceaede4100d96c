package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.atendimento.Atendimento;
import br.com.ralronex.tributos.domain.atendimento.AtendimentoHistorico;
import br.com.ralronex.tributos.enums.TipoAcaoAtendimento;
import br.com.ralronex.tributos.repository.atendimento.AtendimentoRepository;

import java.time.LocalDateTime;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Registra no histórico do atendimento em curso o que o atendente fez. O atendimento em curso é o
 * do id enviado pelo cliente no cabeçalho de atendimento da requisição; uma ação feita fora de um
 * atendimento (sem o cabeçalho) não gera histórico.
 */
@Service
@Transactional
public class HistoricoAtendimentoService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HistoricoAtendimentoService.class);

    private final AtendimentoRepository atendimentoRepository;
    private final AtendimentoHistoricoService atendimentoHistoricoService;
    private final String nomeHeaderAtendimento;

    public HistoricoAtendimentoService(AtendimentoRepository atendimentoRepository,
                                       AtendimentoHistoricoService atendimentoHistoricoService,
                                       @Value("${tributos.atendimento.header:atendimento}") String nomeHeaderAtendimento) {
        this.atendimentoRepository = atendimentoRepository;
        this.atendimentoHistoricoService = atendimentoHistoricoService;
        this.nomeHeaderAtendimento = nomeHeaderAtendimento;
    }

    /**
     * O valor do cabeçalho de atendimento da requisição corrente; null fora de uma requisição ou
     * sem o cabeçalho. Tarefas assíncronas guardam este valor para registrar o histórico depois.
     */
    public String getHeaderAtendimento() {
        return Optional.ofNullable(RequestContextHolder.getRequestAttributes())
                .filter(ServletRequestAttributes.class::isInstance)
                .map(attributes -> ((ServletRequestAttributes) attributes).getRequest())
                .map(this::getHeaderAtendimento)
                .orElse(null);
    }

    private String getHeaderAtendimento(HttpServletRequest request) {
        return StringUtils.trimToNull(request.getHeader(nomeHeaderAtendimento));
    }

    public void createHistoricoAtendimento(String descricao, TipoAcaoAtendimento tipoAcao) {
        createHistoricoAtendimento(descricao, tipoAcao, getHeaderAtendimento());
    }

    /**
     * Registra a ação no atendimento do id informado no cabeçalho; sem cabeçalho, ou com um id
     * que não é de um atendimento, nada é gravado.
     */
    public void createHistoricoAtendimento(String descricao, TipoAcaoAtendimento tipoAcao, String headerAtendimento) {
        if (!NumberUtils.isDigits(headerAtendimento)) {
            return;
        }
        Long idAtendimento = Long.valueOf(headerAtendimento);
        Optional<Atendimento> atendimento = atendimentoRepository.findById(idAtendimento);
        if (atendimento.isEmpty()) {
            LOGGER.warn("Atendimento {} informado no cabeçalho não encontrado; histórico \"{}\" não registrado.", idAtendimento, descricao);
            return;
        }
        AtendimentoHistorico historico = new AtendimentoHistorico(atendimento.get());
        historico.setData(LocalDateTime.now());
        historico.setTipoAcao(tipoAcao);
        historico.setDescricao(descricao);
        atendimentoHistoricoService.save(historico);
    }

    /**
     * A primeira entrada de um atendimento recém-aberto, com o cadastro atendido.
     */
    public void createHistoricoInicioAtendimento(Atendimento atendimento) {
        AtendimentoHistorico historico = new AtendimentoHistorico(atendimento);
        historico.setDescricao(String.format("Atendimento Iniciado. %s", historico.getDescricao()));
        atendimentoHistoricoService.save(historico);
    }
}
