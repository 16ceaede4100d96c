/*
 * Reduces a document to two values, its own id and the id of its linked single file, built by the
 * static from factory; other document data is left out.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Documento;

import lombok.Data;

@Data
public class DocumentoArquivoUnicoDTO {

	private Long id;
	private Long idArquivoUnico;
	
	public static DocumentoArquivoUnicoDTO from(Documento documento) {
		DocumentoArquivoUnicoDTO documentoArquivoUnicoDTO = new DocumentoArquivoUnicoDTO();
		documentoArquivoUnicoDTO.setId(documento.getId());
		documentoArquivoUnicoDTO.setIdArquivoUnico(documento.getIdArquivoUnico());
		return documentoArquivoUnicoDTO;
	}
}
