/*
 * Manages the notification records of a comunicado, each keyed by entidade, exercicio,
 * idComunicado and sequencia. Listing combines the three parent keys with an optional RSQL search
 * and returns either paged DTOs or sorted entities. Each record moves through situations: address
 * validation derives the situation from the record's inconsistencies and then refreshes the
 * parent's validation flag, cancelling sets CANCELADO, and printing needs PRONTO_PARA_IMPRESSAO or
 * IMPRESSO. Printing loads the parent comunicado, takes the report from its notification type,
 * sends the request to the report service, and marks the record IMPRESSO once a file comes back.
 */
package br.com.ralronex.tributos.service.comunicado;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.rsql.RsqlSpecification;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.ComunicadoCadastroId;
import br.com.ralronex.tributos.domain.ComunicadoId;
import br.com.ralronex.tributos.domain.TipoFiltroNotificacaoComunicado;
import br.com.ralronex.tributos.domain.TipoNotificacaoComunicado;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.domain.relatorio.TipoRelatorio;
import br.com.ralronex.tributos.dto.ComunicadoCadastroDto;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro;
import br.com.ralronex.tributos.dto.SubReportDTO;
import br.com.ralronex.tributos.dto.SubReportItemDTO;
import br.com.ralronex.tributos.report.loader.ComunicadoParamLoader;
import br.com.ralronex.tributos.repository.ComunicadoCadastroRepository;
import br.com.ralronex.tributos.repository.ComunicadoRepository;
import br.com.ralronex.tributos.service.ws.AiseRelatorioService;
import br.com.ralronex.tributos.specs.ComunicadoCadastroSpecifications;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Lombok generates a constructor taking all final fields. The EntityManager is used only to build
 * the RSQL search specification.
 */
@Service
@AllArgsConstructor
@Slf4j
public class ComunicadoCadastroService extends CrudService<ComunicadoCadastro, ComunicadoCadastroId> {

    private final ComunicadoCadastroRepository comunicadoCadastroRepository;
    private final ComunicadoRepository comunicadoRepository;
    private final EntityManager em;
    private final AiseRelatorioService aiseRelatorioService;
    private final ComunicadoParamLoader comunicadoParamLoader;


    /**
     * Uses the same specification as findByRsql. Each entity in the page is mapped to a DTO, and
     * the paging metadata is kept.
     */
    public Page<ComunicadoCadastroDto> findByRsqlComunicadoCadastro(Long entidade, Long exercicio, Long idComunicado, String search, Pageable pageable) {
        val specification = getComunicadoCadastroSpecification(entidade, exercicio, idComunicado, search);
        return comunicadoCadastroRepository.findAll(specification, pageable)
                .map(ComunicadoCadastroDto::from);
    }

    /**
     * Returns all matching entities, unpaged, in the given sort order.
     */
    public List<ComunicadoCadastro> findByRsql(Long entidade, Long exercicio, Long idComunicado, String search, Sort sort) {
        val specification = getComunicadoCadastroSpecification(entidade, exercicio, idComunicado, search);
        return comunicadoCadastroRepository.findAll(specification, sort);
    }

