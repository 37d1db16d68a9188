import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders the entries of a score map by value.
 */
public class Sort {
	
	// a map whose iteration order is highest value first
	public static <K, V extends Comparable<V>> Map<K, V> sortByValueReverse(Map<K, V> map) {
		List<Map.Entry<K, V>> list = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		list.sort((a, b) -> b.getValue().compareTo(a.getValue()));
		Map<K, V> sorted = new LinkedHashMap<K, V>();
		for(Map.Entry<K, V> entry : list) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}
}
