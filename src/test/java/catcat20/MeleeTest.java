/*
 * Runs one three-round melee against five sample robots, then parses each round-end report in
 * Matcha's console into rows of a name and four scores. One test checks hits, movement and
 * survival; the other checks that the reports match the rounds and are sorted by their last score.
 */
package catcat20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Three rounds against five sample robots.
 */
class MeleeTest {
	static final String[] ENEMIES = { "sample.Walls", "sample.SpinBot", "sample.Crazy", "sample.TrackFire", "sample.RamFire" };
	static Battle battle;
	/**
	 * each round-end report: its five enemy lines, each a name and four scores
	 */
	static List<List<String[]>> reports = new ArrayList<>();

	@BeforeAll
	static void fight() throws Exception {
		battle = new Battle().run(3, ENEMIES);
		// {5} needs five enemy blocks in a row, so a report listing fewer enemies yields no match.
		Matcher m = Pattern.compile("((sample\\.\\w+)\\n([-0-9.E]+), ([-0-9.E]+), ([-0-9.E]+), ([-0-9.E]+)\\n){5}").matcher(battle.console);
		while (m.find()) {
			List<String[]> report = new ArrayList<>();
			// Splits before each sample name that follows a newline, then on newlines and commas:
			// sample.Walls, a newline, then 1.0, 2.0, 3.0, 4.0 becomes the array name, 1.0, 2.0,
			// 3.0, 4.0, so index 4 is the fourth score.
			for (String enemy : m.group().split("\\n(?=sample)")) report.add(enemy.trim().split("\\n|, "));
			reports.add(report);
		}
	}

	@Test
	void firesAtSeveralEnemiesMovesAndOutlivesMost() {
		assertFalse(battle.console.toString().contains("Exception"), battle.console.toString());
		// our hits on each enemy, from the last report
		assertTrue(reports.get(reports.size() - 1).stream().filter(e -> Double.parseDouble(e[2]) > 0).count() >= 3);

		int alive = 0, moving = 0;
		for (ITurnSnapshot turn : battle.turns) {
			IRobotSnapshot me = Battle.matcha(turn);
			// Turns after Matcha dies count toward neither total.
			if (me.getState().isDead()) continue;
			alive++;
			if (me.getVelocity() != 0) moving++;
		}
		assertTrue(moving > 0.85 * alive, moving + " of " + alive);

		int outlived = 0;
		for (String enemy : ENEMIES) {
			BattleResults r = battle.result(enemy);
			if (battle.result("catcat20.Matcha").getSurvival() > r.getSurvival()) outlived++;
		}
		assertTrue(outlived >= 3, "outlived " + outlived);
	}

	@Test
	void roundEndReportListsEveryEnemyStrongestFirst() {
		String console = battle.console.toString();
		// The -1 limit keeps trailing empty parts, so the part count minus one is the number of
		// matches even when the text ends with one.
		int rounds = console.split("finishes: ", -1).length - 1;
		assertTrue(rounds >= 1);
		assertEquals(rounds, reports.size(), console);
		assertEquals(rounds, console.split("\\nwall lost: [0-9.]+ \\([0-9.]+\\)\\n", -1).length - 1);
		assertEquals(rounds, console.split("melee pain: ", -1).length - 1);
		for (List<String[]> report : reports) {
			for (int i = 1; i < report.size(); i++) {
				assertTrue(Double.parseDouble(report.get(i - 1)[4]) >= Double.parseDouble(report.get(i)[4]));
			}
		}
	}
}
