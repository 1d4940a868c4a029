/*
 * Records a bullet's fire point, fire time, speed and heading, and extrapolates its travel in a
 * straight line at constant speed.
 */
package catcat20.core.utils;

import java.awt.geom.Point2D;
import java.io.Serializable;

public class ShadowBullet extends Point2D.Double implements Serializable {
	public long fireTime;
	public double velocity;
	public double heading;
	public ShadowBullet(double x, double y, long fireTime, double velocity, double heading) {
		super(x,y);
		this.fireTime = fireTime;
		this.velocity = velocity;
		this.heading = heading;
	}

	public double distanceTraveled(long time){
		return (time - fireTime) * velocity;
	}
	
	/**
	 * Heading 0 points along +y, because sin drives x and cos drives y. For example, heading 0 at
	 * speed 11 moves y by 22 after 2 ticks.
	 */
	public Point2D.Double simulatePos(long time) {
		return new Point2D.Double(
			x + ((velocity * Math.sin(heading)) * (time - fireTime)),
			y + ((velocity * Math.cos(heading)) * (time - fireTime)));
	}
}
