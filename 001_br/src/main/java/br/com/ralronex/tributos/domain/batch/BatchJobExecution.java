package br.com.ralronex.tributos.domain.batch;

import br.com.ralronex.core.domain.support.EloEntity;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Immutable;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;

/**
 * Read-only view of Spring Batch's job execution table (TRIB_ prefix). Spring Batch writes the
 * rows; entities only point at them. Every column of the table is mapped, so a schema made from
 * the mappings has the columns Spring Batch writes.
 */
@Entity
@Immutable
@Table(name = "TRIB_JOB_EXECUTION")
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
public class BatchJobExecution implements EloEntity<Long> {

    @Id
    @Column(name = "job_execution_id")
    private Long id;

    private Long version;

    @Column(name = "job_instance_id", nullable = false)
    private Long jobInstanceId;

    @Column(name = "create_time", nullable = false)
    private LocalDateTime createTime;

    @Column(name = "start_time")
    private LocalDateTime startTime;

    @Column(name = "end_time")
    private LocalDateTime endTime;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 10)
    private BatchStatus status;

    @Column(name = "exit_code", length = 2500)
    private String exitCode;

    @Column(name = "exit_message", length = 2500)
    private String exitMessage;

    @Column(name = "last_updated")
    private LocalDateTime lastUpdated;

    @Column(name = "job_configuration_location", length = 2500)
    private String jobConfigurationLocation;

    /**
     * Reference to the row of a running or finished job execution, for linking it to an entity.
     * Only the id counts for the link; the other values are copied for reading.
     */
    public static BatchJobExecution of(JobExecution jobExecution) {
        BatchJobExecution execution = new BatchJobExecution();
        execution.setId(jobExecution.getId());
        execution.setVersion(Objects.isNull(jobExecution.getVersion()) ? null : jobExecution.getVersion().longValue());
        execution.setJobInstanceId(Objects.isNull(jobExecution.getJobInstance()) ? null : jobExecution.getJobInstance().getId());
        execution.setCreateTime(toLocalDateTime(jobExecution.getCreateTime()));
        execution.setStartTime(toLocalDateTime(jobExecution.getStartTime()));
        execution.setEndTime(toLocalDateTime(jobExecution.getEndTime()));
        execution.setLastUpdated(toLocalDateTime(jobExecution.getLastUpdated()));
        execution.setStatus(jobExecution.getStatus());
        if (Objects.nonNull(jobExecution.getExitStatus())) {
            execution.setExitCode(jobExecution.getExitStatus().getExitCode());
            execution.setExitMessage(jobExecution.getExitStatus().getExitDescription());
        }
        return execution;
    }

    private static LocalDateTime toLocalDateTime(Date date) {
        return Objects.isNull(date) ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
