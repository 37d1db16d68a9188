/*
 * Loads one Meetup city's CSV files into the DataSet fields that GLFM reads. The constructor first
 * builds the raw-id-to-index maps for users, events, groups and venues, because every later reader
 * translates raw ids through them; then it fills per-user train and test event lists, user
 * memberships, and per-event venue and organizer arrays. Each reader opens one file, splits lines
 * on commas and fills one map or array. getGroups and getGroupTest reread the groups file on each
 * call and supply the fixed groups and their shared test events for group recommendation.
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

public class Meetup extends DataSet{
	
	/**
	 * Only NYC and CA set file paths here, and gsize picks the groups file. The read order below
	 * matters: getTrainTest, getUserGroup, getVenue and getOrg look up umap, emap, gmap or vmap.
	 */
	public Meetup(String city, int gsize) {
		if("NYC".equals(city) || "CA".equals(city)) {
			event_file = String.format("dataset/Meetup_data/%s/event_exp.csv",city);
			usergroup_file = String.format("dataset/Meetup_data/%s/usergroup_exp.csv", city);
			train_file = String.format("dataset/Meetup_data/%s/train.csv", city);
			test_file = String.format("dataset/Meetup_data/%s/test.csv", city);
			user_map_file = String.format("dataset/Meetup_data/%s/user_map.csv", city);
			event_map_file = String.format("dataset/Meetup_data/%s/event_map.csv", city);
			group_map_file = String.format("dataset/Meetup_data/%s/group_map.csv", city);
			groups_file = String.format("dataset/Meetup_data/%s/groups_%d.csv",city, gsize );
		}
		umap = getMap(user_map_file);
		emap = getMap(event_map_file);
		gmap = getMap(group_map_file);
		vmap = getVenueMap();
		trainset = getTrainTest("train");
		testset = getTrainTest("test");
		venue = getVenue();
		usergroup = getUserGroup();
		org = getOrg();
	}
	
	/**
	 * Gives each distinct value of column 1 of the event file a dense index from 0, in the set's
	 * iteration order; repeats collapse in the set first.
	 */
	public Map<String, Integer> getVenueMap() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		File file = new File(event_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			Set<String> set = new HashSet<String>();
			while((line = reader.readLine()) != null){
				String[] record = line.split(",");
				set.add(record[1]);
			}
			// Closing again in finally does nothing further for a BufferedReader already closed.
			reader.close();
			int count = 0;
			for(String vid: set) {
				map.put(vid, count++);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	@Override
	public int[][] getGroups(){
		Map<Integer, List<Integer>> groups = new HashMap<Integer, List<Integer>>();
		File file = new File(groups_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			int cnt = 0;
			while((line = reader.readLine()) != null){
				String[] record = line.split(",");
				List<Integer> list = new ArrayList<Integer>();
				for(String u:record) {
					list.add(umap.get(u));
				}
				groups.put(cnt,list);
				cnt++;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reads groups by keys 0 to size-1, which the line counter above produced, and copies each
		// list into an array.
		int[][] G = new int[groups.size()][];
		for(int i=0; i<G.length; i++) {
			int[] g = new int[groups.get(i).size()];
			for(int j=0; j<groups.get(i).size(); j++) {
				g[j] = groups.get(i).get(j);
			}
			G[i] = g;
		}
		return G;
	}
	
	@Override
	public Map<Integer, List<Integer>> getGroupTest(){
		Map<Integer, List<Integer>> gtest = new HashMap<Integer, List<Integer>>();
		int[][] groups = getGroups();
		for(int i=0; i<groups.length; i++) {
			Set<Integer> set = new HashSet<Integer>(testset.getOrDefault(groups[i][0], new ArrayList<Integer>()));
			for(int u: groups[i]) {
				set.retainAll(testset.getOrDefault(u, new ArrayList<Integer>()));
			}
			gtest.put(i, new ArrayList<Integer>(set));
		}
		return gtest;
	}
	
	/**
	 * venue[e] is the venue index of event e, from columns 0 and 1; events not in the file keep
	 * venue 0.
	 */
	public int[] getVenue(){
		int[] venue = new int[emap.size()];
		File file = new File(event_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null){
				String[] record = line.split(",");
				int eid = emap.get(record[0]);
 				int vid = vmap.get(record[1]);
 				venue[eid] = vid;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return venue;
	}
	
	/**
	 * Lines are index,rawId; the map goes from raw id to the parsed index, and a repeated raw id
	 * keeps its last index.
	 */
	public Map<String, Integer> getMap(String mapfile){
		Map<String, Integer> map = new HashMap<String, Integer>();
		File file = new File(mapfile);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null){
				String[] record = line.split(",");
 				map.put(record[1], Integer.parseInt(record[0]));
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * "train" selects train_file and "test" selects test_file; each user,event line appends the
	 * event index to that user's list, in file order and keeping repeats. Both ids must be in umap
	 * and emap.
	 */
	public Map<Integer, List<Integer>> getTrainTest(String train) {
		File file = null;
		Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
		if("train".equals(train)) {
			file = new File(train_file);
		} else if ("test".equals(train)) {
			file = new File(test_file);
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null){
				String[] record = line.split(",");
 				int uid = umap.get(record[0]);
 				int eid = emap.get(record[1]);
 				if(map.containsKey(uid)) {
					map.get(uid).add(eid);
				} else {
					List<Integer> list = new ArrayList<Integer>();
					list.add(eid);
					map.put(uid, list);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * Same shape as getTrainTest for user,group lines; each list gives the R rows that GLFM
	 * averages into that user's score.
	 */
	public Map<Integer, List<Integer>> getUserGroup() {
		Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
		File file = new File(usergroup_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null){
				String[] record = line.split(",");
 				int uid = umap.get(record[0]);
 				int gid = gmap.get(record[1]);
 				if(map.containsKey(uid)) {
					map.get(uid).add(gid);
				} else {
					List<Integer> list = new ArrayList<Integer>();
					list.add(gid);
					map.put(uid, list);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * org[e] takes column 3 of the event file as the event's organizing group index, which GLFM
	 * uses to pick the row of T; events missing from the file keep 0.
	 */
	public int[] getOrg() {
		int[] org = new int[emap.size()];
		File file = new File(event_file);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null){
				String[] record = line.split(",");
				int eid = emap.get(record[0]);
 				int gid = gmap.get(record[3]);
 				org[eid] = gid;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return org;
	}
	
	public static void main(String[] args) {
	}

}
