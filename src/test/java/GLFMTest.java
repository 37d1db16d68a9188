/*
 * Runs GLFM.main in its different modes on the Douban and Meetup data and checks the list, score
 * and map files written and the metrics printed. It then pins down scoring, one update step, group
 * aggregation and evaluation on small hand-set values. Printed output is taken through capture and
 * parsed by value from "name=value" lines. The list file tests and groupExp write the same
 * Reclist_LM_2.txt path, so each test overwrites it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class GLFMTest {

	// what the job printed
	static String capture(Runnable job) {
		// System.out is restored in finally, so a failing job does not leave later tests printing
		// into this buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/**
	 * With no arguments, the first test treats main's output as the individual lists in
	 * db.rec_file.
	 */
	static String run(String... args) {
		return capture(() -> GLFM.main(args));
	}

	// the number printed as "name=value"
	static double value(String out, String name) {
		for (String line : out.split("\n")) {
			if (line.startsWith(name + "=")) {
				// Only the first matching line counts; trim drops a trailing carriage return left
				// by splitting on "\n".
				return Double.parseDouble(line.substring(name.length() + 1).trim());
			}
		}
		// A missing metric fails the test instead of yielding a default number.
		throw new AssertionError(name + " not printed in: " + out);
	}

	// every list has topn distinct candidate events, one list per expected key
	static void assertLists(Map<Integer, int[]> lists, Set<Integer> keys, Set<Integer> cand, int topn) {
		assertEquals(keys, lists.keySet());
		for (int[] list : lists.values()) {
			assertEquals(topn, list.length);
			Set<Integer> seen = new HashSet<Integer>();
			for (int e : list) {
				assertTrue(cand.contains(e));
				// add returns false on a repeat, so a duplicate event fails.
				assertTrue(seen.add(e));
			}
		}
	}

	@Test
	public void individualRecommendWritesTopnPerTestUser() {
		run();
		Douban db = new Douban();
		GLFM glfm = new GLFM(db);
		assertLists(IO.readRecList(db.rec_file), db.testset.keySet(), glfm.getCandEvent(), db.topn);
		// the lists are ranked highest score first
		for (Map.Entry<Integer, int[]> entry : glfm.recommend(db.topn).entrySet()) {
			int[] list = entry.getValue();
			// Adjacent pairs must not rise in score; equal scores pass.
			for (int i = 1; i < list.length; i++) {
				assertTrue(glfm.score(entry.getKey(), list[i - 1]) >= glfm.score(entry.getKey(), list[i]));
			}
		}
	}

	@Test
	public void groupRecWritesTopTwentyPerGroup() {
		run("GroupRec");
		Douban db = new Douban(2);
		// Group ids are expected to be 0 to count-1, the row indices of getGroups.
		int count = db.getGroups().length;
		Set<Integer> groups = new HashSet<Integer>();
		for (int i = 0; i < count; i++) {
			groups.add(i);
		}
		assertLists(IO.readRecList("dataset/Doubanevent/Reclist_LM_2.txt"), groups,
				new GLFM(db).getCandEvent(), 20);
	}

	@Test
	public void groupExpEvaluatesTheSavedListsAgainstTheGroupTruth() {
		Map<Integer, List<Integer>> gtest = new Douban(2).getGroupTest();
		Map<Integer, int[]> lists = new HashMap<Integer, int[]>();
		double precision = 0;
		for (Map.Entry<Integer, List<Integer>> entry : gtest.entrySet()) {
			// The list holds the whole truth, so each group's precision is |truth| / 20; for
			// example 3 truth events over 4 groups add 3 / 20 / 4 = 0.0375.
			precision += entry.getValue().size() / 20.0 / gtest.size();
			// the truth first, then event 0, which no test list holds
			int[] list = new int[20];
			// This needs each group's truth to hold at most 20 events, or the array overflows.
			for (int i = 0; i < entry.getValue().size(); i++) {
				list[i] = entry.getValue().get(i);
			}
			lists.put(entry.getKey(), list);
		}
		IO.saveRecList(lists, "dataset/Doubanevent/Reclist_LM_2.txt");
		String out = run("GroupExp");
		assertTrue(out.contains("topn=20"));
		assertEquals(precision, value(out, "Precision"), 1e-9);
		assertEquals(1.0, value(out, "Recall"), 1e-6);
	}

	@Test
	public void predictionWritesScoresAndMaps() throws IOException {
		run("prediction");
		Douban db = new Douban(2);
		Set<Integer> cand = new GLFM(db).getCandEvent();
		String[] rows = read("dataset/Doubanevent/prediction.txt");
		// One row per test user, one column per candidate event.
		assertEquals(db.testset.size(), rows.length);
		for (String row : rows) {
			assertEquals(cand.size(), row.split(",").length);
		}
		assertEquals(db.testset.size(), read("dataset/Doubanevent/testuser_map.csv").length);
		String[] candMap = read("dataset/Doubanevent/cand_map.csv");
		assertEquals(cand.size(), candMap.length);
		for (String line : candMap) {
			// The second field of each line is the event key; emap turns it back into a candidate
			// id.
			assertTrue(cand.contains(db.emap.get(line.split(",")[1])));
		}
	}

	static String[] read(String fileName) throws IOException {
		return Files.readAllLines(Paths.get(fileName)).toArray(new String[0]);
	}

	@Test
	public void groupMeetupRecThenExpPrintsNumbers() {
		run("GroupRecMeetup");
		String out = run("GroupExpMeetup");
		assertTrue(out.contains("topn=20"));
		assertFalse(Double.isNaN(value(out, "Precision")));
		assertFalse(Double.isNaN(value(out, "Recall")));
		// a member with no test events leaves the group no ground truth
		Meetup meetup = new Meetup("NYC", 2);
		// This removes the first member of group 0 from the test data.
		meetup.testset.remove(meetup.getGroups()[0][0]);
		assertTrue(meetup.getGroupTest().get(0).isEmpty());
	}

	@Test
	public void scoreAndUpdateUseTheMeanOfTheUsersGroupsAndTheEventsOrganizer() {
		Douban db = new Douban(2);
		GLFM glfm = new GLFM(1, 0.01, 0.05, db);
		int u = db.umap.get("u0"), e = db.emap.get("e20");
		List<Integer> groups = db.usergroup.get(u);
		assertEquals(2, groups.size());
		glfm.P[u][0] = 1;
		glfm.R[groups.get(0)][0] = 2;
		glfm.R[groups.get(1)][0] = 4;
		glfm.Q[e][0] = 0.5;
		glfm.T[db.org[e]][0] = 0.25;
		// With one factor: (1 + (2 + 4) / 2) * (0.5 + 0.25) = 4 * 0.75 = 3, the user value plus
		// its groups' mean, times the event value plus its organizer's.
		assertEquals((1 + (2 + 4) / 2.0) * (0.5 + 0.25), glfm.score(u, e), 1e-12);
		// one step against event j with a zero vector: the gradient of that same mean
		int j = db.emap.get("e21");
		glfm.Q[j][0] = 0;
		glfm.T[db.org[j]][0] = 0;
		// Event j scores 0, so the difference is 3 - 0 and w = 1 / (1 + e^3); a and l are the
		// third and second constructor arguments.
		double w = 1 / (1 + Math.exp(glfm.score(u, e))), a = 0.05, l = 0.01;
		glfm.updateFactors(new int[] { u, e, j });
		// The event side differs by 0.75 - 0, giving the user value after the step.
		double p = 1 + a * (w * 0.75 - l);
		// Each of the two groups gets half the user gradient and is pulled back by l times its own
		// value 2.
		assertEquals(2 + a * (w * 0.75 / 2 - l * 2), glfm.R[groups.get(0)][0], 1e-12);
		// The event gradient uses the already updated user value p plus the group mean 3, so the
		// user step comes before the event step.
		assertEquals(0.5 + a * (w * (p + 3) - l * 0.5), glfm.Q[e][0], 1e-12);
	}

	@Test
	public void groupScoresAggregateByAverageLeastMiseryAndMostPleasure() {
		Douban db = new Douban(2);
		GLFM glfm = new GLFM(10, 0.01, 0.05, db);
		int[][] groups = db.getGroups();
		for (String str : new String[] { "AVG", "LM", "MP" }) {
			Map<Integer, int[]> lists = glfm.groupRecommend(str, 20);
			for (int g = 0; g < groups.length; g++) {
				// the group score of each listed event, aggregated from the members' scores
				double last = Double.MAX_VALUE;
				for (int e : lists.get(g)) {
					double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
					for (int u : groups[g]) {
						double s = glfm.score(u, e);
						sum += s;
						min = Math.min(min, s);
						max = Math.max(max, s);
					}
					double gscore = "AVG".equals(str) ? sum / groups[g].length : "LM".equals(str) ? min : max;
					// The slack absorbs rounding between this recomputation and the model's.
					assertTrue(str, gscore <= last + 1e-12);
					last = gscore;
				}
			}
		}
	}

	@Test
	public void evaluateCountsOnlyTheFirstNAndAveragesNdcgOverEveryList() {
		GLFM glfm = new GLFM(10, 0.01, 0.05, new Douban(2));
		Map<Integer, int[]> lists = new HashMap<Integer, int[]>();
		lists.put(0, new int[] { 1, 2, 3 });
		lists.put(1, new int[] { 7, 8, 9 });
		Map<Integer, List<Integer>> truth = new HashMap<Integer, List<Integer>>();
		truth.put(0, Arrays.asList(2, 3, 5));
		truth.put(1, Arrays.asList(9));
		String out = capture(() -> {
			glfm.evaluate(lists, truth, "Recall", 2);
			glfm.evaluate(lists, truth, "nDCG", 2);
		});
		// group 0 hits 2 at rank 2 only, 3 comes after n; group 1 hits nothing in its first 2
		assertEquals((1 / 2.0 + 0) / 2, value(out, "Precision"), 1e-9);
		assertEquals((1 / 3.0 + 0) / 2, value(out, "Recall"), 1e-6);
		// group 0: 1/log2(3) against the ideal 1 + 1/log2(3); group 1 scores 0 and counts
		double dcg = 1 / (Math.log(3) / Math.log(2));
		// Two positions are ideal here, min(3, 2): about 0.6309 / 1.6309 = 0.3869 for group 0,
		// halved to about 0.1934.
		assertEquals(dcg / (1 + dcg) / 2, value(out, "nDCG"), 1e-9);
	}
}
