/*
 * Tests PreciseWallSmooth on an 800 by 600 field, using a 150 long stick that must stay 18 inside
 * each wall as the check of a heading.
 */
package catcat20.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.util.Utils;

class PreciseWallSmoothTest {
	PreciseWallSmooth smooth = new PreciseWallSmooth(800, 600);
	PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();

	/**
	 * trig must hold the sine and cosine of the same angle that is passed to smoothHeading.
	 */
	double smooth(double angle, double x, double y, int direction) {
		trig.sin = Math.sin(angle);
		trig.cos = Math.cos(angle);
		return smooth.smoothHeading(angle, trig, x, y, direction);
	}

	static boolean stickInField(double angle, double x, double y) {
		double sx = x + Math.sin(angle) * 150, sy = y + Math.cos(angle) * 150;
		return sx >= 18 && sx <= 782 && sy >= 18 && sy <= 582;
	}

	@Test
	void keepsAHeadingThatStaysInTheField() {
		assertEquals(-Math.PI / 2, smooth(-Math.PI / 2, 400, 300, 1));
	}

	@Test
	void turnsInTheGivenDirectionJustEnoughAtAWall() {
		// 50 from the left wall, heading west: the stick may reach 32 past the robot's x
		double edge = Math.asin(32 / 150.0);
		// 50 - 18 leaves 32 of room toward the wall; direction 1 turns clockwise to just west of
		// north, and -1 the other way to just west of south.
		assertEquals(-edge, Utils.normalRelativeAngle(smooth(-Math.PI / 2, 50, 300, 1)), 1e-4);
		assertEquals(-Math.PI + edge, Utils.normalRelativeAngle(smooth(-Math.PI / 2, 50, 300, -1)), 1e-4);
	}

	@Test
	void findsTheFirstHeadingOutOfACorner() {
		for (int direction : new int[] { 1, -1 }) {
			double angle = smooth(-3 * Math.PI / 4, 40, 40, direction);
			assertTrue(stickInField(angle, 40, 40));
			// A step of 0.01 back against the direction leaves the field, so the heading found is
			// the first one that fits.
			assertFalse(stickInField(angle - direction * 0.01, 40, 40));
		}
	}
}
