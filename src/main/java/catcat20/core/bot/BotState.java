package catcat20.core.bot;

import catcat20.core.utils.LUtils;

import java.awt.geom.Point2D;
import java.util.ArrayList;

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

	/**
	 * Sets dist8 and dist20 from a newest-first history, so index 8 is eight ticks back.
	 * LUtils.limit bounds the index by the list size while history is short.
	 */
	public void setDistances(ArrayList<BotState> history) {
		if (history.size() > 2) {
			BotState last8 = history.get(LUtils.limit(0, history.size() - 1, 8));
			dist8 = distance(last8.x, last8.y);
			BotState last20 = history.get(LUtils.limit(0, history.size() - 1, 20));
			dist20 = distance(last20.x, last20.y);
		}
	}

	@Override
	public BotState clone() {
		return (BotState) super.clone();
	}
}
