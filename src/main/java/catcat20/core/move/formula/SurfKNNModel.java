package catcat20.core.move.formula;

import catcat20.core.bot.Bot;
import catcat20.core.move.SurfWave;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.knn.KNNData;
import catcat20.core.utils.knn.KNNModel;

import java.util.ArrayList;

/**
 * KNN model over enemy waves. The data point is what the wave's source saw of the target when it
 * fired.
 */
public class SurfKNNModel<T> extends KNNModel<T> {

	public static final double[] SURF_WEIGHTS = {
			3.0, // bullet flight time
			5.0, // lateral velocity
			2.0, // advancing velocity
			2.0, // accel
			1.5, // dist8
			1.5 // dist20
	};

	/**
	 * the most neighbours a query returns
	 */
	public int k = 30;
	/**
	 * getNearestNeighborsList with a divisor asks for one neighbour per kDivisor points, at
	 * least 1 and at most k
	 */
	public int kDivisor = 3;

	public SurfKNNModel() {
		super(SURF_WEIGHTS);
	}

	public void addPoint(SurfWave w, SurfWave.WaveData waveData, T data) {
		addPoint(dataPoint(w, waveData), data);
	}

	public ArrayList<KNNData<T>> getNearestNeighborsList(SurfWave w, SurfWave.WaveData waveData) {
		return getNearestNeighborsList(dataPoint(w, waveData), k);
	}

	public ArrayList<KNNData<T>> getNearestNeighborsList(SurfWave w, SurfWave.WaveData waveData, int kDivisor) {
		return getNearestNeighborsList(dataPoint(w, waveData), LUtils.limit(1, tree.size() / kDivisor, k));
	}

	/**
	 * The order and count must match SURF_WEIGHTS.
	 */
	public static double[] dataPoint(SurfWave w, SurfWave.WaveData waveData) {
		Bot.GunData gunData = waveData.targetGunData;
		double bft = w.distance(waveData.targetState) / w.bulletVelocity;
		return new double[] {
				bft / 91,
				Math.abs(gunData.youLatVel) / 8.0,
				(gunData.youAdvVel + 8.0) / 16.0,
				(gunData.youAccel + 2.0) / 3.0,
				waveData.targetState.dist8 / 64,
				waveData.targetState.dist20 / 160
		};
	}
}
