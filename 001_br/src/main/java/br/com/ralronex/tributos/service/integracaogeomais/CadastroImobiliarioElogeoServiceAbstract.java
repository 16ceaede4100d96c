/*
 * Reads real-estate cadastros as Geomais DTOs and saves what Geomais posts. A save either builds a
 * new IMOBILIARIO cadastro with its owners or loads the stored one. It then overwrites location,
 * address, areas, segments and frontages from the DTO and lets the subclass prepare the entity.
 * Finally it saves, flushes, writes the bulletins and maps the result back. All lookups by code
 * raise EloValidationException when nothing is found, so one bad reference aborts the whole
 * transactional save.
 */
package br.com.ralronex.tributos.service.integracaogeomais;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Bairro;
import br.com.ralronex.tributos.domain.Distrito;
import br.com.ralronex.tributos.domain.Logradouro;
import br.com.ralronex.tributos.domain.LogradouroTestada;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.Setor;
import br.com.ralronex.tributos.domain.SetorQuadra;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoVinculo;
import br.com.ralronex.tributos.domain.Vinculo;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSegmento;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioTestada;
import br.com.ralronex.tributos.dto.BairroDTO;
import br.com.ralronex.tributos.dto.LogradouroDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralExistsElogeoDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralGeomaisDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralGeomaisDTO.ImobiliarioGeomaisDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralGeomaisDTO.PessoaGeomaisDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralGeomaisDTO.SegmentoGeomaisDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralGeomaisDTO.TestadaGeomaisDTO;
import br.com.ralronex.tributos.dto.integracaogeomais.CadastroGeralPostGeomaisDTO;
import br.com.ralronex.tributos.repository.SolicitacaoAlvaraRepository;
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
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Geomais integration over the real-estate cadastros: reading them as Geomais DTOs and saving
 * what Geomais sends. Location codes (distrito, setor, quadra), address and areas, segments and
 * frontages are taken from the DTO, and the owners of a new cadastro; everything else the cadastro
 * already holds is kept. How the bulletins (dynamic-field answers) are read and written, and how a
 * posted cadastro meets the stored one, is left to each deployment's subclass.
 */
public abstract class CadastroImobiliarioElogeoServiceAbstract implements CadastroImobiliarioElogeo {

    /**
     * The collaborators are protected so that the subclasses can use them in mergeBoletins,
     * entityToGeomaisDTO and prepareGeomaisToSave.
     */
    protected final CadastroGeralService cadastroGeralService;
    protected final CadastroImobiliarioService cadastroImobiliarioService;
    protected final DistritoService distritoService;
    protected final SetorService setorService;
    protected final BairroService bairroService;
    protected final SetorQuadraService setorQuadraService;
    protected final SolicitacaoTestadaLogRepository solicitacaoTestadaLogRepository;
    protected final SolicitacaoAlvaraRepository solicitacaoAlvaraRepository;
    protected final LogradouroService logradouroService;
    protected final LoteamentoService loteamentoService;
    protected final CondominioService condominioService;
    protected final ParametroGeralService parametroGeralService;

    protected CadastroImobiliarioElogeoServiceAbstract(CadastroGeralService cadastroGeralService,
                                                       CadastroImobiliarioService cadastroImobiliarioService,
                                                       DistritoService distritoService,
                                                       SetorService setorService, BairroService bairroService,
                                                       SetorQuadraService setorQuadraService,
                                                       SolicitacaoTestadaLogRepository solicitacaoTestadaLogRepository,
                                                       SolicitacaoAlvaraRepository solicitacaoAlvaraRepository,
                                                       LogradouroService logradouroService,
                                                       LoteamentoService loteamentoService,
                                                       CondominioService condominioService,
                                                       ParametroGeralService parametroGeralService) {
        this.cadastroGeralService = cadastroGeralService;
        this.cadastroImobiliarioService = cadastroImobiliarioService;
        this.distritoService = distritoService;
        this.setorService = setorService;
        this.bairroService = bairroService;
        this.setorQuadraService = setorQuadraService;
        this.solicitacaoTestadaLogRepository = solicitacaoTestadaLogRepository;
        this.solicitacaoAlvaraRepository = solicitacaoAlvaraRepository;
        this.logradouroService = logradouroService;
        this.loteamentoService = loteamentoService;
        this.condominioService = condominioService;
        this.parametroGeralService = parametroGeralService;
    }

