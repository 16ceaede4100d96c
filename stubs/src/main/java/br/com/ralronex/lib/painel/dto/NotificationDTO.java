// Stands in for the maker's user panel library (br.com.ralronex.lib.painel): a notice shown on the
// user's panel; a notice published again with the same id replaces the earlier one.
package br.com.ralronex.lib.painel.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationDTO {

    private UUID id;
    private UUID userId;
    private String username;
    private String link;
    private String modulo;
    private String message;
    private String messageDetail;
    private NotificationStatus status;
    private String type;
}
