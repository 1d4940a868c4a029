/*
 * A Robocode team robot that rebuilds battlefield geometry into shared static constants each round
 * and then runs a per-turn loop: radar, then wave-surfing movement, then gun, then execute. The
 * radar, surfing and gun components are static, so they are created on the first round and only
 * re-initialised in later rounds, keeping their data across rounds. Event handlers mostly forward
 * to these components, and a few also adjust tracked enemy energy here. After a win, once no waves
 * remain, the loop switches to a victory routine that spins gun and radar and circles the last
 * known enemy position.
 */
package catcat20;

import catcat20.core.bot.Bot;
import catcat20.core.gun.LambdaGun;
import catcat20.core.move.SurfConfigs;
import catcat20.core.move.Surfing;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.PreciseWallSmooth;
import catcat20.core.utils.ScoreSorter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.TeamRobot;
import robocode.WinEvent;
import robocode.util.Utils;

public class Matcha extends TeamRobot
{
	/**
	 * Tally of finishing places, indexed by how many opponents were still alive at the end, so
	 * index 0 counts wins; sized getOthers()+1 on the first round, e.g. length 10 against 9
	 * opponents.
	 */
	public static int[] finishes;

	public static Radar radar;
	public static Surfing surfing;
	public static LambdaGun gun;

	/**
	 * Accumulated from lastVel rather than the current velocity, with the count of hits kept
	 * alongside, and printed by endTask.
	 */
	public double wallHitLost = 0;
	public double wallHitCount = 0;
	
	/**
	 * Stored just before each execute so that onHitWall can use the velocity from before the
	 * collision.
	 */
	public double lastVel;
	/**
	 * Reset to the field centre every round, then copied from the nearest bot each tick; winMove
	 * circles around this point.
	 */
	public Point2D.Double lastEnPos = new Point2D.Double();

	/**
	 * Called at the start of every round, before the components are created or initialised, so
	 * they see the current field size; e.g. on an 800x600 field surfField spans x 38..762 and y
	 * 38..562.
	 */
	public void resetConstants()
	{
		LConstants.scon = new SurfConfigs();

		Surfing.FIRST_DIRECTIONS     = 6;
		Surfing.SECOND_DIRECTIONS    = 6;
		Surfing.FIRST_LENGTH         = 140;
		Surfing.SECOND_LENGTH        = 140;
		Surfing.DUEL_DEPTH           = 3;
		Surfing.MELEE_DEPTH          = 2;

		// other constants
		LConstants.TC_MODE = false;
		LConstants.MC_MODE = false;
		LConstants.MC2k7_MODE = false;
		LConstants.GUN_COOLING_RATE = getGunCoolingRate();
		LConstants.fieldWidth = getBattleFieldWidth();
		LConstants.fieldHeight = getBattleFieldHeight();
		LConstants.field = new Rectangle2D.Double(0, 0, getBattleFieldWidth(), getBattleFieldHeight());
		LConstants.safeField = new Rectangle2D.Double(20, 20, getBattleFieldWidth()-40, getBattleFieldHeight()-40);
		LConstants.fieldCenter = new Point2D.Double(getBattleFieldWidth()/2, getBattleFieldHeight()/2);
		LConstants.surfField  = new Rectangle2D.Double(38, 38, getBattleFieldWidth()-76, getBattleFieldHeight()-76);
		LConstants.cornerX = new double[] { 0, 0, LConstants.fieldWidth, LConstants.fieldWidth };
		LConstants.cornerY = new double[] { 0, LConstants.fieldHeight, 0, LConstants.fieldHeight };
		LConstants.preciseWallSmooth = new PreciseWallSmooth(getBattleFieldWidth(),getBattleFieldHeight());
		
		// round field logic
		double roundedCorner = 270;
		// These shapes model a field with corners rounded by a 270 arc; for 800x600 the diamond
		// joins the edge midpoints (400,600), (800,300), (400,0) and (0,300).
		LConstants.widthRect = new Rectangle2D.Double(19,roundedCorner,getBattleFieldWidth()-19,getBattleFieldHeight()-roundedCorner);
		LConstants.heightRect = new Rectangle2D.Double(roundedCorner,19,getBattleFieldWidth()-roundedCorner,getBattleFieldHeight()-19);
		LConstants.roundRect = new RoundRectangle2D.Double(19,19,getBattleFieldWidth()-38,getBattleFieldHeight()-38,roundedCorner,roundedCorner);
		LConstants.diamond = new Polygon();
		LConstants.diamond.addPoint((int)LConstants.fieldWidth/2, (int)LConstants.fieldHeight);
		LConstants.diamond.addPoint((int)LConstants.fieldWidth, (int)LConstants.fieldHeight/2);
		LConstants.diamond.addPoint((int)LConstants.fieldWidth/2, 0);
		LConstants.diamond.addPoint(0, (int)LConstants.fieldHeight/2);

		if (LConstants.LEARN_DEFAULTTREE_MODE)
			System.out.println(this.getDataDirectory());

		lastEnPos.setLocation(LConstants.fieldCenter);
	}

