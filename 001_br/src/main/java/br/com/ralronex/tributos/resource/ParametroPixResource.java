/*
 * Exposes one ParametroPix record per entity over HTTP: a GET returns it by entity id, and a POST
 * creates or updates it from form fields plus up to four optional uploaded certificate files. The
 * POST loads the existing record for the DTO's entity or starts a new one. It then copies every
 * password and file name from the DTO, and replaces a certificate's bytes only when a file for
 * that certificate was sent.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.ParametroPix;
import br.com.ralronex.tributos.dto.ParametroPixDTO;
import br.com.ralronex.tributos.service.ParametroPixService;

import java.io.IOException;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/parametros-pix")
@RequiredArgsConstructor
public class ParametroPixResource {

	private final ParametroPixService parametroPixService;

	
	@GetMapping("/{entidade}")
	public ResponseEntity<ParametroPix> findOne(@PathVariable(name = "entidade") Long idEntidade) {
		// The service result is wrapped in a 200 response as is; how an unknown entity id is
		// reported is left to findOne.
		return ResponseEntity.ok(parametroPixService.findOne(idEntidade)); 
	}
	
	@PostMapping
	public ResponseEntity<ParametroPix> save(ParametroPixDTO parametroPixDTO, 
			@RequestParam(required = false) MultipartFile certificadoItau,
			@RequestParam(required = false) MultipartFile certificadoBradesco,
			@RequestParam(required = false) MultipartFile certificadoSicoob,
			@RequestParam(required = false) MultipartFile certificadoSicredi) throws IOException {
		// findById yields an Optional, and a new ParametroPix is created when nothing is stored
		// for this entity, so this one endpoint serves as both insert and update keyed by the
		// entity id.
		ParametroPix parametro = parametroPixService.findById(parametroPixDTO.getEntidade()).orElse(new ParametroPix());
		parametro.setEntidade(parametroPixDTO.getEntidade());
		parametro.setSenhaCertificadoItau(parametroPixDTO.getSenhaCertificadoItau());	
		// Each certificate follows the same rule. If, for example, only the second certificate
		// file is uploaded, this certificate keeps its stored bytes, but its password and file
		// name are still overwritten with whatever the DTO carries.
		parametro.setCertificadoItau(Objects.nonNull(certificadoItau) ? certificadoItau.getBytes() : parametro.getCertificadoItau());
		parametro.setNomeArquivoCertificadoItau(parametroPixDTO.getNomeArquivoCertificadoItau());
		parametro.setCertificadoBradesco(Objects.nonNull(certificadoBradesco) ? certificadoBradesco.getBytes() : parametro.getCertificadoBradesco());
		parametro.setNomeArquivoCertificadoBradesco(parametroPixDTO.getNomeArquivoCertificadoBradesco());
		parametro.setSenhaCertificadoBradesco(parametroPixDTO.getSenhaCertificadoBradesco());	
		parametro.setSenhaCertificadoSicoob(parametroPixDTO.getSenhaCertificadoSicoob());
		parametro.setCertificadoSicoob(Objects.nonNull(certificadoSicoob) ? certificadoSicoob.getBytes() : parametro.getCertificadoSicoob());
		parametro.setNomeArquivoCertificadoSicoob(parametroPixDTO.getNomeArquivoCertificadoSicoob());
		parametro.setSenhaCertificadoSicredi(parametroPixDTO.getSenhaCertificadoSicredi());
		parametro.setCertificadoSicredi(Objects.nonNull(certificadoSicredi) ? certificadoSicredi.getBytes() : parametro.getCertificadoSicredi());
		parametro.setNomeArquivoCertificadoSicredi(parametroPixDTO.getNomeArquivoCertificadoSicredi());
		return ResponseEntity.ok(parametroPixService.save(parametro));
	}
	
}
