package catcat20.core.gun;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.RoundEndedEvent;
import robocode.TeamRobot;

/**
 * A gun that LambdaGun aims with.
 */
public abstract class Gun {
	public TeamRobot _robot;

	public Gun(TeamRobot _robot) {
		this._robot = _robot;
	}

	/**
	 * Runs at the start of every round.
	 */
	public abstract void init();

	/**
	 * Runs every tick, before getAngle: records what the gun learns from.
	 */
	public abstract void execute();

	/**
	 * The absolute firing angle for a bullet of this power, or POSITIVE_INFINITY when the gun has
	 * no prediction.
	 */
	public abstract double getAngle(double power);

	public abstract void onRoundEnded(RoundEndedEvent e);

	public abstract Color getColor();

	public abstract String getLabel();

	public abstract void onPaint(Graphics2D g);
}
