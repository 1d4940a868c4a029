package catcat20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import catcat20.core.bot.Bot;
import catcat20.core.move.SurfDefaultTree;
import catcat20.core.move.SurfWave;
import catcat20.core.move.Surfing;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.ReflectionAccessFilter;

import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;

/**
 * Three rounds against sample.TrackFire, which fires straight at Matcha, in learning mode. The
 * mode needs Robocode without its security manager, which also loads Matcha from the class path,
 * so its state can be read here.
 */
class DuelMovementTest {
	static Battle battle;
	static Set<SurfWave> waves = Collections.newSetFromMap(new IdentityHashMap<>());
	static Set<Integer> shots = new HashSet<>(), hits = new HashSet<>(), collisions = new HashSet<>();
	static int shadows = 0;
	/**
	 * fire time and turn of each ram wave seen
	 */
	static List<long[]> ramWaves = new ArrayList<>();

	@BeforeAll
	static void fight() throws Exception {
		System.setProperty("NOSECURITY", "true");
		LConstants.LEARN_DEFAULTTREE_MODE = true;
		battle = new Battle();
		battle.eachTurn = turn -> {
			if (Surfing._waves == null) return;
			for (SurfWave w : Surfing._waves) {
				if (!w.isRamWave) waves.add(w);
				else ramWaves.add(new long[] { w.fireTime, turn.getTurn() });
				shadows += w.shadows.size();
			}
			for (IBulletSnapshot bullet : turn.getBullets()) {
				if (bullet.getOwnerIndex() != 1) continue;
				shots.add(bullet.getBulletId());
				if (bullet.getState() == BulletState.HIT_VICTIM) hits.add(bullet.getBulletId());
				if (bullet.getState() == BulletState.HIT_BULLET) collisions.add(bullet.getBulletId());
			}
		};
		battle.run(3, "sample.TrackFire");
	}

	@Test
	void makesAWaveOfEachShotAndDodgesMost() {
		// a shot fired as the round ends makes no wave
		assertTrue(waves.size() >= shots.size() - 3, waves.size() + " waves of " + shots.size() + " shots");
		// TrackFire hits a robot that sits still with every shot
		assertTrue(hits.size() < 0.25 * shots.size(), hits.size() + " hits of " + shots.size() + " shots");
		assertTrue(shadows > 0);
		assertFalse(battle.console.toString().contains("Exception"), battle.console.toString());
	}

	@Test
	void wavesMadeWithNoShotSeenAreFiredJustBefore() {
		// one tick back, from the enemy's last position; two when Matcha's turn lags
		assertFalse(ramWaves.isEmpty());
		for (long[] w : ramWaves) {
			assertTrue(w[0] < w[1] && w[0] >= w[1] - 2, "fired at " + w[0] + ", seen at " + w[1]);
		}
	}

	@Test
	void logsEachHitIntoItsModels() {
		Bot trackFire = Radar.enemyList.get(0);
		int logged = SurfDefaultTree.hotTrees.get(0).tree.size();
		// every hit, and each collision of bullets that a wave of its owner takes
		assertTrue(logged >= hits.size() && logged <= hits.size() + collisions.size(), logged + " logged");
		assertEquals(logged, trackFire.surfKNNModels.get(Radar.myName).get(0).tree.size());
	}

	@Test
	void learningModeWritesTheHotTreesAsJson() throws Exception {
		Path file = battle.home.resolve("robots/catcat20/Matcha.data/defaultTree.txt");
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
			String json = (String) in.readObject();
			String expected = new GsonBuilder().addReflectionAccessFilter(ReflectionAccessFilter.BLOCK_INACCESSIBLE_JAVA).create().toJson(SurfDefaultTree.hotTrees);
			assertEquals(expected, json);
			assertEquals(1, JsonParser.parseString(json).getAsJsonArray().size());
		}
	}
}
