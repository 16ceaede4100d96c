select bje.job_execution_id as executionId,
       bji.job_instance_id as instanceId,
       bji.job_name as nomeJob,
       bje.status as status,
       bje.start_time as dataInicio,
       coalesce(bje.end_time, bje.start_time) as dataFim
  from trib_job_execution bje
 inner join trib_job_instance bji on bji.job_instance_id = bje.job_instance_id
 where bje.start_time is not null
   and exists (select 1
                 from tribprotesto protesto
                where protesto.idjobgeracao = bje.job_execution_id)
   $[FILTROS]
 order by bje.job_execution_id desc
