/*
 * Wave-surfing movement for a Robocode team robot. Each tick, onTick reads every enemy's energy
 * drop to spot shots and turns each shot into a SurfWave. It can also create synthetic ram or
 * gun-heat waves. updateWaves then retires waves that have passed and logs their guess factors
 * into the source bot's KNN models. doSurfing picks the lowest-risk move: it runs the recursive
 * simulate over candidate orbit angles (duel) or destination points (melee). In simulate, wave
 * danger comes from getDangerScore, and in melee proximity danger comes from getBotRisk; both are
 * rescaled by medians gathered on the previous tick. The wave list, the last chosen destinations
 * and the Graphics2D handle set by onPaint are shared state, so onTick must run before any surfing
 * or drawing that depends on them.
 */
package catcat20.core.move;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.gun.LambdaGun;
import catcat20.core.move.formula.SurfKNNModel;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.MovementPredictor;
import catcat20.core.utils.OptimalPointPlacer;
import catcat20.core.utils.PreciseWallSmooth;
import catcat20.core.utils.ShadowBullet;
import catcat20.core.utils.knn.GFData;
import catcat20.core.utils.knn.KNNData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ReflectionAccessFilter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.MessageEvent;
import robocode.RobocodeFileOutputStream;
import robocode.Rules;
import robocode.SkippedTurnEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * Owns the wave list and all movement state for one robot; a single instance is driven through
 * init, then onTick every turn, plus the event hooks below.
 */
public class Surfing {
    /**
     * When set, simulate and doSurfing replace any target speed above 1 with the 20-tick go/stop
     * cycle from getRabbitVelocity.
     */
    public static boolean RABBIT_MODE = false;
    /**
     * TRON_MODE and DIA_MODE force melee-style destination search and use absolute candidate
     * angles (multiples of 360/FIRST_DIRECTIONS, DIA_MODE shifted by 45 degrees) instead of
     * OptimalPointPlacer points.
     */
    public static boolean TRON_MODE = false;
    public static boolean DIA_MODE = false;
    /**
     * When set, the speed cap drops to 3 whenever a single-tick turn exceeds pi/8 in simulation or
     * the remaining turn exceeds 22.5 degrees on the real robot.
     */
    public static boolean CURVE_DECEL = false;

    /**
     * ZIGZAG adds the ±7.5 degree getZigZag offset once speed exceeds 4.
     */
    public static boolean ZIGZAG = false;
    /**
     * Adds a random offset of up to 10*pi to candidate angles, but only in the heading-relative
     * branch of the direction loops.
     */
    public static boolean PATH_RANDOM_SEARCH =  false;

    /**
     * When set, neighbours come only from the flattener models, and every passed duel wave
     * refreshes the neighbour lists of all waves.
     */
    public static boolean FLATTENER_ONLY_MODE = false;

    public static final double FLATTENER_WEIGHT = 0.5;



    /**
     * Used for movement only when no surfable wave exists and at most one opponent remains.
     */
    public NonWaveMove nonWaveMove;

    // surf
    public static int FIRST_DIRECTIONS = 16;
    /**
     * Number of evenly spaced candidate directions at the second level of the DIA/TRON melee
     * search inside simulate.
     */
    public static int SECOND_DIRECTIONS = 6;

    /**
     * Distance to every candidate destination at both search levels; doSurfing and simulate's
     * melee branch both read it.
     */
    public static double FIRST_LENGTH = 160;
    public static double SECOND_LENGTH = 100;

    /**
     * Wave depths: doSurfing caps the number of surfed waves by these values and passes count
     * minus one as simulate's recursion depth, so melee never branches and duel branches twice.
     */
    public static int MELEE_DEPTH = 1;
    public static int DUEL_DEPTH = 3;
    /**
     * The previous destination's simulated risk is multiplied by this factor before comparison; 1
     * gives the kept destination no advantage, and values below 1 would favour keeping it.
     */
    public static double CURRENT_BESTDEST_BONUS = 1;
    /**
     * Added and then multiplied once per simulated tick outside safeField when the path began
     * inside it, so leaving the safe area dominates every other risk term.
     */
    public static int OUTSIDE_PENALTY = 100000;
    public static int OUTSIDE_PENALTY_MUL = 10;
    /**
     * DESIRED_DISTANCE is the distance at which attackAngle returns zero; MAX_ATTACK_ANGLE clamps
     * its result in radians.
     */
    private static double DESIRED_DISTANCE = 650;
    private static double MAX_ATTACK_ANGLE = 1.413716694115407;
    /**
     * Probe length in wallSmoothing; MELEE_STICK is the probe length in meleeWallSmoothing and the
     * radius of the ghost circles drawn around the robot.
     */
    public static int WALL_STICK = 150;
    public static int MELEE_STICK = 110;
    // others
    public boolean PATH_DRAW_MODE = false;
    public boolean drawListener = false;

    /**
     * Set in doSurfing whenever more than one opponent remains: switch the search to destinations,
     * the branch rule to time/hit based, and add bot-proximity risk.
     */
    public boolean MELEE_BRANCH_MODE = false;
    public boolean MELEE_SURF_MODE = false;
    public boolean MELEE_BOTDANGER_MODE = false;
    /**
     * Current recursion cap chosen in doSurfing; WAVE_SAMPLE is how many nearest waves melee
     * surfing considers for danger.
     */
    public static int MAX_SURF;
    public static int WAVE_SAMPLE = 8;

    /**
     * Corner-stick candidates lie CORNER_STICK_MARGIN off one wall and CORNER_STICK_DIST along it
     * from the current corner.
     */
    public static boolean CORNER_STICK = false;
    public static double CORNER_STICK_MARGIN = 20;
    public static double CORNER_STICK_DIST = 140;
    /**
     * Damage taken, split by duel or melee, tallied in onHitByBullet and printed by endTask.
     */
    public double duelHitLost = 0;
    public double meleeHitLost = 0;
    public TeamRobot _robot;

    /**
     * Predicted position one tick ahead, reset each onTick and projected along the chosen heading
     * at the end of doSurfing.
     */
    public static Point2D.Double nextMyPos = new Point2D.Double();
    /**
     * Live enemy waves, static and shared; init recreates it, so init must run before onTick.
     */
    public static ArrayList<SurfWave> _waves;
    /**
     * Snapshot of the robot taken at the start of every onTick so that all later steps see
     * consistent values.
     */
    Point2D.Double _myPos = new Point2D.Double();
    long _time;
    int _others;
    double _energy;

    public static final int BACK_STATE_LOG = 1;

    /**
     * True while onTick runs; onSkippedTurn prints it to tell whether a skipped turn hit
     * mid-computation.
     */
    public boolean isProcessing = false;

    // debug
    public int riskCalled, loops, nodes, dangerCalled;
    public long dangerTime;
    public int cutNodes;
    public int botRiskLoops;
    /**
     * Sums and counts of wave and bot risk gathered during simulation; onTick turns them into
     * averages for the previous tick and then zeroes them.
     */
    public double sumWaveRisk = 1, waveRiskCount = 1, waveRiskAve = 1;
    public double sumBotRisk = 1, botRiskCount = 1, botRiskAve = 1;
    /**
     * Raw dangers recorded during this tick's simulations; onTick turns them into next tick's
     * medianPos and medianWave scales and then clears them.
     */
    public ArrayList<Double> medianPosDangers = new ArrayList<Double>(100);
    public ArrayList<Double> medianWaveDangers = new ArrayList<Double>(200);
    public double medianPos = 1;
    public double medianWave = 1;
    /**
     * Stores the robot and builds the non-wave movement helper that onTick falls back to.
     */
    public Surfing(TeamRobot robot) {
        _robot = robot;
        nonWaveMove = new NonWaveMove(robot);
    }

    /**
     * Resets per-round state; the NaN destinations make doSurfing seed the last destination from
     * the current position on its first call.
     */
    public void init() {
        _waves = new ArrayList<SurfWave>();
        duelHitLost = 0;
        meleeHitLost = 0;
        lastDestX = Double.NaN;
        lastDestY = Double.NaN;



    }

    /**
     * True when no waves exist in melee; it lets onTick create ram-style waves from every enemy
     * until a real shot is seen. In duel it is forced false each tick.
     */
    public boolean fallback_move = true;

    /**
     * Per-turn driver. The order matters: snapshot state, rebuild the danger scales, detect new
     * shots, retire old waves, then surf or fall back to nonWaveMove.
     */
    public void onTick() {

        PATH_DRAW_MODE = drawListener;
        // Defaults the tracked enemy to the field centre; it is replaced below by the nearest bot
        // (melee) or the duel opponent.
        duelEnPos = new Point2D.Double(LConstants.fieldCenter.x, LConstants.fieldCenter.y);
        nextMyPos = new Point2D.Double(_robot.getX(), _robot.getY());
        _myPos = new Point2D.Double(_robot.getX(), _robot.getY());
        _time = _robot.getTime();
        _others = _robot.getOthers();
        _energy = _robot.getEnergy();

        isProcessing = true;

        // debug
        loops = 0;
        botRiskLoops = 0;
        nodes = 0;
        riskCalled = 0;
        cutNodes = 0;
        dangerCalled = 0;
        dangerTime = 0;

        // Averages from the previous tick, with 1e-5 added so that zero samples give 1 instead of
        // a division by zero.
        waveRiskAve = (sumWaveRisk + 1E-5) / (waveRiskCount + 1E-5);
        botRiskAve = (sumBotRisk + 1E-5) / (botRiskCount + 1E-5);

        sumWaveRisk = 0;
        sumBotRisk = 0;
        waveRiskCount = 0;
        botRiskCount = 0;

        // Bot-risk scale: the inverse median of last tick's raw bot risks, times 50, times min(20,
        // 5*others), times the clamped wave/position sample ratio. Example: median 0.002 gives
        // 500. With 3 opponents (factor 15) and 400 wave versus 100 position samples (ratio about
        // 4), medianPos is about 500*50*15*4 = 1.5e6.
        double tempMediPos = 1;
        if (!medianPosDangers.isEmpty()) { tempMediPos = getMedianNormalizeScale(medianPosDangers) + 1E-4; }
        tempMediPos *= 50 * LUtils.limit(1,  _others * 2 +  _others * 3 , 20) * LUtils.limit(1D, (double) medianWaveDangers.size() / (medianPosDangers.size() + 0.1D), 1000D);
        // In a duel the bot-risk term is zeroed entirely, so only waves drive movement.
        if (_others <= 1) { tempMediPos = 0; }
        medianPos = tempMediPos;

        // Wave scale: 1/median times (5*others+25)*1000, so a wave danger equal to last tick's
        // median scores (5*others+25)*1000. For a duel that is 30000.
        double tempMediWave = 1;
        if (!medianWaveDangers.isEmpty()) { tempMediWave = getMedianNormalizeScale(medianWaveDangers) + 1E-4; }
        tempMediWave *= _others * 2 + _others * 3 + 25;
        tempMediWave *= 1000;
        medianWave = tempMediWave;

        // Cleared after use so this tick's simulations collect fresh samples; the scales therefore
        // always lag one tick.
        medianPosDangers.clear();
        medianWaveDangers.clear();

        setCorner(_myPos.x, _myPos.y,  currentCorner);
        currentCornerDist = _myPos.distance(currentCorner);

        // fallback_move is only ever set true here, when no waves exist; the shot-detection branch
        // clears it once a real shot is seen.
        if (_waves.isEmpty()) { fallback_move = true; }
        if (_others <= 1) { fallback_move = false; }

        // In melee, the tracked enemy used for push and proximity checks is the nearest live bot.
        if (_others > 1 && Radar.nearestBot != null && Radar.nearestBot.isAlive && Radar.nearestBot.currentState != null) {
            duelEnPos.setLocation(Radar.nearestBot.currentState.x, Radar.nearestBot.currentState.y);
        }

        // Each enemy is handled only once it has at least two states and a shot-data entry for its
        // current nearest target.
        for (Bot bot : Radar.aliveEnemyList) {

            if (bot.isAlive && bot.states.size() > 1 && bot.shotDataMaps.size() > 1 && bot.shotDataMaps.get(1).containsKey(bot.nearestBotName)) {

                // In a duel, the opponent's pose seeds the push model that simulate uses when the
                // paths come within 100 px.
                if (_others <= 1) { duelEnPos.setLocation(bot.currentState.x, bot.currentState.y); duelEnHeading = bot.currentState.heading; duelEnVelocity = bot.currentState.velocity; }

                double dist = _myPos.distance(bot.currentState.x, bot.currentState.y);
                // Ram waves are only considered in a duel, after tick 30, against an opponent that
                // is not disabled and is within 250 px.
                boolean isRam = dist <= 250;
                if (_others > 1) { isRam = false; } else {if (_time <= 30 || bot.currentState.energy < 0.1) { isRam = false; }}
                // A duel opponent only counts as firing when its estimated gun heat is within two
                // cooling ticks of zero; in melee every drop counts.
                boolean canFire = false;
                if (_others <= 1 && bot.gunHeat <= LConstants.GUN_COOLING_RATE * 2) { canFire = true; }
                if (_others > 1) { canFire = true; }
                // A duel opponent whose estimated gun heat is below zero while it still has energy
                // gets a synthetic wave each tick as a guard against unseen shots.
                boolean gunHeatWave = bot.gunHeat < 0 && _others <= 1 && _time > 30 && bot.currentState.energy > 1;
                double energyDrop = bot.states.get(1).energy - bot.currentState.energy;
                // The accepted drop range covers legal bullet powers 0.1 to 3 with a small margin
                // on both ends.
                if (energyDrop > 0.01 && energyDrop < 3.01 && canFire) {
                    fallback_move = false;
                    bot.waveFiredCount ++;
                    bot.firedPowerSum += energyDrop;
                    // Gun heat is restarted from Rules.getGunHeat of the detected power (1.4 for
                    // power 2) minus the cooling already elapsed. A duel assumes two ticks; melee
                    // counts the ticks since gunHeatTime inclusive. The result is clamped to 0..3.
                    if (_others <= 1) { bot.youShotsFiredDuel ++; bot.gunHeat = LUtils.limit(0, Rules.getGunHeat(energyDrop) - LConstants.GUN_COOLING_RATE * 2D, 3); }
                    else { bot.gunHeat = LUtils.limit(0, Rules.getGunHeat(energyDrop) - LConstants.GUN_COOLING_RATE * (_time - bot.gunHeatTime + 1), 3); }
                    // prediction
                    {
                        // Records the situation-to-power pair so that later ticks can predict this
                        // bot's next bullet power.
                        bot.bulletPowerPredictor.addPoint(bot.bulletPowerDataPoint(bot.currentState.energy, bot.nearestBotEnergy, bot.nearestBotDist, _others), energyDrop);

                        // The fire tick is estimated as the midpoint between now and the last
                        // scan, minus 2. Example: _time 100 and lastScanTime 98 give fireTime 97,
                        // ago 3 and the state at index 2.
                        long fireTime = (long) (((_time + bot.lastScanTime) / 2D) - 2);
                        int ago = (int) (_time - fireTime);

                        BotState fireBotState = bot.states.get(ago - 1);

                        SurfWave w = new SurfWave(fireBotState.x, fireBotState.y, bot.name, energyDrop, fireTime);
                        w.nearestBotFromSource = bot.nearestBotName;
                        w.myPos = (Point2D.Double) _myPos.clone();
                        w.isMyWave = bot.nearestBotName.equals(Radar.myName);
                        // In melee only waves aimed at this robot branch the search; in a duel
                        // every wave does.
                        if (_others > 1) {
                            w.doBranchWave = false;
                            if (w.isMyWave) {
                                w.doBranchWave = true;
                            }
                        } else { w.doBranchWave = true; }
                        w.isMeleeWave = _others > 1;

                        _waves.add(w);
                    }

                } else {
                    // No real shot was seen, but a synthetic wave is still wanted (fallback, ram
                    // range or gun-heat guard).
                    if (fallback_move || isRam || gunHeatWave) {
                        // The synthetic wave starts from the enemy's previous state and uses the
                        // power that LUtils derives from full velocity.
                        BotState botState = bot.states.get(1);
                        BotState youState = null;
                        if (bot.nearestBotName.equals(Radar.myName)) {
                            youState = Radar.myStates.get(1);
                        } else {

                                youState = Radar.getBot(bot.nearestBotName).states.get(1);

                        }
                        // fired from botState, one tick before the gun heat was last brought up to date
                        long fireTime =  bot.gunHeatTime - 1;
                        if (gunHeatWave) { fireTime =  _time - 1; }
                        double ramPower = LUtils.bulletPowerFromVelocity(Rules.MAX_VELOCITY);
                        SurfWave w = new SurfWave(botState.x, botState.y, bot.name, ramPower, fireTime);
                        w.nearestBotFromSource = bot.nearestBotName;
                        w.myPos = (Point2D.Double) _myPos.clone();
                        w.isMeleeWave = _others > 1;
                        if (bot.nearestBotName.equals(Radar.myName)) { w.isMyWave = true; } else { w.isMyWave = false; }
                        if (_others > 1) { w.doBranchWave = false; } else { w.doBranchWave = true; }
                        // Ram waves bypass the KNN danger (see getDangerScore) and are dropped by
                        // updateWaves within a tick or two.
                        w.isRamWave = true;

                        _waves.add(w);

                    }
                }

                // Predicts this bot's next power from its current energy, our energy and distance,
                // using the single nearest stored case. With no stored case it uses the mean of
                // fired powers, clamped to 0.1..3.
                ArrayList<KNNData<Double>> power = bot.bulletPowerPredictor.getNearestNeighborsList(bot.bulletPowerDataPoint(bot.currentState.energy, _energy, _myPos.distance(bot.currentState.x, bot.currentState.y), _others) ,1);
                if (power != null && !power.isEmpty()) { bot.predictedPowerCache = LUtils.limit(0.1, power.get(0).data, 3); } else { bot.predictedPowerCache = LUtils.limit(0.1, bot.firedPowerSum / bot.waveFiredCount, 3); }

                if (PATH_DRAW_MODE) {
                    g.setColor(Color.white); g.drawString("p: " +  bot.predictedPowerCache, (int) bot.currentState.x - 50, (int) bot.currentState.y - 61);
                }

                // In a duel the escape-angle trace is run from the opponent's position against our
                // own state; here it only draws the two predicted escape paths, and its result is
                // discarded.
                if (_others <= 1 && power !=  null && !power.isEmpty()) {
                    getMea(power.get(0).data, Radar.myState, bot.currentState.x, bot.currentState.y, 0, _robot.getGraphics(), LUtils.sign(Bot.lateralVelocity(bot.currentState, Radar.myState)));


                }
            }
        }
        // Waves must be updated before surfing so that passed waves are gone and neighbour lists
        // are filled.
        updateWaves();

        // In a duel getClosestSurfableWave returns a wave whenever the list is non-empty, so
        // surfing runs whenever any wave exists; in melee it always runs.
        if (!_waves.isEmpty() && getClosestSurfableWave(_waves, _myPos.x, _myPos.y, _time) != null || _others > 1) {
            try {
                doSurfing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            nonWaveMove.onTick();
        }

        isProcessing = false;
        drawListener = false;
    }
    public static boolean drawMEA = true;
    Color whiteRed = new Color(255, 190, 190);
    Color whiteBlue = new Color(190, 190, 255);
    /**
     * Shared sin/cos holder passed to PreciseWallSmooth; every caller refills it right before each
     * smoothHeading call.
     */
    PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();
    public Point2D.Double duelEnPos;
    public double duelEnHeading;
    public double duelEnVelocity;

    /**
     * Traces the target state orbiting at full speed in both directions, wall-smoothed, until a
     * bullet of the given power would have reached it. Returns the absolute angular offsets of
     * both end points from the initial bearing. Example: distance 500 and power 2 give speed 14
     * and at most 35 steps.
     */
    public double[] getMea(double power, BotState en, double myX, double myY, long time, Graphics2D g, int direction) {

        MovementPredictor.PredictionStatus status = new MovementPredictor.PredictionStatus(en.x, en.y, en.heading, en.velocity, time);

        double absBearing = LUtils.absoluteBearing(myX, myY, en.x, en.y);
        double distance = Point2D.Double.distance(myX, myY, en.x, en.y);
        double bft = distance / Rules.getBulletSpeed(power);
        int count  = (int) bft;

        // Each direction starts from its own clone so that the two traces do not share state.
        MovementPredictor.PredictionStatus dir1 = (MovementPredictor.PredictionStatus) status.clone();
        double distTravel1 = 0;
        for (int i = 0; i < count; i++) {
            distTravel1 += Rules.getBulletSpeed(power);
            double dist1 = Point2D.Double.distance(myX, myY, dir1.x, dir1.y);
            // A trace stops early once the bullet's travelled distance exceeds the target's
            // current distance from the shooter.
            if (dist1 - distTravel1  > 0) {
                // Heads perpendicular to the line back to the shooter; the direction sign picks
                // the orbit side, and smoothing uses the opposite orientation.
                double angle = LUtils.absoluteBearing(dir1.x, dir1.y, myX, myY) + Math.PI / 2D * direction;
                trig.sin = Math.sin(angle);
                trig.cos = Math.cos(angle);
                angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir1.x, dir1.y, -1 * direction);
                dir1 = MovementPredictor.predict(dir1, angle, Rules.MAX_VELOCITY);
                if (drawMEA) { g.setColor(whiteRed); g.drawOval((int)dir1.x - 1, (int)dir1.y - 1, 2, 2); }
            } else { break; }
        }
        double distTravel2 = 0;
        MovementPredictor.PredictionStatus dir2 = (MovementPredictor.PredictionStatus) status.clone();
        for (int i = 0; i < count; i++) {
            distTravel2 += Rules.getBulletSpeed(power);
            double dist2 = Point2D.Double.distance(myX, myY, dir2.x, dir2.y);
            if (dist2 - distTravel2  > 0) {
                double angle = LUtils.absoluteBearing(dir2.x, dir2.y, myX, myY) - Math.PI / 2D * direction;
                trig.sin = Math.sin(angle);
                trig.cos = Math.cos(angle);
                angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir2.x, dir2.y, 1 * direction);
                dir2 = MovementPredictor.predict(dir2, angle, Rules.MAX_VELOCITY);
                if (drawMEA) { g.setColor(whiteBlue); g.drawOval((int)dir2.x - 1, (int)dir2.y - 1, 2, 2); }
            } else { break; }
        }