	/**
	 * Prints the surf configuration values one per line without labels, in this fixed order,
	 * between marker lines.
	 */
	public static void outputSurfConfigs(SurfConfigs scon)
	{
		System.out.println("***** out *****");
		System.out.println(scon.energyRatioMul       );
		System.out.println(scon.energyRatioAdd       );
		System.out.println(scon.strongRatioExp       );
		System.out.println(scon.cornerStickFirst     );
		System.out.println(scon.cornerStickNormal    );
		System.out.println(scon.centerFirst          );
		System.out.println(scon.botRiskExp           );
		System.out.println(scon.botRiskMul           );
		System.out.println(scon.surfFirstLength      );
		System.out.println(scon.surfSecondLength     );
		System.out.println("***************");
	}

	/**
	 * Body, gun and bullet colours get a random red and blue level in [20,25)/255 with fixed
	 * green; sI is 1, so blue equals red. The scan colour level falls in [10,30)/255.
	 */
	public void setDefaultColor() {
		float bC = 0.25f;
		float sI = 1.0f; // saturation intensity
		float mI = 255; // max intensity
		float color;
		color = (float)(Math.random()*5+20)/mI;
		this.setBodyColor(new Color(color,bC,color*sI));
		color = (float)(Math.random()*5+20)/mI;
		this.setGunColor(new Color(color,bC,color*sI));
		this.setRadarColor(new Color(1f,1f,1f));
		color = (float)(Math.random()*20)/mI;
		this.setScanColor(new Color(10f/mI+color,bC,10f/mI+color));
		color = (float)(Math.random()*5+20)/mI;
		this.setBulletColor(new Color(color,2.5f*bC,color*sI));
	}

	public void setWinColor() {
	}
	
	/**
	 * Gun and radar are coupled back to the body so that the infinite turns below spin everything
	 * together.
	 */
	public void winMove () {
		this.setMaxVelocity(Rules.MAX_VELOCITY);
		this.setAdjustGunForRobotTurn(false);
		this.setAdjustRadarForGunTurn(false);
		this.setAdjustRadarForRobotTurn(false);
		
		final double shootPower = 3;
		// Fires only when energy exceeds 3.1: at energy 5 power is 3 and 5 > 3.1 fires, but at
		// energy 1 power is 0.9 and 1 > 1.0 fails.
		double winPower = Math.min(getEnergy()-.1, shootPower);
		if (getEnergy()>winPower+.1)
			setFire(winPower);
		
		setTurnGunRightRadians(winDirection*Double.POSITIVE_INFINITY);
		setTurnRadarRightRadians(winDirection*Double.POSITIVE_INFINITY);
		
		double winAngle = LUtils.absoluteBearing(getX(), getY(), lastEnPos.x, lastEnPos.y);
		// Offsets the heading 67.5 degrees (three quarters of a right angle) from the direct
		// bearing, on the side given by winDirection, so the robot orbits rather than charges.
		winAngle = winAngle - winDirection*Math.PI/2*.75;
		
		// trig must hold the sine and cosine of the angle passed in, so it is recomputed before
		// each of the two smoothing passes.
		trig.sin = Math.sin(winAngle);
		trig.cos = Math.cos(winAngle);
		winAngle = LConstants.preciseWallSmooth.smoothHeading(
				winAngle, trig, getX(), getY(),winDirection);
		trig.sin = Math.sin(winAngle);
		trig.cos = Math.cos(winAngle);
		winAngle = LConstants.preciseWallSmooth.smoothHeading(
				winAngle, trig, getX(), getY(),winDirection);
		
		setTurnRightRadians(Utils.normalRelativeAngle(winAngle-getHeadingRadians()));
		setBackAsFront(this,winAngle);
	}

	public boolean win = false;
	/**
	 * Chosen each round from the sign of a random offset; it fixes both the spin direction and the
	 * orbit side.
	 */
	public int winDirection = +1;
	public PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();
	
	public void run ()
	{
		System.gc();
		win = false;
		winDirection = LUtils.sign(Math.random()-.5);
		resetConstants();
		// Only on the first round; later rounds reuse the same components and the same finishes
		// array.
		if (radar == null) {
			finishes = new int[getOthers()+1];
			radar = new Radar(this);
			surfing = new Surfing(this);
			gun = new LambdaGun(this);
		}
		radar.init();
		surfing.init();
		gun.init();

		setDefaultColor();

		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		
		while (true)
		{
			// Victory mode waits until every tracked wave has passed, so bullets still in flight
			// are surfed first; continue skips radar, surfing and gun.
			if (Surfing._waves.isEmpty() && win) {
				setWinColor();
				winMove();
				execute();
				continue;
			}

			// Runs first so nearestBot is current before its position is copied and before surfing
			// and gun use it.
			radar.onTick();
			if (Radar.nearestBot!=null&&Radar.nearestBot.currentState!=null) {
				lastEnPos.setLocation(
						Radar.nearestBot.currentState.x,
						Radar.nearestBot.currentState.y);
			}
			// Surfing's predicted position is reset to the actual position every tick before
			// surfing runs.
			surfing.nextMyPos = new Point2D.Double(getX(), getY());

			if (!LConstants.TC_MODE)
				surfing.onTick();

			if (!LConstants.MC_MODE && !LConstants.MC2k7_MODE)
				gun.onTick();
			
			lastVel = getVelocity();
			execute();
		}
	}

