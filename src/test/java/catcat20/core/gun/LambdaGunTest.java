package catcat20.core.gun;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.radar.Radar;

import java.awt.Graphics2D;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.TeamRobot;

class LambdaGunTest {
	static double energy;
	static Double fired;

	/**
	 * our robot in a duel, its gun cool and turned to last tick's aim
	 */
	static TeamRobot robot = new TeamRobot() {
		public int getOthers() { return 1; }
		public double getEnergy() { return energy; }
		public double getGunHeat() { return 0; }
		public double getGunTurnRemainingRadians() { return 0; }
		public double getX() { return 400; }
		public double getY() { return 100; }
		public long getTime() { return 100; }
		public Graphics2D getGraphics() { return null; }
		public Bullet setFireBullet(double power) { fired = power; return null; }
	};

	static void tick(Radar radar, LambdaGun gun) {
		fired = null;
		radar.updateFirePower();
		gun.aimed = true;
		gun.onTick();
	}

	@Test
	void finishesOffADisabledEnemyButNeverSpendsOurLastEnergy() {
		Radar radar = new Radar(robot);
		Radar.nearestBot = new Bot("enemy");
		Radar.nearestBot.isAlive = true;
		// 0 energy: Robocode has disabled it, and the least power that kills is below a 0.1 bullet
		Radar.nearestBot.currentState = new BotState();
		Radar.nearestDist = 400;
		LambdaGun gun = new LambdaGun(robot);
		gun.init();

		energy = 50;
		tick(radar, gun);
		assertNotNull(fired);

		// the duel cap leaves us 0.11, so no power is left to fire
		energy = 0.11;
		tick(radar, gun);
		assertNull(fired);
	}
}