    /**
     * Validates the address of one notification, persists the resulting situation and message, and
     * returns a DTO whose message is prefixed when problems were found.
     */
    public ComunicadoCadastroDto validateEnderecoNotificacao(final Long entidade,
                                                             final Long exercicio,
                                                             final Long idComunicado,
                                                             final Long sequencia) {
        ComunicadoId comunicadoId = ComunicadoId.of(entidade, exercicio, idComunicado);
        // A Comunicado holding only its id is enough to build the composite key. The parent is not
        // loaded here.
        Comunicado comunicado = new Comunicado();
        comunicado.setId(comunicadoId);

        ComunicadoCadastroId comunicadoCadastroId = new ComunicadoCadastroId();
        comunicadoCadastroId.setComunicado(comunicado);
        comunicadoCadastroId.setSequencia(sequencia);

        // A null result means no record has this key, and the check below turns it into a
        // validation error naming all four key parts.
        ComunicadoCadastro notificacao = comunicadoCadastroRepository.findOne(comunicadoCadastroId);
        if (Objects.isNull(notificacao)) {
            throw new EloValidationException(String.format("Não foi encontrada notificação com identificador: Entidade %d, Exercicio %d, idComunicado %d e sequencia %d", entidade, exercicio, idComunicado, sequencia));
        }

        // Printed and cancelled records are final for this step. Any other situation can be
        // validated again, and each call recomputes the situation from the current
        // inconsistencies.
        if (SituacaoComunicadoCadastro.IMPRESSO.equals(notificacao.getSituacao()) ||
                SituacaoComunicadoCadastro.CANCELADO.equals(notificacao.getSituacao())) {
            throw new EloValidationException("Essa notificação já foi validada ou está cancelada");
        }

        if (Objects.isNull(notificacao.getPessoa())) {
            throw new EloValidationException("Essa notificação não tem pessoa vinculada");
        }

        // The new situation depends only on the inconsistency list, so an empty list and a
        // non-empty one lead to different situations.
        final var inconsistencias = notificacao.getInconsistencias();
        notificacao.setSituacao(SituacaoComunicadoCadastro.validateEnderecoPorInconsistencia(inconsistencias));

        // Example: inconsistencies ["CEP", "Número"] store the text "CEP, Número". An empty list
        // stores the success message instead.
        final var mensagem = inconsistencias.isEmpty()
                ? "Endereço validado com sucesso!"
                : String.join(", ", inconsistencias);
        notificacao.setDescricaoSituacao(mensagem);
        comunicadoCadastroRepository.save(notificacao);

        final var comunicadoCadastroDTO = ComunicadoCadastroDto.from(notificacao);
        // Only the returned DTO gets the "Problema End.: " prefix. The stored description keeps
        // the plain joined text.
        comunicadoCadastroDTO.setDescricaoSituacao(inconsistencias.isEmpty() ? mensagem : "Problema End.: " + mensagem);

        // This check runs after the record is saved. The result is written back for the whole
        // comunicado, so the parent flag follows each individual validation.
        final var todasNotificacoesValidas = comunicadoRepository
                .areAllNotificacoesValidadas(entidade, exercicio, idComunicado);

        comunicadoRepository.setValidacaoComunicado(entidade, exercicio, idComunicado, todasNotificacoesValidas);
        return comunicadoCadastroDTO;
    }

    /**
     * Cancels one notification. Every situation except CANCELADO may be cancelled, including
     * IMPRESSO and PRONTO_PARA_IMPRESSAO.
     */
    public ComunicadoCadastroDto cancelaComunicadoCadastro(final Long entidade,
                                                           final Long exercicio,
                                                           final Long idComunicado,
                                                           final Long sequencia) {
        ComunicadoId comunicadoIdParam = ComunicadoId.of(entidade, exercicio, idComunicado);
        Comunicado comunicadoParam = new Comunicado();
        comunicadoParam.setId(comunicadoIdParam);

        ComunicadoCadastroId comunicadoCadastroIdParam = new ComunicadoCadastroId();
        comunicadoCadastroIdParam.setComunicado(comunicadoParam);
        comunicadoCadastroIdParam.setSequencia(sequencia);

        // As in validation, a missing record comes back as null and becomes an
        // EloValidationException, not an HTTP status.
        final var comunicadoCadastro = comunicadoCadastroRepository.findOne(comunicadoCadastroIdParam);
        if (Objects.isNull(comunicadoCadastro)) {
            throw new EloValidationException(String.format("Não foi possível encontrar a notificação com identificador: Entidade %d, Exercicio %d, idComunicado %d e sequencia %d", entidade, exercicio, idComunicado, sequencia));
        }

        if (SituacaoComunicadoCadastro.CANCELADO.equals(comunicadoCadastro.getSituacao())) {
            throw new EloValidationException("Esta notificação já está cancelada");
        }

        comunicadoCadastro.setSituacao(SituacaoComunicadoCadastro.CANCELADO);
        comunicadoCadastroRepository.save(comunicadoCadastro);
        return ComunicadoCadastroDto.from(comunicadoCadastro);
    }