	/**
	 * Picks forward or reverse, whichever needs at most 90 degrees of turn: for a target 150
	 * degrees right of the heading it turns left 30 and backs up. The distance of 100 is refreshed
	 * on every call.
	 */
	public static void setBackAsFront(AdvancedRobot robot, double goAngle)
	{
		double angle = Utils.normalRelativeAngle(goAngle - robot.getHeadingRadians());
		if (Math.abs(angle) > Math.PI/2)
		{
			if (angle < 0)
				robot.setTurnRightRadians(Math.PI + angle);
			else
				robot.setTurnLeftRadians(Math.PI - angle);
			robot.setBack(100);
		}
		else
		{
			if (angle < 0)
				robot.setTurnLeftRadians(-1*angle);
			else
				robot.setTurnRightRadians(angle);
			robot.setAhead(100);
		}
	}

	///////////////////////////////// EVENT HANDLERS
	
	public void endTask() {
		// Runs on death and on win, and prints the enemies sorted by ScoreSorter with their score
		// parts, then the wall-damage totals.
		gun.endTask();
		surfing.endTask();
		ScoreSorter sorter = new ScoreSorter();
		Radar.enemyList.sort(sorter);
		for (Bot bot: Radar.enemyList) {
			double score = bot.getStrongScore();
			System.out.println(bot.name);
			System.out.println(bot.aliveScore + ", " + bot.myHitRateScore +
					", " + bot.youHitRateScore + ", "+ score);
		}
		System.out.println();
		System.out.println("wall lost: " + wallHitLost +
				" (" + wallHitCount +
				")");
	}
	
	@Override
	public void onSkippedTurn(SkippedTurnEvent e) {
		surfing.onSkippedTurn(e);
	}

	public void onScannedRobot (ScannedRobotEvent e)
	{
		radar.onScannedRobot(e);
	}

	public void onBulletHit(BulletHitEvent e)
	{
		gun.onBulletHit(e);
		Bot bot = Radar.getBot(e.getName());
		if (bot != null && bot.currentState != null) {
			// Power 2 deals 10 damage. The damage is subtracted from both the current state and
			// state index 1 so the two stay consistent.
			bot.currentState.energy -= Rules.getBulletDamage(e.getBullet().getPower());
			bot.states.get(1).energy -= Rules.getBulletDamage(e.getBullet().getPower());
		}
		radar.onBulletHit(e);
	}

	public void onHitByBullet(HitByBulletEvent e)
	{
		Bot bot = Radar.getBot(e.getName());
		// The enemy regains three times the bullet power, e.g. 6 energy for power 2.
		if (bot != null)
			bot.currentState.energy += Rules.getBulletHitBonus(e.getBullet().getPower());
		surfing.onHitByBullet(e);
		radar.onHitByBullet(e);
	}

	public void onBulletHitBullet(BulletHitBulletEvent e)
	{
		surfing.onBulletHitBullet(e);
	}

	public void onRobotDeath(RobotDeathEvent e)
	{
		radar.onRobotDeath(e);
	}

	public void onDeath(DeathEvent e)
	{
		radar.onDeath(e);
		endTask();
		// getOthers() here is the number of opponents still alive, which is the finishing index.
		finishes[getOthers()]++;
		System.out.println("finishes: " + Arrays.toString(finishes));
	}

	public void onWin(WinEvent e)
	{
		endTask();
		finishes[0]++;
		System.out.println("finishes: " + Arrays.toString(finishes));
		// Set after endTask, so the loop enters winMove once the waves have cleared.
		win = true;
	}
	
	public void onHitWall(HitWallEvent e) {
		// Wall damage is max(|v|/2 - 1, 0), so hitting at 8 costs 3 and hitting at 2 or less costs
		// nothing.
		wallHitLost += Rules.getWallHitDamage(lastVel);
		wallHitCount ++;
		System.out.println(
			"[" + e.getTime() + "] hit wall " +
			getVelocity() + ", " + lastVel
		);
	}
	
	public void onMessageReceived(MessageEvent e) {
		gun.onMessageReceived(e);
		surfing.onMessageReceived(e);
	}

	public void onPaint(Graphics2D g)
	{
		// Surfing is drawn first, so the gun's drawing lies on top.
		surfing.onPaint(g);
		gun.onPaint(g);
	}
}
