import java.util.Arrays;

/**
 * Index helpers for score arrays.
 */
public class ArrayUtils {
	
	// the indices that order a, lowest value first if ascending, else highest first
	public static int[] argsort(double[] a, boolean ascending) {
		Integer[] index = new Integer[a.length];
		for(int i=0; i<a.length; i++) {
			index[i] = i;
		}
		Arrays.sort(index, (i, j) -> ascending ? Double.compare(a[i], a[j]) : Double.compare(a[j], a[i]));
		int[] result = new int[a.length];
		for(int i=0; i<a.length; i++) {
			result[i] = index[i];
		}
		return result;
	}
}
