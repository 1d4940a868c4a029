/*
 * Plays two rounds against SittingDuck and checks that Matcha wins both and drives at full speed
 * from its first turns. After the kill it must keep moving and firing power 3 bullets without its
 * energy falling to 0.1.
 */
package catcat20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Two rounds against sample.SittingDuck, which never fires.
 */
class NonWaveMoveTest {

	@Test
	void movesWithoutWavesAndDrivesAVictoryLapFiring() throws Exception {
		Battle battle = new Battle().run(2, "sample.SittingDuck");
		assertEquals(2, battle.result("catcat20.Matcha").getFirsts());
		// the report at each win counts no wall damage
		assertEquals(2, battle.console.toString().split("wall lost: 0.0 \\(0.0\\)", -1).length - 1, battle.console.toString());

		for (int round = 0; round < 2; round++) {
			final int r = round;
			List<ITurnSnapshot> turns = battle.turns.stream().filter(t -> t.getRound() == r).collect(Collectors.toList());
			// before the duck could have fired, no wave exists and NonWaveMove drives
			double path = 0, topSpeed = 0;
			// Distance covered over the first 30 turns; 8 is Robocode's top speed, and each round
			// must last at least 30 turns.
			for (int i = 1; i < 30; i++) {
				IRobotSnapshot me = Battle.matcha(turns.get(i)), before = Battle.matcha(turns.get(i - 1));
				path += Math.hypot(me.getX() - before.getX(), me.getY() - before.getY());
				topSpeed = Math.max(topSpeed, Math.abs(me.getVelocity()));
			}
			assertTrue(path > 50 && topSpeed == 8, "path " + path + " in round " + r);

			int win = 0;
			while (!turns.get(win).getRobots()[1].getState().isDead()) win++;
			boolean moved = false;
			double firedPower3 = 0;
			for (int i = win + 2; i < turns.size(); i++) {
				IRobotSnapshot me = Battle.matcha(turns.get(i)), before = Battle.matcha(turns.get(i - 1));
				moved |= me.getVelocity() != 0;
				// Firing costs its power in energy, so a drop of exactly 3 in a turn counts as a
				// power 3 shot.
				if (Math.abs(before.getEnergy() - me.getEnergy() - 3) < 1e-9) firedPower3++;
				assertTrue(me.getEnergy() > 0.1);
			}
			assertTrue(moved && firedPower3 > 0, "lap of round " + r);
		}
	}
}
