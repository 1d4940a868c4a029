package catcat20.core.utils;

import robocode.util.Utils;

/**
 * Wall smoothing that finds the exact heading instead of stepping toward it: the point WALL_STICK
 * ahead must stay at least a half bot width inside every wall.
 */
public class PreciseWallSmooth {
	private static final double WALL_STICK = 150;
	private static final double MARGIN = 18;

	/**
	 * sin and cos of the angle handed to smoothHeading, so the common case of no wall near costs no
	 * trigonometry.
	 */
	public static class Trig {
		public double sin, cos;
	}

	private double minX, minY, maxX, maxY;

	public PreciseWallSmooth(double fieldWidth, double fieldHeight) {
		minX = MARGIN;
		minY = MARGIN;
		maxX = fieldWidth - MARGIN;
		maxY = fieldHeight - MARGIN;
	}

	/**
	 * The heading nearest angle, reached by turning in direction (+1 clockwise, -1 anticlockwise),
	 * whose stick point from (x, y) stays in the field. The angle itself if it already does.
	 */
	public double smoothHeading(double angle, Trig trig, double x, double y, int direction) {
		if (inField(x + trig.sin * WALL_STICK, y + trig.cos * WALL_STICK)) return angle;

		// The headings at which the stick point touches a wall: sin = dx / stick or cos = dy / stick.
		double[] candidates = new double[8];
		int count = 0;
		double[] xWalls = { minX - x, maxX - x };
		double[] yWalls = { minY - y, maxY - y };
		for (int i = 0; i < 2; i++) {
			double s = xWalls[i] / WALL_STICK;
			if (Math.abs(s) <= 1) {
				candidates[count++] = Math.asin(s);
				candidates[count++] = Math.PI - Math.asin(s);
			}
			double c = yWalls[i] / WALL_STICK;
			if (Math.abs(c) <= 1) {
				candidates[count++] = Math.acos(c);
				candidates[count++] = -Math.acos(c);
			}
		}

		// the first touching heading, in turning order, past which the stick point is inside
		double bestTurn = Double.POSITIVE_INFINITY;
		for (int i = 0; i < count; i++) {
			double turn = Utils.normalAbsoluteAngle(direction * (candidates[i] - angle));
			double heading = angle + direction * (turn + 1e-6);
			if (turn < bestTurn && inField(x + Math.sin(heading) * WALL_STICK, y + Math.cos(heading) * WALL_STICK)) {
				bestTurn = turn;
			}
		}
		if (bestTurn == Double.POSITIVE_INFINITY) return angle;
		return angle + direction * (bestTurn + 1e-6);
	}

	private boolean inField(double x, double y) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}
}