        // Angles are normalised to -pi..pi relative to the starting bearing before taking the
        // absolute value.
        double mea1 = Utils.normalRelativeAngle(LUtils.absoluteBearing(myX, myY, dir1.x, dir1.y) - absBearing);
        double mea2 = Utils.normalRelativeAngle(LUtils.absoluteBearing(myX, myY, dir2.x, dir2.y) - absBearing);

        return new double[] { Math.abs(mea1), Math.abs(mea2) };

    }


    /**
     * Set true whenever a surfed wave is ours or the game is a duel; onPaint's copy of the wave
     * selection also sets it.
     */
    boolean isContainingMyWave = false;
    /**
     * Last chosen speed cap and destinations persist across ticks, so that the previous plan
     * competes again as a candidate next turn.
     */
    public static double lastMaxVelocity = Rules.MAX_VELOCITY;
    public static double lastDestX = Double.NaN, lastDestY = Double.NaN;
    public static double lastSecondDestX = Double.NaN, lastSecondDestY = Double.NaN, lastSecondMaxVelocity = Rules.MAX_VELOCITY;
    /**
     * Copy of the second-level destination taken at the start of doSurfing; simulate overwrites
     * lastSecondDestX/Y during the search, so candidates read this copy instead.
     */
    public static double lastSecondDestCacheX = Double.NaN, lastSecondDestCacheY = Double.NaN;
    public static SurfWave currentSurfWave;

    public static final int BOT_HALFSIZE = 18;

    /**
     * GO_TYPE codes are sums: 8 or 16 plus 1 (forward) or 2 (reverse) make simulate re-aim each
     * tick via orbitAngle. 4+1 or 4+2 keep the root angle. HEADING (-1) means steering toward a
     * destination.
     */
    public static final int ORBIT_FORWARD = 1;
    public static final int ORBIT_REVERSE = 2;
    public static final int ORBIT_BACK = 4;
    public static final int ORBIT_SURFDISTANCER = 8;
    public static final int ORBIT_ANTIRAMDISTANCER = 16;
    public static final int HEADING = -1;
    /**
     * Chooses this turn's heading and speed cap. It selects the nearest surfable waves, scores
     * candidate moves with simulate, and drives the robot toward the lowest-risk one.
     */
    public void doSurfing() {
        g = _robot.getGraphics();

        // The last destinations are seeded from the current position after init, so that the
        // keep-current candidates are valid points.
        if (Double.isNaN(lastDestX) && Double.isNaN(lastDestY)) {
            lastDestX = _myPos.x; lastDestY = _myPos.y; }
        if (Double.isNaN(lastSecondDestX) && Double.isNaN(lastSecondDestY)) {
            lastSecondDestX = lastDestX; lastSecondDestY = lastDestY; }
        // Snapshot taken before any simulate call, because melee branches inside simulate
        // overwrite lastSecondDestX/Y.
        lastSecondDestCacheX = lastSecondDestX; lastSecondDestCacheY = lastSecondDestY;
        if (!_waves.isEmpty()) {
            if (getClosestSurfableWave(_waves, _myPos.x, _myPos.y, _time) != null) {
                MELEE_SURF_MODE = _others > 1;
                MELEE_BRANCH_MODE = _others > 1;
                MELEE_BOTDANGER_MODE = _others > 1;
                if (DIA_MODE || TRON_MODE) { MELEE_SURF_MODE = true; }
                int surfLoops = 0;

                // Duel surfs up to DUEL_DEPTH waves; melee samples up to WAVE_SAMPLE waves for
                // danger but later caps depth at MELEE_DEPTH.
                if (_others <= 1) {
                    MAX_SURF = DUEL_DEPTH;
                    surfLoops = Math.min(_waves.size(), MAX_SURF);
                } else {
                    surfLoops = Math.min(_waves.size(), WAVE_SAMPLE);
                    MAX_SURF = MELEE_DEPTH;
                }
                isContainingMyWave = false;
                // A shallow copy, so removing picked waves here leaves _waves intact.
                ArrayList<SurfWave> clonedWaves = (ArrayList<SurfWave>) _waves.clone();
                ArrayList<SurfWave> surfWaves = new ArrayList<SurfWave>();

                SurfWave surfWave = null;

                double lastWaveDist = 0;
                // Repeatedly takes the wave that arrives soonest and removes it from the copy,
                // producing surfWaves in arrival order with the first one as surfWave.
                for (int i = 0; i < surfLoops; i++) {
                    SurfWave nearWave = getClosestSurfableWave(clonedWaves, _myPos.x, _myPos.y, _time);
                    if (nearWave != null) {
                        double waveDist = _myPos.distance(nearWave.x, nearWave.y) / nearWave.bulletVelocity;
                        if (_others <= 1) { nearWave.doBranchWave = true; isContainingMyWave = true; }
                        if (nearWave.isMyWave) { isContainingMyWave = true; }
                        if (i == 0) { currentSurfWave = nearWave; surfWave = nearWave; lastWaveDist = waveDist; }
                        surfWaves.add(nearWave);
                        clonedWaves.remove(nearWave);
                        if (waveDist - lastWaveDist > 10) { lastWaveDist = waveDist; }
                    }
                }

                // From here surfLoops is the search depth; simulate receives surfLoops - 1, so
                // depth 3 gives two further branch levels.
                surfLoops = Math.min(surfLoops, MAX_SURF);

                double velocity = _robot.getVelocity();
                double heading = _robot.getHeadingRadians();
                double bestGoAngle = heading;
                double bestMaxVelocity = Rules.MAX_VELOCITY;
                double bestRisk = Double.POSITIVE_INFINITY;
                double bestDist = 100;

                ArrayList<SurfPathPos> bestPathPosList = null;
                ArrayList<SurfPathPos> pathPosList = null;


                // Duel search: candidate orbit directions instead of destination points.
                if (!MELEE_SURF_MODE) {

                    if (PATH_DRAW_MODE) { pathPosList = new ArrayList<SurfPathPos>(); }
                    // The forward orbit with the 0.6 distancer multiplier is the baseline every
                    // other option must beat.
                    double goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 0.6d, duelEnPos.x, duelEnPos.y);
                    double nextRisk0 = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, _time, pathPosList,  duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity );
                    bestGoAngle = goAngle;
                    bestMaxVelocity = Rules.MAX_VELOCITY;
                    bestRisk = nextRisk0;
                    bestPathPosList = pathPosList;

                    if (PATH_DRAW_MODE) { pathPosList = new ArrayList<SurfPathPos>(); }
                    goAngle = orbitAngle(ORBIT_REVERSE, _myPos.x, _myPos.y, surfWave, 0.6d, duelEnPos.x, duelEnPos.y);
                    double nextRisk1 = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_REVERSE, _time, pathPosList,  duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity );
                    if (nextRisk1 < bestRisk) {
                        bestGoAngle = goAngle;
                        bestRisk = nextRisk1;
                        bestMaxVelocity = Rules.MAX_VELOCITY;
                        bestPathPosList = pathPosList;
                    }
                    // close or ramming wave: re-plan with stronger distancing
                    if (surfWave.isRamWave || surfWave.distanceSq(_myPos) <= 250D * 250D) {
                        if (PATH_DRAW_MODE) { pathPosList = new ArrayList<SurfPathPos>(); }
                        goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 1d, duelEnPos.x, duelEnPos.y);
                        nextRisk0 = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, ORBIT_ANTIRAMDISTANCER + ORBIT_FORWARD, _time, pathPosList,  duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity );
                        bestGoAngle = goAngle;
                        bestMaxVelocity = Rules.MAX_VELOCITY;
                        bestRisk = nextRisk0;
                        bestPathPosList = pathPosList;
                        if (PATH_DRAW_MODE) { pathPosList = new ArrayList<SurfPathPos>(); }
                        goAngle = orbitAngle(ORBIT_REVERSE, _myPos.x, _myPos.y, surfWave, 1d, duelEnPos.x, duelEnPos.y);
                        nextRisk1 = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, ORBIT_ANTIRAMDISTANCER + ORBIT_REVERSE, _time, pathPosList,  duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity );
                        if (nextRisk1 < bestRisk) {
                            bestGoAngle = goAngle;
                            bestRisk = nextRisk1;
                            bestMaxVelocity = Rules.MAX_VELOCITY;
                            bestPathPosList = pathPosList;
                        }

                        if (PATH_DRAW_MODE) { pathPosList = new ArrayList<SurfPathPos>(); }
                        // A multiplier of 10000 saturates attackAngle at its clamp. GO_TYPE 5 and
                        // 6 match none of simulate's re-aim branches, so these paths hold the
                        // angle computed here.
                        goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 10000D, duelEnPos.x, duelEnPos.y);
                        nextRisk1 = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, ORBIT_BACK + ORBIT_FORWARD, _time, pathPosList,  duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity );
                        if (nextRisk1 < bestRisk) {
                            bestGoAngle = goAngle;
                            bestRisk = nextRisk1;
                            bestMaxVelocity = Rules.MAX_VELOCITY;
                            bestPathPosList = pathPosList;
                        }
                        if (PATH_DRAW_MODE) { pathPosList = new ArrayList<SurfPathPos>(); }
                        goAngle = orbitAngle(ORBIT_REVERSE, _myPos.x, _myPos.y, surfWave, 10000D, duelEnPos.x, duelEnPos.y);
                        nextRisk1 = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, ORBIT_BACK + ORBIT_REVERSE, _time, pathPosList,  duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity );
                        if (nextRisk1 < bestRisk) {
                            bestGoAngle = goAngle;
                            bestRisk = nextRisk1;
                            bestMaxVelocity = Rules.MAX_VELOCITY;
                            bestPathPosList = pathPosList;
                        }



                    } else {
                        // For distant non-ram waves a stop option is also tried, with the speed
                        // cap at 0.
                        if (PATH_DRAW_MODE) { pathPosList = new ArrayList<SurfPathPos>(); }
                        goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 0.6d, duelEnPos.x, duelEnPos.y);
                        double nextRisk2 = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, 0, surfLoops - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, _time, pathPosList,  duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity );
                        if (nextRisk2 < bestRisk) {
                            bestGoAngle = goAngle;
                            bestRisk = nextRisk2;
                            bestMaxVelocity = 0;
                            bestPathPosList = pathPosList;
                        }
                    }

                } else {

                    // Melee search: destinations around the robot, scored by wave and bot risk;
                    // starts from the previous destination.
                    double bestDestX = lastDestX, bestDestY = lastDestY;

                    bestMaxVelocity = Rules.MAX_VELOCITY;
                    int direction = FIRST_DIRECTIONS;
                    double dist = FIRST_LENGTH;
                    double offset = 0;
                    if (PATH_RANDOM_SEARCH) { offset = (Math.random() * Math.PI) * 10D; }


                    if (!DIA_MODE && !TRON_MODE) {
                        // Places candidate points at distance FIRST_LENGTH around the robot inside
                        // the rounded field rectangle; results land in shared static buffers.
                        OptimalPointPlacer.computePoints((RoundRectangle2D.Double) LConstants.roundRect,
                                _myPos.x, _myPos.y,
                                heading,
                                dist,
                                OptimalPointPlacer.intersectionBuf,
                                OptimalPointPlacer.resultX,
                                OptimalPointPlacer.resultY
                        );

                        // The static result buffers are copied because nested simulate calls run
                        // computePoints again and overwrite them.
                        double[] copyResultX = new double[OptimalPointPlacer.POINTS];
                        double[] copyResultY = new double[OptimalPointPlacer.POINTS];
                        System.arraycopy(OptimalPointPlacer.resultX,
                                0,
                                copyResultX,
                                0,
                                OptimalPointPlacer.POINTS);
                        System.arraycopy(OptimalPointPlacer.resultY,
                                0,
                                copyResultY,
                                0,
                                OptimalPointPlacer.POINTS);
                        for (int i = 0; i < OptimalPointPlacer.POINTS; i++) {
                            double nextDestX = copyResultX[i], nextDestY = copyResultY[i];
                            double goAngle = LUtils.absoluteBearing(_myPos.x, _myPos.y, nextDestX, nextDestY);
                            // Draws the MELEE_STICK ghost circle for each candidate direction.
                            if (g != null) {
                                double preX = _myPos.x + Math.sin(goAngle) * MELEE_STICK;
                                double preY = _myPos.y + Math.cos(goAngle) * MELEE_STICK;
                                g.setColor(new Color(255, 255, 255, 50));
                                g.fillOval((int) preX - BOT_HALFSIZE, (int) preY - BOT_HALFSIZE, BOT_HALFSIZE * 2, BOT_HALFSIZE * 2);
                            }
                            if (PATH_DRAW_MODE) {
                                g.setColor(Color.blue);
                                g.fillOval((int) nextDestX - 5, (int) nextDestY - 5, 10, 10);
                            }
                            if (PATH_DRAW_MODE) {  pathPosList = new ArrayList<SurfPathPos>(); }
                            // Destination-mode simulation; the running best risk is passed as
                            // minimum.
                            double nextRisk = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, HEADING, _time, pathPosList, nextDestX, nextDestY, Rules.MAX_VELOCITY, bestRisk, duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity);
                            if (bestRisk > nextRisk) {
                                bestRisk = nextRisk;
                                bestMaxVelocity = Rules.MAX_VELOCITY;
                                bestGoAngle = goAngle;
                                bestPathPosList = pathPosList;
                                bestDestX = nextDestX;
                                bestDestY = nextDestY;
                                bestDist = Point2D.Double.distance(_myPos.x, _myPos.y, nextDestX, nextDestY);
                            }
                        }
                    } else {

                        // DIA/TRON candidates are fixed absolute directions.
                        for (int i = 0; i < direction; i++) {
                            if (PATH_DRAW_MODE) {  pathPosList = new ArrayList<SurfPathPos>(); }
                            double goAngle = 0;
                            if (DIA_MODE) { goAngle = Math.toRadians(45 + i * (360d / direction)); }
                            else if (TRON_MODE) { goAngle = Math.toRadians(i * (360d / direction)); }
                            else { goAngle = offset + heading + Math.toRadians(i * (360d / direction)); }
                            double nextDestX = _myPos.x + Math.sin(goAngle) * dist , nextDestY = _myPos.y + Math.cos(goAngle) * dist;

                            // Candidates are clamped 20 px inside the field and skipped if still
                            // outside safeField.
                            int margin = 20;
                            if (!DIA_MODE && !TRON_MODE) {
                                goAngle = meleePreciseSmooth(_myPos.x, _myPos.y, goAngle);
                            } else {
                                nextDestX = LUtils.limit(margin, nextDestX, LConstants.fieldWidth - margin);
                                nextDestY = LUtils.limit(margin, nextDestY, LConstants.fieldHeight - margin);
                                if (!LConstants.safeField.contains(nextDestX, nextDestY)) { continue; }
                            }
                            // project
                            LUtils.projectToBoundary(LConstants.roundRect, nextDestX, nextDestY, cache); nextDestX = cache.x; nextDestY = cache.y;
                            goAngle = LUtils.absoluteBearing(_myPos.x, _myPos.y, nextDestX, nextDestY);

                            if (g != null) { double preX = _myPos.x + Math.sin(goAngle) * MELEE_STICK, preY = _myPos.y + Math.cos(goAngle) * MELEE_STICK; g.setColor(new Color(255, 255, 255, 50)); g.fillOval((int) preX - BOT_HALFSIZE, (int) preY - BOT_HALFSIZE, BOT_HALFSIZE * 2, BOT_HALFSIZE * 2);  }
                            if (PATH_DRAW_MODE) { g.setColor(Color.blue); g.fillOval((int) nextDestX - 5, (int) nextDestY - 5, 10, 10); }
                            double nextRisk = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, HEADING, _time, pathPosList, nextDestX, nextDestY, Rules.MAX_VELOCITY, bestRisk, duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity);
                            if (bestRisk > nextRisk) { bestRisk = nextRisk; bestMaxVelocity = Rules.MAX_VELOCITY;  bestGoAngle = goAngle; bestPathPosList = pathPosList; bestDestX = nextDestX; bestDestY = nextDestY; bestDist = Point2D.Double.distance(_myPos.x, _myPos.y, nextDestX, nextDestY); }

                        }
                    }


                    if (MELEE_SURF_MODE) {

                        if (g != null) {
                            g.setColor(new Color(0, 255, 255));
                            g.fillOval((int) lastSecondDestX - 5, (int) lastSecondDestY - 5, 10, 10);
                            g.setColor(new Color(0, 255, 0));
                            g.fillOval((int) lastDestX - 5, (int) lastDestY - 5, 10, 10);
                        }


                        if (CORNER_STICK) {

                            // Signs pointing from the current corner toward the centre; for corner
                            // (0,0) both are +1, giving points (20,140) and (140,20).
                            int xdir = LUtils.sign(LConstants.fieldCenter.x - currentCorner.x);
                            int ydir = LUtils.sign(LConstants.fieldCenter.y - currentCorner.y);

                            if (PATH_DRAW_MODE) { pathPosList = new ArrayList<SurfPathPos>(); }
                            double cornerPosX1 = currentCorner.x + CORNER_STICK_MARGIN * xdir, cornerPosY1 = currentCorner.y + CORNER_STICK_DIST * ydir;
                            double goAngle = LUtils.absoluteBearing(_myPos.x, _myPos.y, cornerPosX1, cornerPosY1);
                            double nextRisk = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, HEADING, _time, pathPosList, cornerPosX1, cornerPosY1, Rules.MAX_VELOCITY, bestRisk, duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity);
                            if (bestRisk > nextRisk) {
                                bestRisk = nextRisk;
                                bestMaxVelocity = Rules.MAX_VELOCITY;
                                bestGoAngle = goAngle;
                                bestPathPosList = pathPosList;
                                bestDestX = cornerPosX1;
                                bestDestY = cornerPosY1;
                                bestDist = Point2D.Double.distance(_myPos.x, _myPos.y, cornerPosX1, cornerPosY1);
                            }
                            if (PATH_DRAW_MODE) { pathPosList = new ArrayList<SurfPathPos>(); }
                            double cornerPosX2 = currentCorner.x + CORNER_STICK_DIST * xdir, cornerPosY2 = currentCorner.y + CORNER_STICK_MARGIN * ydir;
                            goAngle = LUtils.absoluteBearing(_myPos.x, _myPos.y, cornerPosX2, cornerPosY2);
                            nextRisk = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, HEADING, _time, pathPosList, cornerPosX2, cornerPosY2, Rules.MAX_VELOCITY, bestRisk, duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity);
                            if (bestRisk > nextRisk) {
                                bestRisk = nextRisk;
                                bestMaxVelocity = Rules.MAX_VELOCITY;
                                bestGoAngle = goAngle;
                                bestPathPosList = pathPosList;
                                bestDestX = cornerPosX2;
                                bestDestY = cornerPosY2;
                                bestDist = Point2D.Double.distance(_myPos.x, _myPos.y, cornerPosX2, cornerPosY2);
                            }

                        }

                        // The previous root destination competes again, keeping its earlier speed
                        // cap if it wins.
                        if (PATH_DRAW_MODE) {  pathPosList = new ArrayList<SurfPathPos>(); }
                        double goAngle = LUtils.absoluteBearing(_myPos.x, _myPos.y, lastDestX, lastDestY);
                        double nextRisk = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, HEADING, _time, pathPosList, lastDestX, lastDestY, Rules.MAX_VELOCITY, bestRisk, duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity);
                        if (bestRisk > nextRisk * CURRENT_BESTDEST_BONUS) {
                            bestRisk = nextRisk;
                            bestMaxVelocity = Rules.MAX_VELOCITY;
                            bestGoAngle = goAngle;
                            bestPathPosList = pathPosList;
                            bestDestX = lastDestX;
                            bestDestY = lastDestY;
                            bestMaxVelocity = lastMaxVelocity;
                            bestDist = Point2D.Double.distance(_myPos.x, _myPos.y, lastDestX, lastDestY);
                        }

                        // The previous second-level destination is also offered as a root
                        // destination.
                        if (PATH_DRAW_MODE) {  pathPosList = new ArrayList<SurfPathPos>(); }
                        double goAngle1 = LUtils.absoluteBearing(_myPos.x, _myPos.y, lastSecondDestCacheX, lastSecondDestCacheY);
                        double nextRisk1 = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle1, HEADING, _time, pathPosList, lastSecondDestCacheX, lastSecondDestCacheY, Rules.MAX_VELOCITY, bestRisk, duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity);
                        if (bestRisk > nextRisk1 * CURRENT_BESTDEST_BONUS) {
                            bestRisk = nextRisk1;
                            bestMaxVelocity = Rules.MAX_VELOCITY;
                            bestGoAngle = goAngle1;
                            bestPathPosList = pathPosList;
                            bestDestX = lastSecondDestCacheX;
                            bestDestY = lastSecondDestCacheY;
                            bestMaxVelocity = lastSecondMaxVelocity;
                            bestDist = Point2D.Double.distance(_myPos.x, _myPos.y, lastSecondDestCacheX, lastSecondDestCacheY);

                        }

                    }


                    // A 20 px step along the current heading serves as the keep-going/short-stop
                    // option.
                    if (PATH_DRAW_MODE) {  pathPosList = new ArrayList<SurfPathPos>(); }
                    double goAngle = heading;
                    double stopX = _myPos.x + Math.sin(goAngle) * 20, stopY = _myPos.y + Math.cos(goAngle) * 20;
                    double nextRisk = simulate(surfWaves , _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, surfLoops - 1, goAngle, HEADING, _time, pathPosList, stopX, stopY, Rules.MAX_VELOCITY, bestRisk, duelEnPos.x, duelEnPos.y, duelEnHeading, duelEnVelocity);
                    if (bestRisk > nextRisk) {
                        bestRisk = nextRisk;
                        bestMaxVelocity = Rules.MAX_VELOCITY;
                        bestGoAngle = goAngle;
                        bestPathPosList = pathPosList;
                        bestDestX = stopX;
                        bestDestY = stopY;
                        bestDist = Point2D.Double.distance(_myPos.x, _myPos.y, bestDestX, bestDestY);
                    }


                    // Persisted so that next tick's keep-current candidate and the melee drive
                    // below use this choice.
                    lastDestX = bestDestX;
                    lastDestY = bestDestY;
                    lastMaxVelocity = bestMaxVelocity;

                    if (g != null) {
                        g.setColor(Color.red); g.fillOval((int) lastDestX - 6, (int) lastDestY - 6, 12, 12);
                        g.setColor(Color.orange); g.fillOval((int) lastSecondDestX - 6, (int) lastSecondDestY - 6, 12, 12);
                    }


                }





                // Draws the winning path: connected points as lines with dots, and unconnected
                // entries (branch points) as squares.
                if (PATH_DRAW_MODE && bestPathPosList !=  null) {
                    double oldX = _myPos.x, oldY = _myPos.y;
                    Stroke reset = g.getStroke();
                    g.setStroke(bs);

                    for (SurfPathPos pos : bestPathPosList) {
                        g.setColor(pos.color); int size = (int) pos.size;
                        if (pos.isConnected) {
                            if (size > 2) { g.fillOval((int) (pos.x - size), (int) (pos.y - size), size * 2, size * 2); }
                            g.drawLine((int) oldX, (int) oldY, (int) pos.x, (int) pos.y);
                            oldX = pos.x; oldY = pos.y;
                        } else {
                            g.drawRect((int) (pos.x - size), (int) (pos.y - size), size * 2, size * 2);
                        }
                    }
                    g.setColor(Color.cyan);
                    g.drawRect((int) (_myPos.x - BOT_HALFSIZE), (int) (_myPos.y - BOT_HALFSIZE), BOT_HALFSIZE * 2, BOT_HALFSIZE * 2);
                    g.setStroke(reset);
                }



                // A random offset in ±1e-12 is added to the speed cap sent to the robot and to the
                // next-position projection.
                double epsilon = Utils.getRandom().nextDouble(-1e-12, 1e-12);

                // Rabbit and curve-deceleration overrides act on the real robot as well, not only
                // in simulation.
                if (RABBIT_MODE && bestMaxVelocity > 1) { bestMaxVelocity = getRabbitVelocity(_time); }
                else if (CURVE_DECEL && Math.abs(_robot.getTurnRemaining()) > 22.5 && bestMaxVelocity > 0) { bestMaxVelocity = 3; }

                _robot.setMaxVelocity(bestMaxVelocity + epsilon);
                if (ZIGZAG && Math.abs(_robot.getVelocity()) > 4) { bestGoAngle += getZigZag(_robot.getTime()); }
                // When a duel plan stops, half the time the heading is reversed.
                if (_others <= 1 && bestMaxVelocity <= 0.1 && Math.random() < 0.5) { bestGoAngle += Math.PI; }


                g.setColor(Color.white); g.drawString("vel: " + (bestMaxVelocity + epsilon), 30, 10);
                // Melee drives straight at the stored destination for its exact distance. Under 1
                // px it keeps the current heading, so that a near-zero vector does not set the
                // turn.
                if (MELEE_SURF_MODE) {
                    bestGoAngle = LUtils.absoluteBearing(_myPos.x, _myPos.y, lastDestX, lastDestY);
                    if (bestDist > 1) { setBackAsFront(_robot, bestGoAngle, bestDist); } else { setBackAsFront(_robot, _robot.getHeadingRadians(), bestDist);}
                    g.drawString("ahead m", 210, 10);
                } else {
                    // Duel uses the two-argument overload, which always requests 100 px, so the
                    // robot keeps moving while the angle is re-chosen each tick.
                    setBackAsFront(_robot, bestGoAngle);
                    g.drawString("ahead d", 210, 10);
                }

                // Advances nextMyPos by one tick of predicted velocity along the chosen heading.
                LUtils.projectWithCache(nextMyPos, bestGoAngle, MovementPredictor.getVelocity(velocity, bestMaxVelocity + epsilon, Double.POSITIVE_INFINITY), nextMyPos);

            }
        }
    }

    /**
     * Smooths goAngle twice against walls in each orientation, then keeps whichever result
     * deviates less from the request; a tie keeps the +1 orientation.
     */
    public double meleePreciseSmooth(double x, double y, double goAngle) {


        trig.sin = Math.sin(goAngle);
        trig.cos = Math.cos(goAngle);
        // The second pass starts from the first pass's result, so that a correction which runs
        // into another wall is corrected again.
        double smoothed1 = LConstants.preciseWallSmooth.smoothHeading(goAngle, trig, x, y, 1);
        trig.sin = Math.sin(smoothed1);
        trig.cos = Math.cos(smoothed1);
        smoothed1 = LConstants.preciseWallSmooth.smoothHeading(smoothed1, trig, x, y, 1);

        trig.sin = Math.sin(goAngle);
        trig.cos = Math.cos(goAngle);
        double smoothed2 = LConstants.preciseWallSmooth.smoothHeading(goAngle, trig, x, y, -1);
        trig.sin = Math.sin(smoothed2);
        trig.cos = Math.cos(smoothed2);
        smoothed2 = LConstants.preciseWallSmooth.smoothHeading(smoothed2, trig, x, y, -1);

        // <-
        if (Math.abs(Utils.normalRelativeAngle(smoothed1 - goAngle)) > Math.abs(Utils.normalRelativeAngle(smoothed2 - goAngle))) {
            goAngle = smoothed2;
        } else { // ->
            goAngle = smoothed1;
        }
        return goAngle;
    }

    /**
     * Turns toward (x, y) and drives there, reversing when the target lies more than 90 degrees
     * off the heading. The signum of the truncated distance zeroes the turn when under 1 px away.
     */
    private void goTo(double x, double y) {
        Point2D.Double location = new Point2D.Double(_robot.getX(), _robot.getY());
        double distance = location.distance(x, y);

        double angle =  Utils.normalRelativeAngle(LUtils.absoluteBearing(_robot.getX(), _robot.getY(), x, y) - _robot.getHeadingRadians());
        if (Math.abs(angle) > (Math.PI / 2)) {
            distance = -distance;
            if (angle > 0) {
                angle -= Math.PI;
            } else {
                angle += Math.PI;
            }
        }
        _robot.setTurnRightRadians(angle * Math.signum(Math.abs((int) distance)));
        _robot.setAhead(distance);
    }

    /**
     * Sweeps alternately left and right in widening steps until the MELEE_STICK probe stays inside
     * safeField, for at most 720 steps. Starting at orientation 1, the tested offsets are +2.5,
     * -2.5, +5 and -5 degrees.
     */
    public double meleeWallSmoothing(Point2D.Double botLocation, double angle, int orientation) {
        double step = 0;
        double v = Math.toRadians(2.5);
        while ((!LConstants.safeField.contains(LUtils.project(botLocation, angle, MELEE_STICK))) && step <= 720) {
            step++;
            angle = angle + (orientation * step * v);
            orientation *= -1;
        }
        return angle;
    }

    /**
     * Defaults the move distance to 100 px.
     */
    public static void setBackAsFront(AdvancedRobot robot, double goAngle) {
        setBackAsFront(robot, goAngle, 100);
    }

    /**
     * Turns by the smallest angle and drives backwards when the goal lies more than 90 degrees
     * behind, so the robot never turns more than pi/2.
     */
    public static void setBackAsFront(AdvancedRobot robot, double goAngle, double dist) {
        double angle = Utils.normalRelativeAngle(goAngle - robot.getHeadingRadians());
        if (Math.abs(angle) > (Math.PI / 2)) {
            if (angle < 0) {
                robot.setTurnRightRadians(Math.PI + angle);
            } else {
                robot.setTurnLeftRadians(Math.PI - angle);
            }
            robot.setBack(dist);
        } else {
            if (angle < 0) {
                robot.setTurnLeftRadians(-1 * angle);
            } else {
                robot.setTurnRightRadians(angle);
            }
            robot.setAhead(dist);
        }
    }

    // orbital
    public double orbitAngle(int GO_TYPE, double x, double y, SurfWave surfWave, double mul, double enX , double enY) {

        int direction = 1;
        if (GO_TYPE == ORBIT_REVERSE) { direction = -1; }
        // Example: distance 325 with mul 0.6 gives (325-650)/650*0.6 = -0.3, so the heading bends
        // 0.3 rad off pure perpendicular, away from the enemy.
        double distancerAngle = distancer.attackAngle(surfWave.distance(x, y), mul);
        // For GO_TYPE values above 4 the distancer angle is fixed at pi/2, making the offset a
        // full pi; a value of 6 flips the direction.
        if (GO_TYPE - ORBIT_BACK > 0) { distancerAngle = Math.PI / 2d; direction = 1; if (2 == GO_TYPE - ORBIT_BACK) { direction = -1; } }
        // bearing+pi points away from the enemy, and ±(pi/2 + distancer) turns that to an orbit
        // side.
        double goAngle = LUtils.absoluteBearing(x, y, enX, enY) + Math.PI /* Side */ + direction * (Math.PI / 2D + distancerAngle);

        //////////////////
        // precise smooth
        //////////////////
        trig.sin = Math.sin(goAngle);
        trig.cos = Math.cos(goAngle);
        goAngle = LConstants.preciseWallSmooth.smoothHeading(goAngle, trig, x, y, direction);

        // Within 250 px of the wave source the stronger double smoothing is applied as well.
        if (surfWave.distanceSq(x, y) <= 250D * 250D) { goAngle = meleePreciseSmooth(x, y, goAngle); }

        return goAngle;
    }



    /**
     * Flips sign with the sine of time*40 degrees, a nine-tick cycle: ticks 1 to 4 give +7.5
     * degrees and ticks 5 to 8 give -7.5; a sine of exactly zero gives no offset.
     */
    public static double getZigZag(long time) {
        int dir = (int) Math.signum(Math.sin(Math.toRadians(time * 40d)));

        return dir * Math.toRadians(7.5d);
    }
    /**
     * Full speed for ticks 0 to 16 of every 20, and 0 for ticks 17 to 19.
     */
    public static double getRabbitVelocity(long time) {
        long mod = time % 20;
        double vel = Rules.MAX_VELOCITY;
        if (mod >= 17) {vel = 0;}
        return LUtils.limit(0, vel, Rules.MAX_VELOCITY);
    }


    /**
     * Orbit-mode entry: NaN destination coordinates disable destination steering, so GO_TYPE alone
     * sets the heading.
     */
    public double simulate(ArrayList<SurfWave> waves, double x, double y, double heading, double velocity, double maxVelocity, int depth, double goAngle, int GO_TYPE, long simTime, ArrayList<SurfPathPos> drawPathDest, double duelEnX, double duelEnY, double duelEnHeading, double duelEnVelocity) {
        return simulate(waves, x, y, heading, velocity, maxVelocity, depth, goAngle, GO_TYPE, simTime, drawPathDest, Double.NaN, Double.NaN, maxVelocity, Double.POSITIVE_INFINITY, duelEnX, duelEnY, duelEnHeading, duelEnVelocity);
    }

    /**
     * Reusable shapes for the per-tick hit test, avoiding allocation in the hot loop.
     */
    Ellipse2D.Double cacheEllipse = new Ellipse2D.Double(0d, 0d, 1d, 1d);
    Rectangle2D.Double botRect =  new Rectangle2D.Double(0d, 0d, 20d, 20d);
    Point2D.Double cache = new Point2D.Double();
    ArrayList<SurfWave> removedWaveCache = new ArrayList<SurfWave>(3);
    /**
     * Simulates up to 60 ticks of Robocode movement from (x, y) and accumulates wave and wall
     * risk. At the first branch point it recurses into child moves (while depth > 0), adds the
     * best child's risk and returns.
     */
    public double simulate(ArrayList<SurfWave> waves, double x, double y, double heading, double velocity, double maxVelocity, int depth, double goAngle, int GO_TYPE, long lastBranchSimTime, ArrayList<SurfPathPos> drawPathDest, double destX, double destY, double targetVel, double minimum, double duelEnX, double duelEnY, double duelEnHeading, double duelEnVelocity) {

        nodes ++;
        double firstX = x;
        double firstY = y;
        double addDistance = 0;
        double risk = 0;
        int hitCount = 0;
        int counter = 0;
        SurfWave surfWave = null;
        long simTime = lastBranchSimTime;

        while (counter < 60) {
            simTime ++;
            loops ++;
            counter ++;

            // Rabbit mode replaces the speed cap every simulated tick.
            if (RABBIT_MODE && targetVel > 1) { maxVelocity = getRabbitVelocity(simTime); }

            // In a duel the reference wave for orbitAngle is re-picked at each simulated position
            // and time.
            if (_others <= 1) { surfWave = getClosestSurfableWave(waves, x, y, simTime); }

            // Distance is measured before the push update, so this tick's proximity checks use the
            // enemy's previous position.
            double duelDist = (duelEnX - x) * (duelEnX - x) + (duelEnY - y) * (duelEnY - y);
            // Push model: within 100 px the duel opponent is assumed to drive straight at us at
            // full speed under Robocode's turn limit; otherwise it stays where it was.
            if (_others <= 1 && duelDist <= 100d * 100d) { // push
                    double enGoAngle = LUtils.absoluteBearing(duelEnX, duelEnY, x, y);
                    int moveDir = 1;
                    double relativeGoAngle = enGoAngle - duelEnHeading;
                    if (Math.cos(relativeGoAngle) < 0) { moveDir = -1; relativeGoAngle += Math.PI; }
                    relativeGoAngle = Utils.normalRelativeAngle(relativeGoAngle);
                    double maxTurning = Math.toRadians(10 - (0.75 * Math.abs(duelEnVelocity)));
                    double turn = LUtils.limit(-maxTurning, relativeGoAngle, maxTurning);
                    duelEnHeading += turn; duelEnVelocity = MovementPredictor.getVelocity(duelEnVelocity, Rules.MAX_VELOCITY, Double.POSITIVE_INFINITY * moveDir);
                    duelEnX += Math.sin(duelEnHeading) * duelEnVelocity; duelEnY += Math.cos(duelEnHeading) * duelEnVelocity;

            }



            // GO_TYPE 17/18 re-aims with multiplier 1, 9/10 with 0.6, and exactly 4 with 10000;
            // other positive values keep the given angle.
            if (GO_TYPE > 0) {
                if (GO_TYPE - ORBIT_ANTIRAMDISTANCER > 0) {
                    goAngle = orbitAngle(GO_TYPE - ORBIT_ANTIRAMDISTANCER, x, y, surfWave, 1d, duelEnPos.x, duelEnPos.y);
                } else if (GO_TYPE - ORBIT_SURFDISTANCER > 0) {
                    goAngle = orbitAngle(GO_TYPE - ORBIT_SURFDISTANCER, x, y, surfWave, 0.6d, duelEnPos.x, duelEnPos.y);
                } else if (GO_TYPE - ORBIT_BACK == 0) {
                    goAngle = orbitAngle(GO_TYPE, x, y, surfWave, 10000D, duelEnPos.x, duelEnPos.y);
                }
            }


            // With a NaN destination posDist is NaN, every comparison on it is false, and
            // distRemaining stays infinite.
            double distRemaining = Double.POSITIVE_INFINITY;
            double posDist = Point2D.Double.distance(x, y,  destX, destY);
            if (!Double.isNaN(destX) && !Double.isNaN(destY)) {
                if (posDist >= 0) {
                    goAngle = Utils.normalAbsoluteAngle(LUtils.absoluteBearing(x, y, destX, destY));
                    distRemaining = posDist;
                }
            }
            if (ZIGZAG && Math.abs(velocity) > 4) { goAngle += getZigZag(simTime); }
            // Within 1 px of the destination the heading is held, so that a tiny vector does not
            // swing the turn.
            if (posDist < 1D) {
                goAngle = heading;
            }


            // Picks forward or reverse so that the required turn never exceeds pi/2.
            int moveDir = 1;
            double relativeGoAngle = goAngle - heading;
            if (Math.cos(relativeGoAngle) < 0) { moveDir = -1; relativeGoAngle += Math.PI; }
            relativeGoAngle = Utils.normalRelativeAngle(relativeGoAngle);


            // Robocode turn limit: 10 - 0.75*|v| degrees per tick, e.g. 4 degrees at speed 8.
            double maxTurning = Math.toRadians(10 - (0.75 * Math.abs(velocity)));
            double turn = LUtils.limit(-maxTurning, relativeGoAngle, maxTurning);
            heading += turn;

            if (CURVE_DECEL && Math.abs(turn) > Math.PI / 8D && maxVelocity > 0) { maxVelocity = 3; }

            // The signed remaining distance lets getVelocity brake in time to stop at the
            // destination.
            velocity = MovementPredictor.getVelocity(velocity, maxVelocity, distRemaining * moveDir);

            x += Math.sin(heading) * velocity;
            y += Math.cos(heading) * velocity;

            // path draw
            if (PATH_DRAW_MODE) {
                SurfPathPos pos = new SurfPathPos().setX(x).setY(y).setSize(1);
                if (!LConstants.roundRect.contains(x, y)) { pos.color = Color.red; }
                drawPathDest.add(pos);
            }

            // near wall risk
            if (!LConstants.safeField.contains(x, y) && LConstants.safeField.contains(firstX, firstY)) { risk += OUTSIDE_PENALTY; risk *= OUTSIDE_PENALTY_MUL; }
            // Collision pressure from the tracked enemy: at 40 px, 5000/1600 = 3.125 plus the flat
            // 5000 under 42 px.
            if (duelDist <= 50D * 50D) {
                risk += (5000 / duelDist);
            }
            if (duelDist <= 42D * 42D) {
                risk += 5000;
            }


            if (g != null && drawListener && depth == 1) { g.setColor(Color.gray); g.drawRect((int) x - 1, (int)y - 1, 2, 2); }


            // first useful wave check
            boolean isBranch = false;
            // ellipse bot intersect cache
            botRect.setRect(x - BOT_HALFSIZE, y - BOT_HALFSIZE, BOT_HALFSIZE * 2, BOT_HALFSIZE * 2);


            for (int i = 0; i < waves.size(); i++) {
                SurfWave otherWave = waves.get(i);

                // The wave ring at this tick, as an ellipse bounding the circle of travelled
                // radius.
                double distanceTraveled = otherWave.getDistanceTraveled(simTime);
                cacheEllipse.x = otherWave.x - distanceTraveled; cacheEllipse.y = otherWave.y - distanceTraveled;
                cacheEllipse.width = distanceTraveled * 2; cacheEllipse.height = distanceTraveled * 2;

                boolean isHit = false;

                // Melee hit: the ring overlaps the box and has not passed the centre by more than
                // bulletVelocity+1-18 px.
                if (otherWave.isMeleeWave) {
                    isHit = cacheEllipse.intersects(botRect) && (otherWave.distance(x, y) - otherWave.getDistanceTraveled(simTime) >= BOT_HALFSIZE - otherWave.bulletVelocity - 1);
                } else {
                    // Duel hit: the centre lies less than 18 px outside the ring and less than
                    // 18*1.4142 + velocity inside it. For speed 14 that is the band -39.5 to 18.
                    isHit = (otherWave.distance(x, y) - otherWave.getDistanceTraveled(simTime) < BOT_HALFSIZE && otherWave.distance(x, y) - otherWave.getDistanceTraveled(simTime) > -1 * BOT_HALFSIZE * 1.4142 - otherWave.bulletVelocity);
                }

                if (isHit) {

                    double waveDist = otherWave.distance(x, y);
                        // Angular width of the robot from the source: 2*asin(18/d), about 0.09 rad
                        // at 400 px; melee widens it by 1/8.
                        double bandwidth = 2 * Math.asin(BOT_HALFSIZE / waveDist);
                        if (MELEE_BOTDANGER_MODE) { bandwidth *= 1.125;}
                        double hitAngle = LUtils.absoluteBearing(otherWave.x, otherWave.y, x, y);
                        hitCount ++;
                        double secondRisk = 0;
                        // The danger score is weighted by bullet damage (10 for power 2); ram
                        // waves keep the raw score.
                        double waveRisk = getDangerScoreWithShadow(otherWave, hitAngle, bandwidth, false);
                        if (!otherWave.isRamWave) {
                            waveRisk *= Rules.getBulletDamage(otherWave.bulletPower);
                        }

                        // Melee danger gets a floor of +1, a 10% boost for waves aimed at us, and
                        // division by distance, so near shooters weigh more.
                        if (MELEE_BOTDANGER_MODE) { waveRisk += 1; if (otherWave.isMyWave) {waveRisk *= 1.1;} waveRisk /= waveDist; }

                        waveRiskCount ++; sumWaveRisk += waveRisk;
                        // Melee ram waves contribute nothing to the path risk.
                        if (MELEE_BOTDANGER_MODE) { double waveWeight = 1; if (otherWave.isMeleeWave && otherWave.isRamWave) { waveWeight = 0; } secondRisk = waveWeight * waveRisk; } else { secondRisk = waveRisk; }
                        double currentDistanceToWaveSource = otherWave.distance(x, y);
                        double currentDistanceToWave = currentDistanceToWaveSource - otherWave.getDistanceTraveled(simTime);
                        // Danger is divided by the ticks left to impact (at least 1); because a
                        // wave stays in the hit band for several ticks, its risk accumulates over
                        // them.
                        double timeToImpact = Math.max(1, currentDistanceToWave / otherWave.bulletVelocity);
                        secondRisk /= timeToImpact;


                    risk += secondRisk;

                    if (PATH_DRAW_MODE) {
                        SurfPathPos pathPos = new SurfPathPos().setX(x).setY(y).setSize(3);
                        if (otherWave.isMyWave) { pathPos.color = Color.cyan; }
                        drawPathDest.add(pathPos);
                    }
                }

                // Duel branch point: any wave's ring is within one bullet step in front of the
                // centre, so it passes during the next tick.
                if (!MELEE_BRANCH_MODE) {
                    if (otherWave.distance(x, y) - otherWave.getDistanceTraveled(simTime) <= otherWave.bulletVelocity && otherWave.distance(x, y) - otherWave.getDistanceTraveled(simTime) >= 0 ) {
                        isBranch = true;
                    }
                } else {

                    // Melee branches when a wave hits at depth 1, or 30 ticks after the real
                    // current tick.
                    if (depth == 1 && isHit) {
                        isBranch = true;
                    }
                    else if (simTime - _time >= 30) {
                        isBranch = true;
                    }

                }
            }


            if (isBranch) {
                if (PATH_DRAW_MODE) {
                    SurfPathPos pos = new SurfPathPos().setX(x).setY(y).setSize(BOT_HALFSIZE);
                    pos.isConnected = false;
                    if (!LConstants.roundRect.contains(x, y)) { pos.color = Color.red; }
                    drawPathDest.add(pos);
                }
                // Melee risk is averaged over the hits counted so far.
                if (MELEE_SURF_MODE) {
                    risk /= Math.max(1, hitCount);
                }



                if (depth > 0) {
                    // In a duel every branching simulation overwrites lastDestX/Y with its branch
                    // point, so the stored values come from the last simulation that branched.
                    if (_others <= 1 && !MELEE_SURF_MODE && !MELEE_BRANCH_MODE) { lastDestX = x; lastDestY = y; }

                    double bestSecondRisk = Double.POSITIVE_INFINITY;
                    ArrayList<SurfPathPos> bestSecondPaths = null;

                    if (!MELEE_SURF_MODE) {

                        ArrayList<SurfPathPos> secondPaths = null;
                        if (PATH_DRAW_MODE) { secondPaths = new ArrayList<SurfPathPos>(); }
                        // Duel children: forward and reverse orbits from the branch state, with
                        // the enemy pose carried forward.
                        double nextRisk = simulate(waves, x, y, heading, velocity, Rules.MAX_VELOCITY, depth - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, simTime, secondPaths,  duelEnX, duelEnY, duelEnHeading, duelEnVelocity);
                        if (nextRisk < bestSecondRisk) {
                            bestSecondRisk = nextRisk;
                            bestSecondPaths = secondPaths;
                        }

                        ArrayList<SurfPathPos> secondPaths1 = null;
                        if (PATH_DRAW_MODE) { secondPaths1 = new ArrayList<SurfPathPos>(); }
                        double nextRisk1 = simulate(waves, x, y, heading, velocity, Rules.MAX_VELOCITY, depth - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_REVERSE, simTime, secondPaths1,  duelEnX, duelEnY, duelEnHeading, duelEnVelocity);
                        if (nextRisk1 < bestSecondRisk) {
                            bestSecondRisk = nextRisk1;
                            bestSecondPaths = secondPaths1;
                        }

                        // The stop child is only tried when the real robot is over 250 px from the
                        // current reference wave's source and that wave is not a ram wave.
                        if (!surfWave.isRamWave && surfWave.distanceSq(_myPos) > 250D * 250D) {
                            ArrayList<SurfPathPos> secondPaths2 = null;
                            if (PATH_DRAW_MODE) { secondPaths2 = new ArrayList<SurfPathPos>(); }
                            double nextRisk2 = simulate(waves, x, y, heading, velocity, 0, depth - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, simTime, secondPaths2,  duelEnX, duelEnY, duelEnHeading, duelEnVelocity);
                            if (nextRisk2 < bestSecondRisk) {
                                bestSecondRisk = nextRisk2;
                                bestSecondPaths = secondPaths2;
                            }
                        }

                        risk += bestSecondRisk;
                    } else {
                        // Melee children: the same destination candidates as the root, generated
                        // around the branch point.
                        double bestSecondDestX = lastSecondDestCacheX, bestSecondDestY = lastSecondDestCacheY;
                        double bestSecondMaxVelocity = Rules.MAX_VELOCITY;
                        ArrayList<SurfPathPos> secondPaths = null;
                        double bestDestX = x, bestDestY = y;

                        int direction = SECOND_DIRECTIONS;
                        double dist = FIRST_LENGTH;
                        double offset = 0;
                        if (PATH_RANDOM_SEARCH) { offset = (Math.random() * Math.PI) * 10D; }

                        if (!DIA_MODE && !TRON_MODE) {
                            // This overwrites the shared static point buffers; the root loop in
                            // doSurfing works from its own copies.
                            OptimalPointPlacer.computePoints((RoundRectangle2D.Double) LConstants.roundRect,
                                    x, y,
                                    heading,
                                    dist,
                                    OptimalPointPlacer.intersectionBuf,
                                    OptimalPointPlacer.resultX,
                                    OptimalPointPlacer.resultY
                            );
                            for (int i1 = 0; i1 < OptimalPointPlacer.POINTS; i1++) {
                                double nextDestX = OptimalPointPlacer.resultX[i1], nextDestY = OptimalPointPlacer.resultY[i1];
                                double dirAngle = LUtils.absoluteBearing(x, y, nextDestX, nextDestY);
                                if (PATH_DRAW_MODE) { secondPaths = new ArrayList<SurfPathPos>(); }
                                // The parent's accumulated risk plus the best sibling is passed as
                                // the running minimum.
                                double nextRisk = simulate(waves , x, y, heading, velocity, Rules.MAX_VELOCITY, depth - 1, dirAngle, HEADING, simTime, secondPaths, nextDestX, nextDestY, Rules.MAX_VELOCITY, bestSecondRisk + risk,  duelEnX, duelEnY, duelEnHeading, duelEnVelocity);
                                if (bestSecondRisk > nextRisk) {
                                    bestSecondPaths = secondPaths;
                                    bestSecondRisk = nextRisk;
                                    bestDestX = nextDestX;
                                    bestDestY = nextDestY;
                                    bestSecondDestX = lastSecondDestX;
                                    bestSecondDestY = lastSecondDestY;
                                }
                            }
                        } else {



                            for (int i1 = 0; i1 < direction; i1++) {
                                if (PATH_DRAW_MODE) { secondPaths = new ArrayList<SurfPathPos>(); }
                                double dirAngle = heading + Math.toRadians(i1 * (360d / direction));
                                if (DIA_MODE) { dirAngle = Math.toRadians(45 + i1 * (360d / direction)); }
                                else if (TRON_MODE) { dirAngle = Math.toRadians(i1 * (360d / direction)); }
                                else { dirAngle = offset + heading + Math.toRadians(i1 * (360d / direction)); }
                                double nextDestX = x + Math.sin(dirAngle) * dist , nextDestY = y + Math.cos(dirAngle) * dist;

                                if (!DIA_MODE && !TRON_MODE) {
                                    dirAngle = meleePreciseSmooth(x, y, dirAngle);
                                } else {
                                    int margin = 20;
                                    nextDestX = LUtils.limit(margin, nextDestX, LConstants.fieldWidth - margin);
                                    nextDestY = LUtils.limit(margin, nextDestY, LConstants.fieldHeight - margin);
                                    if (!LConstants.safeField.contains(nextDestX, nextDestY)) { continue; }
                                }
                                LUtils.projectToBoundary(LConstants.roundRect, nextDestX, nextDestY, cache); nextDestX = cache.x; nextDestY = cache.y;
                                dirAngle = LUtils.absoluteBearing(x, y, nextDestX, nextDestY);

                                double nextRisk = simulate(waves , x, y, heading, velocity, Rules.MAX_VELOCITY, depth - 1, dirAngle, HEADING, simTime, secondPaths, nextDestX, nextDestY, Rules.MAX_VELOCITY, bestSecondRisk + risk,  duelEnX, duelEnY, duelEnHeading, duelEnVelocity);
                                if (bestSecondRisk > nextRisk) {
                                    bestSecondPaths = secondPaths;
                                    bestSecondRisk = nextRisk;
                                    bestDestX = nextDestX;
                                    bestDestY = nextDestY;
                                    bestSecondDestX = lastSecondDestX;
                                    bestSecondDestY = lastSecondDestY;
                                }

                            }
                        }


                        // Only the point-placer search adds the keep-going, corner and
                        // previous-destination children.
                        if (!DIA_MODE && !TRON_MODE) {
                            // keep straight, short stop
                            if (PATH_DRAW_MODE) { secondPaths = new ArrayList<SurfPathPos>(); }
                            double dirAngle = heading;
                            double stopX = x + Math.sin(dirAngle) * 20, stopY = y + Math.cos(dirAngle) * 20;
                            double nextRisk = simulate(waves, x, y, heading, velocity, Rules.MAX_VELOCITY, depth - 1, dirAngle, HEADING, simTime, secondPaths, stopX, stopY, Rules.MAX_VELOCITY, bestSecondRisk + risk,  duelEnX, duelEnY, duelEnHeading, duelEnVelocity);
                            if (bestSecondRisk > nextRisk) {
                                bestSecondRisk = nextRisk; bestSecondPaths = secondPaths; bestDestX = stopX; bestDestY = stopY; bestSecondDestX = stopX; bestSecondDestY = stopY; bestSecondMaxVelocity = Rules.MAX_VELOCITY;
                            }
                            // corner stick
                            if (CORNER_STICK) {
                                int xdir = LUtils.sign(LConstants.fieldCenter.x - currentCorner.x);
                                int ydir = LUtils.sign(LConstants.fieldCenter.y - currentCorner.y);
                                if (PATH_DRAW_MODE) {  secondPaths = new ArrayList<SurfPathPos>(); }
                                double cornerPosX1 = currentCorner.x + CORNER_STICK_MARGIN * xdir, cornerPosY1 = currentCorner.y + CORNER_STICK_DIST * ydir;
                                double dirAngle1 = LUtils.absoluteBearing(x, y, cornerPosX1, cornerPosY1);
                                double nextRisk1 = simulate(waves , x, y, heading, velocity, Rules.MAX_VELOCITY, depth - 1, dirAngle1, HEADING, simTime, secondPaths, cornerPosX1, cornerPosY1, Rules.MAX_VELOCITY, bestSecondRisk + risk,  duelEnX, duelEnY, duelEnHeading, duelEnVelocity);
                                if (bestSecondRisk > nextRisk1) {
                                    bestSecondPaths = secondPaths; bestSecondRisk = nextRisk1; bestDestX = cornerPosX1; bestDestY = cornerPosY1; bestSecondDestX = lastSecondDestX; bestSecondDestY = lastSecondDestY;
                                }
                                if (PATH_DRAW_MODE) {  secondPaths = new ArrayList<SurfPathPos>(); }
                                double cornerPosX2 = currentCorner.x + CORNER_STICK_DIST * xdir, cornerPosY2 = currentCorner.y + CORNER_STICK_MARGIN * ydir;
                                // Destination mode recomputes goAngle from destX/destY on the
                                // first simulated tick, so the starting angle given here is
                                // replaced at once.
                                dirAngle1 = LUtils.absoluteBearing(x, y, cornerPosX1, cornerPosY1);
                                nextRisk1 = simulate(waves , x, y, heading, velocity, Rules.MAX_VELOCITY, depth - 1, dirAngle1, HEADING, simTime, secondPaths, cornerPosX2, cornerPosY2, Rules.MAX_VELOCITY, bestSecondRisk + risk, duelEnX, duelEnY, duelEnHeading, duelEnVelocity);
                                if (bestSecondRisk > nextRisk1) {
                                    bestSecondPaths = secondPaths; bestSecondRisk = nextRisk1; bestDestX = cornerPosX2; bestDestY = cornerPosY2; bestSecondDestX = lastSecondDestX; bestSecondDestY = lastSecondDestY;
                                }
                            }
                            // current bestdest
                            double dirAngle1 = LUtils.absoluteBearing(x, y, lastSecondDestCacheX, lastSecondDestCacheY);
                            if (PATH_DRAW_MODE) {  secondPaths = new ArrayList<SurfPathPos>(); }
                            double nextRisk1 = simulate(waves , x, y, heading, velocity, Rules.MAX_VELOCITY, depth - 1, dirAngle1, HEADING, simTime, secondPaths, lastSecondDestCacheX, lastSecondDestCacheY, Rules.MAX_VELOCITY, bestSecondRisk + risk, duelEnX, duelEnY, duelEnHeading, duelEnVelocity);

                            if (bestSecondRisk > nextRisk1 * CURRENT_BESTDEST_BONUS) {
                                bestSecondPaths = secondPaths; bestSecondRisk = nextRisk1; bestDestX = lastSecondDestCacheX; bestDestY = lastSecondDestCacheY; bestSecondDestX = lastSecondDestX; bestSecondDestY = lastSecondDestY;
                            }
                        }

                        // Stores the winning child destination for the next tick's candidates;
                        // because this runs in every branching call, the last branch evaluated
                        // sets it.
                        lastSecondDestX = bestDestX;
                        lastSecondDestY = bestDestY;
                        lastMaxVelocity = bestSecondMaxVelocity;

                        risk += bestSecondRisk;

                    }// end melee second

                    if (PATH_DRAW_MODE && bestSecondPaths !=  null) {
                        drawPathDest.addAll(bestSecondPaths);
                    }

                }

                // Bot risk is taken at the destination (see getBotRisk) and weighted 1/(depth+1):
                // full at depth 0, half at depth 1.
                if (MELEE_BOTDANGER_MODE) {
                    double botRisk = getBotRisk(x, y, heading, destX, destY, simTime, false) * (1D / (depth + 1));
                    sumBotRisk += botRisk; botRiskCount += 1;
                    double nextX = x + Math.sin(heading) * velocity, nextY = y + Math.cos(heading) * velocity;
                    // Looks one tick ahead on the current heading and adds a fifth of the wall
                    // penalty before multiplying.
                    if (!LConstants.safeField.contains(nextX, nextY) && LConstants.safeField.contains(firstX, firstY)) { risk += OUTSIDE_PENALTY / 5D; risk *= OUTSIDE_PENALTY_MUL; }

                    risk += botRisk;
                }
                return risk;
            }
        }
        // No branch point in 60 ticks: melee still averages the hits and adds bot risk before
        // returning.
        if (MELEE_BOTDANGER_MODE) {

            risk /= Math.max(hitCount, 1);
            double botRisk = getBotRisk(x, y, heading, destX, destY, simTime, false) * (1D / (depth + 1));
            sumBotRisk += botRisk; botRiskCount += 1;
            risk += botRisk;
        }
        return risk;
    }



    Line2D.Double currentGOTOLine = new Line2D.Double(0, 0, 0, 0);
    /**
     * Quadrant corner nearest the robot, refreshed by setCorner each onTick.
     */
    Point2D.Double currentCorner = new Point2D.Double();
    double currentCornerDist;
    Point2D.Double cornerCache = new Point2D.Double();
    Line2D line2D = new Line2D.Double();

    /**
     * Sums, for every live enemy, (energy+50) / max(0, distSq-30)+0.01 at the destination;
     * dangerous enemies are multiplied by 2*sui. Example: energy 100 at 200 px gives 150/39970 ≈
     * 0.0038, about 0.015 if dangerous with a head-on heading.
     */
    public double getBotRisk(double x, double y, double heading, double destX, double destY, long time, boolean isDrawMode) {
        double risk = 0;
        riskCalled ++;
        currentGOTOLine.setLine(x ,y , destX, destY);
        // From here the risk is measured at the destination, not at the simulated position.
        x = destX; y = destY;
        double count = 0;
        for (Bot bot : Radar.aliveEnemyList) {
            botRiskLoops ++;
            // all enemy
            if (bot.isAlive && bot.currentState != null) {
                // Three specific bot names are skipped and add no risk.
                if (!bot.name.equals("aaa.r.ScalarR 0.005h.053") && !bot.name.equals("aaa.r.ScalarR 0.005h.047") && !bot.name.equals("eem.IWillFireNoBullet v2.8")) {

                    count ++;
                    BotState state = bot.currentState;
                    double energy = state.energy;
                    // sui ranges 1 to 2; it is highest when our heading runs along the line
                    // between the enemy and the destination.
                    double sui = 1D + Math.abs(Math.cos(LUtils.absoluteBearing(state.x, state.y, x, y) - heading));
                    double pointDistance = Math.max(0, Point2D.distanceSq(x, y, state.x, state.y) - 30);
                    int closer = bot.newBotsCloser(pointDistance, Radar.aliveEnemyList);
                    double strongRatio = 1;
                    double tempRisk = ((energy * strongRatio + 50) / (pointDistance + 0.01));
                    // A newBotsCloser result of 1 or less, along with the other checks in
                    // isThisEnemyDanger, marks the enemy as dangerous.
                    if (isThisEnemyDanger(closer, bot, time)) {tempRisk *= (2 * sui);}
                    risk += tempRisk;
                }

            }
        }
        // Destinations outside the rounded field rectangle cost 50% more.
        if (!LConstants.roundRect.contains(destX, destY)) { risk *= 1.5D; }

        double returnRisk = risk;
        // Only raw values from simulation feed next tick's median; the heat map in onPaint passes
        // true to stay out.
        if (!isDrawMode) { medianPosDangers.add(returnRisk); }

        // medianPos is 0 in a duel, so the whole bot-risk term vanishes there.
        return returnRisk * medianPos;
    }

    /**
     * An enemy counts as dangerous if lastAimedTime is below 30, if it hit within the last 200
     * ticks, or if its nearest target is this robot.
     */
    public boolean isThisEnemyDanger(Bot bot, long time) {
        return bot.lastAimedTime < 30 || bot.lastHitTime > time - 200 || bot.nearestBotName.equals(Radar.myName);
    }
    public boolean isThisEnemyDanger(int closer, Bot bot, long time) {
        return closer <= 1 || bot.lastAimedTime < 30 || bot.lastHitTime > time - 200 || bot.nearestBotName.equals(Radar.myName);
    }


    /**
     * Picks the corner of the robot's quadrant; a coordinate exactly at the centre counts toward
     * the 0 side.
     */
    public void setCorner(double x, double y, Point2D.Double cache) {
        if (x <=  LConstants.fieldWidth/2) {
            if (y <=  LConstants.fieldHeight / 2) { cache.setLocation(0,0); }
            else { cache.setLocation(0,  LConstants.fieldHeight); }
        } else {
            if (y <=  LConstants.fieldHeight / 2) { cache.setLocation( LConstants.fieldWidth,0); }
            else { cache.setLocation( LConstants.fieldWidth, LConstants.fieldHeight); }
        }
    }


    /**
     * Scales danger by the wave share not covered by our bullets' shadows, with a floor of 10%.
     * Example: 40% covered gives ×0.6.
     */
    public double getDangerScoreWithShadow(SurfWave w, double hitAngle, double hitBandwidth, boolean isDrawMode) {

        double danger = getDangerScore(w, hitAngle, hitBandwidth, isDrawMode);
        double factor = LUtils.limit(0.1, 1 - w.coveredWidthByShadow(hitAngle, hitBandwidth), 1);
        danger *= factor;

        return danger;


    }

    /**
     * Kernel density of neighbour firing angles around hitAngle, measured in robot widths with
     * kernel 2^-|u|, normalised by total weight. Example: u = 1 gives 0.5 and u = 3 gives 0.125.
     * The result is then scaled by medianWave.
     */
    public double getDangerScore(SurfWave w, double hitAngle, double hitBandwidth, boolean isDrawMode) {
        long then = System.nanoTime();

        // Ram waves return early with a third of ramDanger; neither they nor fallback waves are
        // scaled by medianWave or recorded for the median.
        if (w.isFallbackWave) { return 0; }
        if (w.isRamWave) { return ramDanger(w, hitAngle, hitBandwidth) / 3; }
        int counter = 0;
        int totalEnableSize = 0;
        double totalDanger = 0;
        double totalScanWeight = 0;


        totalEnableSize += w.allNearestNeighbors.size();
        for (KNNResultWithWave knnResultWithWave : w.allNearestNeighbors) {
            counter ++;
            KNNData<GFData> gfData = knnResultWithWave.neighbor;
            double density = 0;
            double viewScanWeight = 0;
            // Neighbour weight is its data weight times tree weight. Melee multiplies by
            // distanceWeight and doubles it when the neighbour's target matches this wave's
            // target. Every neighbour is then divided by sqrt(KNN distance + 1).
            double scanWeight = gfData.data.weight * gfData.treeWeight;
            if (w.isMeleeWave) {
                scanWeight *= knnResultWithWave.distanceWeight;
                if (w.nearestBotFromSource.equals(knnResultWithWave.waveData.name)) { scanWeight *= 2; }

            }
            scanWeight /= Math.sqrt(gfData.distance + 1);

            // The firing angle is normalised against hitAngle before the difference is divided by
            // the bandwidth.
            double xFiringAngle = LUtils.normalizeAngle(w.firingAngle(knnResultWithWave.waveData, gfData.data.guessFactor), hitAngle);
            double ux = (xFiringAngle - hitAngle) / hitBandwidth;
            density += scanWeight * Math.pow(2, -Math.abs(ux));
            viewScanWeight += scanWeight;
            totalScanWeight += viewScanWeight;
            totalDanger += density;
        }

        // Melee adds a head-on kernel per possible target with a small weight of 0.01, doubled for
        // the wave's nearest target, so that it matters mainly when neighbours are few.
        if (w.isMeleeWave) {
            for (SurfWave.WaveData waveData : w.waveDataArrayList) {
                double scanWeight = 0.01d;
                if (w.isMeleeWave) {
                    if (w.nearestBotFromSource.equals(waveData.name)) { scanWeight *= 2; }
                }
                double xFiringAngle = LUtils.normalizeAngle(waveData.directAngle, hitAngle);
                double ux = (xFiringAngle - hitAngle) / hitBandwidth;
                totalDanger += scanWeight * Math.pow(2, -Math.abs(ux));
                totalScanWeight += scanWeight;
            }
        }

        long micros = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - then);

        dangerTime += micros;
        dangerCalled ++;

        double finalRisk = 0;

        // With no neighbours at all, the default HOT/linear model decides.
        if (totalEnableSize != 0 && counter > 0) {
            finalRisk = totalDanger / totalScanWeight;

        } else {
            finalRisk = defaultDanger(w, hitAngle, hitBandwidth);

        }


        // Cubing sharpens contrast in melee: 0.5 becomes 0.125 and 0.9 becomes 0.729.
        if (MELEE_BOTDANGER_MODE) {
            finalRisk = Math.pow(finalRisk, 3);
        }



        if (!isDrawMode) { medianWaveDangers.add(finalRisk); }
        return finalRisk * medianWave;
    }

    /**
     * Gaussian danger centred on the head-on angle for each target, summed and not averaged.
     * Example: u = 1 gives exp(-0.5) ≈ 0.61.
     */
    private double ramDanger(SurfWave w, double hitAngle, double hitBandwidth) {
        double[] guessFactors = new double[] { 0 };
        double[] weights = new double[] { 1 };

        double danger = 0;
        for (SurfWave.WaveData waveData : w.waveDataArrayList) {

            for (int x = 0; x < guessFactors.length; x++) {
                double firingAngle = waveData.directAngle + (guessFactors[x] * waveData.direction * w.maxEscapeAngle());
                double ux = (firingAngle - LUtils.normalizeAngle(hitAngle, firingAngle)) / hitBandwidth;
                danger += weights[x] * Math.exp(-0.5 * (ux * ux));
            }
        }

        return danger;
    }

    /**
     * Average of a head-on kernel (if the source bot uses default HOT) and, in duel, a linear-aim
     * kernel (if it uses default linear), taken over each possible target.
     */
    private double defaultDanger(SurfWave w, double hitAngle, double hitBandwidth) {
        double[] guessFactors = new double[] { 0 };
        double[] weights = new double[] { 1 };
        double totalDanger = 0;
        double totalWeight = 0;
        for (SurfWave.WaveData waveData : w.waveDataArrayList) {
            double danger = 0;
            double weight = 0;
            if (w.sourceBot.useDefaultHOT) {

            for (int x = 0; x < guessFactors.length; x++) {
                weight += weights[x];

                double xFiringAngle = LUtils.normalizeAngle(waveData.directAngle, hitAngle);
                double ux = (xFiringAngle - hitAngle) / hitBandwidth;
                danger += weights[x] * Math.pow(2, -Math.abs(ux));
            }
            }
            if (!w.isMeleeWave && w.sourceBot.useDefaultLinear) {
                //linear
                double firingAngle = waveData.directAngle + Math.asin(waveData.targetGunData.youLatVel / w.bulletVelocity);
                weight += 1;
                double xFiringAngle = LUtils.normalizeAngle(firingAngle, hitAngle);
                double ux = (xFiringAngle - hitAngle) / hitBandwidth;
                danger += Math.pow(2, -Math.abs(ux));

            }// end line

            totalDanger += danger;
            totalWeight += weight;

        }


        return totalDanger / totalWeight;
    }

    /**
     * Rotates startAngle until a WALL_STICK probe stays inside safeField, for at most 25 passes.
     * Each pass snaps the angle toward the violated wall and turns off it by acos(wall distance /
     * stick), so the probe just reaches the wall line.
     */
    public double wallSmoothing(double x, double y, double startAngle, int orientation, int smoothTowardEnemy) {
        double angle = startAngle;
        // Adding 4pi keeps the angle positive so that the int truncation below rounds
        // consistently.
        angle += Math.PI * 4;

        double testX = x + Math.sin(angle) * WALL_STICK;
        double testY = y + Math.cos(angle) * WALL_STICK;

        // Half a bot plus 0.5 px.
        double extra = BOT_HALFSIZE + 0.5;
        // Distances from the robot centre and from the probe tip to the nearest vertical and
        // horizontal walls, less half a robot plus 0.5 px.
        double wallDistanceX = Math.min((x - extra),  LConstants.fieldWidth - x - extra);
        double wallDistanceY = Math.min((y - extra),  LConstants.fieldHeight - y - extra);

        double testDistanceX = Math.min((testX - extra),  LConstants.fieldWidth - testX - extra);
        double testDistanceY = Math.min((testY - extra),  LConstants.fieldHeight - testY - extra);
        double adjacent = 0;
        int passes = 0;
        while (!LConstants.safeField.contains(testX, testY) && passes++ < 25) {
            if (testDistanceY < 0 && testDistanceY < testDistanceX) {
                // Top/bottom wall: the angle snaps to a multiple of pi, pointing straight at that
                // wall.
                angle = (int) ((angle + (Math.PI / 2)) / Math.PI) * Math.PI;
                adjacent = Math.abs(wallDistanceY);
            } else if (testDistanceX < 0 && (testDistanceX <= testDistanceY)) {
                // Side wall: the angle snaps to a multiple of pi plus pi/2, pointing straight at
                // that wall.
                angle = (int) (angle / Math.PI) * Math.PI + (Math.PI / 2);
                adjacent = Math.abs(wallDistanceX);
            }
            // A probe at acos(d/L) off the wall normal covers exactly distance d toward the wall;
            // 0.005 rad is added as margin.
            angle += smoothTowardEnemy * orientation * (Math.abs(Math.acos(adjacent / WALL_STICK)) + 0.005D);
            testX = x + Math.sin(angle) * WALL_STICK;
            testY = y + Math.cos(angle) * WALL_STICK;

            testDistanceX = Math.min((testX - extra),  LConstants.fieldWidth - testX - extra);
            testDistanceY = Math.min((testY - extra),  LConstants.fieldHeight - testY - extra);
        }
        return angle;
    }



    DistanceController distancer = new DistanceController();

    /**
     * Converts the distance from a wave source into an orbit bend angle; only attackAngle is
     * reached from orbitAngle.
     */
    private static class DistanceController {

        public DistanceController() {

        }

        /**
         * Stepped multipliers: 1.65 under 150 px, 1.0 under 250 px, 0.6 beyond.
         */
        public double surfAttackAngle(double currentDistance) {

            if (currentDistance < 150) {
                return attackAngle(currentDistance, 1.65);
            } else if (currentDistance < 250) {
                return attackAngle(currentDistance, 1.0);
            } else {
                return attackAngle(currentDistance, 0.6);
            }
        }

        public double surfEscapeFromRamAngle(double currentDistance) {

            if (currentDistance < 150) {
                return attackAngle(currentDistance, 1);
            } else if (currentDistance < 250) {
                return attackAngle(currentDistance, 1.5);
            } else {
                return attackAngle(currentDistance, 1.0);
            }
        }
        public double orbitAttackAngle(double currentDistance) {
            double baseAngle = 1.65;
            return attackAngle(currentDistance, baseAngle);
        }

        /**
         * Linear in the relative distance error, then clamped. Example: 325 px with multiplier 1
         * gives -0.5 rad; 1300 px gives +1.0.
         */
        private double attackAngle(double currentDistance, double offsetMultiplier) {
            double distanceFactor = (currentDistance - DESIRED_DISTANCE) / DESIRED_DISTANCE;
            return  LUtils.limit(-MAX_ATTACK_ANGLE, distanceFactor * offsetMultiplier, MAX_ATTACK_ANGLE);
        }

    }

    Point2D.Double enCache1 = new Point2D.Double();
    Point2D.Double enCache2 = new Point2D.Double();
    /**
     * Drops our off-field bullets, adds shadows in a duel, logs and removes waves that have
     * passed, expires ram waves and lazily fills neighbour lists.
     */
    public void updateWaves() {


        Graphics2D g = _robot.getGraphics();


        ArrayList<ShadowBullet> realBullets = LambdaGun.realBullets;
        for (int i = 0; i < realBullets.size(); i++) {
            ShadowBullet bullet = realBullets.get(i);
            if (PATH_DRAW_MODE) {
                Point2D.Double cur = bullet.simulatePos(_time), next = bullet.simulatePos(_time + 1);
                g.setColor(Color.white);
                g.drawLine((int) cur.x, (int) cur.y, (int) next.x, (int) next.y);
            }
            // Removal inside an indexed loop, so the index is stepped back to avoid skipping the
            // next bullet.
            if (!LConstants.field.contains(bullet.simulatePos(_time))) {
                realBullets.remove(i);
                i--;
            }
        }



        for (int x = 0; x < _waves.size(); x++) {
            SurfWave w = _waves.get(x);
            w.updatedCount ++;
            Bot bot = Radar.getBot(w.sourceName);

            // Shadows are only computed in a duel.
            if (_others <= 1) { setShadows(w); }

            botRect.setRect(_myPos.x - BOT_HALFSIZE, _myPos.y - BOT_HALFSIZE, BOT_HALFSIZE * 2, BOT_HALFSIZE * 2);

            double distanceTraveled = w.getDistanceTraveled(_time);


            cacheEllipse.x = w.x - distanceTraveled; cacheEllipse.y = w.y - distanceTraveled;
            cacheEllipse.width = distanceTraveled * 2; cacheEllipse.height = distanceTraveled * 2;
            // A wave counts as passed once its radius exceeds our distance plus one bullet step
            // plus half a robot; at 300 px and speed 14 that is 332.
            if (w.getDistanceTraveled(_time) > _myPos.distance(w) + w.bulletVelocity * 1.00D + BOT_HALFSIZE) {

                if (bot != null) {
                    for (SurfWave.WaveData waveData : w.waveDataArrayList) {
                        GFData data = new GFData();
                        // One guess factor per possible target is logged with weight 1 to the
                        // flattener models, but only for duel waves of bots with flattener logging
                        // on.
                        data.guessFactor = w.guessFactor(waveData, _myPos);
                        data.weight = 1;

                        if (!w.isMeleeWave) {

                            if (bot.FLATTENER_LOG) {
                                for (SurfKNNModel<GFData> tree : bot.surfWaveFlattenerKNNModels.get(waveData.name)) {
                                    tree.addPoint(w, waveData, data);
                                }
                            }
                            if (bot.FLATTENER_ENABLE || FLATTENER_ONLY_MODE) {
                                // With the flattener on, neighbour lists of all waves are rebuilt
                                // so that the new point counts immediately.
                                for (SurfWave ew : _waves) {
                                    updateNearestNeighbors(ew);
                                }

                            }
                        }
                    }
                }
                // The index is stepped back after removal so that the next wave is not skipped.
                _waves.remove(x);
                x--; continue;
            } else if (w.isRamWave && (_time - w.fireTime > 1 || w.updatedCount > 2)) {_waves.remove(x); x--; continue; }

            else if (!w.hasNeighbors) {
                // Neighbours are looked up once per wave and refreshed only by hits, shadows or
                // flattener updates.
                updateNearestNeighbors(w);
            }
        }


    }

    /**
     * For each of our bullets not yet processed, steps forward from the later of the two fire
     * times until the bullet first lies inside the wave circle. The crossing found within 400
     * steps and while the bullet is on the field is recorded as a shadow.
     */
    public void setShadows(SurfWave w) {
        boolean updated = false;



        for (ShadowBullet bullet : LambdaGun.realBullets) {
            long startTime = Math.max(w.fireTime, bullet.fireTime);
            if (w.processedBullets.containsKey(bullet)) {continue;}

            // A bullet already inside the circle at the start tick is never tested.
            if (w.distanceSq(bullet.simulatePos(startTime)) > LUtils.square(w.getDistanceTraveled(startTime))) {
                long time = startTime;
                int counter = 0;
                do {
                    time += 1;
                    counter ++;
                    if (w.distanceSq(bullet.simulatePos(time)) < LUtils.square(w.getDistanceTraveled(time)) && counter < 400) {
                        w.addBulletShadows(bullet, time);
                        updated = true;
                        break;
                    }
                } while (LConstants.field.contains(bullet.simulatePos(time)));
            }
        }


        // Neighbour lists are rebuilt whenever a shadow was added.
        if (updated) { updateNearestNeighbors(w); }
    }

    /**
     * Gathers KNN neighbours for each possible target from the duel, flattener or melee models,
     * and keeps only those aiming within the escape angle plus pi/3 of our current bearing from
     * the source.
     */
    public void updateNearestNeighbors(SurfWave w) {
            w.hasNeighbors = true;
            w.allNearestNeighbors = new ArrayList<KNNResultWithWave>();

            Bot bot = Radar.getBot(w.sourceName);

            int discard = 0, allData = 0;

            for (SurfWave.WaveData waveData : w.waveDataArrayList) {
                ArrayList<KNNData<GFData>> nearestNeighbors = new ArrayList<KNNData<GFData>>();
                if (!w.isMeleeWave) {

                    // Flattener-only mode ignores the regular surf models entirely.
                    if (FLATTENER_ONLY_MODE) {
                        for (SurfKNNModel<GFData> tree : bot.surfWaveFlattenerKNNModels.get(waveData.name)) {
                            nearestNeighbors.addAll(tree.getNearestNeighborsList(w, waveData));
                        }
                    } else {
                        for (SurfKNNModel<GFData> tree : bot.surfKNNModels.get(waveData.name)) {
                            nearestNeighbors.addAll(tree.getNearestNeighborsList(w, waveData, tree.kDivisor));
                        }

                        if (bot.FLATTENER_ENABLE) {
                            for (SurfKNNModel<GFData> tree : bot.surfWaveFlattenerKNNModels.get(waveData.name)) {
                                nearestNeighbors.addAll(tree.getNearestNeighborsList(w, waveData));
                            }
                        }
                    }
                } else {
                    for (SurfKNNModel<GFData> tree : bot.surfMeleeKNNModels.get(waveData.name)) {
                        nearestNeighbors.addAll(tree.getNearestNeighborsList(w, waveData));
                    }
                }

                waveData.nearestNeighbors = nearestNeighbors;



                for (KNNData<GFData> data : nearestNeighbors) {

                    allData ++;
                    if ((Math.abs(Utils.normalRelativeAngle(LUtils.absoluteBearing(w.x, w.y, _myPos.x, _myPos.y) - w.firingAngle(waveData, data.data.guessFactor))) < w.maxEscapeAngle() + Math.PI / 3D)) {
                        double dist = w.distance(waveData.targetState.x, waveData.targetState.y);

                        // The distance weight (1/dist)*dist evaluates to 1 for any finite non-zero
                        // dist.
                        w.allNearestNeighbors.add(new KNNResultWithWave(data, waveData).setDistanceWeight((1 / dist) * dist));
                    } else { discard ++; }

                }

            }

    }

    /**
     * Returns the wave that will reach (x, y) soonest. Melee accepts waves whose ring is still
     * more than 18 - speed - 1 px short of the point (3 px at speed 14). A duel requires the ring
     * not to have reached the point yet.
     */
    public SurfWave getClosestSurfableWave(ArrayList<SurfWave> waves, double x, double y, long currentTime) {
        double closestBFT = Double.POSITIVE_INFINITY;
        SurfWave surfWave = null;

        int size = waves.size();
        if (size == 0) { return null; }

        for (SurfWave ew : waves) {
            // In a duel the first wave is preset, so a non-empty list always yields a wave even
            // after all have passed the point.
            if (_others <= 1 && surfWave == null) { surfWave = ew; }
            double distance = ew.distance(x, y) - ew.getDistanceTraveled(currentTime);
            double bft = distance  / ew.bulletVelocity;

            if (_others > 1) {
                if (distance > BOT_HALFSIZE - ew.bulletVelocity - 1 && bft < closestBFT) {
                    surfWave = ew;
                    closestBFT = bft;
                }
            } else {
                if (distance >= 0 && bft < closestBFT) {
                    surfWave = ew;
                    closestBFT = bft;
                }
            }
        }

        return surfWave;
    }


    /**
     * Logs the guess factor of a hit position for each possible target, then rebuilds every wave's
     * neighbours. Duel hits are always logged; melee only within the escape angle plus the robot's
     * width.
     */
    public void logHit(SurfWave w, Point2D.Double hitPos) {
        Bot bot = Radar.getBot(w.sourceName);
        if (bot != null) {

            for (SurfWave.WaveData waveData : w.waveDataArrayList) {
                double gf = w.guessFactor(waveData, hitPos);
                // Angular width of the robot at the hit distance, asin(36/d), used as slack around
                // the escape angle.
                double botwidth = Math.asin(BOT_HALFSIZE * 2D / w.distance(hitPos.x, hitPos.y));
                if (gf * w.maxEscapeAngle() >= -w.maxEscapeAngle() - botwidth && gf * w.maxEscapeAngle() <= w.maxEscapeAngle() + botwidth || !w.isMeleeWave){
                    GFData data = new GFData();
                    data.guessFactor = gf;
                    data.weight = 1;
                    if (!w.isMeleeWave) { for (SurfKNNModel<GFData> tree : bot.surfKNNModels.get(waveData.name)) {tree.addPoint(w, waveData, data);}
                    } else{ for (SurfKNNModel<GFData> tree : bot.surfMeleeKNNModels.get(waveData.name)) {tree.addPoint(w, waveData, data);}}

                    // Every logged hit also feeds the shared HOT default trees that endTask can
                    // export.
                    for (SurfKNNModel<GFData> tree : SurfDefaultTree.hotTrees) {tree.addPoint(w, waveData, data); }
                }
            }

            for (SurfWave ew : _waves) {
                updateNearestNeighbors(ew);
            }


        }
    }

    /**
     * Matches the hitting bullet to a wave by source name, by speed within 0.001 and by ring
     * radius within 50 px of the bullet. Without a match, the source's wave closest to passing us
     * is used.
     */
    public void onHitByBullet(HitByBulletEvent e) {
        if (_others <= 1) { duelHitLost += Rules.getBulletDamage(e.getPower()); } else { meleeHitLost += Rules.getBulletDamage(e.getPower()); }
        Bot bot = Radar.getBot(e.getName());
        if (bot != null && !_waves.isEmpty()) {
            Point2D.Double hitBulletLocation = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
            SurfWave hitWave = null;
            SurfWave nearestWave = null;
            double bestDist = Double.POSITIVE_INFINITY;
            for (int x = 0; x < _waves.size(); x++) {
                SurfWave w = _waves.get(x);
                if (Math.abs(w.getDistanceTraveled(e.getTime()) - hitBulletLocation.distance(w)) < 50) {
                    if (Math.abs(Rules.getBulletSpeed(e.getBullet().getPower()) - w.bulletVelocity) < 0.001) {
                        if (Objects.equals(e.getBullet().getName(), w.sourceName)) {
                            hitWave = w;
                            break;
                        }
                    }
                }
                if (Objects.equals(e.getBullet().getName(), w.sourceName)) {
                    if (_myPos.distance(w) - w.getDistanceTraveled(e.getTime()) < bestDist) {
                        nearestWave = w;
                        bestDist = _myPos.distance(w) - w.getDistanceTraveled(e.getTime());
                    }
                }
            }
            if (hitWave != null) {
                logHit(hitWave, hitBulletLocation);
                // Only duel waves are removed on a hit; melee waves stay to threaten other robots.
                if (!hitWave.isMeleeWave) {
                        _waves.remove(hitWave);
                }
            } else if (nearestWave != null) {
                logHit(nearestWave, hitBulletLocation);
                System.out.println("In \"onHitByBullet\" the nearest wave was recorded instead of the actual wave.");
            }
        }
    }

    /**
     * Picks the enemy's wave whose radius best matches the collision point's distance, logs the
     * collision as a hit position and drops matched duel waves.
     */
    public void onBulletHitBullet(BulletHitBulletEvent e) {
        Bot bot = Radar.getBot(e.getHitBullet().getName());
        if (bot != null && !_waves.isEmpty()) {
            Point2D.Double hitBulletLocation = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
            SurfWave hitWave = null;
            SurfWave nearestWave = null;
            double bestDist = Double.POSITIVE_INFINITY;
            double bestScore = Double.POSITIVE_INFINITY;
            for (int x = 0; x < _waves.size(); x++) {
                SurfWave w = _waves.get(x);
                if (Math.abs(w.getDistanceTraveled(e.getTime()) - hitBulletLocation.distance(w)) < bestScore) {
                    if (e.getHitBullet().getName().equals(w.sourceName)) {
                        hitWave = w;
                        bestScore = Math.abs(w.getDistanceTraveled(e.getTime()) - hitBulletLocation.distance(w));
                    }
                }
                if (Objects.equals(e.getBullet().getName(), w.sourceName)) {
                    if (_myPos.distance(w) - w.getDistanceTraveled(e.getTime()) < bestDist) {
                        nearestWave = w;
                        bestDist = _myPos.distance(w) - w.getDistanceTraveled(e.getTime());
                    }
                }
            }
            if (hitWave != null) {
                logHit(hitWave, hitBulletLocation);
                if (!hitWave.isMeleeWave) {
                        _waves.remove(hitWave);
                }
            } else if (nearestWave != null) {
                logHit(nearestWave, hitBulletLocation);
                System.out.println("In \"onBulletHitBullet\" the nearest wave was recorded instead of the actual wave.");
            }
        }
    }



    /**
     * Prints damage totals. In learning mode it serialises the default HOT trees to JSON and
     * writes that string through ObjectOutputStream, so the .txt file holds Java serialisation
     * bytes.
     */
    public void endTask() {


        System.out.println();
        System.out.println("duel pain: " + duelHitLost);
        System.out.println("melee pain: " + meleeHitLost);
        System.out.println();

        if (LConstants.LEARN_DEFAULTTREE_MODE) {
            final Gson gson = new GsonBuilder()
                    .addReflectionAccessFilter(ReflectionAccessFilter.BLOCK_INACCESSIBLE_JAVA)
                    .create();
            String data = gson.toJson(SurfDefaultTree.hotTrees);
            System.out.println(data);
            String filename = "defaultTree";
            try (RobocodeFileOutputStream fileOut = new RobocodeFileOutputStream(_robot.getDataFile(filename + ".txt"));
                 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                out.writeObject(data);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Dumps the search counters so that the cost of the skipped turn can be judged.
     */
    public void onSkippedTurn(SkippedTurnEvent e) {
        System.out.println("***** skipped turn["+e.getSkippedTurn()+"] *****");
        System.out.println("isProcessing?:" + isProcessing);
        System.out.println("node:" + nodes);
        System.out.println("cutNodes:" + cutNodes);
        System.out.println("riskCalled: " + riskCalled);
        System.out.println("loop:" + loops);
        System.out.println("check danger called:" + dangerCalled);
        System.out.println("danger time:" + dangerTime);
        System.out.println("*************************");
    }



    public void onMessageReceived(MessageEvent e) {
    }
    /**
     * Shared drawing surface: onPaint stores it, and doSurfing replaces it with the robot's
     * graphics each surfing tick.
     */
    Graphics2D g = null;
    BasicStroke bs = new BasicStroke(1.5f);
    /**
     * Marks the next tick for path drawing and draws debug overlays: counters, a bot-risk heat map
     * in melee, wave rings, danger bins, shadows and neighbour tags.
     */
    public void onPaint(Graphics2D g) {

        this.g = g;





        drawListener = true;
        g.setColor(Color.yellow);
        g.draw(LConstants.roundRect);
        g.setColor(Color.white);
        if (Radar.nearestBot != null && Radar.nearestBot.currentState != null) {
            g.drawString("distance:" + Radar.nearestBot.currentState.distance(_myPos.x, _myPos.y), 30, 30);
        }

        g.drawString("doFallbackMove:" + fallback_move, 30, 270);
        g.drawString("riskRatio:" + ((double) medianWaveDangers.size() / medianPosDangers.size()) + "  (" + medianWaveDangers.size() + "/" + medianPosDangers.size() + ")", 30, 250);
        g.drawString("waveMedian:" + medianWave, 30, 230);
        g.drawString("posMedian:" + medianPos, 30, 210);
        g.drawString("node:" + nodes, 30, 150);
        g.drawString("cutNodes:" + cutNodes, 30, 130);
        g.drawString("riskCalled:" + riskCalled, 30, 110);
        g.drawString("loop:" + loops, 30, 90);
        g.drawString("check danger called:" + dangerCalled, 30, 70);
        g.drawString("danger time:" + dangerTime, 30, 50);
        g.drawString("botRiskCount:" + botRiskCount, 30, 170);
        g.drawString("botRiskLoops:" + botRiskLoops, 30, 190);

        double velocity = _robot.getVelocity();
        double heading = _robot.getHeadingRadians();


        Point2D.Double dangerLocation = new Point2D.Double();
        Point2D.Double oldDrawLocation = new Point2D.Double();
        Point2D.Double drawLocation = new Point2D.Double();
        Point2D.Double lengthLocation = new Point2D.Double();

        Point2D.Double drawLocationBuffer = null;

        double avg = 0;
        double stDev = 0;
        if (MELEE_BOTDANGER_MODE) {
            double pointWidth = 20;
            double pointHeight = 20;
            // A 20 by 20 grid of cell centres over the field; index i*20+j is unique for each
            // cell.
            Point2D.Double[] botRiskPosList = new Point2D.Double[(int) (pointWidth * pointHeight)];
            double[] botRiskPosDangerList = new double[(int) (pointWidth * pointHeight)];

            double maxPosDanger = Double.NEGATIVE_INFINITY;
            double minPosDanger = Double.POSITIVE_INFINITY;
            double totalPosDanger = 0;
            int posDrawSize = 5;
            for (int i = 0; i < pointWidth; i++) {
                for (int j = 0; j < pointHeight ; j++) {
                    double x = (i * (LConstants.fieldWidth / pointWidth)) + (LConstants.fieldWidth / pointWidth / 2);
                    double y = (j * (LConstants.fieldHeight / pointHeight)) + (LConstants.fieldHeight / pointHeight / 2);
                    double risk = getBotRisk(_myPos.x, _myPos.y, LUtils.absoluteBearing(_myPos.x, _myPos.y, x, y), x, y, _time, true);

                    // Raising risk to the power -5 inverts and stretches it, so the safest cells
                    // get the largest values.
                    risk = Math.pow(risk, -5);

                    if (risk > maxPosDanger) { maxPosDanger = risk; }
                    if (risk < minPosDanger) { minPosDanger = risk; }

                    totalPosDanger += risk;


                    botRiskPosList[(int) ((i * pointWidth) + j)] = new Point2D.Double(x, y);
                    botRiskPosDangerList[(int) ((i * pointWidth) + j)] = risk;

                }
            }
            avg = NonWaveMove.average(botRiskPosDangerList);
            stDev = NonWaveMove.standardDeviation(botRiskPosDangerList);

            for (int i = 0; i < botRiskPosList.length; i++) {
                Point2D.Double pos = botRiskPosList[i];
                double risk = botRiskPosDangerList[i];
                g.setColor(NonWaveMove.riskColor((risk - minPosDanger), (avg - minPosDanger), stDev, false, 1.0));

                g.fillOval((int) pos.x - 3, (int) pos.y - 3, 6, 6);


            }

        }



        // Repeats doSurfing's wave selection to highlight surfed waves; it also sets
        // isContainingMyWave and currentSurfWave as side effects.
        ArrayList<SurfWave> surfWaves = new ArrayList<SurfWave>();

        {
            int surfLoops = 0;
            int maxSurf = 1;
            if (_others <= 1) {
                maxSurf = DUEL_DEPTH;
                surfLoops = Math.min(_waves.size(), maxSurf);
            } else {
                surfLoops = Math.min(_waves.size(), WAVE_SAMPLE);
                maxSurf = MELEE_DEPTH;
            }
            ArrayList<SurfWave> clonedWaves = (ArrayList<SurfWave>) _waves.clone();

            SurfWave surfWave = null;

            double lastWaveDist = 0;
            for (int i = 0; i < surfLoops; i++) {
                SurfWave nearWave = getClosestSurfableWave(clonedWaves, _myPos.x, _myPos.y, _time);
                if (nearWave != null) {
                    double waveDist = _myPos.distance(nearWave.x, nearWave.y) / nearWave.bulletVelocity;
                    if (_others <= 1) { nearWave.doBranchWave = true; isContainingMyWave = true; }
                    if (nearWave.isMyWave) { isContainingMyWave = true; }
                    if (i == 0) { currentSurfWave = nearWave; surfWave = nearWave; lastWaveDist = waveDist; }
                    surfWaves.add(nearWave);
                    clonedWaves.remove(nearWave);
                    if (waveDist - lastWaveDist > 10) { lastWaveDist = waveDist; }
                }
            }
        }



        SurfWave nearestWave = getClosestSurfableWave(_waves, _myPos.x, _myPos.y, _time);



        for (SurfWave enemyWave: _waves) {

            // Duel waves get 720 bins and melee 360. Bin gf runs from -1 to 1 and maps to ±pi
            // around absolute angle 0, covering the full circle.
            int numBins = 360;
            if (!enemyWave.isMeleeWave) { numBins = 720; }
            double halfBins = (numBins - 1) / 2D;
            double[] gfDangers = new double[numBins];
            double[] gfShadowed = new double[numBins];
            double mea = Math.PI;

            g.setColor(Color.gray);
            if (surfWaves.contains(enemyWave)) { g.setColor(Color.orange); }
            if (enemyWave.isMyWave) { g.setColor(Color.white); }
            if (nearestWave == enemyWave) { g.setColor(Color.red); }

                int radius = (int) enemyWave.getDistanceTraveled(_time);
                g.drawOval((int) (enemyWave.x - radius), (int) (enemyWave.y - radius), radius * 2, radius *2);

            double currentDistanceToWaveSource = enemyWave.distance(_myPos.x, _myPos.y);
            double currentDistanceToWave = currentDistanceToWaveSource - enemyWave.getDistanceTraveled(_time);
            double timeToImpact = Math.max(1, currentDistanceToWave / enemyWave.bulletVelocity);

            Color ori = g.getColor();
            Color col = new Color(g.getColor().getRed(), g.getColor().getGreen(),g.getColor().getBlue(), 75);




            for (SurfWave.WaveData data : enemyWave.waveDataArrayList) {
                if (data.name.equals(enemyWave.nearestBotFromSource)) {
                    g.setColor(ori);
                } else {
                    g.setColor(col);
                }
                Point2D.Double dirPos = LUtils.project(enemyWave, data.directAngle, radius);

                g.drawLine((int) enemyWave.x, (int) enemyWave.y, (int) dirPos.x, (int) dirPos.y);
                dirPos = LUtils.project(enemyWave, data.directAngle, radius + 5);
                g.drawString(data.name, (int) dirPos.x, (int) dirPos.y);
            }


            if (surfWaves.contains(enemyWave) || !enemyWave.isMeleeWave) {

                double minDanger = Double.POSITIVE_INFINITY;
                double maxDanger = Double.NEGATIVE_INFINITY;
                double maxPointDanger = Double.NEGATIVE_INFINITY;
                Point2D.Double maxDangerPos = null;
                double totalDanger = 0;
                for (int x = 0; x <= numBins - 1; x++) {
                    double gf = (x - halfBins) / halfBins;
                    double bearingOffset = gf * mea;

                    double absFiringAngle = 0 + bearingOffset;
                    LUtils.projectWithCache(enemyWave, absFiringAngle, enemyWave.getDistanceTraveled(_time) + enemyWave.bulletVelocity, dangerLocation);

                    if (enemyWave.hasNeighbors) {
                        // Bins use the full robot width, asin(36/d), as bandwidth and bypass
                        // median recording.
                        gfDangers[x] = getDangerScoreWithShadow(enemyWave, LUtils.absoluteBearing(enemyWave, dangerLocation), Math.asin(BOT_HALFSIZE * 2D / enemyWave.distance(dangerLocation)), true);
                        totalDanger += gfDangers[x];
                    }
                    if (gfDangers[x] < minDanger) { minDanger = gfDangers[x]; }
                    if (gfDangers[x] > maxDanger) { maxDanger = gfDangers[x]; maxDangerPos = dangerLocation; }
                }

                totalDanger /= numBins;

                Stroke cache = g.getStroke();
                g.setStroke(bs);


                for (int x = 0; x <= numBins - 1; x++) {
                    double gf = (x - halfBins) / halfBins;
                    double bearingOffset = gf * mea;
                    LUtils.projectWithCache(enemyWave, 0 + bearingOffset, enemyWave.getDistanceTraveled(_time) - 10 + enemyWave.bulletVelocity , drawLocation);

                    if (maxPointDanger < gfDangers[x]) { maxPointDanger = gfDangers[x]; }

                    int drawSize = 3;

                    // Melee bins are only drawn when their danger exceeds the average by half of
                    // the maximum.
                    if (enemyWave.isMeleeWave && gfDangers[x] / maxDanger > (totalDanger / maxDanger) + 0.5) {
                        Color binColor = getRedBlueColor(LUtils.limit(0, Math.pow(Math.max(0, gfDangers[x] - totalDanger) / (maxDanger - totalDanger), 2), 1));
                        g.setColor(binColor);
                        g.drawOval((int) drawLocation.x - drawSize, (int) drawLocation.y - drawSize, drawSize * 2, drawSize * 2);
                    } else if (!enemyWave.isMeleeWave && gfDangers[x] / maxDanger > 0.075) {
                        Color binColor = getRedBlueColor(gfDangers[x] / maxDanger);
                        g.setColor(binColor);
                        g.fillOval((int) drawLocation.x - drawSize, (int) drawLocation.y - drawSize, drawSize * 2, drawSize * 2);
                    }
                    if (!enemyWave.isMeleeWave) {
                        double length = 25 * (gfDangers[x] / maxDanger);
                        LUtils.projectWithCache(enemyWave, 0 + bearingOffset, enemyWave.getDistanceTraveled(_time) - 10 + enemyWave.bulletVelocity + length, lengthLocation);
                        g.drawLine((int) drawLocation.x, (int) drawLocation.y, (int) lengthLocation.x, (int) lengthLocation.y);
                    }

                    // Swaps the two point buffers so that the previous position is kept without
                    // allocating.
                    drawLocationBuffer = oldDrawLocation;
                    oldDrawLocation = drawLocation;
                    drawLocation = drawLocationBuffer;
                }


                g.setStroke(cache);
            }

            Stroke cache = g.getStroke();
            g.setStroke(bs);

            // shadowed gf draw
            for (SurfWave.BulletShadow shadow : enemyWave.shadows) {

                g.setColor(Color.green);
                double rad = enemyWave.getDistanceTraveled(_time) - 2;
                g.drawArc((int)(enemyWave.x - rad), (int)(enemyWave.y - rad), (int)(rad * 2), (int)(rad * 2), (int)Math.toDegrees(shadow.minAngle), (int)Math.toDegrees(Utils.normalRelativeAngle(shadow.maxAngle - shadow.minAngle)));

            }

            g.setStroke(cache);




            //draw tag
            for (SurfWave.WaveData waveData : enemyWave.waveDataArrayList) {
                for (KNNData<GFData> data : waveData.nearestNeighbors) {

                    g.setColor(data.color);
                    double bearingOffset = waveData.direction * (data.data.guessFactor * LUtils.maxEscapeAngle(enemyWave.bulletVelocity));
                    Point2D.Double pos = LUtils.project(enemyWave, waveData.directAngle + bearingOffset, enemyWave.getDistanceTraveled(_time) - enemyWave.bulletVelocity);
                    // Neighbour dots shrink with rank: order 1 has radius 5 and order 4 has radius
                    // 2.
                    int size = (int) (5D / Math.sqrt(data.order));
                    g.fillOval((int) pos.x - size, (int) pos.y - size, size * 2, size * 2);
                }
            }

        }


        g.setColor(Color.ORANGE);
        int radius = 5;
        g.fillOval((int)currentCorner.x - radius, (int)currentCorner.y - radius, radius * 2, radius * 2);
    }

    /**
     * Hue 0.5 + min(1, d/2): d = 0 gives cyan (0.5) and d = 1 gives red (1.0).
     */
    public Color getRedBlueColor(double d) {

        double colorAmp = 1.8;
        return new Color(Color.HSBtoRGB((float)(0.5 + Math.min(1, (d * colorAmp) / 3.6)), 1f, 1f));
    }

    /**
     * Red rises and blue falls with d, clamped to 0..1; green is always 0.
     */
    public Color getColorForHitRate(double d) {
        return new Color((float) LUtils.limit(0, d, 1), LUtils.limit(0, 0, 1), (float) LUtils.limit(0, 1 - d, 1));
    }


    //────────────────────────────
// ユーティリティ
//────────────────────────────
    /** 中央値 */
    public double median(double[] sortedArray) {
        // Reads the middle positions directly, so the caller must pass a sorted array. Example:
        // [1,3,5,7] gives 4.
        if (sortedArray == null || sortedArray.length == 0)
            throw new IllegalArgumentException("配列が空です");
        int n = sortedArray.length;
        if (n % 2 == 1) return sortedArray[n / 2];
        return (sortedArray[n / 2 - 1] + sortedArray[n / 2]) / 2.0;
    }

    /** メディアン正規化（中央値で割るだけ） */
    public double[] medianNormalize(double[] a) {
        // The returned copy is sorted, so its order no longer matches the input.
        double[] copy = Arrays.copyOf(a, a.length);
        Arrays.sort(copy);
        final double scale = 1.0 / (1e-12 + median(copy));
        for (int i = 0; i < copy.length; i++) {
            copy[i] *= scale;
        }
        return copy;
    }

    public double[] medianNormalize(ArrayList<Double> list) {
        double[] a = new double[list.size()];
        for (int i = 0 ; i < a.length ; i++) {
            a[i] = list.get(i);
        }
        return medianNormalize(a);
    }

    /**
     * Inverse median of the values; [2,4,10] gives 0.25. The 1e-12 guards a zero median, and
     * onTick only calls this on non-empty lists.
     */
    public double getMedianNormalizeScale(ArrayList<Double> list) {
        double[] a = new double[list.size()];
        for (int i = 0 ; i < a.length ; i++) {
            a[i] = list.get(i);
        }
        Arrays.sort(a);
        return 1.0 / (1e-12 + median(a));
    }

    /**
     * Median absolute deviation of a around median(a).
     */
    public double mad(double[] a) {
        final double med = median(a);
        double[] diffs = new double[a.length];
        for (int i = 0; i < a.length; i++) diffs[i] = Math.abs(a[i] - med);
        return median(diffs);
    }


}
