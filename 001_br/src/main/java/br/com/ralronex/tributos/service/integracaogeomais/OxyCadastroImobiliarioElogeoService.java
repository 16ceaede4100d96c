/*
 * Exchanges property registrations with Geomais while the "onpremise" profile is not active. When
 * reading, `entityToGeomaisDTO` builds the outgoing DTO and fills the terrain, segment and
 * frontage sections with only their answered questionnaire responses. When writing,
 * `prepareGeomaisToSave` loads the stored registration for an existing record and deletes the
 * answers of segments the payload no longer lists. It then merges the incoming data into the
 * loaded entity. `mergeBoletins` takes the saved entity and writes the terrain answers and then
 * each segment's answers, resolving the referenced alternatives and fields by id.
 */
package br.com.ralronex.tributos.service.integracaogeomais;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.camposdinamicos.Alternativa;
import br.com.ralronex.tributos.domain.camposdinamicos.Campo;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaSegmento;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaTerreno;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSegmento;
import br.com.ralronex.tributos.dto.camposdinamicos.RespostaDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.BoletimGeomaisDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralGeomaisDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralPostGeomaisDTO;
import br.com.ralronex.tributos.repository.SolicitacaoAlvaraRepository;
import br.com.ralronex.tributos.repository.camposdinamicos.CampoAlternativaRepository;
import br.com.ralronex.tributos.repository.camposdinamicos.CampoRepository;
import br.com.ralronex.tributos.repository.camposdinamicos.RespostaRepository;
import br.com.ralronex.tributos.repository.solicitacaotestada.SolicitacaoTestadaLogRepository;
import br.com.ralronex.tributos.service.BairroService;
import br.com.ralronex.tributos.service.CadastroGeralService;
import br.com.ralronex.tributos.service.CadastroImobiliarioService;
import br.com.ralronex.tributos.service.CondominioService;
import br.com.ralronex.tributos.service.DistritoService;
import br.com.ralronex.tributos.service.LogradouroService;
import br.com.ralronex.tributos.service.LoteamentoService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.SetorQuadraService;
import br.com.ralronex.tributos.service.SetorService;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("!onpremise")
public class OxyCadastroImobiliarioElogeoService extends CadastroImobiliarioElogeoServiceAbstract {
    /**
     * Used both to read answered responses and to save or delete terrain and segment answers.
     */
    private final RespostaRepository respostaRepository;
    /**
     * Resolves the alternative that an incoming answer id points to.
     */
    private final CampoAlternativaRepository campoAlternativaRepository;
    /**
     * Resolves the field an incoming answer refers to.
     */
    private final CampoRepository campoRepository;

    public OxyCadastroImobiliarioElogeoService(CadastroGeralService cadastroGeralService,
                                               CadastroImobiliarioService cadastroImobiliarioService,
                                               DistritoService distritoService,
                                               SetorService setorService, BairroService bairroService,
                                               SetorQuadraService setorQuadraService,
                                               SolicitacaoTestadaLogRepository solicitacaoTestadaLogRepository,
                                               SolicitacaoAlvaraRepository solicitacaoAlvaraRepository,
                                               LogradouroService logradouroService,
                                               LoteamentoService loteamentoService,
                                               CondominioService condominioService,
                                               ParametroGeralService parametroGeralService,
                                               RespostaRepository respostaRepository,
                                               CampoAlternativaRepository campoAlternativaRepository,
                                               CampoRepository campoRepository) {
        // The shared services go to the base class; `cadastroImobiliarioService` is later reached
        // as an inherited field in `prepareGeomaisToSave`.
        super(cadastroGeralService, cadastroImobiliarioService, distritoService, setorService, bairroService,
                setorQuadraService, solicitacaoTestadaLogRepository, solicitacaoAlvaraRepository, logradouroService,
                loteamentoService, condominioService, parametroGeralService);
        this.respostaRepository = respostaRepository;
        this.campoAlternativaRepository = campoAlternativaRepository;
        this.campoRepository = campoRepository;
    }

