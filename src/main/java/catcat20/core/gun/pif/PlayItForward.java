/*
 * Predicts where enemies will be by matching the present situation against recorded past
 * situations and replaying the movement that followed each match. Each tick, execute() builds one
 * PIFData snapshot per enemy and links it to that enemy's previous snapshot through next/back. It
 * holds the snapshot in stayPIFData for more than 20 ticks, then moves it into pifModel when
 * recorded with one opponent left, or meleePIFModel otherwise. getAngle() finds the nearest stored
 * snapshots and replays each one's later path from the enemy's current state via simPos(). It
 * turns the predicted positions into weighted angles and picks the angle of highest kernel density
 * across all enemies. The drawing lists are filled only on ticks that follow an onPaint call, and
 * are drawn by onPaint.
 */
package catcat20.core.gun.pif;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.gun.Gun;
import catcat20.core.move.Surfing;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.MovementPredictor;
import catcat20.core.utils.PreciseWallSmooth;
import catcat20.core.utils.knn.KNNData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * Play-it-forward gun: finds the nearest past enemy situations and replays the movement recorded after them
 * to predict where the enemy will be when the bullet arrives.
 */
public class PlayItForward extends Gun {

	/**
	 * How many snapshots are joined into one duel point (PATTERN_LENGTH) and how many back links
	 * apart they are (PATTERN_TICK); with both at 1, a duel point is a single 16-value snapshot.
	 */
	public static int PATTERN_LENGTH = 1;
	public static int PATTERN_TICK = 1;

	// --drawing points

	ArrayList<ArrayList<Point2D.Double>> bestDraws;
	/**
	 * Parallel to bestDraws: the tick each path was recorded, which onPaint subtracts from the
	 * current tick to animate it.
	 */
	ArrayList<Long> bestDrawTimes;
	/**
	 * One polyline per simulated neighbor; it is null when nothing was added to it.
	 */
	ArrayList<Polygon> drawPathPolygons;
	ArrayList<Double> drawPathDistance;
	/**
	 * drawPosX, drawPosY, drawPathFire and drawPathDistance are parallel lists with one entry per
	 * neighbor that produced an in-field position.
	 */
	ArrayList<Integer> drawPathFire;
	ArrayList<Double> drawPathX;
	ArrayList<Double> drawPathY;
	ArrayList<Double> drawPosX;
	ArrayList<Double> drawPosY;

	/**
	 * Count of other robots, refreshed in execute and getAngle; 1 or fewer selects the duel
	 * features and tree, more selects the melee ones.
	 */
	int _others;

	/**
	 * One candidate firing angle; bandwidth is the angular width of a bot at that distance and
	 * serves as the kernel width, and scanWeight starts as 1/KNN distance and is then normalized
	 * within its enemy.
	 */
	private static class MeleeFiringAngle {
		public final double angle;
		public final double distance;
		public final double bandwidth;
		public double scanWeight;

		public MeleeFiringAngle(double angle, double distance, double bandwidth, double scanWeight) {
			this.angle = angle;
			this.distance = distance;
			this.bandwidth = bandwidth;
			this.scanWeight = scanWeight;
		}
	}

	public PlayItForward(TeamRobot _robot) {
		super(_robot);
	}

	/**
	 * Pending entries are dropped here, so none recorded before init reach a tree.
	 */
	@Override
	public void init() {
		drawPathFire = new ArrayList<>();
		drawPathX = new ArrayList<>();
		drawPathY = new ArrayList<>();
		drawPosX = new ArrayList<>();
		drawPosY = new ArrayList<>();
		drawPathDistance = new ArrayList<>();
		drawPathPolygons = new ArrayList<>();
		bestDraws = new ArrayList<>();
		bestDrawTimes = new ArrayList<>();

		for (Bot bot : Radar.enemyList) {
			bot.stayPIFData.clear();
		}
	}

	/**
	 * isPaint takes lastPaint at the start of execute; onPaint sets lastPaint and execute clears
	 * it, so isPaint is true only if onPaint ran since the previous execute.
	 */
	boolean isPaint = false, lastPaint = false;

