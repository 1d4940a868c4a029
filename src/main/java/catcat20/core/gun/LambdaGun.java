package catcat20.core.gun;

import catcat20.core.gun.pif.PlayItForward;
import catcat20.core.radar.Radar;
import catcat20.core.utils.ShadowBullet;

import java.awt.Graphics2D;
import java.util.ArrayList;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.MessageEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * Holds the guns, aims with them and fires.
 */
public class LambdaGun {
	/**
	 * Our bullets in flight, which the movement turns into bullet shadows.
	 */
	public static ArrayList<ShadowBullet> realBullets = new ArrayList<ShadowBullet>();

	public TeamRobot _robot;
	public ArrayList<Gun> guns = new ArrayList<Gun>();
	public Gun currentGun;
	boolean aimed = false;
	public int shots = 0, hits = 0;

	public LambdaGun(TeamRobot _robot) {
		this._robot = _robot;
		currentGun = new PlayItForward(_robot);
		guns.add(currentGun);
	}

	public void init() {
		realBullets.clear();
		aimed = false;
		for (Gun gun : guns) gun.init();
	}

	/**
	 * Fires along last tick's aim once the gun is cool and has turned there, then aims anew.
	 */
	public void onTick() {
		for (Gun gun : guns) gun.execute();

		double power = Radar.getFirePower();
		if (aimed && _robot.getGunHeat() == 0 && Math.abs(_robot.getGunTurnRemainingRadians()) < 0.001 && power > 0) {
			Bullet bullet = _robot.setFireBullet(power);
			if (bullet != null) {
				realBullets.add(new ShadowBullet(_robot.getX(), _robot.getY(), _robot.getTime(), bullet.getVelocity(), bullet.getHeadingRadians()));
				shots++;
				if (_robot.getOthers() <= 1 && Radar.nearestBot != null) Radar.nearestBot.shotsFiredDuel++;
			}
		}

		double angle = currentGun.getAngle(power);
		aimed = angle != Double.POSITIVE_INFINITY;
		if (aimed) _robot.setTurnGunRightRadians(Utils.normalRelativeAngle(angle - _robot.getGunHeadingRadians()));
	}

	public void endTask() {
		System.out.println(currentGun.getLabel() + " shots: " + shots + ", hits: " + hits + " (" + (shots == 0 ? 0 : 100 * hits / shots) + "%)");
	}

	public void onBulletHit(BulletHitEvent e) {
		hits++;
		// no longer in flight, so it casts no more shadows
		realBullets.removeIf(b -> b.heading == e.getBullet().getHeadingRadians() && b.velocity == e.getBullet().getVelocity());
	}

	public void onMessageReceived(MessageEvent e) {
	}

	public void onPaint(Graphics2D g) {
		for (Gun gun : guns) gun.onPaint(g);
	}
}