    /**
     * Writes the bulletin answers posted with the cadastro onto the saved cadastro.
     */
    protected abstract void mergeBoletins(CadastroGeralPostGeomaisDTO cadastroGeralPostGeomaisDTO, CadastroImobiliario saved);

    /**
     * Builds the DTO that every read and every save returns; the callers run it inside their
     * transactions.
     */
    protected abstract CadastroGeralGeomaisDTO entityToGeomaisDTO(CadastroImobiliario cadastroImobiliario);

    /**
     * The cadastro to save: the posted one, or the stored one with the posted data merged in.
     */
    protected abstract CadastroImobiliario prepareGeomaisToSave(CadastroImobiliario cadastroImobiliarioToSave, Boolean novoCadastro,
                                                                CadastroGeralPostGeomaisDTO cadastroGeralPostGeomaisDTO);

    @Override
    @Transactional(readOnly = true)
    public Page<CadastroGeralGeomaisDTO> findAllGeomaisDTO(Pageable pageable, String search) {
        // Ignores nothing and adds nothing: the search text is the same RSQL expression findByRSQL
        // takes.
        return findByRSQL(search, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<CadastroGeralGeomaisDTO> findByRSQL(String search, Pageable pageable) {
        // Page.map keeps page number, size and total while each entity is converted through the
        // subclass.
        return cadastroImobiliarioService.findByRsql(search, pageable).map(this::entityToGeomaisDTO);
    }

    @Override
    @Transactional(readOnly = true)
    public CadastroGeralGeomaisDTO findByCadastroGeralGeomaisDTO(Long cadastroGeral) {
        return entityToGeomaisDTO(findCadastroImobiliario(cadastroGeral));
    }

    @Override
    @Transactional(readOnly = true)
    public CadastroGeralExistsElogeoDTO exists(Long cadastroGeral) {
        // Only IMOBILIARIO cadastros count, and the answer is returned together with the code that
        // was asked for.
        return new CadastroGeralExistsElogeoDTO(cadastroGeral, cadastroGeralService.exists(TipoCadastro.IMOBILIARIO, cadastroGeral));
    }

    @Override
    @Transactional
    public CadastroGeralGeomaisDTO saveGeomaisDTO(CadastroGeralPostGeomaisDTO cadastroGeralPostGeomaisDTO, Boolean novoCadastro, Long cadastroGeral) {
        final CadastroImobiliario cadastroImobiliario;
        // Boolean.TRUE.equals sends a null novoCadastro down the update branch.
        if (Boolean.TRUE.equals(novoCadastro)) {
            // The duplicate check runs only when the body brings a code; a null code skips it and
            // is set on the new cadastro as it is.
            if (Objects.nonNull(cadastroGeralPostGeomaisDTO.getCadastroGeral())
                    && cadastroGeralService.exists(TipoCadastro.IMOBILIARIO, cadastroGeralPostGeomaisDTO.getCadastroGeral())) {
                throw new EloValidationException(String.format("Cadastro Imobiliário %d já existe.", cadastroGeralPostGeomaisDTO.getCadastroGeral()));
            }
            cadastroImobiliario = new CadastroImobiliario();
            cadastroImobiliario.setTipoCadastro(TipoCadastro.IMOBILIARIO);
            cadastroImobiliario.setCadastroGeral(cadastroGeralPostGeomaisDTO.getCadastroGeral());
            // Owners are attached only on creation; an update leaves the stored owners as they
            // are.
            cadastroGeralPostGeomaisDTO.getProprietarios().stream().map(this::novoProprietario)
                    .forEach(cadastroImobiliario.getProprietarios()::add);
        } else {
            // The path code overrides any code in the body, so the subclass sees the code of the
            // cadastro being changed.
            cadastroGeralPostGeomaisDTO.setCadastroGeral(cadastroGeral);
            cadastroImobiliario = findCadastroImobiliario(cadastroGeral);
        }
        // Runs before prepareGeomaisToSave, so the subclass receives a cadastro whose location,
        // address, segments and frontages are already set.
        aplicaDadosGeomais(cadastroGeralPostGeomaisDTO.getImobiliario(), cadastroImobiliario);

        CadastroImobiliario prepared = prepareGeomaisToSave(cadastroImobiliario, novoCadastro, cadastroGeralPostGeomaisDTO);
        CadastroImobiliario saved = cadastroImobiliarioService.save(prepared, null);
        // The flush writes the pending SQL before mergeBoletins. The bulletin step then works
        // against rows that exist, and constraint errors surface at this point.
        cadastroImobiliarioService.getEm().flush();
        mergeBoletins(cadastroGeralPostGeomaisDTO, saved);
        // The DTO is built from the saved entity, so it reflects what was persisted, including
        // what the subclass changed.
        return entityToGeomaisDTO(saved);
    }

    protected CadastroImobiliario findCadastroImobiliario(Long cadastroGeral) {
        // The service may return null, and Optional.ofNullable turns that into the validation
        // error.
        return Optional.ofNullable(cadastroImobiliarioService.findByTipoCadastroAndCadastroGeral(TipoCadastro.IMOBILIARIO, cadastroGeral))
                .orElseThrow(() -> new EloValidationException(String.format("Cadastro Imobiliário %s não encontrado", cadastroGeral)));
    }

    /**
     * Copies the Geomais data onto the cadastro. Segments are matched by sequence and frontages by
     * id; the ones Geomais does not send are left out of the cadastro.
     */
    protected void aplicaDadosGeomais(ImobiliarioGeomaisDTO imobiliario, CadastroImobiliario cadastroImobiliario) {
        // The order matters: the setor is looked up within the distrito, and the quadra among that
        // setor's quadras.
        Distrito distrito = findDistrito(imobiliario.getDistrito());
        Setor setor = findSetor(distrito, imobiliario.getSetor());
        cadastroImobiliario.setDistritoLocalizacao(distrito);
        cadastroImobiliario.setSetorLocalizacao(setor);
        cadastroImobiliario.setQuadraLocalizacao(findQuadra(setor, imobiliario.getQuadra()));
        // Lote and unidade are overwritten even when the DTO leaves them null.
        cadastroImobiliario.setLoteLocalizacao(imobiliario.getLote());
        cadastroImobiliario.setUnidadeLocalizacao(imobiliario.getUnidade());
        // The areas change only when sent; a null keeps the stored value.
        Optional.ofNullable(imobiliario.getAreaLote()).ifPresent(cadastroImobiliario::setAreaLote);
        Optional.ofNullable(imobiliario.getAreaTotalConstruida()).ifPresent(cadastroImobiliario::setAreaTotalConstruida);

        // Logradouro and bairro change only when the DTO brings an object with an id. A missing
        // object or id keeps the current value, while an id that does not exist fails.
        cadastroImobiliario.setLogradouro(Optional.ofNullable(imobiliario.getLogradouro()).map(LogradouroDTO::getId)
                .map(this::findLogradouro).orElse(cadastroImobiliario.getLogradouro()));
        cadastroImobiliario.setBairro(Optional.ofNullable(imobiliario.getBairro()).map(BairroDTO::getId)
                .map(this::findBairro).orElse(cadastroImobiliario.getBairro()));
        // Numero and complemento are overwritten, including with null.
        cadastroImobiliario.setNumero(imobiliario.getNumero());
        cadastroImobiliario.setComplemento(imobiliario.getComplemento());
        // Non-digits are stripped, so "12.345-678" becomes 12345678. A blank CEP clears the field,
        // and text with no digits, such as "abc", leaves an empty string that is rejected.
        String cep = StringUtils.isBlank(imobiliario.getCep()) ? null : imobiliario.getCep().replaceAll("[^0-9]", "");
        if (Objects.nonNull(cep) && cep.isEmpty()) {
            throw new EloValidationException(String.format("CEP %s inválido.", imobiliario.getCep()));
        }
        // A digit string longer than a long can hold makes Long.valueOf throw
        // NumberFormatException.
        cadastroImobiliario.setCep(Objects.isNull(cep) ? null : Long.valueOf(cep));

        // Both lists are required, and an empty list removes every segment or frontage of the
        // cadastro.
        aplicaSegmentos(imobiliario.getSegmentos(), cadastroImobiliario);
        aplicaTestadas(imobiliario.getTestadas(), cadastroImobiliario);
    }

    private void aplicaSegmentos(List<SegmentoGeomaisDTO> segmentosDTO, CadastroImobiliario cadastroImobiliario) {
        // The new list is filled first and then swapped into the entity's own collection. Matched
        // instances keep their identity, and the entity keeps the same collection object.
        List<CadastroImobiliarioSegmento> segmentos = new ArrayList<>();
        segmentosDTO.forEach(segmentoDTO -> {
            // Segments are matched by sequence with Objects.equals, so a null sequence matches a
            // stored null sequence.
            CadastroImobiliarioSegmento segmento = cadastroImobiliario.getSegmentos().stream()
                    .filter(existente -> Objects.equals(existente.getSequencia(), segmentoDTO.getSequencia()))
                    .findFirst()
                    .orElseGet(() -> {
                        CadastroImobiliarioSegmento novo = new CadastroImobiliarioSegmento();
                        novo.setSequencia(segmentoDTO.getSequencia());
                        novo.setTipoCadastro(TipoCadastro.IMOBILIARIO);
                        // A new segment takes the cadastro's code, which on creation is the posted
                        // code.
                        novo.setCadastroGeral(cadastroImobiliario.getCadastroGeral());
                        return novo;
                    });
            // Type and built area are overwritten only when sent.
            Optional.ofNullable(segmentoDTO.getTipoSegmento()).ifPresent(segmento::setIdTipoSegmento);
            Optional.ofNullable(segmentoDTO.getAreaConstruida()).ifPresent(segmento::setAreaConstruida);
            segmentos.add(segmento);
        });
        cadastroImobiliario.getSegmentos().clear();
        cadastroImobiliario.getSegmentos().addAll(segmentos);
    }

    private void aplicaTestadas(List<TestadaGeomaisDTO> testadasDTO, CadastroImobiliario cadastroImobiliario) {
        List<CadastroImobiliarioTestada> testadas = new ArrayList<>();
        testadasDTO.forEach(testadaDTO -> {
            // A frontage without an id never matches and is always created anew.
            CadastroImobiliarioTestada testada = cadastroImobiliario.getTestadas().stream()
                    .filter(existente -> Objects.nonNull(testadaDTO.getId()) && testadaDTO.getId().equals(existente.getId()))
                    .findFirst()
                    .orElseGet(CadastroImobiliarioTestada::new);
            // secaoId takes precedence over secao.id. With neither, the frontage keeps its current
            // section, and a new frontage gets none.
            Long idSecao = Optional.ofNullable(testadaDTO.getSecaoId())
                    .orElseGet(() -> Optional.ofNullable(testadaDTO.getSecao()).map(CadastroGeralGeomaisDTO.SecaoGeomaisDTO::getId).orElse(null));
            if (Objects.nonNull(idSecao)) {
                testada.setLogradouroTestada(findLogradouroTestada(idSecao));
            }
            Optional.ofNullable(testadaDTO.getPrincipal()).ifPresent(testada::setPrincipal);
            Optional.ofNullable(testadaDTO.getTamanho()).ifPresent(testada::setTamanhoTestada);
            // The frontage number is overwritten, including with null.
            testada.setNumero(testadaDTO.getNumero());
            testadas.add(testada);
        });
        cadastroImobiliario.getTestadas().clear();
        cadastroImobiliario.getTestadas().addAll(testadas);
    }

    /**
     * An owner of a new cadastro: the person of the id; the principal one with the principal vínculo.
     */
    private Proprietario novoProprietario(PessoaGeomaisDTO pessoaDTO) {
        Proprietario proprietario = new Proprietario();
        // em.find returns null for an unknown id, and that becomes the validation error.
        proprietario.setPessoa(Optional.ofNullable(cadastroImobiliarioService.getEm().find(Pessoa.class, pessoaDTO.getId()))
                .orElseThrow(() -> new EloValidationException(String.format("Pessoa %d não encontrada.", pessoaDTO.getId()))));
        // A null principal flag counts as not principal; non-principal owners get no vínculo here.
        proprietario.setPrincipal(Boolean.TRUE.equals(pessoaDTO.getPrincipal()));
        if (proprietario.getPrincipal()) {
            // Takes the lowest-id Vinculo of type PRINCIPAL. If none exists, get(0) throws
            // IndexOutOfBoundsException.
            proprietario.setVinculo(cadastroImobiliarioService.getEm()
                    .createQuery("select v from Vinculo v where v.tipoVinculo = :tipo order by v.id", Vinculo.class)
                    .setParameter("tipo", TipoVinculo.PRINCIPAL).getResultList().get(0));
        }
        return proprietario;
    }

    private Distrito findDistrito(String distrito) {
        // The distrito is the root of the location, so a blank one stops the save before any
        // lookup.
        if (StringUtils.isBlank(distrito)) {
            throw new EloValidationException("Distrito é obrigatório.");
        }
        return distritoService.findById(distrito)
                .orElseThrow(() -> new EloValidationException(String.format("Distrito %s não encontrado.", distrito)));
    }

    private Setor findSetor(Distrito distrito, String setor) {
        // Filters by both the distrito and the setor code and takes the first row of a one-row
        // page.
        return setorService.findByRsql(String.format("distrito.distrito=='%s';setor=='%s'", distrito.getDistrito(), setor), PageRequest.of(0, 1))
                .stream()
                .findFirst()
                .orElseThrow(() -> new EloValidationException(String.format("Setor %s do distrito %s não encontrado.", setor, distrito.getDistrito())));
    }

    private SetorQuadra findQuadra(Setor setor, String quadra) {
        // The quadra is matched only among the setor's own quadras, by exact text.
        return setor.getQuadras().stream()
                .filter(setorQuadra -> Objects.equals(setorQuadra.getQuadra(), quadra))
                .findFirst()
                .orElseThrow(() -> new EloValidationException(String.format("Quadra %s do setor %s não encontrada.", quadra, setor.getSetor())));
    }

    private Logradouro findLogradouro(Long id) {
        return logradouroService.findById(id)
                .orElseThrow(() -> new EloValidationException(String.format("Logradouro %d não encontrado.", id)));
    }

    private Bairro findBairro(Long id) {
        return bairroService.findById(id)
                .orElseThrow(() -> new EloValidationException(String.format("Bairro %d não encontrado.", id)));
    }

    private LogradouroTestada findLogradouroTestada(Long id) {
        // em.find returns null for an unknown section id, and that becomes the validation error.
        return Optional.ofNullable(cadastroImobiliarioService.getEm().find(LogradouroTestada.class, id))
                .orElseThrow(() -> new EloValidationException(String.format("Seção de logradouro %d não encontrada.", id)));
    }
}
