/*
 * Converts in both directions between this form of a register of type AVULSO and the CadastroGeral
 * entity. toEntity builds a new entity. It always sets type AVULSO and takes the user from
 * UsuarioUtils, then attaches owners, observations, answers and matriculas; observations and
 * matriculas receive the entity itself. The from method reads an entity back into the DTO without
 * answers. fromComRespostaAgrupada runs from and then fills respostasAvulso with the entity's
 * answers grouped by field group.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaAvulso;
import br.com.ralronex.tributos.dto.cadastroimobiliario.ObservacaoDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.ProprietarioDTO;
import br.com.ralronex.tributos.dto.camposdinamicos.GrupoRespostasDTO;
import br.com.ralronex.tributos.dto.sanepar.SaneparMatriculaDTO;
import br.com.ralronex.tributos.util.UsuarioUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class CadastroAvulsoDTO {
    private Long id;
    private Long codigo;
    private Pessoa proprietarioPrincipal;
    private String cnpjCpf;
    private LogradouroDTO logradouro;
    private String numero;
    private String complemento;
    private Cidade cidade;
    private String uf;
    private BairroDTO bairro;
    private String usuario;
    private LocalDate dataInclusao;
    private LocalDate dataAlteracao;
    /**
     * The lists start empty so toEntity can stream them without null checks; a list set to null
     * would make toEntity throw NullPointerException.
     */
    private List<ProprietarioDTO> responsaveis = new ArrayList<>();
    private List<ObservacaoDTO> observacoes = new ArrayList<>();
    private List<GrupoRespostasDTO> respostasAvulso = new ArrayList<>();
    private List<SaneparMatriculaDTO> convenioSaneparMatriculas = new ArrayList<>();


    public CadastroGeral toEntity() {
        CadastroGeral cadastroGeral = new CadastroGeral();
        // A null id leaves the entity's id unset, as for a record not yet stored.
        if(Objects.nonNull(this.id)) {
            cadastroGeral.setId(this.id);
        }

        cadastroGeral.setTipoCadastro(TipoCadastro.AVULSO);
        cadastroGeral.setCadastroGeral(this.codigo);

        if(Objects.nonNull(this.logradouro)) {
            cadastroGeral.setLogradouro(this.logradouro.toEntity());
        }

        cadastroGeral.setNumero(this.numero);
        cadastroGeral.setComplemento(this.complemento);

        if(Objects.nonNull(this.bairro)) {
            cadastroGeral.setBairro(this.bairro.toEntity());
        }
        if(Objects.nonNull(this.cidade)) {
            cadastroGeral.setCidade(this.cidade);
        }

        // The user comes from UsuarioUtils at conversion time, so whatever the usuario field holds
        // is ignored here.
        cadastroGeral.setUsuario(UsuarioUtils.getUsuarioAise());

        cadastroGeral.setPessoa(this.proprietarioPrincipal);
        cadastroGeral.getProprietarios().addAll(this.responsaveis.stream().map(ProprietarioDTO::toEntity).collect(Collectors.toList()));
        cadastroGeral.getObservacoes().addAll(this.observacoes.stream().map(observacaoDTO -> observacaoDTO.toEntity(cadastroGeral)).collect(Collectors.toList()));

        // Groups are flattened: for each group, each answer from getRespostasPreenchidas is copied
        // into a fresh RespostaAvulso and added directly to the entity, so no grouping survives in
        // the entity.
        respostasAvulso.forEach(grupoRespostasDTO -> grupoRespostasDTO
                .getRespostasPreenchidas().forEach(resposta ->
                        cadastroGeral.addRespostaAvulso(resposta.copyTo(new RespostaAvulso()))));

        cadastroGeral.getSaneparMatriculas().addAll(this.convenioSaneparMatriculas.stream().map(saneparMatricula -> saneparMatricula.toEntity(cadastroGeral)).collect(Collectors.toList()));

        return cadastroGeral;
    }

    public static CadastroAvulsoDTO from(CadastroGeral cadastroGeral) {
        var cadastroAvulsoDTO = new CadastroAvulsoDTO();
        cadastroAvulsoDTO.setId(cadastroGeral.getId());
        cadastroAvulsoDTO.setCodigo(cadastroGeral.getCadastroGeral());
        cadastroAvulsoDTO.setProprietarioPrincipal(cadastroGeral.getPessoa());
        // getPessoa is dereferenced without a check, so an entity with no pessoa makes from throw
        // NullPointerException.
        cadastroAvulsoDTO.setCnpjCpf(cadastroGeral.getPessoa().getCnpjCpf());

        if (Objects.nonNull(cadastroGeral.getLogradouro())) {
            cadastroAvulsoDTO.setLogradouro(LogradouroDTO.from(cadastroGeral.getLogradouro()));
        }
        cadastroAvulsoDTO.setNumero(cadastroGeral.getNumero());
        cadastroAvulsoDTO.setComplemento(cadastroGeral.getComplemento());

        cadastroAvulsoDTO.setCidade(cadastroGeral.getCidade());
        // uf is derived from the city's unidadeFederacao and stays null when there is no city.
        if (Objects.nonNull(cadastroGeral.getCidade())) {
            cadastroAvulsoDTO.setUf(cadastroGeral.getCidade().getUnidadeFederacao());
        }

        if (Objects.nonNull(cadastroGeral.getBairro())) {
            cadastroAvulsoDTO.setBairro(BairroDTO.from(cadastroGeral.getBairro()));
        }

        cadastroAvulsoDTO.setUsuario(cadastroGeral.getUsuario());
        cadastroAvulsoDTO.setDataInclusao(cadastroGeral.getDataInclusao());
        cadastroAvulsoDTO.setDataAlteracao(cadastroGeral.getDataAlteracao());

        // Only owners whose principal is exactly Boolean.FALSE become responsaveis; owners with
        // true or null principal are left out.
        cadastroAvulsoDTO.getResponsaveis().addAll(cadastroGeral
                .getProprietarios()
                .stream()
                .filter(proprietario -> Boolean.FALSE.equals(proprietario.getPrincipal()))
                .map(ProprietarioDTO::from)
                .collect(Collectors.toList()));

        // Observations are ordered by sequencia from highest to lowest, so sequences 1, 3, 2 come
        // out as 3, 2, 1; a null sequencia makes the comparator throw.
        cadastroAvulsoDTO.getObservacoes().addAll(cadastroGeral
                .getObservacoes()
                .stream()
                .map(ObservacaoDTO::from)
                .sorted(Comparator.comparing(ObservacaoDTO::getSequencia).reversed())
                .collect(Collectors.toList()));

        // This replaces the list rather than appending to the initial empty one.
        cadastroAvulsoDTO.setConvenioSaneparMatriculas(cadastroGeral.getSaneparMatriculas().stream().map(SaneparMatriculaDTO::from).collect(Collectors.toList()));

        return cadastroAvulsoDTO;
    }

    /**
     * Needed wherever answers must be shown, because from leaves respostasAvulso empty.
     */
    public static CadastroAvulsoDTO fromComRespostaAgrupada(CadastroGeral cadastroGeral) {
        var cadastroAvulsoDTO = from(cadastroGeral);

        List<GrupoRespostasDTO> respostasAvulsoAgrupadas =
                GrupoRespostasDTO.agruparRespostasPorGrupoCampo(cadastroGeral.getRespostasAvulso());

        cadastroAvulsoDTO.setRespostasAvulso(respostasAvulsoAgrupadas);

        return cadastroAvulsoDTO;
    }
}
