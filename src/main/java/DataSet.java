import java.util.List;
import java.util.Map;

/**
 * Shared state for the event datasets. Each map turns a raw key into an index used in the arrays
 * and lists below.
 */
public abstract class DataSet {
	//The number of user
	int		num_user;
	//The number of event
	int		num_event;
	//The number of group
	int		num_group;
	//The dimension of latent space
	int		K;
	//The length of the recommendation list
	int 	topn;
	//The learning rate for the stochastic gradient descent
	double	alpha;
	//The regularization coefficient
	double	lambda;
	//The map structure of users
	Map<String,Integer> umap;
	//The map structure of events
	Map<String,Integer> emap;
	//The map structure of groups
	Map<String,Integer> gmap;
	//The map structure of venue
	Map<String,Integer> vmap;
	//The testing set of users
	Map<Integer,List<Integer>> testset;
	//The training set of users
	Map<Integer,List<Integer>> trainset;
	//The user-group interactions
	Map<Integer,List<Integer>> usergroup;
	//The organizer of event
	int[] 	org;
	//The venue of event
	int[] 	venue;
	//Groups
	int[][] groups;
	//Ground truth of groups
	Map<Integer,List<Integer>> gtest;
	//Event data file path
	String	event_file;
	//User-group data file path
	String 	usergroup_file;
	//Train data file path
	String	train_file;
	//Test data file path
	String	test_file;
	//The user map file path
	String 	user_map_file;
	//The Event map file path
	String	event_map_file;
	//The group map file path
	String	group_map_file;
	//The groups file path
	String	groups_file;
	//Recommendation results file path
	String  rec_file;

	/**
	 * One row per group, holding the user indices of its members.
	 */
	public abstract int[][] getGroups();
	
	/**
	 * Maps each group index to its ground-truth event indices.
	 */
	public abstract Map<Integer,List<Integer>> getGroupTest();
	
}
