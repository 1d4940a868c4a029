/*
 * Plays three duel rounds against SpinBot once for the whole class, with painting on. Each test
 * then checks the recorded battle: wins and movement, radar lock, gun hits and the round-end
 * report.
 */
package catcat20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.util.Utils;

/**
 * Three rounds against sample.SpinBot in Robocode, with Matcha's painting on.
 */
class DuelTest {
	static Battle battle;

	@BeforeAll
	static void fight() throws Exception {
		battle = new Battle();
		// Must be set before run, as it is applied at each round start; the allMatch on
		// isPaintEnabled below depends on it.
		battle.paint = true;
		battle.run(3, "sample.SpinBot");
	}

	@Test
	void playsEveryRoundMovingAndScoring() {
		// There is exactly one winner per round, so three rounds give three firsts in all.
		assertEquals(3, battle.result("catcat20.Matcha").getFirsts() + battle.result("sample.SpinBot").getFirsts());
		assertTrue(battle.result("catcat20.Matcha").getScore() > 0);
		for (int round = 0; round < 3; round++) {
			final int r = round;
			assertTrue(battle.turns.stream().filter(t -> t.getRound() == r).anyMatch(t -> Battle.matcha(t).getVelocity() != 0), "moves in round " + r);
		}
		assertTrue(battle.turns.stream().allMatch(t -> Battle.matcha(t).isPaintEnabled()));
		assertFalse(battle.console.toString().contains("Exception"), battle.console.toString());
	}

	/** Locked: the radar ends near the enemy or, overshooting it up close, swept across it this turn. */
	@Test
	void radarStaysLockedOnTheEnemy() {
		int seen = 0, locked = 0;
		ITurnSnapshot last = null;
		for (ITurnSnapshot turn : battle.turns) {
			ITurnSnapshot before = last;
			last = turn;
			IRobotSnapshot me = Battle.matcha(turn), enemy = turn.getRobots()[1];
			// last is updated before the skip, so before is null only on the battle's first turn,
			// which the turn < 10 check skips.
			if (turn.getTurn() < 10 || enemy.getState().isDead() || me.getState().isDead()) continue;
			// atan2 of dx, then dy, gives Robocode's bearing, clockwise from north.
			double bearing = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
			double now = Utils.normalRelativeAngle(me.getRadarHeading() - bearing);
			double then = Utils.normalRelativeAngle(Battle.matcha(before).getRadarHeading() - bearing);
			seen++;
			// Example: then 0.5 and now -0.4 means the radar swept across the enemy, so it counts
			// even though |now| exceeds 0.3.
			if (Math.abs(now) < 0.3 || Math.signum(now) != Math.signum(then)) locked++;
		}
		assertTrue(locked > 0.95 * seen, locked + " of " + seen);
	}

	@Test
	void firesAndHitsWithThePlayItForwardGun() {
		assertTrue(battle.result("catcat20.Matcha").getBulletDamage() > 0);
		// One report per round is expected, each with at least one shot and one hit.
		Matcher m = Pattern.compile("PIF shots: (\\d+), hits: (\\d+)").matcher(battle.console);
		int reports = 0;
		while (m.find()) {
			reports++;
			assertTrue(Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(2)) > 0, m.group());
		}
		assertEquals(3, reports);
	}

	@Test
	void roundEndReportListsTheEnemyWithItsScores() {
		Matcher m = Pattern.compile("sample\\.SpinBot\\n[-0-9.E]+, [-0-9.E]+, [-0-9.E]+, [-0-9.E]+\\n").matcher(battle.console);
		int reports = 0;
		while (m.find()) reports++;
		assertEquals(3, reports, battle.console.toString());
	}
}
