package catcat20.core.bot;

import java.awt.geom.Point2D;

/**
 * One bot at one tick. heading is in radians, Robocode's way: 0 is +y and clockwise.
 */
public class BotState extends Point2D.Double {
	public String name;
	public long time;
	public double energy;
	public double velocity;
	public double heading;
	/**
	 * distance from where the bot stood 8 and 20 ticks before
	 */
	public double dist8, dist20;

	@Override
	public BotState clone() {
		return (BotState) super.clone();
	}
}
