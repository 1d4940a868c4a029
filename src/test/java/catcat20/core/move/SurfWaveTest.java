package catcat20.core.move;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.ShadowBullet;

import java.awt.geom.Point2D;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class SurfWaveTest {

	/**
	 * A power 2 wave (speed 14) fired at tick 0 from (400, 100) at "me", straight north of it at
	 * (400, 400), seen moving with the given lateral velocity.
	 */
	static SurfWave wave(double latVel) {
		return wave(latVel, 100);
	}

	/**
	 * The same wave fired from (400, sourceY).
	 */
	static SurfWave wave(double latVel, double sourceY) {
		new Radar(null);
		Bot source = new Bot("enemy");
		Radar.enemies.put("enemy", source);
		BotState me = new BotState();
		me.setLocation(400, 400);
		Bot.GunData seen = new Bot.GunData();
		seen.targetState = me;
		seen.youLatVel = latVel;
		HashMap<String, Bot.GunData> shotData = new HashMap<>();
		shotData.put("me", seen);
		source.shotDataMaps.add(new HashMap<>());
		source.shotDataMaps.add(shotData);
		return new SurfWave(400, sourceY, "enemy", 2, 0);
	}

	@Test
	void waveDataComesFromWhatTheSourceSawAtTheFiringTick() {
		SurfWave w = wave(5);
		assertEquals(14, w.bulletVelocity);
		assertEquals(42, w.getDistanceTraveled(3));
		assertEquals(1, w.waveDataArrayList.size());
		SurfWave.WaveData data = w.waveDataArrayList.get(0);
		assertEquals("me", data.name);
		assertEquals(0, data.directAngle, 1e-12);
		assertEquals(1, data.direction);
	}

	@Test
	void guessFactorAndFiringAngleAreInverse() {
		for (double latVel : new double[] { 5, -5 }) {
			SurfWave w = wave(latVel);
			SurfWave.WaveData data = w.waveDataArrayList.get(0);
			Point2D.Double pos = LUtils.project(w, 0.3, 300);
			double gf = w.guessFactor(data, pos);
			assertEquals(Math.signum(latVel) * 0.3 / w.maxEscapeAngle(), gf, 1e-9);
			assertEquals(0.3, w.firingAngle(data, gf), 1e-9);
		}
	}

	static SurfWave.BulletShadow shadow(double min, double max) {
		SurfWave.BulletShadow s = new SurfWave.BulletShadow();
		s.minAngle = min;
		s.maxAngle = max;
		return s;
	}

	@Test
	void shadowCoverageCountsOverlapsOnceAndOnlyWithinTheBotWidth() {
		SurfWave w = wave(5);
		assertEquals(0, w.coveredWidthByShadow(0, 0.1));
		w.shadows.add(shadow(-0.02, 0.01));
		w.shadows.add(shadow(0, 0.02));
		w.shadows.add(shadow(0.04, 0.2));
		assertEquals(0.5, w.coveredWidthByShadow(0, 0.1), 1e-9);
		// a shadow across the angle where bearings wrap around
		w.shadows.clear();
		w.shadows.add(shadow(Math.PI - 0.05, Math.PI + 0.05));
		assertEquals(1, w.coveredWidthByShadow(-Math.PI + 0.01, 0.02), 1e-9);
	}

	@Test
	void aBulletCrossingTheWaveCastsTheShadowOfItsPathInThatTick() {
		SurfWave w = wave(5);
		// flies east along y = 300; from tick 14 to 15 it stays about 200 from the source while the
		// wave grows from 196 to 210, so its whole path in tick 15 is shadowed
		ShadowBullet bullet = new ShadowBullet(250, 300, 0, 11, Math.PI / 2);
		w.addBulletShadows(bullet, 15);
		assertTrue(w.processedBullets.containsKey(bullet));
		assertEquals(1, w.shadows.size());
		assertEquals(LUtils.absoluteBearing(w, bullet.simulatePos(14)), w.shadows.get(0).minAngle, 1e-9);
		assertEquals(LUtils.absoluteBearing(w, bullet.simulatePos(15)), w.shadows.get(0).maxAngle, 1e-9);
	}
}
