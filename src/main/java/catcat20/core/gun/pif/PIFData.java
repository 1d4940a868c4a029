package catcat20.core.gun.pif;

import catcat20.core.bot.BotState;

/**
 * One recorded moment of an enemy, chained to the moments before and after it.
 */
public class PIFData {
	public PIFData next, back;

	public BotState myState, lastMyState;
	public BotState enState, lastEnState;
	/**
	 * the bot nearest to the enemy, in melee
	 */
	public BotState nearState, lastNearState;

	public double power;
	public double mea;
	public double[] meas;
	public double wallDist, advWallDist, cornerDist;
	public double dist8, dist16, dist30, dist60, dist120;

	public int dirChangeTime;
	public int velDirChangeTime;
	public long putTime;
	public int shotsFired;
	public boolean isMelee;
	/**
	 * the melee data point, taken when the entry is recorded
	 */
	public double[] meleePoint;
}
