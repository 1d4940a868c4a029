/*
 * Tests Bot's state keeping against an 800 by 600 field that is set up again before each test,
 * with our own state at (400, 100), still and heading north.
 */
package catcat20.core.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BotTest {

	static BotState state(double x, double y, double heading, double velocity) {
		BotState s = new BotState();
		s.setLocation(x, y);
		s.heading = heading;
		s.velocity = velocity;
		return s;
	}

	@BeforeEach
	void field() {
		new Radar(null);
		LConstants.fieldWidth = 800;
		LConstants.fieldHeight = 600;
		LConstants.GUN_COOLING_RATE = 0.1;
		Radar.myState = state(400, 100, 0, 0);
	}

	@Test
	void lateralAndAdvancingVelocityAreSeenFromTheFirstState() {
		BotState me = Radar.myState;
		// The enemy is due north at (400, 400): heading east at 8 is all lateral, and heading west
		// flips the sign; heading south toward us at 8 advances at 8, and backing at -8 advances
		// at -8.
		assertEquals(8, Bot.lateralVelocity(me, state(400, 400, Math.PI / 2, 8)), 1e-9);
		assertEquals(-8, Bot.lateralVelocity(me, state(400, 400, -Math.PI / 2, 8)), 1e-9);
		assertEquals(8, Bot.advancingVelocity(me, state(400, 400, Math.PI, 8)), 1e-9);
		assertEquals(-8, Bot.advancingVelocity(me, state(400, 400, Math.PI, -8)), 1e-9);
	}

	@Test
	void keepsOneStateATickAndCoolsTheGunWithNoFloor() {
		Bot bot = new Bot("enemy");
		BotState scanned = state(400, 400, Math.PI / 2, 8);
		bot.currentState = scanned;
		bot.gunHeat = 0.1;
		bot.updateState(10, 1);
		assertSame(scanned, bot.states.get(0));

		// no scan at tick 11: the state is carried on along its heading
		bot.updateState(11, 1);
		assertEquals(2, bot.states.size());
		assertSame(scanned, bot.states.get(1));
		// Carried on one tick at 8 along heading pi/2 from x 400, giving 408.
		assertEquals(408, bot.currentState.x, 1e-9);
		assertEquals(11, bot.currentState.time);
		// Over the updates the heat has gone from 0.1 to -0.1 rather than stopping at 0.
		assertEquals(-0.1, bot.gunHeat, 1e-9);
		assertEquals(11, bot.gunHeatTime);
		assertEquals(2, bot.dirChangeTimeFromMe);

		// turning back: its lateral direction and the sign of its velocity change
		bot.currentState = state(408, 400, Math.PI / 2, -1);
		// The velocity is now negative, and both direction-change counters restart at 0.
		bot.updateState(12, 1);
		assertEquals(0, bot.dirChangeTimeFromMe);
		assertEquals(0, bot.velDirChangeTime);
	}

	@Test
	void findsTheBotNearestToItAndCountsTheBotsCloserThanAPoint() {
		Bot a = new Bot("a"), b = new Bot("b");
		for (Bot bot : new Bot[] { a, b }) {
			bot.isAlive = true;
			Radar.aliveEnemyList.add(bot);
		}
		Radar.myStates = new ArrayList<>();
		Radar.myStates.add(Radar.myState);
		a.currentState = state(400, 400, 0, 0);
		b.currentState = state(400, 450, 0, 0);
		a.states.add(a.currentState);
		b.states.add(b.currentState);

		// a at (400, 400) and b at (400, 450) are 50 apart, so b is a's nearest bot.
		a.updateOtherInfo("me", Radar.myState);
		assertEquals("b", a.nearestBotName);
		assertEquals(50, a.nearestBotDist, 1e-9);
		assertEquals(2, a.shotDataMaps.get(0).size());
		assertEquals(1, a.surfKNNModels.get("me").size());
		assertEquals(1, a.surfMeleeKNNModels.get("b").size());

		// The thresholds are squared distances, 2500 and 2601 for 50 and 51; b lies 50 from a.
		assertEquals(0, a.newBotsCloser(50 * 50, Radar.aliveEnemyList));
		assertEquals(1, a.newBotsCloser(51 * 51, Radar.aliveEnemyList));
	}
}
