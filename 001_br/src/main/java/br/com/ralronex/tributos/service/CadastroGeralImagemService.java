/*
 * Manages files attached to a general registration. On upload, the file is stored remotely through
 * ArquivoStorageFeignClient, and a CadastroGeralImagem holding the returned storage id is then
 * saved locally. Download and display links are built from the remote metadata looked up by file
 * id. Deleting an image calls the remote delete before the inherited delete hook.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.CadastroGeralImagem;
import br.com.ralronex.tributos.dto.cadastrogeralimagem.ArquivoCadastroGeralDTO;
import br.com.ralronex.tributos.repository.CadastroGeralImagemRepository;
import br.com.ralronex.tributos.repository.CadastroGeralRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.unico.client.ArquivoStorageFeignClient;
import br.com.ralronex.unico.client.domain.TipoArquivoEnum;
import br.com.ralronex.unico.client.dto.ArquivoDTO;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class CadastroGeralImagemService extends CrudService<CadastroGeralImagem, Long> {

    private final CadastroGeralImagemRepository cadastroGeralImagemRepository;
    private final CadastroGeralRepository cadastroGeralRepository;
    private final ArquivoStorageFeignClient arquivoStorageFeignClient;

    public CadastroGeralImagemService(CadastroGeralImagemRepository cadastroGeralImagemRepository,
                                      CadastroGeralRepository cadastroGeralRepository,
                                      ArquivoStorageFeignClient arquivoStorageFeignClient) {
        this.cadastroGeralImagemRepository = cadastroGeralImagemRepository;
        this.cadastroGeralRepository = cadastroGeralRepository;
        this.arquivoStorageFeignClient = arquivoStorageFeignClient;
    }

    public Page<ArquivoCadastroGeralDTO> findArquivos(Long id, Pageable page) {
        // Returns the repository's DTO page directly, with no registration existence check.
        return cadastroGeralImagemRepository.findAllByCadastroGeralId(id, page);
    }

    @Override
    protected void beforeDelete(CadastroGeralImagem entity, Authentication authentication) {
        // The remote delete gets the entity's own id and runs before the inherited hook continues
        // the deletion.
        arquivoStorageFeignClient.delete(entity.getId());
        super.beforeDelete(entity, authentication);
    }

    /**
     * The registration is looked up before the remote create, so an unknown id fails without
     * uploading anything. The user name goes into the local record, while the user id goes into
     * the remote metadata.
     */
    public CadastroGeralImagem uploadArquivo(Long id, MultipartFile file) {
        String usuario = SecurityUtils.getUserName();

        ArquivoDTO arquivoDTO = buildArquivoDTO(file);

        CadastroGeral cadastroGeral = getCadastroGeralById(id);

        // Reassigned to the storage response so that its generated id is the one linked in the
        // local record.
        arquivoDTO = arquivoStorageFeignClient.createWithFile(arquivoDTO, file);

        CadastroGeralImagem cadastroGeralImagem = buildCadastroGeralImagem(file, cadastroGeral, usuario, arquivoDTO);

        return cadastroGeralImagemRepository.save(cadastroGeralImagem);
    }

    public String getUrlArquivoDownload(Long idArquivo) {
        // Same lookup as the display method; only the client call differs, and each returns the
        // signed URL for the file's full path and name.
        ArquivoDTO dto = getArquivoFromUnicoById(idArquivo);
        return arquivoStorageFeignClient.getUrlDownload(dto.getFullPath(), dto.getNome()).getUrlAssinada();
    }

    public String getUrlArquivoDisplay(Long idArquivo) {
        ArquivoDTO dto = getArquivoFromUnicoById(idArquivo);
        return arquivoStorageFeignClient.getUrlDisplay(dto.getFullPath(), dto.getNome()).getUrlAssinada();
    }

    private ArquivoDTO getArquivoFromUnicoById(Long idArquivo) {
        // A null result from findOne becomes an EloValidationException naming the id.
        return Optional.ofNullable(arquivoStorageFeignClient.findOne(idArquivo))
                .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado arquivo no Unico com o id %d", idArquivo)));
    }

    private ArquivoDTO buildArquivoDTO(MultipartFile file) {
        // Remote metadata is typed OUTROS with a fixed module, and takes its MIME type and
        // original file name from the upload.
        return ArquivoDTO.builder()
                .usuario(SecurityUtils.getUserId())
                .tipo(TipoArquivoEnum.OUTROS)
                .modulo(Modulo.OXY_TRIBUTOS)
                .mimeType(file.getContentType())
                .nome(file.getOriginalFilename())
                .build();
    }

    private CadastroGeral getCadastroGeralById(Long idCadastroGeral) {
        return cadastroGeralRepository.findById(idCadastroGeral)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi encontrado cadastro geral com id %d", idCadastroGeral)));
    }

    private CadastroGeralImagem buildCadastroGeralImagem(MultipartFile file, CadastroGeral cadastroGeral,
                                                         String usuario, ArquivoDTO arquivoDTO) {
        return CadastroGeralImagem.from(file, cadastroGeral, usuario, arquivoDTO.getId());
    }
}
