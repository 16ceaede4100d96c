/*
 * Declares one-way debt conversions, each taking one source object. They convert a web-service
 * instalment to and from the internal DebitoDTO and a web-service carnê to and from the internal
 * carnê DTO. Both a web-service instalment and an internal debt can also be turned into the mobile
 * instalment form.
 */
package br.com.ralronex.tributos.ws.rest.dto;

import br.com.ralronex.tributos.dto.DebitoDTO;
import br.com.ralronex.tributos.dto.mobile.DebitoMobileDTO;
import br.com.ralronex.tributos.dto.mobile.DebitoParcelaMobileDTO;

/**
 * Conversions between the web-service, internal and mobile debt DTOs.
 */
public interface DebitoMapper {

    DebitoDTO toDebitoDTO(DebitoResponseDTO debitoResponseDTO);

    DebitoResponseDTO toDebitoDelphiDTO(DebitoDTO debitoDTO);

    DebitoCarneAiseDTO toDebitoCarneDTO(DebitoCarneResponseDTO debitoCarneResponseDTO);

    DebitoCarneResponseDTO toDebitoCarneResponseDTO(DebitoCarneAiseDTO debitoCarneDTO);

    DebitoParcelaMobileDTO toDebitoParcelaMobileDTO(DebitoResponseDTO debitoResponseDTO);

    DebitoParcelaMobileDTO toDebitoParcelaMobileDTO(DebitoDTO debitoDTO);

    DebitoMobileDTO toDebitoMobileDTO(DebitoDTO debitoDTO);
}
