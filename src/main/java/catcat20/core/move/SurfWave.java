package catcat20.core.move;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.ShadowBullet;
import catcat20.core.utils.knn.GFData;
import catcat20.core.utils.knn.KNNData;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;

import robocode.util.Utils;

/**
 * The wave of one enemy shot; the point is its source.
 */
public class SurfWave extends Point2D.Double {
	public String sourceName;
	public Bot sourceBot;
	public double bulletPower;
	public double bulletVelocity;
	public long fireTime;
	public Point2D.Double myPos;
	public String nearestBotFromSource;

	public boolean isMyWave = false;
	public boolean isMeleeWave = false;
	public boolean isRamWave = false;
	public boolean isFallbackWave = false;
	public boolean doBranchWave = false;
	public int updatedCount = 0;
	public boolean hasNeighbors = false;

	/**
	 * One entry for each bot the source could have aimed at.
	 */
	public ArrayList<WaveData> waveDataArrayList = new ArrayList<WaveData>();
	public ArrayList<KNNResultWithWave> allNearestNeighbors = new ArrayList<KNNResultWithWave>();
	public ArrayList<BulletShadow> shadows = new ArrayList<BulletShadow>();
	public IdentityHashMap<ShadowBullet, BulletShadow> processedBullets = new IdentityHashMap<ShadowBullet, BulletShadow>();

	/**
	 * The aim of the wave at one target, from what the source saw of it at the firing tick.
	 */
	public static class WaveData {
		public String name;
		/**
		 * bearing from the source to the target
		 */
		public double directAngle;
		/**
		 * the target's lateral direction, +1 or -1
		 */
		public int direction;
		public BotState targetState;
		public Bot.GunData targetGunData;
		public ArrayList<KNNData<GFData>> nearestNeighbors = new ArrayList<KNNData<GFData>>();
	}

	/**
	 * Absolute angles on the wave that one of our bullets covers.
	 */
	public static class BulletShadow {
		public double minAngle;
		public double maxAngle;
	}

	/**
	 * Speed 20 - 3 * power, left unclamped so that a ram wave of power 4 moves at 8.
	 */
	public SurfWave(double x, double y, String sourceName, double bulletPower, long fireTime) {
		super(x, y);
		this.sourceName = sourceName;
		this.sourceBot = Radar.getBot(sourceName);
		this.bulletPower = bulletPower;
		this.bulletVelocity = 20 - 3 * bulletPower;
		this.fireTime = fireTime;

		// what the source saw one tick back, the tick its position here comes from
		HashMap<String, Bot.GunData> shotData = sourceBot.shotDataMaps.get(1);
		for (String name : shotData.keySet()) {
			Bot.GunData gunData = shotData.get(name);
			WaveData waveData = new WaveData();
			waveData.name = name;
			waveData.targetGunData = gunData;
			waveData.targetState = gunData.targetState;
			waveData.directAngle = LUtils.absoluteBearing(this, gunData.targetState);
			waveData.direction = LUtils.sign(gunData.youLatVel);
			waveDataArrayList.add(waveData);
		}
	}

	public double getDistanceTraveled(long time) {
		return (time - fireTime) * bulletVelocity;
	}

	public double maxEscapeAngle() {
		return LUtils.maxEscapeAngle(bulletVelocity);
	}

	/**
	 * -1..1 across the escape angle, signed by the target's lateral direction.
	 */
	public double guessFactor(WaveData waveData, Point2D.Double pos) {
		double offset = Utils.normalRelativeAngle(LUtils.absoluteBearing(this, pos) - waveData.directAngle);
		return waveData.direction * offset / maxEscapeAngle();
	}

	public double firingAngle(WaveData waveData, double gf) {
		return waveData.directAngle + waveData.direction * gf * maxEscapeAngle();
	}

	/**
	 * Share, 0 to 1, of the bot's width around hitAngle that the shadows cover; overlapping
	 * shadows count once.
	 */
	public double coveredWidthByShadow(double hitAngle, double bandwidth) {
		double half = bandwidth / 2;
		ArrayList<double[]> parts = new ArrayList<double[]>();
		for (BulletShadow shadow : shadows) {
			double min = Utils.normalRelativeAngle(shadow.minAngle - hitAngle);
			double max = min + (shadow.maxAngle - shadow.minAngle);
			if (max > -half && min < half) parts.add(new double[] { Math.max(min, -half), Math.min(max, half) });
		}
		parts.sort(Comparator.comparingDouble(p -> p[0]));
		double covered = 0, end = -half;
		for (double[] p : parts) {
			if (p[1] > end) {
				covered += p[1] - Math.max(p[0], end);
				end = p[1];
			}
		}
		return covered / bandwidth;
	}

	/**
	 * The wave passes the bullet at the given tick: the part of the bullet's path in that tick
	 * that lies between the wave's radius one tick before and at that tick casts the shadow.
	 */
	public void addBulletShadows(ShadowBullet bullet, long time) {
		Point2D.Double from = bullet.simulatePos(time - 1), to = bullet.simulatePos(time);
		double inner = getDistanceTraveled(time - 1), outer = getDistanceTraveled(time);
		double first = LUtils.absoluteBearing(this, to);
		BulletShadow shadow = new BulletShadow();
		shadow.minAngle = java.lang.Double.POSITIVE_INFINITY;
		shadow.maxAngle = java.lang.Double.NEGATIVE_INFINITY;
		Point2D.Double p = new Point2D.Double();
		for (int i = 0; i <= 50; i++) {
			p.setLocation(from.x + (to.x - from.x) * i / 50, from.y + (to.y - from.y) * i / 50);
			double d = distance(p);
			if (d >= inner && d <= outer) {
				double angle = LUtils.normalizeAngle(LUtils.absoluteBearing(this, p), first);
				shadow.minAngle = Math.min(shadow.minAngle, angle);
				shadow.maxAngle = Math.max(shadow.maxAngle, angle);
			}
		}
		if (shadow.minAngle <= shadow.maxAngle) shadows.add(shadow);
		processedBullets.put(bullet, shadow);
	}
}
