/*
 * Returns an entity's audit history as a page of individual field changes, and can load an entity
 * as it stood at a given moment. For a history query, the search string is split in two. Its
 * "fieldName" conditions are applied in memory after field paths are replaced by metamodel
 * captions. The remaining conditions go to the RevisionReader query. Paging is applied in memory
 * to the filtered list.
 */
package br.com.ralronex.tributos.audit;

import br.com.ralronex.audit.domain.ChangeWithRevision;
import br.com.ralronex.audit.domain.RevisionRecord;
import br.com.ralronex.audit.reader.RevisionReader;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.rsql.extractor.AttributeGetterResult;
import br.com.ralronex.tributos.util.DateUtils;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AuditService {
	private final RevisionReader revisionReader;
	
	public AuditService(RevisionReader revisionReader) {
		this.revisionReader = revisionReader;
	}
	
	/**
	 * Reads every matching revision, flattens it to one entry per changed field, relabels and
	 * filters the entries, and only then slices out the requested page, so the whole history is
	 * held in memory.
	 */
	public <S extends Serializable, T> Page<ChangeWithRevision> getRevisionForEntity(Class<T> entityClass, 
			S entityId, 
			String search,
			Pageable pageable) {

		// The fieldName conditions are taken out of the RSQL before the reader query runs, because
		// they are matched against captions rather than stored paths.
		List<AttributeGetterResult> filtroCampos = RsqlUtils.getFieldValues(search, "fieldName");
		String searchWithoutFieldName = RsqlUtils.removeField(search, "fieldName");
		
		List<RevisionRecord> history = revisionReader.findHistory(entityClass, TributosRevision.class, entityId, searchWithoutFieldName);
		List<ChangeWithRevision> flatRevision = revisionReader.flattenChanges(history);
		MetaModel metaModel = MetaModelLoader.newMetaModel(entityClass, true);
		List<ChangeWithRevision> historyWithCaptions = flatRevision.stream()
				.map(historyEntry -> {
					String fieldPath = historyEntry.getChange().getField();
					// When no caption exists, a warning is logged and the entry keeps its raw
					// path, so fieldName filters must then match that path.
					try {
						String caption = metaModel.getCaption(fieldPath);
						historyEntry.getChange().setField(caption);
					} catch (IllegalArgumentException ex) {
						log.warn(String.format("Campo %s não encontrado na classe %s", fieldPath, entityClass.getName()));
					}
					return historyEntry;
				})
				.collect(Collectors.toList());
		
		List<ChangeWithRevision> filteredHistory = filtrarPorCampoModificado(filtroCampos, historyWithCaptions);
		// For example, offset 20 with page size 10 over 25 filtered entries yields 5 entries, and
		// the page reports a total of 25.
		List<ChangeWithRevision> pagedHistory = filteredHistory.stream()
				.skip(pageable.getOffset())
				.limit(pageable.getPageSize())
				.collect(Collectors.toList());
		
		return new PageImpl<>(pagedHistory, pageable, filteredHistory.size());
	}

	private List<ChangeWithRevision> filtrarPorCampoModificado(List<AttributeGetterResult> filtroCampos,
			List<ChangeWithRevision> history) {
		// With no fieldName condition, every entry passes.
		if (filtroCampos.isEmpty())
			return history;
		
		return history.stream()
				.filter(change -> filtrarCampoModificado(change, filtroCampos))
				.collect(Collectors.toList());
	}

	public <T, S extends Serializable> T getRecordAtDate(Class<T> entityClass,
			S entityId, 
			LocalDateTime referenceDate) {
		return revisionReader.getRecordAtDate(entityClass, entityId, DateUtils.localDateTimeToDate(referenceDate));
	}
	
	/**
	 * An entry is kept if any condition matches its caption, ignoring case. With "==", a value
	 * wrapped in asterisks matches by substring ("*nome*" matches "Nome da Pessoa"); "**" strips
	 * to an empty string and so matches every field; a lone "*" is compared literally. Any other
	 * operator is treated as "not equal".
	 */
	private Boolean filtrarCampoModificado(ChangeWithRevision change, List<AttributeGetterResult> filtroCampos) {
		return filtroCampos.stream()
				.anyMatch(fieldFilter -> {
					if (fieldFilter.getOperator().equals("=="))
						// "*texto*" filters by fields containing the text
						if (fieldFilter.getValue().length() > 1 && fieldFilter.getValue().startsWith("*") && fieldFilter.getValue().endsWith("*")) {
							return change.getChange().getField().toLowerCase().contains(
									fieldFilter.getValue().substring(1, fieldFilter.getValue().length() - 1).toLowerCase());
						} else {
							return change.getChange().getField().equalsIgnoreCase(fieldFilter.getValue());
						}
					else
						return !change.getChange().getField().equalsIgnoreCase(fieldFilter.getValue());
				});
	}
}