	/**
	 * Moves matured data into the KNN trees and records new data for every enemy.
	 */
	@Override
	public void execute() {
		isPaint = lastPaint;

		_others = _robot.getOthers();
		double firePower = Radar.getFirePower();
		long time = _robot.getTime();

		// At almost no energy, nothing is recorded or moved into the trees for this tick.
		if (_robot.getEnergy() < 0.1) {
			lastPaint = false;
			return;
		}

		for (Bot bot : Radar.enemyList) {
			// -----first process past data
			ArrayList<PIFData> stayPIFData = bot.stayPIFData;
			// Removing at i and then decrementing i keeps the next entry from being skipped.
			for (int i = 0; i < stayPIFData.size(); i++) {
				PIFData stayedData = stayPIFData.get(i);

				try {
					// A neighbor found in a tree therefore already has the later linked entries
					// that simPos replays. If addPoint throws, the entry is not removed and is
					// retried next tick.
					if (time - stayedData.putTime > 20) { // wait 20 ticks BEFORE putting to tree
						if (!stayedData.isMelee) {
							bot.pifModel.addPoint(patternDataPoint(stayedData, PATTERN_LENGTH, PATTERN_TICK), stayedData);
						} else {
							bot.meleePIFModel.addPoint(stayedData.meleePoint, stayedData);
						}
						stayPIFData.remove(i);
						i--;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// -----now add new data
			ArrayList<BotState> nearBotStates = null;
			BotState nearBot = null;
			// The enemy's nearest bot may be us, in which case our own state and history stand in
			// for it.
			if (bot.nearestBotName.equals(Radar.myName)) {
				nearBot = Radar.myState;
				nearBotStates = Radar.myStates;
			} else {
				nearBot = Radar.getBot(bot.nearestBotName).currentState;
				nearBotStates = Radar.getBot(bot.nearestBotName).states;
			}

			boolean canPut = false;

			// Index 1 of each history is read below, so more than PATTERN_LENGTH*PATTERN_TICK+1
			// states (3 with the defaults) are required; in melee, the nearest bot also needs more
			// than 2 states.
			if (_others <= 1) {
				canPut = bot.isAlive && bot.currentState != null && bot.states.size() > PATTERN_LENGTH * PATTERN_TICK + 1;
			} else {
				canPut = bot.isAlive && bot.currentState != null && bot.states.size() > PATTERN_LENGTH * PATTERN_TICK + 1 && nearBot != null && nearBotStates.size() > 2;
			}

			if (canPut) {
				PIFData data = new PIFData();

				data.myState = Radar.myState.clone();
				// Index 1 of each history is used as the previous tick's state.
				data.lastMyState = Radar.myStates.get(1);

				data.enState = bot.currentState;
				data.lastEnState = bot.states.get(1);

				data.power = firePower;
				data.dirChangeTime = bot.dirChangeTimeFromMe;
				data.velDirChangeTime = bot.velDirChangeTime;

				data.putTime = time;

				// distance to the nearest wall and velocity towards it
				BotState state = bot.currentState;
				// Robocode headings run clockwise from north, so sin gives the x part and cos the
				// y part. advVelToNearestWall is positive when moving toward that wall. Example:
				// at x=100, y=300 on an 800x600 field, the left wall is nearest at 100, and moving
				// west (velX<0) gives a positive -velX.
				double velX = (state.velocity * Math.sin(state.heading));
				double velY = (state.velocity * Math.cos(state.heading));

				double distToWall = state.x;
				double advVelToNearestWall = -velX;

				if (LConstants.fieldWidth - state.x < distToWall) {
					distToWall = (LConstants.fieldWidth - state.x);
					advVelToNearestWall = (velX);
				}
				if (state.y < distToWall) {
					distToWall = (state.y);
					advVelToNearestWall = (-velY);
				}
				if (LConstants.fieldHeight - state.y < distToWall) {
					distToWall = (LConstants.fieldHeight - state.y);
					advVelToNearestWall = velY;
				}

				data.wallDist = distToWall;
				data.advWallDist = advVelToNearestWall;

				// distance to any corner
				double distToCorner = Double.POSITIVE_INFINITY;
				// The minimum is taken over squared distances, and a single sqrt is taken
				// afterwards.
				for (int i = 0; i < 4; i++) {
					distToCorner = Math.min(state.distanceSq(LConstants.cornerX[i], LConstants.cornerY[i]), distToCorner);
				}
				distToCorner = Math.sqrt(distToCorner);
				data.cornerDist = distToCorner;

				if (_others > 1) {
					data.nearState = nearBot;
					data.lastNearState = nearBotStates.get(1);
				}

				// The index is clamped to the history length: with 50 states, index 49 is used;
				// with 500, index 120. So dist120 is the displacement over at most 120 states.
				BotState last120 = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 120));
				data.dist120 = bot.currentState.distance(last120.x, last120.y);

				BotState last60 = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 60));
				data.dist60 = bot.currentState.distance(last60.x, last60.y);

				BotState last30 = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 30));
				data.dist30 = bot.currentState.distance(last30.x, last30.y);

