package catcat20.core.bot;

import catcat20.core.gun.pif.PIFData;
import catcat20.core.gun.pif.PlayItForward;
import catcat20.core.move.Surfing;
import catcat20.core.move.formula.SurfKNNModel;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.knn.GFData;
import catcat20.core.utils.knn.KNNModel;

import java.util.ArrayList;
import java.util.HashMap;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * One enemy. Radar keeps it for the whole battle, so the models and scores carry over from round
 * to round, while Radar.init clears what belongs to a round.
 */
public class Bot {
	public String name;

	/**
	 * Newest first, one state a tick: states.get(i) is i ticks ago.
	 */
	public ArrayList<BotState> states = new ArrayList<BotState>();
	public BotState currentState;
	public boolean isAlive = false;
	public long lastScanTime = -1;

	/**
	 * Estimated gun heat. It cools by GUN_COOLING_RATE a tick with no floor, so a value below zero
	 * means the gun could have fired unseen. gunHeatTime is the tick it was last brought up to date.
	 */
	public double gunHeat;
	public long gunHeatTime;

	// gun
	public PIFData lastPIFData;
	public ArrayList<PIFData> stayPIFData = new ArrayList<PIFData>();
	public KNNModel<PIFData> pifModel = new KNNModel<PIFData>(PlayItForward.duelPatternWeights);
	public KNNModel<PIFData> meleePIFModel = new KNNModel<PIFData>(PlayItForward.meleeWeight);
	public int shotsFiredDuel = 0;

	/**
	 * Newest first, one map a tick: from each bot this one could aim at, us included, to what it
	 * saw of that bot.
	 */
	public ArrayList<HashMap<String, GunData>> shotDataMaps = new ArrayList<HashMap<String, GunData>>();
	public String nearestBotName = Radar.myName;
	public double nearestBotDist, nearestBotEnergy;
	/**
	 * ticks since its lateral direction relative to us changed, and since its velocity changed sign
	 */
	public int dirChangeTimeFromMe, velDirChangeTime;
	private int lastLatDir = 1, lastVelDir = 1;
	/**
	 * ticks since we were the bot nearest to it
	 */
	public int lastAimedTime = 1000;
	public long lastHitTime = -1000;

	// its shots
	public int youShotsFiredDuel = 0;
	public int waveFiredCount = 0;
	public double firedPowerSum = 0;
	public double predictedPowerCache;
	public KNNModel<Double> bulletPowerPredictor = new KNNModel<Double>(new double[] { 1, 1, 2, 1 });

	// scores
	public double aliveScore = 0, myHitRateScore = 0, youHitRateScore = 0;

	/**
	 * Surf models by the name of the bot that a wave of this one was aimed at.
	 */
	public HashMap<String, ArrayList<SurfKNNModel<GFData>>> surfKNNModels = new HashMap<>();
	public HashMap<String, ArrayList<SurfKNNModel<GFData>>> surfMeleeKNNModels = new HashMap<>();
	public HashMap<String, ArrayList<SurfKNNModel<GFData>>> surfWaveFlattenerKNNModels = new HashMap<>();

	/**
	 * Fallback profiles when no model has data yet: head-on and, in the duel, linear aim.
	 */
	public boolean useDefaultHOT = true;
	public boolean useDefaultLinear = true;
	public boolean FLATTENER_LOG = true;
	public boolean FLATTENER_ENABLE = false;

	public Bot(String name) {
		this.name = name;
	}

	/**
	 * What one bot sees of another it could aim at.
	 */
	public static class GunData {
		public BotState targetState;
		public double youLatVel;
		public double youAdvVel;
		public double youAccel;
	}

	public void onScannedRobot(TeamRobot robot, ScannedRobotEvent e) {
		double absBearing = robot.getHeadingRadians() + e.getBearingRadians();
		BotState state = new BotState();
		state.name = e.getName();
		state.time = e.getTime();
		state.x = robot.getX() + Math.sin(absBearing) * e.getDistance();
		state.y = robot.getY() + Math.cos(absBearing) * e.getDistance();
		state.energy = e.getEnergy();
		state.velocity = e.getVelocity();
		state.heading = e.getHeadingRadians();
		currentState = state;
	}