    /**
     * Returns the report bytes for one notification. The situation is updated only after a file is
     * obtained.
     */
    public byte[] print(final Long entidade,
                        final Long exercicio,
                        final Long idComunicado,
                        final Long sequencia) {
        // A missing record raises a 404 here, unlike the validation and cancel methods.
        final var comunicadoCadastro = getComunicadoCadastro(entidade, exercicio, idComunicado, sequencia);
        if (!SituacaoComunicadoCadastro.PRONTO_PARA_IMPRESSAO.equals(comunicadoCadastro.getSituacao())
                && !SituacaoComunicadoCadastro.IMPRESSO.equals(comunicadoCadastro.getSituacao())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não é possível imprimir um comunicado que não esteja com a situação Impressa ou Pronto para Impressão.");
        }

        // A null file means the report service produced nothing. The situation stays unchanged, so
        // the print can be retried.
        byte[] file = aiseRelatorioService.imprimirRelatorioGenerico(buildReportFilters(comunicadoCadastro));
        if (Objects.isNull(file)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não foi possível imprimir o comunicado.");
        }

        // Reprinting an IMPRESSO record returns the file without saving again.
        if (!SituacaoComunicadoCadastro.IMPRESSO.equals(comunicadoCadastro.getSituacao())) {
            comunicadoCadastro.setSituacao(SituacaoComunicadoCadastro.IMPRESSO);
            comunicadoCadastroRepository.save(comunicadoCadastro);
        }
        return file;
    }

    /**
     * Falls back to 1 when the repository returns null, as it does for a comunicado that may have
     * no records yet. The AtomicLong lets callers increment it while assigning several sequences.
     */
    public AtomicLong findNextSequencia(Long entidade, Long exercicio, Long idComunicado) {
        return Optional.ofNullable(comunicadoCadastroRepository.findNextSequencia(entidade, exercicio, idComunicado)).orElse(new AtomicLong(1));
    }

    /**
     * Builds the report request from the parent's configured report, a where-fragment that selects
     * this record, the loaded parameters, and the sub-reports for the notification type.
     */
    private ImprimirRelatorioDTO buildReportFilters(final ComunicadoCadastro comunicadoCadastro) {
        final var comunicado = getComunicado(comunicadoCadastro);
        final var relatorio = getRelatorio(comunicado);
        final var dto = new ImprimirRelatorioDTO();
        dto.setRelatorio(relatorio.getId().getRelatorio());
        dto.setModulo(relatorio.getId().getModulo());
        // Converts the report's stored type to the TipoRelatorio enum through its value.
        dto.setTipoRelatorioFromEnum(TipoRelatorio.fromValue(relatorio.getTipoRelatorio().getValue()));
        // Fragment on alias b built from Long values with %d. Example: exercicio 5, idComunicado
        // 12 and sequencia 3 give " b.exercicio = 5 and b.idComunicado = 12 and b.sequencia = 3".
        dto.setFiltro(String.format(" b.exercicio = %d and b.idComunicado = %d and b.sequencia = %d",
                comunicadoCadastro.getId().getComunicado().getId().getExercicio(),
                comunicadoCadastro.getId().getComunicado().getId().getIdComunicado(),
                comunicadoCadastro.getId().getSequencia()));
        dto.setListParametros(comunicadoParamLoader.load());
        // Every sub-report is filtered with the same fragment as the main report.
        dto.setSubReports(createSubReport(dto.getFiltro(), comunicado));
        return dto;
    }

