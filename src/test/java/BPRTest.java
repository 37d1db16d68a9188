import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	}
}
