import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the MovieLens CSV files into the id maps and the train and test lists that BPR reads.
 */
public class Movielens {
	//The map structure of users
	Map<String,Integer> umap;
	//The map structure of items
	Map<String,Integer> emap;
	//The training set of users
	Map<Integer,List<Integer>> trainset;
	//The testing set of users
	Map<Integer,List<Integer>> testset;
	
	// the maps must load before the train and test lookups
	public Movielens() {
		umap = Douban.getMap("dataset/Movielens/user_map.csv");
		emap = Douban.getMap("dataset/Movielens/item_map.csv");
		trainset = getTrainTest("dataset/Movielens/train.csv");
		testset = getTrainTest("dataset/Movielens/test.csv");
	}
	
	// each row is "user,item"
	public Map<Integer,List<Integer>> getTrainTest(String fileName){
		Map<Integer,List<Integer>> map = new HashMap<>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));
			String line = null;
			while((line = reader.readLine()) != null) {
				String[] record = line.split(",");
				int uid = umap.get(record[0]);
				int eid = emap.get(record[1]);
				if(!map.containsKey(uid)) {
					map.put(uid, new ArrayList<>());
				}
				map.get(uid).add(eid);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}
}
