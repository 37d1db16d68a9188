/*
 * Learns latent factors that rank events for users through pairwise stochastic gradient steps,
 * then builds top-n lists for single users or for fixed user groups and evaluates them. A
 * constructor copies index sizes, train and test lists, user memberships and each event's
 * organizer from a DataSet, and fills P (users), R (membership groups), Q (events) and T
 * (organizers) from Util.normMatrix. train repeats sample then updateFactors, which change these
 * matrices in place. score reads them, so recommend, groupRecommend and predictScore reflect
 * learned values only after train. The static methods chain these steps for main.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GLFM {
	/**
	 * f is the factor length; m, n and k are the sizes of the user, event and group maps, and give
	 * the row counts of P, Q, and of R and T.
	 */
	int f,m,n,k, iterNum;
	double lambda, P[][], R[][], Q[][],T[][], alpha;
	Map<Integer, List<Integer>> usergroup,testset,trainset;
	/**
	 * org[e] is the row of T used for event e, so every event id must be below its length.
	 */
	int[] org;
	List<Integer> hist_events, userset;
	DataSet dataset;
	
	public GLFM(int f, double lambda, double alpha, DataSet dataset){
		this.f = f;
		this.lambda = lambda;
		this.alpha = alpha;
		m = dataset.umap.size();
		n = dataset.emap.size();
		k = dataset.gmap.size();
		trainset = dataset.trainset;
		testset = dataset.testset;
		usergroup = dataset.usergroup;
		org = dataset.org;
		P = Util.normMatrix(m, f, 0.,0.1);
		R = Util.normMatrix(k, f, 0.,0.1);
		Q = Util.normMatrix(n, f, 0.,0.1);
		T = Util.normMatrix(k, f, 0.,0.1);
		// Needs trainset assigned above; it fixes the pool of negative events for the life of the
		// model.
		hist_events = getHistEvent();
		this.dataset = dataset;
	}
	
	/**
	 * Same setup as the first constructor, with factor length, regularization and learning rate
	 * read from the DataSet fields K, lambda and alpha.
	 */
	public GLFM(DataSet dataset) {
		this.f = dataset.K;
		this.lambda = dataset.lambda;
		this.alpha = dataset.alpha;
		m = dataset.umap.size();
		n = dataset.emap.size();
		k = dataset.gmap.size();
		trainset = dataset.trainset;
		testset = dataset.testset;
		usergroup = dataset.usergroup;
		org = dataset.org;
		P = Util.normMatrix(m, f, 0.,0.1);
		R = Util.normMatrix(k, f, 0.,0.1);
		Q = Util.normMatrix(n, f, 0.,0.1);
		T = Util.normMatrix(k, f, 0.,0.1);
		hist_events = getHistEvent();
		this.dataset = dataset;
	}
	
	/**
	 * Adds the mean of R over the user's groups to P[u] and the organizer row T[org[i]] to Q[i],
	 * then passes both sums to Util.times; the gradients in updateFactors treat this as their
	 * inner product. A user with no usergroup entry keeps Rg at zeros, so only P[u] counts.
	 * Example: groups with R rows (1,0) and (0,1) give Rg = (0.5,0.5).
	 */
	public double score(int u, int i) {
		double[] Rg = new double[f];
		if(usergroup.containsKey(u)) {
			List<Integer> Gu = usergroup.get(u);
			for (int g:Gu) {
				for(int j=0;j<Rg.length;j++) {
					Rg[j] += R[g][j];
				}
			}
			for(int j=0;j<Rg.length;j++) {
				Rg[j] /= Gu.size();
			}
		}
		return Util.times(Util.add(P[u], Rg), Util.add(Q[i], T[org[i]]));
	}
	
	public double logistic(double x) {
		return 1/(1+Math.exp(-x));
	}
	
	/**
	 * Equals 1 - logistic(score(u,i) - score(u,j)): equal scores give 0.5, and as i outscores j
	 * the weight falls toward 0, so pairs already ranked right barely move the factors.
	 */
	public double wuij(int u, int i, int j) {
		double xuij = score(u, i)-score(u, j);
		return 1/(1+Math.exp(xuij));
	}
	
	/**
	 * Distinct event ids over all training lists, collected through a set so each appears once.
	 */
	public List<Integer> getHistEvent() {
		Set<Integer> set = new HashSet<Integer>();
		for(Map.Entry<Integer, List<Integer>> entry : trainset.entrySet()) {
			for(Integer eid : entry.getValue()) {
				set.add(eid);
			}
		}
		return new ArrayList<Integer>(set);
	}
	
	/**
	 * Returns {user, attended event, other event} for one training step; the user comes from the
	 * trainset keys and the positive from that user's list.
	 */
	public int[] sample() {
		int[] sample = new int[3]; 
		sample[0] = Util.pickOneRandom(new ArrayList<Integer>(trainset.keySet()));
		sample[1] = Util.pickOneRandom(trainset.get(sample[0]));
		// negative event: one the user has not attended in training
		int j = Util.pickOneRandom(hist_events);
		// Redraws until the event is outside the user's list, which needs at least one historical
		// event the user did not attend.
		while(trainset.get(sample[0]).contains(j)) {
			j = Util.pickOneRandom(hist_events);
		}
		sample[2] = j;
		return sample;
	}
	
	/**
	 * One gradient ascent step on score(u,i) - score(u,j): each parameter moves by alpha times
	 * wuij times its partial derivative, minus alpha*lambda times itself. wuij is computed once
	 * before any change, so every update in the step shares that weight.
	 */
	public void updateFactors(int[] sample) {
		int u = sample[0], i = sample[1], j = sample[2];
		double wuij = wuij(u, i, j);
		double[] Rg = new double[f];
		if(usergroup.containsKey(u)) {
			List<Integer> Gu = usergroup.get(u);
			for (int g:Gu) {
				for(int z=0;z<f;z++) {
					// Rg averages the group vectors as score does, each taken before it is updated on
					// the next line, where a group gets its share of the gradient of that mean.
					Rg[z] += R[g][z]/Gu.size();
					R[g][z] += alpha*(wuij*(Q[i][z]+T[org[i]][z]-(Q[j][z]+T[org[j]][z]))/Gu.size()-lambda*R[g][z]);
				}
			}
		}
		// The Q and T updates use P[u][z] already changed in this iteration, and Rg from before R
		// changed. When org[i] equals org[j], the two T steps push in opposite directions and
		// their gradient parts cancel, leaving mostly the decay.
		for(int z=0;z<f;z++) {
			P[u][z] += alpha*(wuij*(Q[i][z]+T[org[i]][z]-(Q[j][z]+T[org[j]][z]))-lambda*P[u][z]);
			Q[i][z] += alpha*(wuij*(P[u][z]+Rg[z])-lambda*Q[i][z]);
			Q[j][z] += alpha*(wuij*(-P[u][z]-Rg[z])-lambda*Q[j][z]);
			T[org[i]][z] += alpha*(wuij*(P[u][z]+Rg[z])-lambda*T[org[i]][z]);
			T[org[j]][z] += alpha*(wuij*(-P[u][z]-Rg[z])-lambda*T[org[j]][z]);
		}
	}
	
	/**
	 * Runs iterNum single-sample steps; the matrices change in place and no loss is tracked.
	 */
	public void train(int iterNum) {
		System.out.println("Start training...");
		for(int it=0; it<iterNum; it++) {
			int[] sample = sample();
			updateFactors(sample);
		}
	}
	
	/**
	 * Multiplies only the user and event matrices, so group and organizer rows play no part here,
	 * unlike score.
	 */
	public double[][] predict(){
		return Util.multiply(P, Q);
	}
	
	/**
	 * Candidates are the distinct events found in any test list, so every user is ranked over the
	 * same pool.
	 */
	public Set<Integer> getCandEvent() {
		Set<Integer> cand = new HashSet<Integer>();
		for(Map.Entry<Integer, List<Integer>> entry : testset.entrySet()) {
			for(Integer eid : entry.getValue()) {
				cand.add(eid);
			}
		}
		return cand;
	}
	
	/**
	 * For each test user, scores every candidate, orders them through Sort.sortByValueReverse and
	 * keeps the first topn keys in that order. With fewer candidates than topn, the remaining
	 * slots stay 0.
	 */
	public Map<Integer, int[]> recommend(int topn) {
		Set<Integer> uset = testset.keySet();
		Set<Integer> cand = getCandEvent();
		Map<Integer, int[]> reclist = new HashMap<Integer, int[]>();
		for(int u: uset) {
			Map<Integer, Double> score = new HashMap<Integer, Double>();
			for(int i:cand) {
				score.put(i, score(u, i));
			}
			Map<Integer, Double> sort = Sort.sortByValueReverse(score);
			int[] array = new int[topn];
			int count = 0;
			for (Map.Entry<Integer, Double> entry : sort.entrySet()) {
                if (count >= topn) {
                    break;
                }
                array[count++] = entry.getKey();
            }
			reclist.put(u, array);
		}
		return reclist;
	}
	
	/**
	 * Scores every test user against every candidate once, then merges member scores per group
	 * from dataset.getGroups: AVG takes the mean, LM the minimum, MP the maximum. Example: members
	 * scoring 0.2 and 0.8 on an event give 0.5, 0.2 and 0.8. Any other str leaves all group scores
	 * at 0. Results are keyed by group index.
	 */
	public Map<Integer, int[]> groupRecommend(String str, int topn) {
		List<Integer> uset = new ArrayList<Integer>(testset.keySet());
		// Maps a user id to its row in scores; every group member must be a test user, since a
		// missing id makes the lookup return null.
		Map<Integer, Integer> testusermap = new HashMap<Integer, Integer>();
		for(int i=0; i<uset.size(); i++) {
			testusermap.put(uset.get(i), i);
		}
		List<Integer> cand = new ArrayList<Integer>(getCandEvent());
		double[][] scores = new double[uset.size()][cand.size()];
		for(int i=0; i<uset.size(); i++) {
			for(int j=0; j<cand.size(); j++) {
				scores[i][j] = score(uset.get(i), cand.get(j));
			}
		}
		int groups[][] = dataset.getGroups();
		Map<Integer, int[]> reclist = new HashMap<Integer, int[]>();
		double[][] gscores = new double[groups.length][cand.size()];
		if("AVG".equals(str)) {
			for(int i=0; i<groups.length; i++) {
				for(int j=0; j<cand.size(); j++) {
					for(int u: groups[i]) {
						gscores[i][j] += scores[testusermap.get(u)][j];
					}
					gscores[i][j] /= groups[i].length;
				}
			}
		} else if ("LM".equals(str)) {
			for(int i=0; i<groups.length; i++) {
				for(int j=0; j<cand.size(); j++) {
					// Seeded from the first member; the loop takes the minimum over all members.
					double s = scores[testusermap.get(groups[i][0])][j];
					for(int u: groups[i]) {
						if(s>scores[testusermap.get(u)][j]) {
							s = scores[testusermap.get(u)][j];
						}
					}
					gscores[i][j] = s;
				}
			}
		} else if("MP".equals(str)){
			for(int i=0; i<groups.length; i++) {
				for(int j=0; j<cand.size(); j++) {
					double s = scores[testusermap.get(groups[i][0])][j];
					for(int u: groups[i]) {
						if(s<scores[testusermap.get(u)][j]) {
							s = scores[testusermap.get(u)][j];
						}
					}
					gscores[i][j] = s;
				}
			}
		}
		// Takes the first topn positions from ArrayUtils.argsort and turns them back into event
		// ids through cand; topn must not exceed the candidate count.
		for(int i=0; i<groups.length; i++) {
			int[] index = ArrayUtils.argsort(gscores[i], false);
			int[] array = new int[topn];
			for(int j=0; j<topn; j++) {
				array[j] = cand.get(index[j]);
			}
			reclist.put(i, array);
		}
		return reclist;
	}
	
	/**
	 * Writes the whole test-user by candidate score matrix, plus two files that map each row and
	 * each column index back to the raw string ids in umap and emap.
	 */
	public void predictScore(String fileName) {
		List<Integer> uset = new ArrayList<Integer>(testset.keySet());
		List<Integer> cand = new ArrayList<Integer>(getCandEvent());
		double[][] scores = new double[uset.size()][cand.size()];
		for(int i=0; i<uset.size(); i++) {
			for(int j=0; j<cand.size(); j++) {
				scores[i][j] = score(uset.get(i), cand.get(j));
			}
		}
		System.out.println(dataset.umap);
		saveMap(uset, dataset.umap, "dataset/Doubanevent/testuser_map.csv");
		saveMap(cand, dataset.emap, "dataset/Doubanevent/cand_map.csv");
		IO.writeMatrix(scores, fileName);
	}
	
	/**
	 * Inverts map (raw id to index) for the indices in list, keyed by each index's position in
	 * list, so the written file maps a matrix row or column to its raw id.
	 */
	public void saveMap(List<Integer> list, Map<String, Integer> map, String fileName) {
		Map<Integer, Integer> intmap = new HashMap<Integer, Integer>();
		for(int i=0;i<list.size();i++) {
			intmap.put(list.get(i), i);
		}
		Map<Integer, String> rmap = new HashMap<Integer, String>();
		for(Map.Entry<String, Integer> entry : map.entrySet()) {
			int value = entry.getValue();
			if(list.contains(value)) {
				rmap.put(intmap.get(value), entry.getKey());
			}
		}
		IO.writeMap(rmap, fileName);
	}
	
	/**
	 * Recall counts hits only among the first n entries of each list; precision is hits/n and
	 * recall hits/truth, each summed then divided by lists.size(). Example: n = 20, 3 hits and 5
	 * true events give precision 0.15 and recall 0.6. Any other metric computes nDCG on the first
	 * n entries. Each testset key needs a list in lists.
	 */
	public void evaluate(Map<Integer, int[]> lists, Map<Integer, List<Integer>> testset, 
			String metric, int n) {
		if ("Recall".equals(metric)) {
			int hit = 0;
			double recall = 0.0;
			double precision = 0.0;
			int gnum = lists.size();
			for(int gid: testset.keySet()) {
				int truth = testset.get(gid).size();
				int cnt = 0;
				hit = 0;
				for(int e: lists.get(gid)) {
					if(testset.get(gid).contains(e) && cnt<n) {
						hit++;
					}
					cnt++;
				}
				precision += hit/(double)n;
				recall += hit/(double)truth;
			}
			System.out.println("topn="+n);
			System.out.println("Precision="+precision/gnum);
			System.out.printf("Recall=%f\n", recall/gnum);
		} else {
			double ndcg = 0.0;
			for(int gid: testset.keySet()) {
				int[] array = new int[n];
				for(int i=0; i<n; i++) {
					array[i] = lists.get(gid)[i];
				}
				// Every list counts, a list without hits as 0.
				ndcg += Util.ndcg(array, testset.get(gid));
			}
			System.out.println("nDCG="+ndcg/testset.size());
		}
		
	}
	
	/**
	 * Trains with 100 factors, lambda 0.01 and learning rate 0.05 for 100000 steps, then saves
	 * minimum-score (LM) group lists for groups file 2.
	 */
	public static void GroupRec() {
		Douban db = new Douban(2);
		GLFM glfm = new GLFM(100, 0.01, 0.05, db);
		int topn = 20;
		glfm.train(100000);
		Map<Integer, int[]> list = glfm.groupRecommend("LM", topn);
		IO.saveRecList(list, "dataset/Doubanevent/Reclist_LM_2.txt");
	}
	
	/**
	 * Reads the lists GroupRec saved and measures them against events every group member attends
	 * in test; the model is built only to reach its dataset and is not trained.
	 */
	public static void GroupExp() {
		Douban db = new Douban(2);
		GLFM glfm = new GLFM(100, 0.01, 0.05, db);
		int topn = 20;
		Map<Integer, int[]> list = IO.readRecList("dataset/Doubanevent/Reclist_LM_2.txt");
		Map<Integer, List<Integer>> testset = glfm.dataset.getGroupTest();
		glfm.evaluate(list, testset, "Recall", topn);
	}
	
	/**
	 * Meetup NYC counterpart of GroupRec, merging members by mean (AVG).
	 */
	public static void GroupRecMeetup() {
		Meetup meetup = new Meetup("NYC", 2);
		GLFM glfm = new GLFM(100, 0.01, 0.05, meetup);
		int topn = 20;
		glfm.train(100000);
		Map<Integer, int[]> list = glfm.groupRecommend("AVG", topn);
		IO.saveRecList(list, "dataset/Meetup_data/NYC/Reclist_AVG_2.txt");
	}
	
	public static void GroupExpMeetup() {
		Meetup meetup = new Meetup("NYC", 2);
		GLFM glfm = new GLFM(100, 0.01, 0.05, meetup);
		int topn = 20;
		Map<Integer, int[]> list = IO.readRecList("dataset/Meetup_data/NYC/Reclist_AVG_2.txt");
		Map<Integer, List<Integer>> testset = glfm.dataset.getGroupTest();
		glfm.evaluate(list, testset, "Recall", topn);
	}
	
	/**
	 * Factor settings, list length and output file all come from the Douban defaults.
	 */
	public static void individualRecommend() {
		Douban db = new Douban();
		GLFM glfm = new GLFM(db);
		glfm.train(100000);
		Map<Integer, int[]> list = glfm.recommend(db.topn);
		IO.saveRecList(list, db.rec_file);
	}
	
	public static void prediction() {
		Douban db = new Douban(2);
		GLFM glfm = new GLFM(50, 0.01, 0.05, db);
		glfm.train(100000);
		glfm.predictScore("dataset/Doubanevent/prediction.txt");
	}
	
	/**
	 * No argument runs individual recommendation; an unknown argument does nothing.
	 */
	public static void main(String[] args) {
		if(args.length == 0) {
			individualRecommend();
		} else if("GroupRec".equals(args[0])) {
			GroupRec();
		} else if("GroupExp".equals(args[0])) {
			GroupExp();
		} else if("prediction".equals(args[0])) {
			prediction();
		} else if("GroupRecMeetup".equals(args[0])) {
			GroupRecMeetup();
		} else if("GroupExpMeetup".equals(args[0])) {
			GroupExpMeetup();
		}
	}

}
