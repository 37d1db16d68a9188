import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the recommendation lists, score matrices and id maps as CSV text.
 */
public class IO {
	
	// one line per key: the key, then its items, comma-separated
	public static void saveRecList(Map<Integer, int[]> reclist, String fileName) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(fileName)));
			for(Map.Entry<Integer, int[]> entry : reclist.entrySet()) {
				writer.write(String.valueOf(entry.getKey()));
				for(int e: entry.getValue()) {
					writer.write("," + e);
				}
				writer.newLine();
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// reads back the lists that saveRecList wrote
	public static Map<Integer, int[]> readRecList(String fileName) {
		Map<Integer, int[]> reclist = new HashMap<Integer, int[]>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));
			String line = null;
			while((line = reader.readLine()) != null) {
				String[] record = line.split(",");
				int[] array = new int[record.length-1];
				for(int i=0; i<array.length; i++) {
					array[i] = Integer.parseInt(record[i+1]);
				}
				reclist.put(Integer.parseInt(record[0]), array);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reclist;
	}
	
	// one row per line, comma-separated
	public static void writeMatrix(double[][] matrix, String fileName) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(fileName)));
			for(double[] row: matrix) {
				for(int j=0; j<row.length; j++) {
					writer.write((j > 0 ? "," : "") + row[j]);
				}
				writer.newLine();
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// "index,key" lines, the format of the *_map.csv files
	public static void writeMap(Map<Integer, String> map, String fileName) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(fileName)));
			for(Map.Entry<Integer, String> entry : map.entrySet()) {
				writer.write(entry.getKey() + "," + entry.getValue());
				writer.newLine();
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
