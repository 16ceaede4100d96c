package br.com.ralronex.tributos.batch.protesto;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.support.ListItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the ids of the protestos chosen for the remessa, which the "idsProtesto" job parameter
 * carries comma separated, in the order given.
 */
@Component
@StepScope
public class EnvioProtestoRemessaBatchReader extends ListItemReader<Long> {

    public EnvioProtestoRemessaBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters) {
        super(Arrays.stream(StringUtils.split((String) jobParameters.get("idsProtesto"), ','))
                .map(String::trim)
                .map(Long::valueOf)
                .collect(Collectors.toList()));
    }
}
