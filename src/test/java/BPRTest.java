/*
 * Trains BPR on the MovieLens data and checks its top-10 lists: one list per test user, no
 * training item in any list, and Recall and nDCG both in (0, 1].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BPRTest {

	@Test
	public void trainRecommendEvaluateOnMovielens() {
		BPR bpr = new BPR(60, 0.01, 0.05);
		bpr.train(500000);
		Map<Integer, int[]> list = bpr.recommend(10);
		assertEquals(bpr.testset.keySet(), list.keySet());
		for (int u : list.keySet()) {
			for (int i : list.get(u)) {
				// only items outside the user's training list are ranked
				assertTrue(!bpr.trainset.get(u).contains(i));
			}
		}
		double recall = bpr.evaluate(list, "Recall");
		double ndcg = bpr.evaluate(list, "nDCG");
		assertTrue(recall > 0 && recall <= 1);
		assertTrue(ndcg > 0 && ndcg <= 1);
		// a user without hits counts as 0 in the mean
		bpr.testset = new HashMap<Integer, List<Integer>>();
		bpr.testset.put(0, Arrays.asList(1));
		bpr.testset.put(1, Arrays.asList(2));
		list.put(0, new int[] { 1, 5 });
		list.put(1, new int[] { 7, 8 });
		// User 0 hits its only truth item at rank 1, so its nDCG is 1; user 1 gets 0; the mean is
		// (1 + 0) / 2 = 0.5.
		assertEquals(0.5, bpr.evaluate(list, "nDCG"), 1e-12);
	}
}
