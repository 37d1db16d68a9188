/*
 * Learns user and item factor vectors that rank items for each user, then builds top-n lists and
 * scores them. The constructor loads Movielens index maps and per-user train and test lists, and
 * fills both factor matrices through Util.normMatrix. train repeatedly calls sample for a (user,
 * seen item, unseen item) triple and passes it to updateFactors, which changes the three affected
 * rows. recommend then ranks every item outside a user's training list by dot product, and
 * evaluate compares those lists with the test lists.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Bayesian Personalized Ranking (BPR) trained by stochastic gradient descent
 * on sampled (user, positive item, negative item) triples.
 */
public class BPR {

    int numUsers; // number of users
    int numItems; // number of items

    int numFactors; // number of factors
    int iterNum;
    double lambda; // L-2 regularization coefficient
    double[][] userFactors; // user factors
    double[][] itemFactors; // item factors
    double alpha; // learning rate

    /**
     * Both map a user index to item indices, and these same indices select rows of userFactors and
     * itemFactors, so they must stay below numUsers and numItems.
     */
    Map<Integer, List<Integer>> testset;
    Map<Integer, List<Integer>> trainset;

    public BPR(int numFactors, double lambda, double alpha) {
        this.numFactors = numFactors;
        this.lambda = lambda;
        this.alpha = alpha;
        Movielens ml = new Movielens();
        this.numUsers = ml.umap.size();
        this.numItems = ml.emap.size();
        this.trainset = ml.trainset;
        this.testset = ml.testset;
        this.userFactors = Util.normMatrix(numUsers, numFactors, 0.0, 0.1);
        this.itemFactors = Util.normMatrix(numItems, numFactors, 0.0, 0.1);
    }

    public double score(int u, int i) {
        return Util.times(userFactors[u], itemFactors[i]);
    }

    /**
     * Returns 1/(1+e^x), where x is how far i outscores j; this is the logistic of -x and shrinks
     * toward 0 as i already outranks j. Example: scores 2 and 0 give x=2 and about 0.119, while
     * equal scores give 0.5.
     */
    public double wuij(int u, int i, int j) {
        double xuij = score(u, i) - score(u, j);
        return 1.0 / (1.0 + Math.exp(xuij));
    }

    /**
     * Returns {user, positive, negative}. The user is drawn from training users and the positive
     * from that user's list, so an item listed twice is twice as likely to be picked.
     */
    public int[] sample() {
        int[] sample = new int[3];
        Random rand = new Random();

        sample[0] = Util.pickOneRandom(new ArrayList<>(trainset.keySet()));
        sample[1] = Util.pickOneRandom(trainset.get(sample[0]));

        // draw a negative item the user has not interacted with in training
        int j = rand.nextInt(this.numItems);
        // Rejection sampling over all item indices ends only if the user has at least one item
        // outside the training list, and it takes longer the more of the catalogue the user has
        // seen.
        while (trainset.get(sample[0]).contains(j)) {
            j = rand.nextInt(this.numItems);
        }
        sample[2] = j;
        return sample;
    }

    /**
     * Takes one ascent step of size alpha on the log of the logistic of the score gap, minus
     * lambda times each squared factor. wuij is that term's derivative and is computed once,
     * before any factor changes.
     */
    public void updateFactors(int[] sample) {
        int u = sample[0];
        int i = sample[1];
        int j = sample[2];

        double wuij = wuij(u, i, j);
        for (int z = 0; z < this.numFactors; z++) {
            // the item updates use the already updated user factor
            double deltaU = wuij * (this.itemFactors[i][z] - this.itemFactors[j][z])
                    - this.lambda * this.userFactors[u][z];
            this.userFactors[u][z] += alpha * deltaU;
            double deltaI = wuij * this.userFactors[u][z] - this.lambda * this.itemFactors[i][z];
            this.itemFactors[i][z] += alpha * deltaI;
            double deltaJ = wuij * (-this.userFactors[u][z]) - this.lambda * this.itemFactors[j][z];
            this.itemFactors[j][z] += alpha * deltaJ;
        }
    }

    /**
     * Runs exactly iterNum single-triple updates, using the argument rather than the iterNum
     * field.
     */
    public void train(int iterNum) {
        System.out.println("Start training...");
        for (int it = 0; it < iterNum; it++) {
            int[] sample = sample();
            updateFactors(sample);
        }
    }

    /**
     * Builds one list per test user. Items in the user's training list are left out, so known
     * items are not recommended again.
     */
    public Map<Integer, int[]> recommend(int topn) {
        Set<Integer> uset = testset.keySet();
        Map<Integer, int[]> reclist = new HashMap<>();
        for (int u : uset) {
            Map<Integer, Double> score = new HashMap<>();
            for (int i = 0; i < this.numItems; i++) {
                if (!trainset.get(u).contains(i))
                    score.put(i, Util.times(this.userFactors[u], this.itemFactors[i]));
            }
            Map<Integer, Double> sort = Sort.sortByValueReverse(score);
            // Slots stay 0 when fewer than topn items remain. Entries are taken in the iteration
            // order of the map that Sort.sortByValueReverse returns.
            int[] array = new int[topn];
            int count = 0;
            for (Map.Entry<Integer, Double> entry : sort.entrySet()) {
                if (count < topn) {
                    array[count++] = entry.getKey();
                } else {
                    break;
                }
            }
            reclist.put(u, array);
        }
        return reclist;
    }

    /**
     * Any metric other than the exact string "Recall" computes nDCG, and lists must hold an entry
     * for every test user, which recommend provides.
     */
    public double evaluate(Map<Integer, int[]> lists, String metric) {
        if ("Recall".equals(metric)) {
            double hit = 0.0;
            double recall = 0.0;
            // Recall is pooled across users as total hits over total test items. Example: one user
            // with 3 test items and 1 hit, plus one with 2 test items and 2 hits, gives 3/5 = 0.6.
            for (int uid : testset.keySet()) {
                recall += testset.get(uid).size();
                for (int e : lists.get(uid)) {
                    if (testset.get(uid).contains(e)) {
                        hit += 1;
                    }
                }
            }
            recall = hit / recall;
            System.out.printf("hit=%f\n", hit);
            System.out.printf("Recall=%f\n", recall);
            return recall;
        } else {
            double ndcg = 0.0;
            for (int uid : testset.keySet()) {
                // Every user counts, a user without hits as 0.
                ndcg += Util.ndcg(lists.get(uid), testset.get(uid));
            }
            System.out.println("nDCG = " + ndcg / testset.size());
            return ndcg / testset.size();
        }
    }

    /**
     * Trains the model and prints Recall and nDCG of the top-10 lists.
     *
     * @param args
     *            command line arguments
     */

    public static void main(String[] args) {
        // Uses 60 factors, lambda 0.01 and learning rate 0.05, then runs 500000 sampled updates
        // and evaluates top-10 lists by both metrics.
        BPR bpr = new BPR(60, 0.01, 0.05);
        bpr.train(500000);
        Map<Integer, int[]> list = bpr.recommend(10);
        bpr.evaluate(list, "Recall");
        bpr.evaluate(list, "nDCG");
    }

}