    @Override
    protected void mergeBoletins(CadastroGeralPostGeomaisDTO cadastroGeralPostGeomaisDTO,
                                 CadastroImobiliario saved) {
        // Terrain answers are merged first; then each payload segment is matched to a saved
        // segment by sequence number.
        mergeBoletimTerreno(cadastroGeralPostGeomaisDTO.getImobiliario().getBoletim(), saved);
        cadastroGeralPostGeomaisDTO.getImobiliario().getSegmentos()
                .forEach(segmentoDTO -> {
                    try {
                        // When several saved segments share a sequence, the first one found
                        // receives the answers.
                        CadastroImobiliarioSegmento cadastroImobiliarioSegmento = saved.getSegmentos().stream()
                                .filter(segmento -> segmento.getSequencia().equals(segmentoDTO.getSequencia()))
                                .findFirst().orElseThrow();
                        mergeBoletimSegmento(segmentoDTO.getCaracteristicas(), cadastroImobiliarioSegmento);
                    } catch (NoSuchElementException e) {
                        throw new EloValidationException(String.format("Segmento não encontrado para o Cadastro Imobiliário %d", saved.getCadastroGeral()));
                    }
                });
    }

    @Override
    protected CadastroGeralGeomaisDTO entityToGeomaisDTO(CadastroImobiliario cadastroImobiliario) {
        // Only responses that were actually answered are fetched, keyed by the registration id.
        List<RespostaDTO> boletimImobiliarioTerrenos = this.respostaRepository.getRespostasFromTerrenoOnlyAnswered(cadastroImobiliario.getId());
        CadastroGeralGeomaisDTO cadastroGeralGeomaisDTO = CadastroGeralGeomaisDTO.oxyFrom(cadastroImobiliario, boletimImobiliarioTerrenos);
        // Runs one query per segment, replacing each segment's characteristics with its answered
        // responses.
        cadastroGeralGeomaisDTO.getImobiliario().getSegmentos().forEach(segmentoDTO -> {
            List<BoletimGeomaisDTO> boletimSegmento = this.respostaRepository.getRespostasFromSegmentoOnlyAnswered(segmentoDTO.getId())
                    .stream().map(respostaDTO -> BoletimGeomaisDTO.from(respostaDTO.getResposta()))
                    .collect(Collectors.toList());
            segmentoDTO.setCaracteristicas(boletimSegmento);
        });
        cadastroGeralGeomaisDTO.getImobiliario().getTestadas().forEach(logradouroTestadaDTO -> {
            // Frontage answers are looked up by section id and placed on the frontage's section
            // object, not on the frontage itself.
            List<BoletimGeomaisDTO> boletimLogradouroTestada = this.respostaRepository.getRespostasFromLogradouroOnlyAnswered(logradouroTestadaDTO.getSecaoId())
                    .stream().map(respostaDTO -> BoletimGeomaisDTO.from(respostaDTO.getResposta()))
                    .collect(Collectors.toList());
            logradouroTestadaDTO.getSecao().setCaracteristicas(boletimLogradouroTestada);
        });
        return cadastroGeralGeomaisDTO;
    }

    @Override
    protected CadastroImobiliario prepareGeomaisToSave(CadastroImobiliario cadastroImobiliarioToSave, Boolean novoCadastro, CadastroGeralPostGeomaisDTO cadastroGeralPostGeomaisDTO) {
        // Only an existing record that has a general registration number is reloaded. New records,
        // or records without that number, are returned unchanged.
        if (!novoCadastro && cadastroImobiliarioToSave.getCadastroGeral() != null) {
            // The lookup may return null, which becomes a validation error quoting the general
            // registration number.
            CadastroImobiliario cadastroImobiliarioFound = Optional.ofNullable(
                    this.cadastroImobiliarioService.findByTipoCadastroAndCadastroGeral(
                            TipoCadastro.IMOBILIARIO, cadastroImobiliarioToSave.getCadastroGeral()))
                    .orElseThrow(() -> new EloValidationException(String.format("Cadastro Imobiliário %s não encontrado", cadastroImobiliarioToSave.getCadastroGeral())));

            // Stored segments whose sequence is missing from the payload lose their answers. For
            // example, with stored sequences 1, 2 and 3 and payload sequences 1 and 3, the answers
            // of segment 2 are deleted.
            cadastroImobiliarioFound.getSegmentos().forEach(segmento -> {
                if (cadastroGeralPostGeomaisDTO.getImobiliario().getSegmentos().stream().noneMatch(v -> segmento.getSequencia().equals(v.getSequencia())))
                    this.respostaRepository.deleteAll(segmento.getRespostasSegmento());
            });

            // Returns the loaded entity with the incoming values merged in, so the caller goes on
            // with the persisted instance rather than the transient one.
            return cadastroImobiliarioFound.mergeGeomais(cadastroImobiliarioToSave);
        }

        return cadastroImobiliarioToSave;
    }

