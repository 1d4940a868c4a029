package catcat20.core.utils;

import robocode.Rules;
import robocode.util.Utils;

/**
 * One tick of movement by Robocode's rules.
 */
public class MovementPredictor {
	private MovementPredictor() { }

	public static class PredictionStatus implements Cloneable {
		public double x, y;
		public double heading;
		public double velocity;
		public long time;

		public PredictionStatus(double x, double y, double heading, double velocity, long time) {
			this.x = x;
			this.y = y;
			this.heading = heading;
			this.velocity = velocity;
			this.time = time;
		}

		@Override
		public Object clone() {
			return new PredictionStatus(x, y, heading, velocity, time);
		}
	}

	/**
	 * The state one tick later, driving toward goAngle at up to maxVelocity. A goal more than 90
	 * degrees off is reached in reverse, as setBackAsFront does. The turn is limited by the speed
	 * before this tick's acceleration: 10 - 0.75 * |velocity| degrees.
	 */
	public static PredictionStatus predict(PredictionStatus status, double goAngle, double maxVelocity) {
		int moveDir = 1;
		double relativeGoAngle = goAngle - status.heading;
		if (Math.cos(relativeGoAngle) < 0) {
			moveDir = -1;
			relativeGoAngle += Math.PI;
		}
		relativeGoAngle = Utils.normalRelativeAngle(relativeGoAngle);

		double maxTurning = Rules.getTurnRateRadians(status.velocity);
		double heading = Utils.normalAbsoluteAngle(status.heading + LUtils.limit(-maxTurning, relativeGoAngle, maxTurning));
		double velocity = getVelocity(status.velocity, maxVelocity, moveDir * Double.POSITIVE_INFINITY);

		return new PredictionStatus(
				status.x + Math.sin(heading) * velocity,
				status.y + Math.cos(heading) * velocity,
				heading,
				velocity,
				status.time + 1);
	}

	/**
	 * The next velocity: it speeds up by 1, slows down by 2, and never passes the speed from which
	 * it could still stop within distanceRemaining. The sign of the distance is the direction; an
	 * infinite distance never stops.
	 */
	public static double getVelocity(double velocity, double maxVelocity, double distanceRemaining) {
		if (distanceRemaining < 0) {
			return -getVelocity(-velocity, maxVelocity, -distanceRemaining);
		}
		double goal = LUtils.limit(0, maxVelocity, Rules.MAX_VELOCITY);
		if (distanceRemaining != Double.POSITIVE_INFINITY) {
			goal = Math.min(goal, maxStopVelocity(distanceRemaining));
		}
		if (velocity >= 0) {
			return Math.max(velocity - Rules.DECELERATION, Math.min(goal, velocity + Rules.ACCELERATION));
		}
		// moving the other way: brake, and past zero speed up in the new direction
		return Math.max(velocity - Rules.ACCELERATION, Math.min(goal, velocity + maxDeceleration(-velocity)));
	}

	/**
	 * The speed from which braking by 2 a tick stops within the distance.
	 */
	private static double maxStopVelocity(double distance) {
		double ticks = Math.max(1, Math.ceil((Math.sqrt(4 * distance / Rules.DECELERATION + 1) - 1) / 2));
		double brakeDistance = ticks / 2 * (ticks - 1) * Rules.DECELERATION;
		return (ticks - 1) * Rules.DECELERATION + (distance - brakeDistance) / ticks;
	}

	/**
	 * The change in one tick from -speed toward the other direction: braking, then speeding up.
	 */
	private static double maxDeceleration(double speed) {
		double brakeTime = speed / Rules.DECELERATION;
		return Math.min(1, brakeTime) * Rules.DECELERATION + Math.max(0, 1 - brakeTime) * Rules.ACCELERATION;
	}
}
