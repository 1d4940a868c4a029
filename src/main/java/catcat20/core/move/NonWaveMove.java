package catcat20.core.move;

import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.MovementPredictor;
import catcat20.core.utils.PreciseWallSmooth;

import java.awt.Color;
import java.awt.geom.Point2D;

import robocode.Rules;
import robocode.TeamRobot;

/**
 * The move while no wave is surfable: an orbit around the nearest enemy that keeps
 * DESIRED_DISTANCE from it, wall-smoothed like the surfing.
 */
public class NonWaveMove {
	private static final double DESIRED_DISTANCE = 500;

	public TeamRobot _robot;
	int direction = 1;
	PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();

	public NonWaveMove(TeamRobot _robot) {
		this._robot = _robot;
	}

	public void onTick() {
		double x = _robot.getX(), y = _robot.getY();
		Point2D.Double enPos = LConstants.fieldCenter;
		if (Radar.nearestBot != null && Radar.nearestBot.currentState != null) enPos = Radar.nearestBot.currentState;

		// Farther than DESIRED_DISTANCE the orbit leans toward the enemy, nearer it leans away, by
		// up to one radian.
		double offset = LUtils.limit(-1, (enPos.distance(x, y) - DESIRED_DISTANCE) / DESIRED_DISTANCE, 1);
		double goAngle = LUtils.absoluteBearing(x, y, enPos.x, enPos.y) + Math.PI + direction * (Math.PI / 2 + offset);

		trig.sin = Math.sin(goAngle);
		trig.cos = Math.cos(goAngle);
		goAngle = LConstants.preciseWallSmooth.smoothHeading(goAngle, trig, x, y, direction);

		// Brakes to turn where driving on at full speed would leave the safe field before the turn
		// is done, as when a round starts facing a wall.
		double maxVelocity = Rules.MAX_VELOCITY;
		MovementPredictor.PredictionStatus status = new MovementPredictor.PredictionStatus(x, y, _robot.getHeadingRadians(), _robot.getVelocity(), 0);
		for (int i = 0; i < 10 && maxVelocity > 0; i++) {
			status = MovementPredictor.predict(status, goAngle, Rules.MAX_VELOCITY);
			if (!LConstants.safeField.contains(status.x, status.y)) maxVelocity = 0;
		}
		_robot.setMaxVelocity(maxVelocity);
		Surfing.setBackAsFront(_robot, goAngle);
	}

	public static double average(double[] values) {
		double sum = 0;
		for (double v : values) sum += v;
		return sum / values.length;
	}

	public static double standardDeviation(double[] values) {
		double average = average(values);
		double sum = 0;
		for (double v : values) sum += (v - average) * (v - average);
		return Math.sqrt(sum / values.length);
	}

	/**
	 * Blue for a risk well below the average, through green, to red well above it; reverse swaps
	 * the ends. alpha is the opacity, 0 to 1.
	 */
	public static Color riskColor(double risk, double average, double stDev, boolean reverse, double alpha) {
		double share = LUtils.sigmoid((risk - average) / stDev);
		if (reverse) share = 1 - share;
		int rgb = Color.HSBtoRGB((float) (2.0 / 3.0 * (1 - share)), 1f, 1f);
		return new Color(((int) (LUtils.limit(0, alpha, 1) * 255) << 24) | (rgb & 0xffffff), true);
	}
}
