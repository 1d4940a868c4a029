/*
 * Checks MovementPredictor's one-tick velocity and prediction against Robocode's movement rules.
 */
package catcat20.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MovementPredictorTest {

	@Test
	void velocityFollowsRobocodeAccelerationAndBraking() {
		double inf = Double.POSITIVE_INFINITY;
		assertEquals(1, MovementPredictor.getVelocity(0, 8, inf));
		assertEquals(8, MovementPredictor.getVelocity(7.5, 8, inf));
		assertEquals(6, MovementPredictor.getVelocity(8, 0, inf), "brakes by 2 toward a lower max velocity");
		assertEquals(-1, MovementPredictor.getVelocity(0, 8, -inf), "the sign of the distance is the direction");
		assertEquals(-6, MovementPredictor.getVelocity(-8, 8, inf), "reversing brakes first");
		// From -1, braking by 2 reaches 0 after half a tick; the other half accelerates at 1 per
		// tick, giving 0.5.
		assertEquals(0.5, MovementPredictor.getVelocity(-1, 8, inf), 1e-9, "half a tick braking, half speeding up");
		// At 5 with 6 to go, moving 4 now leaves 2, which one brake of 2 can stop in.
		assertEquals(4, MovementPredictor.getVelocity(5, 8, 6), "4 then 2 stops within 6");
		assertEquals(0, MovementPredictor.getVelocity(1, 8, 0));
	}

	@Test
	void predictTurnsByTheSpeedLimitedRateAndDrivesBackToAGoalBehind() {
		MovementPredictor.PredictionStatus still = new MovementPredictor.PredictionStatus(100, 100, 0, 0, 5);
		MovementPredictor.PredictionStatus next = MovementPredictor.predict(still, Math.PI / 2, 8);
		// Robocode turns 10 - 0.75 * |velocity| degrees a tick: 10 from standing, 4 at speed 8.
		assertEquals(Math.toRadians(10), next.heading, 1e-9);
		assertEquals(1, next.velocity);
		assertEquals(100 + Math.sin(Math.toRadians(10)), next.x, 1e-9);
		assertEquals(6, next.time);

		MovementPredictor.PredictionStatus fast = new MovementPredictor.PredictionStatus(100, 100, 0, 8, 0);
		assertEquals(Math.toRadians(4), MovementPredictor.predict(fast, Math.PI / 2, 8).heading, 1e-9);

		// A goal straight behind is reached by backing up, so the heading stays 0 and y falls by
		// 1.
		next = MovementPredictor.predict(still, Math.PI, 8);
		assertEquals(0, next.heading, 1e-9);
		assertEquals(-1, next.velocity);
		assertEquals(99, next.y, 1e-9);
	}
}