				BotState last16 = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 16));
				data.dist16 = bot.currentState.distance(last16.x, last16.y);

				BotState last8 = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 8));
				data.dist8 = bot.currentState.distance(last8.x, last8.y);

				// Links every snapshot of this bot into one chain; simPos walks next from a match,
				// and patternDataPoint walks back.
				if (bot.lastPIFData != null) {
					bot.lastPIFData.next = data;
					data.back = bot.lastPIFData;
				}
				bot.lastPIFData = data;

				// The mode at record time decides which tree the entry goes into when it matures.
				data.isMelee = true;

				if (_others <= 1) {
					data.isMelee = false;

					data.shotsFired = bot.shotsFiredDuel;
					data.mea = LUtils.maxEscapeAngle(Rules.getBulletSpeed(firePower));
					// In a duel, the escape angles are measured from our own position.
					data.meas = getMea(firePower, bot.currentState, Radar.myState.x, Radar.myState.y, 0, 1, _robot.getGraphics());

					boolean notNull = true;
					PIFData currentData = data;
					// Only entries with PATTERN_LENGTH*PATTERN_TICK back links are queued, because
					// patternDataPoint follows back links from the entry and would reach null
					// otherwise.
					for (int i = 0; i < PATTERN_LENGTH * PATTERN_TICK; i++) {
						currentData = currentData.back;

						if (currentData == null) {
							notNull = false;
							break;
						}
					}

					if (notNull) {
						bot.stayPIFData.add(data);
					}
				} else {
					data.mea = LUtils.maxEscapeAngle(Rules.getBulletSpeed(firePower));
					// In melee, the escape angles are measured from the enemy's nearest bot
					// instead of from us.
					data.meas = getMea(firePower, bot.currentState, nearBot.x, nearBot.y, 0, 1, _robot.getGraphics());

					// Melee entries need no back chain because meleeDataPoint reads only the entry
					// itself. Its lasers read where the bots are now, so the point is taken here.
					data.meleePoint = meleeDataPoint(data);
					bot.stayPIFData.add(data);
				}
			}
		}

		lastPaint = false;
	}

	/**
	 * The 4px white line drawn under the 2.5px coloured line gives the chosen angle an outline.
	 */
	BasicStroke bs = new BasicStroke(2.5f);
	BasicStroke bsw = new BasicStroke(4f);
	/**
	 * Set in getAngle before any simPos call; simPos measures bullet travel from this point.
	 */
	Point2D.Double _myPos = new Point2D.Double();

	/**
	 * Returns a firing angle to get an enemy
	 *
	 * @param power Firepower used to compute the bullet speed.
	 *
	 * @return a firing angle
	 */
	@Override
	public double getAngle(double power) {

		_others = _robot.getOthers();

		long time = _robot.getTime();
		Graphics2D g = _robot.getGraphics();

		drawPathX.clear();
		drawPathFire.clear();
		drawPathY.clear();
		drawPosX.clear();
		drawPosY.clear();
		drawPathDistance.clear();
		drawPathPolygons.clear();

		double bulletVel = Rules.getBulletSpeed(power);

		// The firing origin is Surfing.nextMyPos rather than the robot's current coordinates.
		Point2D.Double myPos = Surfing.nextMyPos;
		_myPos = myPos;

		double gunHeat = _robot.getGunHeat();

		ArrayList<MeleeFiringAngle> firingAngles = new ArrayList<>();

		Point2D.Double drawPos = new Point2D.Double();
		for (Bot bot : Radar.aliveEnemyList) {
			// The states check keeps twice the pattern span of history. lastPIFData is the query
			// snapshot, so an enemy without one is skipped.
			if (_robot.isTeammate(bot.name) || !bot.isAlive || bot.currentState == null || bot.states.size() <= PATTERN_LENGTH * PATTERN_TICK * 2 + 2 || bot.lastPIFData == null) continue;

			double strongScore = bot.getStrongScore() / Radar.totalStrengthValue;

			ArrayList<MeleeFiringAngle> enemyAngles = new ArrayList<>();

			ArrayList<KNNData<PIFData>> nearestNeighbors = null;

			int k = 0;

			if (_others <= 1) {
				// k is sqrt of the tree size, clamped to 1..40: 400 points give 20, and 5000
				// points give 40.
				k = (int) LUtils.limit(1, Math.sqrt(bot.pifModel.tree.size()), 40);

				nearestNeighbors = bot.pifModel.getNearestNeighborsList(patternDataPoint(bot.lastPIFData, PATTERN_LENGTH, PATTERN_TICK), k);
			} else {
				// Fewer neighbors per enemy as more bots remain, and capped by tree size: with 5
				// others, k=16; with 100 points in the tree, the cap is 11, so k=11.
				k = (int) (75.0 / _others) + 1;
				k = Math.min(k, ((int) Math.sqrt(bot.meleePIFModel.tree.size())) + 1);

				nearestNeighbors = bot.meleePIFModel.getNearestNeighborsList(meleeDataPoint(bot.lastPIFData), k);
			}

			double totalWeight = 0;

			// only the first neighbor's path is recorded for drawing, and only when the gun is ready to fire
			int order = -1;
			if (gunHeat < -10 || gunHeat > 0) {
				order = 1000;
			}

			for (KNNData<PIFData> data : nearestNeighbors) {
				order++;
				Point2D.Double pos = simPos(data.data, bulletVel, bot.lastPIFData, order, time);

				// Neighbors whose replay ends early or leaves the field contribute no angle and no
				// weight.
				if (pos == null || !LConstants.field.contains(pos)) continue;

				double fireAngle = LUtils.absoluteBearing(myPos, pos);
				double preEnDist = (myPos.distance(pos));

				double scanWeight = 1 / data.distance;

				// With bot half-size h at distance d, the bot spans 2·asin(h/d) radians, so nearer
				// predictions get wider kernels.
				double bandwidth = 2.0 * Math.asin(Surfing.BOT_HALFSIZE / preEnDist);

				totalWeight += scanWeight;

				MeleeFiringAngle angle = new MeleeFiringAngle(fireAngle, preEnDist, bandwidth, scanWeight);
				enemyAngles.add(angle);

				// draw point
				if (isPaint) {
					drawPosX.add(pos.x);
					drawPosY.add(pos.y);
					drawPathFire.add(data.data.shotsFired);
					drawPathDistance.add(data.distance);

					LUtils.projectWithCache(myPos, angle.angle, 130, drawPos);
					g.setColor(Color.lightGray);
					g.drawLine((int) myPos.x, (int) myPos.y, (int) drawPos.x, (int) drawPos.y);
				}
			}

			// After this, each enemy's weights sum to 1, so an enemy with more neighbors does not
			// outweigh the others just by count.
			for (MeleeFiringAngle angle : enemyAngles) {
				angle.scanWeight = (angle.scanWeight / totalWeight);
			}

			firingAngles.addAll(enemyAngles);
		}

		Double bestAngle = null;
		double bestDensity = Double.NEGATIVE_INFINITY;
		// Each candidate's density sums every candidate's Gaussian, using that candidate's
		// bandwidth, its normalized weight and 1/distance. Example: two equal-weight candidates at
		// the same angle, at 200 and 400 units, contribute 1/200 and 1/400, so the nearer one
		// counts twice as much.
		for (MeleeFiringAngle x : firingAngles) {
			double xDensity = 0.0;
			for (MeleeFiringAngle y : firingAngles) {
				double ux = Utils.normalRelativeAngle(x.angle - y.angle) / y.bandwidth;
				xDensity += y.scanWeight * Math.exp(-0.5 * ux * ux) / y.distance;
			}
			if (xDensity > bestDensity) {
				bestAngle = x.angle;
				bestDensity = xDensity;
			}
		}

		// POSITIVE_INFINITY means no candidate survived, so the caller has no angle to aim at.
		if (bestAngle == null) return Double.POSITIVE_INFINITY;

		Stroke reset = g.getStroke();
		g.setStroke(bsw);
		LUtils.projectWithCache(myPos, bestAngle, 1500, drawPos);
		g.setColor(Color.white);
		g.drawLine((int) myPos.x, (int) myPos.y, (int) drawPos.x, (int) drawPos.y);
		g.setStroke(bs);
		LUtils.projectWithCache(myPos, bestAngle, 1500, drawPos);
		g.setColor(getColor());
		g.drawLine((int) myPos.x, (int) myPos.y, (int) drawPos.x, (int) drawPos.y);
		g.setStroke(reset);
		return bestAngle;
	}

	/**
	 * Replays the movement recorded after {@code data} from the enemy's current state until the bullet would reach it.
	 *
	 * @return the predicted enemy position, or null if the recorded path ends or leaves the field
	 */
	public Point2D.Double simPos(PIFData data, double bulletVel, PIFData currentData, long order, long time) {
		Polygon polygon = null;
		ArrayList<Point2D.Double> drawPoints = null;
		// The replay starts from the enemy's current position, heading and velocity. It then
		// applies the matched path's per-tick heading changes and recorded speeds, so the old path
		// is rotated to fit the current heading.
		Point2D.Double pos = new Point2D.Double(currentData.enState.x, currentData.enState.y);
		double heading = currentData.enState.heading;
		double velocity = currentData.enState.velocity;

		PIFData next = data;
		// A match with no later entry has nothing to replay.
		if (next != null && next.next == null) {
			return null;
		}

		double distanceTraveled = 0;
		// Squared distance from us to the matched entry's enemy position; it is replaced after
		// every replayed step.
		double dist = Point2D.Double.distanceSq(data.enState.x, data.enState.y, _myPos.x, _myPos.y);
		int tick = 0;

		// whether the enemy now moves in the opposite direction to the matched data
		boolean velReverse = Math.signum(currentData.enState.velocity) != Math.signum(data.enState.velocity);

		// Each tick the bullet advances bulletVel, and the loop stops on the first tick its travel
		// reaches the predicted position. Example: power 2 gives speed 14, so against a bot
		// staying 280 away the loop ends at tick 20. The 1000-tick cap bounds the loop.
		do {
			tick++;
			distanceTraveled += bulletVel;

			next = next.next;
			if (next != null) {
				double headingChange = -next.back.enState.heading + next.enState.heading;
				heading += headingChange;
				double vel = next.enState.velocity;
				velocity = MovementPredictor.getVelocity(velocity, vel, 1000.0);

				// stop once within 25 units of us
				if (_myPos.distanceSq(pos) <= 25 * 25) {
					vel = 0;
				}

				// The step uses the recorded speed, so a negative speed moves the bot backward
				// along its heading.
				LUtils.projectWithCache(pos, heading, vel, pos);

				// Leaving the field makes the whole prediction unusable.
				if (!LConstants.field.contains(pos)) {
					pos = null;
					break;
				}

				if (isPaint) {
					if (polygon == null) {
						polygon = new Polygon();
					}
					polygon.addPoint((int) pos.x, (int) pos.y);

					// Only the neighbor with order 0 keeps its points for the animated path in
					// onPaint; drawPoints is created on its first point, so it is never empty when
					// non-null.
					if (order == 0) {
						if (drawPoints == null) {
							drawPoints = new ArrayList<Point2D.Double>();
						}
						drawPoints.add(new Point2D.Double(pos.x, pos.y));
					}
				}

				dist = Point2D.Double.distanceSq(pos.x, pos.y, _myPos.x, _myPos.y);
			} else {
				pos = null;
			}
		} while (next != null && distanceTraveled * distanceTraveled < dist && tick < 1000 && pos != null);

		if (isPaint) {
			drawPathPolygons.add(polygon);

			if (order == 0) {
				bestDraws.add(drawPoints);
				bestDrawTimes.add(time);
			}
		}

		// the recorded path must continue past the predicted position
		if (next == null || next.next == null) {
			return null;
		}

		return pos;
	}

	/**
	 * Joins putPatSize snapshots taken tick back links apart into one array. Example: putPatSize 2
	 * and tick 3 read data and data.back.back.back, giving 32 values. The walk dereferences back
	 * putPatSize*tick−1 times, which the chain check in execute covers.
	 */
	public double[] patternDataPoint(PIFData data, int putPatSize, int tick) {
		int dataSize = patDuelWeights.length;
		double[] patternDataPoint = new double[dataSize * putPatSize];

		PIFData currentData = data;
		int count = 0;
		for (int i = 0; i < putPatSize * tick; i++) {
			if (i % tick == 0) {
				double[] point = patDataPoint(currentData);
				System.arraycopy(point, 0, patternDataPoint, count * dataSize, point.length);

				count++;
			}

			currentData = currentData.back;
		}

		return patternDataPoint;
	}

	/**
	 * Entries line up index for index with the array returned by patDataPoint; the static block
	 * repeats them PATTERN_LENGTH times into duelPatternWeights.
	 */
	private static final double[] patDuelWeights = {
			3.0, // bullet flight time
			0, // enemy velocity
			7, // lateral velocity
			7, // last lateral velocity
			0, // adv velocity
			0, // accel
			1, // dist16
			1, // dist30
			1, // dist60
			1, // dist120
			2, // direction change time
			0, // head change
			3, // mea1
			3, // mea2
			0.01, // shot count
			3 // velocity sign
	};

	/**
	 * Returns a data point to be used for the nearest neighbor search in duels.
	 */
	public double[] patDataPoint(PIFData data) {
		// Most features are scaled to about 0..1. Speeds in −8..8 map through (v+8)/16, so a
		// lateral velocity of −4 gives 0.25. dist16/128 uses 16 ticks at the top speed of 8, and
		// 30, 60 and 120 ticks scale the same way. The meas are divided by the unrestricted escape
		// angle.
		double distance = data.enState.distance(data.myState.x, data.myState.y);

		// bullet-flight-time
		double bft = distance / Rules.getBulletSpeed(data.power);

		// lateral velocity
		double latVel = Bot.lateralVelocity(data.myState, data.enState);

		// enemy adv toward us velocity
		double advVel = Bot.advancingVelocity(data.myState, data.enState);

		// enemy heading change (heading accel)
		double headingChange = (Utils.normalRelativeAngle(data.enState.heading - data.lastEnState.heading) + Rules.MAX_TURN_RATE_RADIANS) / (Rules.MAX_TURN_RATE_RADIANS * 2);

		// previous tick enemy lat velocity
		double lastLatVel = Bot.lateralVelocity(data.lastMyState, data.lastEnState);

		// enemy lat vel - acceleration
		double accel = LUtils.accel(Math.abs(latVel), Math.abs(lastLatVel));

		return new double[]{
				bft / 91,
				(data.enState.velocity + 8.0) / 16.0,
				(latVel + 8.0) / 16.0,
				(lastLatVel + 8.0) / 16.0,
				(advVel + 8.0) / 16.0,
				(accel + 2.0) / 3.0,
				data.dist16 / 128,
				data.dist30 / 240,
				data.dist60 / 480,
				data.dist120 / 960,
				LUtils.limit(0, data.dirChangeTime / 30.0, 1.0),
				headingChange,
				data.meas[0] / data.mea,
				data.meas[1] / data.mea,
				data.shotsFired / 20000000.0,
				(LUtils.sign(data.enState.velocity) + 1.0) / 2.0
		};
	}

	/**
	 * Return data point
	 */
	public double[] dataPoint(PIFData data) {
		// Nine features that line up with duelWeights in count and order.
		double distance = data.enState.distance(data.myState.x, data.myState.y);

		// lateral velocity
		double latVel = Bot.lateralVelocity(data.myState, data.enState);

		// enemy adv toward us velocity
		double advVel = Bot.advancingVelocity(data.myState, data.enState);

		// previous tick enemy lat velocity
		double lastLatVel = Bot.lateralVelocity(data.lastMyState, data.lastEnState);

		// enemy lat vel - acceleration
		double accel = LUtils.accel(Math.abs(latVel), Math.abs(lastLatVel));

		return new double[]{
				distance / 1300,
				(latVel + 8.0) / 16.0,
				(advVel + 8.0) / 16.0,
				(accel + 2) / 3.0,
				data.dist16 / 128,
				data.dist30 / 240,
				LUtils.limit(0, data.dirChangeTime / 30.0, 1.0),
				data.meas[0] / data.mea,
				data.meas[1] / data.mea
		};
	}

	/**
	 * Weights of the melee data point dimensions.
	 */
	public static final double[] meleeWeight = new double[27];

	/**
	 * Builds 19 scalar features plus LASER_BIN laser distances, 27 values in all, matching
	 * meleeWeight's length. nearState must be set, which execute does only for melee entries.
	 */
	public double[] meleeDataPoint(PIFData data) {
		double distance = data.enState.distance(data.myState.x, data.myState.y);
		// enemy acceleration
		double accel = LUtils.accel(Math.abs(data.enState.velocity), Math.abs(data.lastEnState.velocity));

		double nearDistance = data.nearState.distance(data.enState.x, data.enState.y);
		// lateral velocity relative to the nearest bot
		double nearLatVel = Bot.lateralVelocity(data.enState, data.nearState);
		// advancing velocity relative to the nearest bot
		double nearAdvVel = Bot.advancingVelocity(data.enState, data.nearState);

		double[] dataPoint = new double[meleeWeight.length];
		dataPoint[0] = distance / 1300;
		dataPoint[1] = (data.enState.velocity + 8.0) / 16.0;
		dataPoint[2] = (data.lastEnState.velocity + 8.0) / 16.0;
		dataPoint[3] = (accel + 2) / 3.0;
		dataPoint[4] = data.dist8 / 64;
		dataPoint[5] = data.dist16 / 128;
		dataPoint[6] = data.dist30 / 240;
		dataPoint[7] = data.dist120 / 960;
		dataPoint[8] = LUtils.limit(0, data.velDirChangeTime / 30.0, 1.0);
		// directToWallDistance can return up to 2, and values are capped at 1 here.
		dataPoint[9] = Math.min(1, directToWallDistance(data.enState.x, data.enState.y, distance, data.enState.heading, data.power));
		dataPoint[10] = nearDistance / 1300.0;
		dataPoint[11] = (nearLatVel + 8.0) / 16.0;
		dataPoint[12] = (nearAdvVel + 8.0) / 16.0;
		dataPoint[13] = data.meas[0] / data.mea;
		dataPoint[14] = data.meas[1] / data.mea;
		dataPoint[15] = data.wallDist / 500.0;
		dataPoint[16] = (data.advWallDist + 8) / 16.0;
		dataPoint[17] = data.cornerDist / 500.0;
		dataPoint[18] = (LUtils.sign(data.enState.velocity) + 1.0) / 2.0;

		// The lasers read bots' current positions from Radar, not their positions at data's record
		// time.
		double[] laser = laserInfo(data.enState);
		System.arraycopy(laser, 0, dataPoint, 19, LASER_BIN);

		return dataPoint;
	}

	static {
		// Runs once at class load, so duelPatternWeights is sized from the value PATTERN_LENGTH
		// has then.
		double[] patternWeights = new double[patDuelWeights.length * PATTERN_LENGTH];
		for (int i = 0; i < PATTERN_LENGTH; i++) {
			for (int j = 0; j < patDuelWeights.length; j++) {
				patternWeights[i * patDuelWeights.length + j] = patDuelWeights[j];
			}
		}

		duelPatternWeights = patternWeights;

		// Zero-weighted dimensions 0–3, 7 and 9 are still computed by meleeDataPoint.
		meleeWeight[0] = 0.0;
		meleeWeight[1] = 0.0;
		meleeWeight[2] = 0.0;
		meleeWeight[3] = 0.0;
		meleeWeight[4] = 2.0;
		meleeWeight[5] = 2.0;
		meleeWeight[6] = 2.0;
		meleeWeight[7] = 0.0;
		meleeWeight[8] = 2.5;
		meleeWeight[9] = 0.0;
		meleeWeight[10] = 4.0;
		meleeWeight[11] = 5.0;
		meleeWeight[12] = 3.0;
		meleeWeight[13] = 1.0;
		meleeWeight[14] = 1.0;
		meleeWeight[15] = 5.0;
		meleeWeight[16] = 5.0;
		meleeWeight[17] = 2.25;
		meleeWeight[18] = 10.0;
		// laser dimensions
		for (int i = 19; i < meleeWeight.length; i++) {
			meleeWeight[i] = 0.5;
		}
	}

	public static final double[] duelPatternWeights;

	/**
	 * Weights of the duel data point dimensions.
	 */
	public static final double[] duelWeights = {
			1.0, // distance
			8.0, // lateral velocity
			2.0, // advancing velocity
			4.0, // accel
			3.0, // dist16
			3.0, // dist30
			3.0, // direction change time
			3.0, // mea1
			3.0 // mea2
	};

	/**
	 * Rays are spaced 360/LASER_BIN degrees apart, which is 45° with 8.
	 */
	public static final int LASER_BIN = 8;

	/**
	 * Scratch points reused on every laserInfo call.
	 */
	Point2D.Double posCache1 = new Point2D.Double();
	Point2D.Double posCache2 = new Point2D.Double();
	/**
	 * Longest distance a ray can report.
	 */
	double laserLength = 350;

	/**
	 * Casts LASER_BIN rays around the bot's heading and measures, for each, the distance to the wall
	 * or to a closer bot in that direction.
	 *
	 * @param bot bot whose position and heading is used as the source of the lasers
	 *
	 * @return the distance for each ray
	 */
	public double[] laserInfo(BotState bot) {
		// Each ray is projected laserLength units and its end clamped inside the field by the bot
		// half-size, and the distance to that point is recorded. Example: a bot at x=100 facing
		// west has its end clamped to x=h, giving 100−h. Closer bots then overwrite their bin.
		double[] info = new double[LASER_BIN];
		posCache1.setLocation(bot.x, bot.y);

		for (int i = 0; i < LASER_BIN; i++) {
			double angle = bot.heading + Math.toRadians(i * (360.0 / LASER_BIN));

			LUtils.projectWithCache(posCache1, angle, laserLength, posCache2);

			posCache2.x = LUtils.limit(Surfing.BOT_HALFSIZE, posCache2.x, LConstants.fieldWidth - Surfing.BOT_HALFSIZE);
			posCache2.y = LUtils.limit(Surfing.BOT_HALFSIZE, posCache2.y, LConstants.fieldHeight - Surfing.BOT_HALFSIZE);
			info[i] = posCache1.distance(posCache2);
		}

		for (Bot other : Radar.aliveEnemyList) {
			// The source bot itself is matched by name and skipped.
			if (other.name.equals(bot.name) || !other.isAlive || other.currentState == null) continue;

			double absAngle = LUtils.absoluteBearing(posCache1.x, posCache1.y, other.currentState.x, other.currentState.y);
			double offset = Utils.normalAbsoluteAngle(absAngle - bot.heading);
			// The bin of the ray nearest the bearing: an offset of 0 gives bin 0, the ray along
			// the heading, and an offset of 350 degrees wraps round to it.
			int index = (int) Math.round(offset / Math.toRadians(360.0 / LASER_BIN)) % LASER_BIN;

			double dist = posCache1.distance(other.currentState.x, other.currentState.y);
			if (dist < info[index]) info[index] = dist;
		}

		// Our own robot also occupies a bin, using the same nearest-ray rule as enemies.
		double absAngle = LUtils.absoluteBearing(posCache1.x, posCache1.y, Radar.myState.x, Radar.myState.y);
		double offset = Utils.normalAbsoluteAngle(absAngle - bot.heading);
		int index = (int) Math.round(offset / Math.toRadians(360.0 / LASER_BIN)) % LASER_BIN;

		double dist = posCache1.distance(Radar.myState.x, Radar.myState.y);
		if (dist < info[index]) info[index] = dist;

		return info;
	}

	Color whiteRed = new Color(255, 180, 180);
	Color whiteBlue = new Color(180, 180, 255);
	PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();
	public static boolean drawMEA = false;

	/**
	 * Predicts the enemy's wall-smoothed maximum escape angles in both orbit directions.
	 *
	 * @param power bullet power
	 * @param en    enemy
	 * @param myX   our x coordinate
	 * @param myY   our y coordinate
	 * @param g     graphics to draw MEAs
	 *
	 * @return the absolute escape angles for both directions
	 */
	public double[] getMea(double power, BotState en, double myX, double myY, long time, int direction, Graphics2D g) {
		// Simulates the enemy driving at full speed perpendicular to the line to (myX, myY),
		// wall-smoothed, once in each orbit direction. It stops when the bullet would have reached
		// it or after the whole-tick bullet flight time. It returns how far each end position
		// lies, in absolute angle, from the current bearing.
		MovementPredictor.PredictionStatus status = new MovementPredictor.PredictionStatus(
				en.x,
				en.y,
				en.heading,
				en.velocity,
				time
		);

		double absBearing = LUtils.absoluteBearing(myX, myY, en.x, en.y);

		double distance = Point2D.Double.distance(myX, myY, en.x, en.y);
		double bft = distance / Rules.getBulletSpeed(power);

		int count = (int) bft;

		// Each direction starts from its own clone of the same start status.
		MovementPredictor.PredictionStatus dir1 = (MovementPredictor.PredictionStatus) status.clone();
		double distTravel1 = 0;
		for (int i = 0; i < count; i++) {
			distTravel1 += Rules.getBulletSpeed(power);

			double dist1 = Point2D.Double.distance(myX, myY, dir1.x, dir1.y);
			// Ends once the bullet's travel reaches the simulated distance.
			if (!(dist1 - distTravel1 > 0)) break;

			double angle = LUtils.absoluteBearing(dir1.x, dir1.y, myX, myY) + (Math.PI / 2) * direction;

			trig.sin = Math.sin(angle);
			trig.cos = Math.cos(angle);
			angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir1.x, dir1.y, -1 * direction);

			dir1 = MovementPredictor.predict(dir1, angle, Rules.MAX_VELOCITY);

			if (g != null && drawMEA) {
				g.setColor(whiteRed);
				g.drawOval((int) dir1.x - 1, (int) dir1.y - 1, 2, 2);
			}
		}

		double distTravel2 = 0;
		MovementPredictor.PredictionStatus dir2 = (MovementPredictor.PredictionStatus) status.clone();
		for (int i = 0; i < count; i++) {
			distTravel2 += Rules.getBulletSpeed(power);

			double dist2 = Point2D.Double.distance(myX, myY, dir2.x, dir2.y);
			if (!(dist2 - distTravel2 > 0)) break;

			double angle = LUtils.absoluteBearing(dir2.x, dir2.y, myX, myY) - (Math.PI / 2) * direction;

			trig.sin = Math.sin(angle);
			trig.cos = Math.cos(angle);
			// The smoothing direction argument is the opposite sign of the one used in the first
			// loop, matching the opposite orbit.
			angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir2.x, dir2.y, direction);

			dir2 = MovementPredictor.predict(dir2, angle, Rules.MAX_VELOCITY);

			if (g != null && drawMEA) {
				g.setColor(whiteRed);
				g.drawOval((int) dir2.x - 1, (int) dir2.y - 1, 2, 2);
			}
		}

		// The results are relative to the bearing at the start, so wall-blocked directions yield
		// smaller angles.
		double mea1 = Utils.normalRelativeAngle(LUtils.absoluteBearing(myX, myY, dir1.x, dir1.y) - absBearing);
		double mea2 = Utils.normalRelativeAngle(LUtils.absoluteBearing(myX, myY, dir2.x, dir2.y) - absBearing);

		return new double[]{
				Math.abs(mea1),
				Math.abs(mea2)
		};
	}

	/**
	 * Ticks until the bot, moving straight along its heading at full speed, leaves the field,
	 * relative to the bullet flight time; 2 if it stays inside for twice that time.
	 */
	public double directToWallDistance(double posx, double posy, double distance, double heading, double bulletPower) {
		// Steps 8 units per tick along the heading for up to twice the bullet flight ticks.
		// Example: 20 bullet ticks with the first outside point at step 10 gives 0.5. A start
		// point already outside gives 0, and 0 bullet ticks gives 2.
		int bulletTicks = LUtils.bulletTicksFromPower(distance, bulletPower);
		double wallDistance = 2.0;

		double sinHeading = Math.sin(heading);
		double cosHeading = Math.cos(heading);
		for (int x = 0; x < 2 * bulletTicks; x++) {
			if (!LConstants.field.contains(posx + sinHeading * 8.0 * x, posy + cosHeading * 8.0 * x)) {
				wallDistance = (double) x / bulletTicks;
				break;
			}
		}

		return wallDistance;
	}

	@Override
	public void onRoundEnded(RoundEndedEvent e) {
	}

	@Override
	public Color getColor() {
		return Color.magenta;
	}

	@Override
	public String getLabel() {
		return "PIF";
	}

	BasicStroke pathSt = new BasicStroke(2f);

	@Override
	public void onPaint(Graphics2D g) {
		// Makes the next execute set isPaint, so getAngle and simPos fill the drawing lists.
		lastPaint = true;
		g.setColor(new Color(0.75f, 0f, 0f, 0.375f));
		int size = 1;

		Stroke cache = g.getStroke();
		g.setStroke(pathSt);

		for (Polygon polygon : drawPathPolygons) {
			if (polygon != null) g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
		}

		g.setStroke(cache);

		Color red = new Color(1f, 0f, 0f, 0.175f);
		size = 18;
		// A 36-pixel square marks each predicted position. It is labelled with the shot count in
		// duels and with the KNN distance cut to three decimals, for example 0.12345 becomes
		// 0.123.
		for (int i = 0; i < drawPosX.size(); i++) {
			double x = drawPosX.get(i);
			double y = drawPosY.get(i);
			int shotFired = drawPathFire.get(i);
			double dist = drawPathDistance.get(i);
			g.setColor(red);
			g.fillRect((int) x - size, (int) y - size, size * 2, size * 2);
			g.setColor(Color.white);
			if (_others <= 1) {
				g.drawString("" + shotFired, (int) x - 16, (int) y - 12);
			}
			g.drawString(String.valueOf((int) (dist * 1000) / 1000.0), (int) x - 16, (int) y + 4);
		}

		long time = _robot.getTime();
		size = 2;
		int endS = 4;

		// Ticks since recording select the point to show, so up to seven yellow points step
		// forward along the path each tick. The last point is boxed, and the path is dropped once
		// the tick count passes its length; the index is then decremented so the next path is not
		// skipped.
		for (int j = 0; j < bestDraws.size(); j++) {
			ArrayList<Point2D.Double> points = bestDraws.get(j);
			if (points == null) continue;

			long then = bestDrawTimes.get(j);
			long index = time - then;

			g.setColor(Color.yellow);
			for (int i = (int) LUtils.limit(0.0, index, points.size()); i < (int) LUtils.limit(0.0, index + 7, points.size()); i++) {
				Point2D.Double point = points.get(i);
				g.drawOval((int) point.x - size, (int) point.y - size, size * 2, size * 2);
			}

			g.setColor(Color.yellow);
			Point2D.Double point = points.get(points.size() - 1);
			g.drawRect((int) point.x - endS, (int) point.y - endS, endS * 2, endS * 2);

			if (index >= points.size()) {
				bestDraws.remove(j);
				bestDrawTimes.remove(j);
				j--;
			}
		}
	}
}