	/**
	 * Runs every tick while the bot is alive. Without a scan this tick the last state is carried on
	 * one tick along its heading.
	 */
	public void updateState(long time, int others) {
		if (!states.isEmpty() && states.get(0) == currentState) {
			BotState last = currentState;
			currentState = last.clone();
			currentState.time = time;
			currentState.x = LUtils.limit(Surfing.BOT_HALFSIZE, last.x + Math.sin(last.heading) * last.velocity, LConstants.fieldWidth - Surfing.BOT_HALFSIZE);
			currentState.y = LUtils.limit(Surfing.BOT_HALFSIZE, last.y + Math.cos(last.heading) * last.velocity, LConstants.fieldHeight - Surfing.BOT_HALFSIZE);
		}
		BotState state = currentState;
		state.setDistances(states);
		states.add(0, state);

		int latDir = LUtils.sign(lateralVelocity(Radar.myState, state));
		dirChangeTimeFromMe = (latDir == lastLatDir) ? dirChangeTimeFromMe + 1 : 0;
		lastLatDir = latDir;
		int velDir = LUtils.sign(state.velocity);
		velDirChangeTime = (velDir == lastVelDir) ? velDirChangeTime + 1 : 0;
		lastVelDir = velDir;

		gunHeat -= LConstants.GUN_COOLING_RATE;
		gunHeatTime = time;
	}

	/**
	 * Finds the bot nearest to this one among us and the other live enemies, and records what
	 * this one sees of each of them this tick.
	 */
	public void updateOtherInfo(String myName, BotState myState) {
		HashMap<String, GunData> shotData = new HashMap<String, GunData>();
		nearestBotName = myName;
		nearestBotDist = currentState.distance(myState);
		nearestBotEnergy = myState.energy;
		shotData.put(myName, gunData(myState, Radar.myStates));
		for (Bot bot : Radar.aliveEnemyList) {
			if (bot == this || !bot.isAlive || bot.currentState == null) continue;
			double dist = currentState.distance(bot.currentState);
			if (dist < nearestBotDist) {
				nearestBotName = bot.name;
				nearestBotDist = dist;
				nearestBotEnergy = bot.currentState.energy;
			}
			shotData.put(bot.name, gunData(bot.currentState, bot.states));
		}
		shotDataMaps.add(0, shotData);
		// Surfing reads get(1) only
		if (shotDataMaps.size() > 3) shotDataMaps.remove(3);
		lastAimedTime = nearestBotName.equals(myName) ? 0 : lastAimedTime + 1;

		for (String target : shotData.keySet()) {
			if (!surfKNNModels.containsKey(target)) {
				surfKNNModels.put(target, newModels(1));
				surfMeleeKNNModels.put(target, newModels(1));
				surfWaveFlattenerKNNModels.put(target, newModels(Surfing.FLATTENER_WEIGHT));
			}
		}
	}

	private static ArrayList<SurfKNNModel<GFData>> newModels(double treeWeight) {
		ArrayList<SurfKNNModel<GFData>> models = new ArrayList<SurfKNNModel<GFData>>();
		SurfKNNModel<GFData> model = new SurfKNNModel<GFData>();
		model.treeWeight = treeWeight;
		models.add(model);
		return models;
	}

	private GunData gunData(BotState target, ArrayList<BotState> targetStates) {
		BotState lastTarget = targetStates.get(LUtils.limit(0, targetStates.size() - 1, 1));
		GunData data = new GunData();
		data.targetState = target;
		data.youLatVel = lateralVelocity(currentState, target);
		data.youAdvVel = advancingVelocity(currentState, target);
		data.youAccel = LUtils.accel(Math.abs(target.velocity), Math.abs(lastTarget.velocity));
		return data;
	}

	public double[] bulletPowerDataPoint(double energy, double targetEnergy, double distance, int others) {
		return new double[] {
				energy / 100.0,
				targetEnergy / 100.0,
				distance / 1000.0,
				others / 10.0
		};
	}

	/**
	 * How much this enemy is to be feared: it outlives others and hurts us, and we hit it little.
	 * Always positive.
	 */
	public double getStrongScore() {
		return (aliveScore + 1) * (youHitRateScore + 1) / (myHitRateScore + 1);
	}

	/**
	 * Like Radar.botsCloser, seen from this enemy: how many other live enemies are closer to it
	 * than the squared distance given.
	 */
	public int newBotsCloser(double distanceSq, ArrayList<Bot> bots) {
		int count = 0;
		for (Bot bot : bots) {
			if (bot != this && bot.isAlive && bot.currentState != null && currentState.distanceSq(bot.currentState) < distanceSq) count++;
		}
		return count;
	}

	/**
	 * Velocity of to across the line from from, positive clockwise around from.
	 */
	public static double lateralVelocity(BotState from, BotState to) {
		return to.velocity * Math.sin(to.heading - LUtils.absoluteBearing(from, to));
	}

	/**
	 * Velocity of to toward from.
	 */
	public static double advancingVelocity(BotState from, BotState to) {
		return -to.velocity * Math.cos(to.heading - LUtils.absoluteBearing(from, to));
	}
}
