/*
 * Exposes REST endpoints under /api/protesto for protests: paged listing of protest batches and
 * protests, lookup of one batch and of its protests, grouping protest documents for sending to
 * CRA, returning a grouped file's URL, starting the remittance-sending job, querying a protest's
 * status at CRA, and cancelling a protest. Each handler calls one injected service or job starter,
 * except the status query. That one first loads the Protesto through ProtestoService and then
 * passes the entity to IntegracaoProtestoCraService. Checked exceptions declared by the services
 * propagate unchanged.
 */
package br.com.ralronex.tributos.resource.documento.protesto;

import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.dto.EnvioProtestoRemessaDTO;
import br.com.ralronex.tributos.dto.LoteBatchInstanceDTO;
import br.com.ralronex.tributos.dto.ProtestoDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraRetornoConsultaTituloDTO;
import br.com.ralronex.tributos.service.ProtestoService;
import br.com.ralronex.tributos.service.batch.protesto.EnvioProtestoRemessaJobStarter;
import br.com.ralronex.tributos.service.documento.DocumentoProtestoService;
import br.com.ralronex.tributos.service.integracaoprotestocra.IntegracaoProtestoCraService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/protesto")
@RequiredArgsConstructor
public class ProtestoResource {

    private final ProtestoService protestoService;
    private final DocumentoProtestoService documentoProtestoService;
    private final EnvioProtestoRemessaJobStarter envioProtestoRemessaJobStarter;
    private final IntegracaoProtestoCraService integracaoProtestoCraService;

    /**
     * search is optional. A missing parameter becomes Optional.empty through ofNullable, so the
     * service always receives a non-null Optional.
     */
    @GetMapping(value = "/lotes-protesto")
    public ResponseEntity<Page<LoteBatchInstanceDTO>> getTarefas(
            @RequestParam(value = "search", required = false) final String search,
            final Pageable pageable) {
        return ResponseEntity.ok(this.protestoService.getLoteProtestos(Optional.ofNullable(search), pageable));
    }

    @GetMapping(value = "/search")
    public ResponseEntity<Page<ProtestoDTO>> findAllProtestos(
            @RequestParam final Optional<String> search,
            final Pageable pageable) {
        return ResponseEntity.ok(this.protestoService.getProtestos(search, pageable));
    }

    @GetMapping(value = "/lote-protesto/{idLote}")
    public ResponseEntity<LoteBatchInstanceDTO> findLoteProtestosByIdJob(@PathVariable final Long idLote) {
        return ResponseEntity.ok(this.protestoService.findLoteProtestosByIdJob(idLote));
    }

    /**
     * Pages the protests belonging to the batch with this idLote, using the page, size and sort
     * query parameters.
     */
    @GetMapping(value = "/protestos-lote/{idLote}")
    public ResponseEntity<Page<ProtestoDTO>> findProtestosByLote(@PathVariable final Long idLote, final Pageable pageable) {
        return ResponseEntity.ok(this.protestoService.findProtestosByLote(idLote, pageable));
    }

    /**
     * The body is a JSON array of ProtestoDTO. An IOException while building the grouped documents
     * propagates, and success returns 200 with no body.
     */
    @PostMapping(value = "/gerar-documentos-agrupados")
    public ResponseEntity<Void> agruparDocumentosProtesto(@RequestBody final List<ProtestoDTO> protestos) throws IOException {
        this.documentoProtestoService.agruparDocumentoEnvioCRA(protestos);
        return ResponseEntity.ok().build();
    }

    /**
     * The body is the URL string of the grouped file for this protest, not the file bytes.
     */
    @GetMapping(value = "/print-protesto/{idProtesto}")
    public ResponseEntity<String> printDocumentoAgrupadoProtesto(@PathVariable(value = "idProtesto") final Long idProtesto) {
        final String urlFileAgrupadoProtesto = this.protestoService.getUrlArquivoAgrupadoProtesto(idProtesto);
        return ResponseEntity.ok(urlFileAgrupadoProtesto);
    }

    @PostMapping(value = "/enviar-remessa")
    public ResponseEntity<Void> enviarRemessa(@RequestBody EnvioProtestoRemessaDTO envioProtestoRemessaDTO) {
        // Passes the request DTO to the job starter as received. The reply is 200 with no body
        // once startJob returns.
        this.envioProtestoRemessaJobStarter.startJob(envioProtestoRemessaDTO);
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "/{idProtesto}/status-cra")
    public ResponseEntity<CraRetornoConsultaTituloDTO> consultarProtestoCra(@PathVariable("idProtesto") Long idProtesto) throws MalformedURLException, JAXBException, RemoteException {
        // orElseThrow without an argument throws NoSuchElementException when no protest has this
        // id, so the CRA is queried only for existing protests.
        Protesto protesto = this.protestoService.findById(idProtesto).orElseThrow();
        // A remote call to the CRA integration. MalformedURLException, JAXBException and
        // RemoteException from it reach the caller unchanged.
        CraRetornoConsultaTituloDTO craRetornoConsultaTituloDTO = this.integracaoProtestoCraService.consultarRemessa(protesto);
        return ResponseEntity.ok(craRetornoConsultaTituloDTO);
    }

    /**
     * Uses PATCH and answers 204 with no body. The protest is not removed by this route; it is
     * handed to cancelarProtesto by id.
     */
    @PatchMapping(value = "/cancelar/{idProtesto}")
    public ResponseEntity<Void> cancelarProtesto(@PathVariable("idProtesto") Long idProtesto) {
        this.protestoService.cancelarProtesto(idProtesto);
        return ResponseEntity.noContent().build();
    }
}
