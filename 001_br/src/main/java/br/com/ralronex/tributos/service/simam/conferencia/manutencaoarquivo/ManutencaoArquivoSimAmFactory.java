/*
 * Registers one maintenance service for each of five SIM-AM record types and returns them by type.
 * The constructor builds each ManutencaoArquivoSimAmEntidadeService with the shared entity manager
 * and transaction manager, the entity class, a period filter and the DTO's conversion and
 * error-setter methods. Collection by type of credit filters on month and year. The four update
 * and deduction types filter on one date column. getService fails with a validation error for any
 * type that was not registered.
 */
package br.com.ralronex.tributos.service.simam.conferencia.manutencaoarquivo;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.simam.ArrecadacaoCredito;
import br.com.ralronex.tributos.domain.simam.AtualizacaoMonetariaCredito;
import br.com.ralronex.tributos.domain.simam.AtualizacaoMonetariaCreditoDA;
import br.com.ralronex.tributos.domain.simam.DeducaoCredito;
import br.com.ralronex.tributos.domain.simam.DeducaoCreditoDividaAtiva;
import br.com.ralronex.tributos.dto.simam.manutencaoarquivo.ArrecadacaoTipoCreditoMaDTO;
import br.com.ralronex.tributos.dto.simam.manutencaoarquivo.AtualizacaoMonetariaCreditoDividaAtivaMaDTO;
import br.com.ralronex.tributos.dto.simam.manutencaoarquivo.AtualizacaoMonetariaCreditoMaDTO;
import br.com.ralronex.tributos.dto.simam.manutencaoarquivo.BaseArquivoSimAmDTO;
import br.com.ralronex.tributos.dto.simam.manutencaoarquivo.DeducaoCreditoDividaAtivaMaDTO;
import br.com.ralronex.tributos.dto.simam.manutencaoarquivo.DeducaoCreditoMaDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The maintenance service of each SIM-AM file that can be corrected on screen: collection by type
 * of credit (by month and year), monetary updates and deductions of credits and of dívida ativa
 * (by date).
 */
@Component
public class ManutencaoArquivoSimAmFactory {

    /**
     * EnumMap keyed by record type, so each type has at most one service. Registering a type again
     * replaces the earlier service.
     */
    private final Map<TipoRegistroSimAm, ManutencaoArquivoSimAmService<? extends BaseArquivoSimAmDTO>> services =
            new EnumMap<>(TipoRegistroSimAm.class);

