/*
 * Tracks enemy robots and this robot's own state each turn, steers the radar and picks a bullet
 * power. The static maps and lists of Bot objects are allocated by the first constructor and
 * shared by later instances, so enemy data and scores carry over between rounds. init() must run
 * before onTick or onScannedRobot, because it creates myStates, myState and enemyHashMap.
 * onScannedRobot adds or refreshes a Bot and chooses the sweep direction. onTick then rebuilds
 * this robot's state, updates each living enemy, finds the nearest one, turns the radar and calls
 * updateFirePower, whose result getFirePower returns. Hit and death events adjust per-bot scores,
 * and onRobotDeath drops dead bots from aliveEnemyList.
 */
package catcat20.core.radar;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.move.Surfing;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Radar {

	public static HashMap<String,Bot> enemies;
	/**
	 * enemyList keeps every bot ever seen, while aliveEnemyList is refilled from it by init and
	 * loses bots in onRobotDeath.
	 */
	public static ArrayList<Bot> enemyList, aliveEnemyList;
	/**
	 * Squared distances to each living enemy that has a current state; onTick rebuilds it and
	 * botsCloser reads it.
	 */
	public static ArrayList<Double> enDistanceSqList;
	/**
	 * onTick inserts each new state at index 0, so index 0 is always the latest.
	 */
	public static ArrayList<BotState> myStates;
	public static BotState myState;
	public static String myName;
	public static Bot nearestBot;
	public static double nearestDist;
	/**
	 * onTick sets this to the sum of current enemy energies divided by getOthers().
	 */
	public double avgEnemyEnergy = 100;
	public TeamRobot _robot;
	
	/**
	 * Sum of getStrongScore over living enemies, reset at the start of every onTick.
	 */
	public static double totalStrengthValue = 0; 
	
	
	public Radar(TeamRobot _robot) {
		this._robot = _robot;
		// Only the first instance allocates the shared collections; later ones reuse them.
		if (enemies==null) {
			enemies = new HashMap<String, Bot>();
			enemyList = new ArrayList<Bot>();
			aliveEnemyList = new ArrayList<Bot>();
			enDistanceSqList = new ArrayList<Double>();
		}
	}
	
	/**
	 * Bots keep their identity and scores but lose their states, shot data and scan time, and stay
	 * marked not alive until scanned again; every known bot goes back into aliveEnemyList.
	 */
	public void init() {
		nearestDist=Double.POSITIVE_INFINITY;
		nearestBot=null;
		enDistanceSqList.clear();
		myStates = new ArrayList<BotState>();
		myState = new BotState();
		myName = _robot.getName();
		scanDir = 1;
		scanAbsAngle=Double.NaN;
		// Access-ordered map: each put moves the name to the end, so the first key is always the
		// enemy scanned longest ago.
		enemyHashMap = new LinkedHashMap<String, Double>(5,2,true);
		for (Bot bot : enemyList) {
			bot.states.clear();
			bot.shotDataMaps = new ArrayList();
			bot.lastScanTime=-1;
			bot.isAlive=false;
			bot.currentState=null;
			bot.lastPIFData=null;
			bot.gunHeat = 26*LConstants.GUN_COOLING_RATE; 
		}
		aliveEnemyList.clear();
		aliveEnemyList.addAll(enemyList);
	}
			
	public static Bot getBot(String name) {
		return enemies.get(name);
	}

	public static double surfNearestEnDist;
	/**
	 * Counts entries strictly below distanceSq and also stores the smallest entry, a squared
	 * value, in surfNearestEnDist. For example, with entries {100, 400, 900} and 500 it returns 2
	 * and stores 100; with an empty list it returns 0 and leaves infinity.
	 */
	public static int botsCloser(double distanceSq) {
		int count=0;
		surfNearestEnDist=Double.POSITIVE_INFINITY;
		double bd;
		for (Double botDistanceSq : enDistanceSqList) {
			bd = botDistanceSq;
			if (bd < distanceSq) count++;
			if (surfNearestEnDist > bd) surfNearestEnDist=bd;
		}
		return count;
	}

	
	public void onTick() {
		Point2D.Double myPos = new Point2D.Double(_robot.getX(), _robot.getY());
		
		//team
		myState = new BotState();
		myState.name = _robot.getName();
		myState.time = _robot.getTime();
		myState.x = _robot.getX();
		myState.y = _robot.getY();
		myState.energy = _robot.getEnergy();
		myState.velocity = _robot.getVelocity();
		myState.heading = _robot.getHeadingRadians();
		// Runs before the insert below, so the state sees only earlier history.
		myState.setDistances(myStates);
		myStates.add(0, myState);
		
		//info
		Graphics2D g = _robot.getGraphics();
		Color transRed = new Color(1.0f, 0.25f, 0.0f, 0.125f);
		Color transYellow = new Color(1.0f, 1.0f, 0.0f, 0.100f);
		avgEnemyEnergy = 0.0;
		totalStrengthValue = 0.0;
        long time = _robot.getTime();
		int others = _robot.getOthers();
		nearestDist = Double.POSITIVE_INFINITY;
		enDistanceSqList.clear();
		for (int i=0; i<aliveEnemyList.size(); i++) {
			final Bot bot = aliveEnemyList.get(i);
			if (bot.isAlive) {
				totalStrengthValue+=bot.getStrongScore();
				// Must run before currentState is read, since it may leave currentState null.
				bot.updateState(time, others);
				if (bot.currentState!=null) {
					avgEnemyEnergy+=bot.currentState.energy;
					double dist = myPos.distance(bot.currentState.x, bot.currentState.y);
					enDistanceSqList.add(dist*dist);
					if ( dist < nearestDist) {
						nearestBot = bot;
						nearestDist = dist;
					}
					g.setColor(Color.white);
					g.drawString(""+bot.gunHeat, ((int)bot.currentState.x)-50, (int)(bot.currentState.y-50) );
				}
			}
		}
		avgEnemyEnergy/=others;

		for (Bot bot : aliveEnemyList) {
			if (bot.isAlive) {
				// Fills nearestBotName and nearestBotDist, which the drawing below reads; red
				// marks enemies whose nearest robot is this one.
				bot.updateOtherInfo(myName,myState);
				if (bot.nearestBotName.equals(myName)) 	g.setColor(transRed);
				else g.setColor(transYellow);
				g.fillOval( ((int)(bot.currentState.x - bot.nearestBotDist)), 
						    ((int)(bot.currentState.y - bot.nearestBotDist)),
						    ((int)bot.nearestBotDist*2),
						    ((int)bot.nearestBotDist*2));
			}
		}
		
		// Restarts an endless spin if the radar has come to rest.
		if (_robot.getRadarTurnRemaining()==0.0) 
			_robot.setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
		
        // In melee the radar spins forever; only the sign of scanDir, set in onScannedRobot,
        // matters.
        if (others > 1) {
            _robot.setTurnRadarRightRadians(scanDir * Double.POSITIVE_INFINITY);
        } else {
            if (nearestBot != null && nearestBot.isAlive) {
                double angleToEnemy = LUtils.absoluteBearing(myPos.x, myPos.y, nearestBot.currentState.x, nearestBot.currentState.y);
                double radarTurn = Utils.normalRelativeAngle(angleToEnemy - _robot.getRadarHeadingRadians());
                // The overshoot carries the beam past the enemy, so a scan still lands next tick.
                // For example, a width-to-distance ratio of 0.1 gives atan(0.1) ≈ 0.0997 rad,
                // never more than one tick of radar turn.
                double extraTurn = Math.min( Math.atan(Surfing.BOT_HALFSIZE * 2.0 / myPos.distance(nearestBot.currentState.x, nearestBot.currentState.y)) , Rules.RADAR_TURN_RATE_RADIANS);
                if (radarTurn < 0) radarTurn -= extraTurn;
                else radarTurn += extraTurn;
                _robot.setTurnRadarRightRadians(radarTurn);
            } else {
                _robot.setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
            }
        }
        
		updateFirePower();
	}
	
	private static double firePower = 0.1;
	/**
	 * In one-on-one the base power is 1.95, or 0.15 at 10 energy or below. Close range then
	 * overrides this with 2.95 under 200 or 2.45 under 250, even at low energy. The result is then
	 * capped by the kill power and by own energy less 0.11.
	 */
	public void updateFirePower() {
		firePower=0.1;
    	int others = _robot.getOthers();
    	if (others<=1) { //1v1
    		firePower = 1.95;
    		if (nearestBot!=null&&nearestBot.isAlive&&nearestBot.currentState!=null) {
    			if (_robot.getEnergy()<=10.0) { //play it safe
    				firePower = 0.15;
    			}
    			if (nearestDist<200.0) {//HURT THEM
    				firePower=2.95;
    			} else if (nearestDist<250.0) {//HURT THEM
    				firePower=2.45;
    			}
    			//see if we can kill it with less firepower
    			BotState state = nearestBot.currentState;
    			// Inverts Robocode bullet damage: 4p for p ≤ 1 and 6p−2 above. For example, enemy
    			// energy 3 needs 0.751, and 10 needs 2.001, which leaves 1.95 in place at long
    			// range.
    			double minimumKillPower = (0.001+(state.energy/4.0));
    			if (state.energy>4.0) minimumKillPower = (0.001+ ((state.energy+2.0)/6.0)); 
    			firePower=Math.min( minimumKillPower , firePower);
    			//but never more if cannot survive
    			firePower=Math.min(firePower, _robot.getEnergy()-0.11);
    		}
    	}
    	else { //...anything else: conserve energy
    		// Melee ladder: later rules override earlier ones, and the range rules at 150 and 275
    		// beat every energy rule.
    		if (nearestBot!=null&&nearestBot.isAlive&&nearestBot.currentState!=null) {
    			double myEnergy= _robot.getEnergy();
    			double bulletPower = 2.999;
    			int enemiesAlive = _robot.getOthers();
    			if (enemiesAlive<=3) bulletPower = 1.999;
    			if (enemiesAlive<=5&&nearestDist>500.0) bulletPower= 1.499;
    			if ( (myEnergy < avgEnemyEnergy && enemiesAlive<=5 && nearestDist>300.0 ) 
    				|| nearestDist>700.0) bulletPower = 0.999;
    			if (myEnergy<20.0 && myEnergy<avgEnemyEnergy) 
    				bulletPower = Math.min(bulletPower, 2.0-(20.0-myEnergy)/11.0);
    			if (nearestDist<=150.0) bulletPower=2.99;
    			else if (nearestDist<=275.0) bulletPower=2.45;
    			bulletPower = Math.max(bulletPower, 0.1);
    			// This clamp comes after the 0.1 floor, so at very low energy the power can fall
    			// below 0.1.
    			bulletPower = Math.min(bulletPower, myEnergy-0.15);
				firePower = bulletPower;
	    	}
    	}
        if (LConstants.TC_MODE) firePower = 3.0;
	}
	
	public static double getFirePower() {
		return firePower;
	}
	
	/**
	 * Holds the last absolute bearing of each living opponent.
	 */
	static LinkedHashMap<String,Double> enemyHashMap; //in specific order for scanning
	public static double scanDir = 1;
	public static double scanAbsAngle = Double.NaN;
	/**
	 * Angular width of the sought enemy, from its size over its distance.
	 */
	public static double scanMEA = Double.NaN;
	/**
	 * Name of the enemy whose scan triggers the next direction choice, or null to accept any.
	 */
	static Object sought;
	public void onScannedRobot(ScannedRobotEvent e) {
        String name = e.getName();
        if (!enemies.containsKey(name)) {
        	Bot bot = new Bot(e.getName());
        	enemies.put(name, bot);
        	enemyList.add(bot);
        	aliveEnemyList.add(bot);
        	// New bots start with 28 ticks of cooling minus the time already elapsed.
        	bot.gunHeat = (28*LConstants.GUN_COOLING_RATE)-((e.getTime()+1)*LConstants.GUN_COOLING_RATE); 
        }
        Bot bot = enemies.get(name);
		bot.isAlive = true;
		bot.lastScanTime = e.getTime();
		bot.onScannedRobot(_robot, e);
		// In the first 30 ticks, enemy heat is copied from this robot's own heat less one cooling
		// step.
		if (e.getTime()<30) bot.gunHeat = _robot.getGunHeat()-LConstants.GUN_COOLING_RATE; 

		final LinkedHashMap<String,Double> ehm = enemyHashMap;
		ehm.put(name, _robot.getHeadingRadians() + e.getBearingRadians());
		// Acts only once every opponent has a bearing. For example, with A, B and C scanned in
		// that order and sought null, scanning C picks A, the oldest, sets scanDir toward A and
		// sets sought to A. Nothing changes again until A is rescanned.
		if ( ( (name.equals(sought))||(sought==null) ) && (ehm.size()==_robot.getOthers())) {
			double ang = ehm.values().iterator().next() - _robot.getRadarHeadingRadians();
			scanDir=Utils.normalRelativeAngle(ang);
			scanAbsAngle = ang;
			if (enemies.containsKey(sought)) {
				Bot b=enemies.get(sought);
				if (b.currentState!=null&&b.isAlive)
					scanMEA = Math.atan(Surfing.BOT_HALFSIZE * 2.0 / b.currentState.distance(myState.x, myState.y) );
			}
			sought = ehm.keySet().iterator().next(); //get first bot name
		}
	}

	public void onBulletHit(BulletHitEvent e) {
        Bot bot = getBot(e.getName());
        // Counts hits, not damage.
        if (bot!=null) bot.myHitRateScore+=1.0;
	}

	public void onHitByBullet(HitByBulletEvent e) {
        Bot bot = getBot(e.getName());
        if (bot!=null) {
        	// Adds the damage dealt, derived from bullet power.
        	bot.youHitRateScore+=Rules.getBulletDamage(e.getBullet().getPower());
			bot.lastHitTime = e.getTime();
        }
	}

	/**
	 * Each enemy still alive when this robot dies gains one survival point.
	 */
	public void onDeath(DeathEvent e) {
		for (Bot bot : aliveEnemyList) {
			if (bot.isAlive) bot.aliveScore+=1.0;
		}
	}

	public void onRobotDeath(RobotDeathEvent e) {
		// Forgetting the bearing and clearing sought lets the sweep choice fire again against the
		// smaller opponent count.
		enemyHashMap.remove(e.getName());
		sought=null;
    	Bot bot = getBot(e.getName());
    	if (bot!=null) {
    		bot.isAlive = false;
    	}
		for (Bot aBot : aliveEnemyList) {
			if (aBot.isAlive) aBot.aliveScore+=1.0;
		}
		aliveEnemyList.remove(bot);
	}
}
