package br.com.ralronex.tributos.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Auxiliares de listas usados nas atualizações das coleções das entidades.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Junta a lista gravada com a lista recebida, casando os itens pela chave. Para cada item
     * recebido, na ordem recebida: se há um item gravado com a mesma chave (não nula), o gravado
     * recebe os dados do novo (merge) e entra no resultado; senão o próprio item recebido entra.
     * Itens gravados sem correspondente ficam fora do resultado. A lista devolvida é nova, para
     * que o chamador possa limpar e reabastecer a coleção gerenciada.
     */
    public static <T, K> List<T> merge(List<T> atuais, List<T> novos, Function<T, K> chave,
            BiConsumer<T, T> merge) {
        Map<K, T> atuaisPorChave = new HashMap<>();
        if (atuais != null) {
            for (T atual : atuais) {
                K key = chave.apply(atual);
                if (key != null) {
                    atuaisPorChave.putIfAbsent(key, atual);
                }
            }
        }

        List<T> resultado = new ArrayList<>();
        if (novos == null) {
            return resultado;
        }
        Set<T> incluidos = Collections.newSetFromMap(new IdentityHashMap<>());
        for (T novo : novos) {
            K key = chave.apply(novo);
            T atual = key == null ? null : atuaisPorChave.get(key);
            if (atual == null) {
                resultado.add(novo);
                continue;
            }
            if (atual != novo) {
                merge.accept(atual, novo);
            }
            // A repeated key merges into the same stored item, which is listed once.
            if (incluidos.add(atual)) {
                resultado.add(atual);
            }
        }
        return resultado;
    }

    /**
     * Percorre a coleção passando a posição de cada item, a partir de 0.
     */
    public static <T> void forEachWithCounter(Collection<T> itens, BiConsumer<Long, T> acao) {
        if (itens == null) {
            return;
        }
        long index = 0;
        for (T item : itens) {
            acao.accept(index++, item);
        }
    }

    /**
     * Os itens que aparecem mais de uma vez na lista, cada um uma vez, na ordem da primeira
     * ocorrência.
     */
    public static <T> List<T> findDuplicateItems(List<T> itens) {
        Map<T, Long> contagem = itens.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting()));
        return contagem.entrySet().stream()
                .filter(entry -> entry.getValue() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }
}