    /**
     * Bloqueto and Setor are always included. CONTRIBUICAO_MELHORIA adds Proposta and Testada, and
     * SUPER_SIMPLES adds Cadastro. The two checks are independent.
     */
    private SubReportDTO createSubReport(final String filtro, final Comunicado comunicado) {
        SubReportDTO subReportDTO = new SubReportDTO();
        // Guava's newHashSet returns a mutable set, which the later adds need. Item order is not
        // kept.
        subReportDTO.setItems(Sets.newHashSet(new SubReportItemDTO("Bloqueto", filtro),
                new SubReportItemDTO("Setor", filtro)));
        if (TipoFiltroNotificacaoComunicado.CONTRIBUICAO_MELHORIA.equals(comunicado.getTipoNotificacao().getTipoFiltro())) {
            subReportDTO.getItems().add(new SubReportItemDTO("Proposta", filtro));
            subReportDTO.getItems().add(new SubReportItemDTO("Testada", filtro));
        }
        if (TipoFiltroNotificacaoComunicado.SUPER_SIMPLES.equals(comunicado.getTipoNotificacao().getTipoFiltro())) {
            subReportDTO.getItems().add(new SubReportItemDTO("Cadastro", filtro));
        }
        return subReportDTO;
    }

    /**
     * Rebuilds the composite key as validation does, but uses findById and answers with a 404 when
     * nothing is found.
     */
    private ComunicadoCadastro getComunicadoCadastro(final Long entidade, final Long exercicio, final Long idComunicado, final Long sequencia) {
        ComunicadoId comunicadoId = ComunicadoId.of(entidade, exercicio, idComunicado);
        Comunicado comunicado = new Comunicado();
        comunicado.setId(comunicadoId);
        ComunicadoCadastroId comunicadoCadastroId = new ComunicadoCadastroId();
        comunicadoCadastroId.setComunicado(comunicado);
        comunicadoCadastroId.setSequencia(sequencia);
        return comunicadoCadastroRepository.findById(comunicadoCadastroId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Comunicado Cadastro não encontrado"));
    }

    /**
     * Loads the parent from the repository by its three id parts, so its notification type and
     * report are available when building the print request.
     */
    private Comunicado getComunicado(final ComunicadoCadastro comunicadoCadastro) {
        ComunicadoId comunicadoId = ComunicadoId.of(comunicadoCadastro.getId().getComunicado().getId().getEntidade(),
                comunicadoCadastro.getId().getComunicado().getId().getExercicio(),
                comunicadoCadastro.getId().getComunicado().getId().getIdComunicado());
        return comunicadoRepository.findById(comunicadoId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Comunicado não encontrado"));
    }

    /**
     * Throws a 404 when the notification type or its report is null.
     */
    private Relatorio getRelatorio(final Comunicado comunicado) {
        return Optional.ofNullable(comunicado)
                .map(Comunicado::getTipoNotificacao)
                .map(TipoNotificacaoComunicado::getRelatorio)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("Comunicado %s sem relatório informado", comunicado.getId().toString())));
    }

    /**
     * The three parent-key conditions are always combined with AND. The RSQL search is added only
     * when the text is not blank, so a null or blank search returns every record of the
     * comunicado.
     */
    private Specification<ComunicadoCadastro> getComunicadoCadastroSpecification(Long entidade, Long exercicio, Long idComunicado, String search) {
        Specification<ComunicadoCadastro> specification = Specification
                .where(ComunicadoCadastroSpecifications.comunicadoCadastroIdEntidadeSpecification(entidade))
                .and(ComunicadoCadastroSpecifications.comunicadoCadastroIdExercicioSpecification(exercicio))
                .and(ComunicadoCadastroSpecifications.comunicadoCadastroIdIdComunicadoSpecification(idComunicado));
        if (StringUtils.isNotBlank(search)) {
            specification = specification.and(new RsqlSpecification<>(em, search));
        }
        return specification;
    }
}