    /**
     * Runs once when the component is built. Each service wraps its own repository and transaction
     * template but shares the entity manager and transaction manager.
     */
    public ManutencaoArquivoSimAmFactory(EntityManager entityManager, PlatformTransactionManager transactionManager) {
        // Collection records are filtered by month and year through porMesAno, not by a date
        // field.
        register(new ManutencaoArquivoSimAmEntidadeService<>(TipoRegistroSimAm.ARRECADACAO_TIPO_CREDITO, ArrecadacaoCredito.class,
                entityManager, transactionManager, ManutencaoArquivoSimAmFactory::porMesAno,
                ArrecadacaoTipoCreditoMaDTO::from, ArrecadacaoTipoCreditoMaDTO::toArrecadacaoCredito,
                ArrecadacaoTipoCreditoMaDTO::setMensagemErro));
        // Monetary updates of credits are filtered on the dtAtualizacao attribute.
        register(new ManutencaoArquivoSimAmEntidadeService<>(TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO, AtualizacaoMonetariaCredito.class,
                entityManager, transactionManager, (inicio, fim) -> porData("dtAtualizacao", inicio, fim),
                AtualizacaoMonetariaCreditoMaDTO::from, AtualizacaoMonetariaCreditoMaDTO::toAtualizacaoMonetariaCredito,
                AtualizacaoMonetariaCreditoMaDTO::setMensagemErro));
        // Deductions of credits are filtered on the dtDeducao attribute.
        register(new ManutencaoArquivoSimAmEntidadeService<>(TipoRegistroSimAm.DEDUCAO_CREDITO, DeducaoCredito.class,
                entityManager, transactionManager, (inicio, fim) -> porData("dtDeducao", inicio, fim),
                DeducaoCreditoMaDTO::from, DeducaoCreditoMaDTO::toDeducaoCredito,
                DeducaoCreditoMaDTO::setMensagemErro));
        // Same date attribute as the credit update above, but on the dívida ativa entity and its
        // DTO.
        register(new ManutencaoArquivoSimAmEntidadeService<>(TipoRegistroSimAm.ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA, AtualizacaoMonetariaCreditoDA.class,
                entityManager, transactionManager, (inicio, fim) -> porData("dtAtualizacao", inicio, fim),
                AtualizacaoMonetariaCreditoDividaAtivaMaDTO::from, AtualizacaoMonetariaCreditoDividaAtivaMaDTO::toAtualizacaoMonetariaCreditoDA,
                AtualizacaoMonetariaCreditoDividaAtivaMaDTO::setMensagemErro));
        // Same date attribute as the credit deduction above, but on the dívida ativa entity and
        // its DTO.
        register(new ManutencaoArquivoSimAmEntidadeService<>(TipoRegistroSimAm.DEDUCAO_CREDITO_DIVIDA_ATIVA, DeducaoCreditoDividaAtiva.class,
                entityManager, transactionManager, (inicio, fim) -> porData("dtDeducao", inicio, fim),
                DeducaoCreditoDividaAtivaMaDTO::from, DeducaoCreditoDividaAtivaMaDTO::toDeducaoCreditoDA,
                DeducaoCreditoDividaAtivaMaDTO::setMensagemErro));
    }

    /**
     * The service of the file; a file without on-screen maintenance is a validation error.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseArquivoSimAmDTO> ManutencaoArquivoSimAmService<T> getService(TipoRegistroSimAm tipoRegistroSimAm) {
        // A null type also finds nothing and gets the same validation error.
        ManutencaoArquivoSimAmService<? extends BaseArquivoSimAmDTO> service = services.get(tipoRegistroSimAm);
        if (Objects.isNull(service)) {
            throw new EloValidationException(String.format("Não há manutenção disponível para o arquivo %s do SIM-AM.", tipoRegistroSimAm));
        }
        // T is chosen at the call site; the map does not check it, so callers ask for the DTO type
        // that belongs to the given record type.
        return (ManutencaoArquivoSimAmService<T>) service;
    }

    private void register(ManutencaoArquivoSimAmService<? extends BaseArquivoSimAmDTO> service) {
        // Each service is stored under the type it reports itself.
        services.put(service.getTipoRegistroSimAm(), service);
    }

    private static <E> Specification<E> porData(String campo, LocalDate dataInicial, LocalDate dataFinal) {
        // between includes both ends, so records dated on dataInicial or dataFinal are taken.
        return (root, query, criteriaBuilder) -> criteriaBuilder.between(root.<LocalDate>get(campo), dataInicial, dataFinal);
    }

    /**
     * Collection records carry the month and year they refer to; those of the months from
     * dataInicial to dataFinal are taken.
     */
    private static Specification<ArrecadacaoCredito> porMesAno(LocalDate dataInicial, LocalDate dataFinal) {
        // Counts months on one scale, ignoring the day. November 2023 gives 2023*12+11 = 24287.
        long inicio = dataInicial.getYear() * 12L + dataInicial.getMonthValue();
        // February 2024 gives 2024*12+2 = 24290, so together with 24287 above the range spans four
        // months.
        long fim = dataFinal.getYear() * 12L + dataFinal.getMonthValue();
        // nrAno*12+nrMes puts each record on the same month scale, and between compares it
        // inclusively against both bounds.
        return (root, query, criteriaBuilder) -> criteriaBuilder.between(
                criteriaBuilder.sum(criteriaBuilder.prod(root.<Long>get("nrAno"), 12L), root.<Long>get("nrMes")), inicio, fim);
    }
}
