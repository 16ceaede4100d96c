/*
 * Adds two monetary-update endpoints to the generic CrudResource base typed for
 * AtualizacaoMonetaria with Long ids. Both take an AtualizacaoMonetariaDTO. One computes and
 * returns an update result. The other reads the current user from SecurityUtils on the request
 * thread, passes that user to the service to update an installment plan, and answers 202 Accepted
 * with no body once the service call returns.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.parcelamento.AtualizacaoMonetaria;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.parcelamento.AtualizacaoMonetariaDTO;
import br.com.ralronex.tributos.dto.parcelamento.AtualizacaoMonetariaResponseDTO;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.AtualizacaoMonetariaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * AtualizacaoMonetaria controller
 */
@RestController
@RequestMapping("api/atualizacao-monetaria")
public class AtualizacaoMonetariaResource extends CrudResource<AtualizacaoMonetaria, Long> {

    /**
     * Injected into the field rather than through a constructor, unlike the other resources in
     * this package.
     */
    @Autowired
    private AtualizacaoMonetariaService atualizacaoMonetariaService;

    @PostMapping(path = "/gerar-atualizacao")
    public ResponseEntity<AtualizacaoMonetariaResponseDTO> generateAtualizacao(@RequestBody AtualizacaoMonetariaDTO atualizacaoMonetariaDTO) {
        // Returns 200 with the response DTO that the service computes from the request.
        return ResponseEntity.ok(atualizacaoMonetariaService.generateAtualizacaoMonetaria(atualizacaoMonetariaDTO));
    }

    @PostMapping(path = "/atualizar/async")
    public ResponseEntity<Void> atualizaParcelamento(@RequestBody AtualizacaoMonetariaDTO request) {
        // The user is read here and passed to the service as an argument, so the service receives
        // it explicitly together with the request.
        UserSecurityDTO user = SecurityUtils.getUserSecurityDTO();

        atualizacaoMonetariaService.atualizaMonetariamenteParcelamanto(request, user);

        return ResponseEntity.accepted().build();
    }
}
