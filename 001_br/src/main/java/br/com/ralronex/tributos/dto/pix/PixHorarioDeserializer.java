package br.com.ralronex.tributos.dto.pix;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the "horario" of the Pix API (RFC 3339, e.g. 2020-09-09T20:15:00.358Z or with -03:00) as
 * the local date and time of this machine's zone. A text without offset is read as local.
 */
public class PixHorarioDeserializer extends JsonDeserializer<LocalDateTime> {

    @Override
    public LocalDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        final String texto = parser.getValueAsString();
        if (StringUtils.isBlank(texto)) {
            return null;
        }
        try {
            return OffsetDateTime.parse(texto).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(texto);
        }
    }
}
