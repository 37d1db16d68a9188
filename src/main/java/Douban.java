/*
 * Loads an event dataset from comma-separated files and turns the string ids of users, events and
 * organizers into the integer indices that the model arrays use. Each constructor first sets file
 * paths, either fixed ones under dataset/Doubanevent with a group-size suffix or those read from
 * config.txt. It then loads the id maps, because every later loader looks ids up in umap, emap or
 * gmap. From those it builds per-user train and test event lists, user-to-group lists and an
 * organizer per event, and only the group-size constructor also builds the venue array.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Douban extends DataSet{
	
	
	public Douban(int gsize){
		event_file = "dataset/Doubanevent/events.csv";
		usergroup_file = "dataset/Doubanevent/userorg.csv";
		train_file = "dataset/Doubanevent/train.csv";
		test_file = "dataset/Doubanevent/test.csv";
		user_map_file = "dataset/Doubanevent/user_map.csv";
		event_map_file = "dataset/Doubanevent/event_map.csv";
		group_map_file = "dataset/Doubanevent/org_map.csv";
		// groups_file is assigned only here, and both getGroups and getGroupTest depend on it.
		// gsize only picks the file name, so 5 gives groups_5.csv.
		groups_file = String.format("dataset/Doubanevent/groups_%d.csv", gsize);	
		umap = getMap(user_map_file);
		emap = getMap(event_map_file);
		gmap = getMap(group_map_file);
		// vmap must be filled before getVenue, which looks up each event's venue key in it.
		vmap = getVenueMap();
		trainset = getTrainTest("train");
		testset = getTrainTest("test");
		venue = getVenue();
		usergroup = getUserGroup();
		org = getOrg();
	}
	
	public Douban() {
		// Paths and hyperparameters must come from the config before any loader opens a file, and
		// venue stays unset on this path.
		readConfig();
		umap = getMap(user_map_file);
		emap = getMap(event_map_file);
		gmap = getMap(group_map_file);
		vmap = getVenueMap();
		trainset = getTrainTest("train");
		testset = getTrainTest("test");
		usergroup = getUserGroup();
		org = getOrg();
	}
	
	// reads key=value settings from config.txt
	public void readConfig() {
		// The file is resolved against the working directory. Each line splits on '=', so a value
		// that contains '=' keeps only the part before the second one. Keys not checked below are
		// ignored, and a read failure leaves fields as they were.
		File file = new File("config.txt");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null) {
				String[] record = line.split("=");
				if("train".equals(record[0])) {
					train_file = record[1];
				}
				if("test".equals(record[0])) {
					test_file = record[1];
				}
				if("event".equals(record[0])) {
					event_file = record[1];
				}
				if("userorg".equals(record[0])) {
					usergroup_file = record[1];
				}
				if("user_map".equals(record[0])) {
					user_map_file = record[1];
				}
				if("event_map".equals(record[0])) {
					event_map_file = record[1];
				}
				if("org_map".equals(record[0])) {
					group_map_file = record[1];
				}
				// Numeric values go through parseInt or parseDouble, so a malformed number throws
				// NumberFormatException out of the constructor.
				if("K".equals(record[0])) {
					this.K = Integer.parseInt(record[1]);
				}
				if("alpha".equals(record[0])) {
					this.alpha = Double.parseDouble(record[1]);
				}
				if("lambda".equals(record[0])) {
					this.lambda = Double.parseDouble(record[1]);
				}
				if("topn".equals(record[0])) {
					this.topn = Integer.parseInt(record[1]);
				}
				if("results".equals(record[0])) {
					rec_file = record[1];
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	// a venue is identified by the concatenation of columns 2 and 3 of the event file
	public Map<String,Integer> getVenueMap(){
		Map<String,Integer> map = new HashMap<>();
		File file = new File(event_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			// The set removes repeated venues, so each distinct key gets one index from 0 up to
			// the venue count minus one, assigned in HashSet iteration order rather than file
			// order.
			Set<String> set = new HashSet<>();
			while((line = reader.readLine()) != null) {
				String[] record = line.split(",");
				// Columns 2 and 3 are joined with no separator, so "ab"+"c" and "a"+"bc" give the
				// same key.
				set.add(record[2]+record[3]);
			}
			reader.close();
			int count = 0;
			for(String vid: set) {
				map.put(vid, count++);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			// The reader is closed again here after the try already closed it, and closing a
			// closed BufferedReader has no effect.
			try {
				reader.close();
			}catch(IOException e1) {
				e1.printStackTrace();
			}
		}
		return map;
	}
	
	public int[] getVenue(){
		// The array is sized by emap, so event indices from the map file are expected to run from
		// 0 to emap.size()-1. An event absent from the events file keeps venue 0.
		int[] venue = new int[emap.size()];
		File file = new File(event_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null) {
				String[] record = line.split(",");
				int eid = emap.get(record[0]);
				if(!vmap.containsKey(record[2]+record[3]))
				{
					System.out.println(record[2]+record[3]);
				}
				int vid = vmap.get(record[2]+record[3]);
				venue[eid] = vid;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				reader.close();
			}catch(IOException e1) {
				e1.printStackTrace();
			}
		}
		return venue;
	}
	
	/**
	 * Each line is index,id: column 1 becomes the key and column 0 its integer value, and a
	 * repeated id keeps the index from its last line.
	 */
	public static Map<String,Integer> getMap(String mapfile){
		Map<String,Integer> map = new HashMap<>();
		File file = new File(mapfile);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null) {
				String[] record = line.split(",");
				map.put(record[1], Integer.parseInt(record[0]));
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				reader.close();
			}catch(IOException e1) {
				e1.printStackTrace();
			}
		}
		return map;
	}
	
	
	@Override
	public int[][] getGroups(){
		Map<Integer,List<Integer>> groups = new HashMap<>();
		File file = new File(groups_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			int cnt = 0;
			// Each line lists the string ids of one group's members, and the line number becomes
			// the group index, so G[i] is the group on line i.
			while((line = reader.readLine()) != null) {
				String[] record = line.split(",");
				List<Integer> list = new ArrayList<>();
				for(String u: record) {
					list.add(umap.get(u));
				}
				groups.put(cnt, list);
				cnt++;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				reader.close();
			}catch(IOException e1) {
				e1.printStackTrace();
			}
		}
		// Copying into arrays by index 0 to size-1 works because the keys were assigned
		// consecutively from 0.
		int G[][] = new int[groups.size()][];
		for(int i=0; i<G.length; i++) {
			int[] g = new int[groups.get(i).size()];
			for(int j=0; j<groups.get(i).size(); j++) {
				g[j] = groups.get(i).get(j);
			}
			G[i] = g;
		}
		return G;
	}
	
	// the ground truth of a group is the events in the test set of every member
	@Override
	public Map<Integer,List<Integer>> getGroupTest(){
		Map<Integer,List<Integer>> gtest = new HashMap<>();
		// Re-reads and re-maps the groups file on every call, so the results line up with
		// getGroups by index.
		int[][] groups = getGroups();
		for(int i=0; i<groups.length; i++) {
			// Every member is intersected below; a member with no test events leaves the group none.
			Set<Integer> set = new HashSet<>(testset.getOrDefault(groups[i][0], new ArrayList<>()));
			// The loop includes the first member again, which leaves the set unchanged. Example:
			// members with test events {1,2,3} and {2,3,4} give {2,3}.
			for(int u: groups[i]) {
				set.retainAll(testset.getOrDefault(u, new ArrayList<>()));
			}
			gtest.put(i, new ArrayList<>(set));
		}
		return gtest;
	}
	
	
	/**
	 * The argument must be "train" or "test". Each line is user,event, both are mapped to indices,
	 * and events are appended per user in file order, so a repeated pair appears twice in the
	 * list.
	 */
	public Map<Integer,List<Integer>> getTrainTest(String train){
		File file = null;
		Map<Integer,List<Integer>> map = new HashMap<>();
		if("train".equals(train))
			file = new File(train_file);
		else if("test".equals(train))
			file = new File(test_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null) {
				String[] record = line.split(",");
				int uid = umap.get(record[0]);
				int eid = emap.get(record[1]);
				if(map.containsKey(uid)){
					map.get(uid).add(eid);
				}else {
					List<Integer> list = new ArrayList<>();
					list.add(eid);
					map.put(uid, list);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				reader.close();
			}catch(IOException e1) {
				e1.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * Lines are user,organizer, and the result maps a user index to its organizer indices in file
	 * order, repeats included.
	 */
	public Map<Integer,List<Integer>> getUserGroup(){
		Map<Integer,List<Integer>> map = new HashMap<>();
		File file = new File(usergroup_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null) {
				String[] record = line.split(",");
				int uid = umap.get(record[0]);
				int gid = gmap.get(record[1]);
				if(map.containsKey(uid)) {
					map.get(uid).add(gid);
				}else {
					List<Integer> list = new ArrayList<>();
					list.add(gid);
					map.put(uid, list);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				reader.close();
			}catch(IOException e1) {
				e1.printStackTrace();
			}
		}
		return map;
	}
	
	
	/**
	 * The organizer id sits in column 4 of the events file and is mapped through gmap. Events
	 * absent from the file keep organizer 0.
	 */
	public int[] getOrg() {
		int[] org = new int[emap.size()];
		File file = new File(event_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null) {
				String[] record = line.split(",");
				int eid = emap.get(record[0]);
				int gid = gmap.get(record[4]);
				org[eid] = gid;
			}
			reader.close();
		}catch(IOException e) {
			e.printStackTrace();
		}finally {
			try {
				reader.close();
			}catch(IOException e1) {
				e1.printStackTrace();
			}
		}
		return org;
	}
	
	public static void main(String[] args) {
	}

}