    /**
     * Converts each payload answer into a terrain answer tied to the registration. The answer's
     * own id is looked up as an alternative and its field as a field, and either stays null when
     * absent. The converted answers are merged into the entity and then saved.
     */
    public void mergeBoletimTerreno(List<BoletimGeomaisDTO> respostas, CadastroImobiliario cadastroImobiliario) {
        List<RespostaTerreno> boletimAlterado = new ArrayList<>();
        respostas.stream().map(respostaBoletim -> {
            Alternativa alternativa = null;
            Campo campo = null;
            // The answer id is looked up as an alternative id, not a response id.
            if(Objects.nonNull(respostaBoletim.getResposta().getId())) {
               alternativa = findAlternativa(respostaBoletim);
            }
            if(Objects.nonNull(respostaBoletim.getResposta().getCampo())) {
                campo = findCampo(respostaBoletim);
            }
            return respostaBoletim.toEntityRespotaTerreno(cadastroImobiliario, alternativa, campo);
        }).forEach(boletimAlterado::add);
        // Merging into the entity comes before `saveAll`; an empty payload merges and saves an
        // empty list.
        cadastroImobiliario.mergeRespostasTerreno(boletimAlterado);
        this.respostaRepository.saveAll(boletimAlterado);
    }

    /**
     * Mirrors `mergeBoletimTerreno` for a single segment, producing segment answers tied to that
     * segment.
     */
    public void mergeBoletimSegmento(List<BoletimGeomaisDTO> respostas, CadastroImobiliarioSegmento cadastroImobiliarioSegmento) {
        List<RespostaSegmento> boletimAlterado = new ArrayList<>();
        respostas.stream().map(respostaBoletim -> {
            Alternativa alternativa = null;
            Campo campo = null;
            if(Objects.nonNull(respostaBoletim.getResposta().getId())) {
                alternativa = findAlternativa(respostaBoletim);
            }
            if(Objects.nonNull(respostaBoletim.getResposta().getCampo())) {
                campo = findCampo(respostaBoletim);
            }
            return respostaBoletim.toEntityRespotaSegmento(cadastroImobiliarioSegmento, alternativa, campo);
        }).forEach(boletimAlterado::add);
        // As with terrain, the segment's own collection is updated before the answers are saved.
        cadastroImobiliarioSegmento.mergeRespostasSegmento(boletimAlterado);
        this.respostaRepository.saveAll(boletimAlterado);
    }

    /**
     * A field id with no stored field raises a validation error that quotes the id.
     */
    private Campo findCampo(BoletimGeomaisDTO respostaBoletim) {
        return campoRepository.findById(respostaBoletim.getResposta().getCampo().getId())
                .orElseThrow(() -> new EloValidationException(String.format("Campo %s do Boletim não encontrado.",
                        respostaBoletim.getResposta().getCampo().getId())));
    }

    /**
     * An answer id with no stored alternative raises a validation error that quotes that id.
     */
    private Alternativa findAlternativa(BoletimGeomaisDTO respostaBoletim) {
        return campoAlternativaRepository.findById(respostaBoletim.getResposta().getId())
                .orElseThrow(() -> new EloValidationException(String.format("Alternativa %s do Boletim não encontrado.",
                        respostaBoletim.getResposta().getId())));
    }
}
