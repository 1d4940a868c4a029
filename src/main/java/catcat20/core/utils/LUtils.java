/*
 * Static geometry and physics helpers for a Robocode bot. They cover conversions between bullet
 * speed, power and travel time using Robocode's rule that speed is 20 − 3·power, angle
 * normalization and compass bearings, clamping, acceleration relative to travel direction, and
 * snapping a point onto a rounded rectangle's outline. The methods share no state.
 * projectWithCache and projectToBoundary write into a caller-supplied point instead of allocating
 * a new one.
 */
package catcat20.core.utils;

import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import robocode.Rules;

public class LUtils {
    private static final double TWO_PI = Math.PI * 2;

    //@formatter:off
    private LUtils(){}
    //@formatter:on

    public static int bulletTicksFromPower(
        double distance,
        double power) {
        // Partial ticks round up: distance 100 at power 3 gives speed 11, then 9.09, so 10 ticks.
        return (int) Math.ceil(distance / (20 - 3 * power));
    }

    public static double bulletPowerFromVelocity(
        double velocity) {
        // This inverts the speed formula, so velocity 11 gives power 3.
        return (20 - velocity) / 3;
    }

    public static double normalizeAngle(
        double angle,
        double reference) {
        // Whole turns are added or subtracted until angle lies within π of reference; angle 7 with
        // reference 0 ends at about 0.717.
        for (double normDiff = reference - angle; Math.abs(normDiff) > Math.PI; normDiff = reference - angle) {
            angle += Math.signum(normDiff) * TWO_PI;
        }
        return angle;
    }

    /**
     * the largest angle off the firing line that a bot moving at full speed (8) can reach
     * before a bullet of the given velocity arrives
     *
     * @param bulletVelocity bullet velocity
     * @return the max escape angle
     */
    public static double maxEscapeAngle(
            double bulletVelocity) {
        // Math.asin returns NaN when the ratio exceeds 1, which happens for bullet velocities
        // below 8.
        return Math.asin(Rules.MAX_VELOCITY / bulletVelocity);
    }

    public static double square(double d) {
        return d * d;
    }

    public static double cube(double d) {
        return d * d * d;
    }

    public static Point2D.Double project(
        Point2D.Double sourceLocation, double angle, double length) {
        // Sine drives x and cosine drives y, so angle 0 points along +y and angles grow clockwise,
        // matching Robocode headings.
        return new Point2D.Double(sourceLocation.x + Math.sin(angle) * length,
                sourceLocation.y + Math.cos(angle) * length);
    }

    public static Point2D.Double projectWithCache(
        Point2D.Double sourceLocation, double angle, double length, Point2D.Double cache) {
        cache.setLocation(sourceLocation.x + Math.sin(angle) * length, sourceLocation.y + Math.cos(angle) * length);
        return cache;
    }

    public static double absoluteBearing(
        Point2D.Double source, Point2D.Double target) {
        // Passing dx before dy to atan2 gives that same compass bearing, so 0 means +y and π/2
        // means +x.
        return Math.atan2(target.x - source.x, target.y - source.y);
    }

    public static double absoluteBearing(
        double sx, double sy, double tx, double ty) {
        return Math.atan2(tx - sx, ty - sy);
    }

    public static int sign(double v) {
        // Zero counts as positive.
        return v < 0 ? -1 : 1;
    }

    public static double limit(double min, double value, double max) {
        // If min exceeds max, min wins.
        return Math.max(min, Math.min(value, max));
    }

    public static int limit(int min, int value, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * calculate the acceleration of the target
     * when < 0 , it is decelerating
     * when > 0, it is accelerating
     *
     * @param velocity the velocity
     * @param previousVelocity the velocity in the last tick
     * @return the acceleration
     */
    public static double accel(
        double velocity, double previousVelocity) {
        double accel = velocity - previousVelocity;
        // Any change from standstill counts as acceleration, whichever way the bot starts moving.
        if (previousVelocity == 0) {
            accel = Math.abs(accel);
        } else {
            // Multiplying by the previous direction makes speed gain positive either way: previous
            // −4 and now −6 gives −2 × −1 = 2.
            accel *= Math.signum(previousVelocity);
        }
        return accel;
    }

    public static double sigmoid (double x)
    {
        return 1.0 / (1.0 + Math.exp(-x));
    }

    public static void projectToBoundary(RoundRectangle2D rr, double px, double py, Point2D.Double cache) {
        double x = rr.getX();
        double y = rr.getY();
        double w = rr.getWidth();
        double h = rr.getHeight();
        // The half arc sizes are the radii of the corner ellipses, and the inner bounds mark where
        // the straight edges end.
        double rx = rr.getArcWidth() / 2;
        double ry = rr.getArcHeight() / 2;

        double innerLeft   = x + rx;
        double innerRight  = x + w - rx;
        double innerTop    = y + ry;
        double innerBottom = y + h - ry;

        // 点在矩形内，直接返回自身
        if (rr.contains(px, py)) {
            cache.setLocation(px, py);
            return;
        }

        // 直边判断
        if (px >= innerLeft && px <= innerRight) {
            if (py < y) {
                cache.setLocation(px, y);
                return;
            }
            if (py > y + h) {
                cache.setLocation(px, y + h);
                return;
            }
        }
        if (py >= innerTop && py <= innerBottom) {
            if (px < x) {
                cache.setLocation(x, py);
                return;
            }
            if (px > x + w) {
                cache.setLocation(x + w, py);
                return;
            }
        }

        // 圆角区判断
        double cx = 0, cy = 0;
        // Beyond both inner bounds, the point's corner ellipse centre is chosen.
        if (px < innerLeft && py < innerTop) {
            // 左上角
            cx = innerLeft;
            cy = innerTop;
        } else if (px > innerRight && py < innerTop) {
            // 右上角
            cx = innerRight;
            cy = innerTop;
        } else if (px < innerLeft && py > innerBottom) {
            // 左下角
            cx = innerLeft;
            cy = innerBottom;
        } else if (px > innerRight && py > innerBottom) {
            // 右下角
            cx = innerRight;
            cy = innerBottom;
        }

        double dx = px - cx;
        double dy = py - cy;
        if (dx == 0 && dy == 0) {
            cache.setLocation(cx + rx, cy);
            return;
        }

        // Scaling by the radii turns the ellipse into a unit circle, so normalizing lands on the
        // arc. With radii 10 and centre (10,10), the point (0,0) maps to about (2.93,2.93).
        double nx = dx / rx;
        double ny = dy / ry;
        double len = Math.sqrt(nx * nx + ny * ny);
        nx /= len;
        ny /= len;

        double ex = cx + nx * rx;
        double ey = cy + ny * ry;
        cache.setLocation(ex, ey);
    }
}
