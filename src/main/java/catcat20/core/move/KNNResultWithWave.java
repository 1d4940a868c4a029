package catcat20.core.move;

import catcat20.core.utils.knn.GFData;
import catcat20.core.utils.knn.KNNData;

/**
 * A neighbour found for a wave, with the target it was found for.
 */
public class KNNResultWithWave {
	public KNNData<GFData> neighbor;
	public SurfWave.WaveData waveData;
	public double distanceWeight = 1;

	public KNNResultWithWave(KNNData<GFData> neighbor, SurfWave.WaveData waveData) {
		this.neighbor = neighbor;
		this.waveData = waveData;
	}

	public KNNResultWithWave setDistanceWeight(double distanceWeight) {
		this.distanceWeight = distanceWeight;
		return this;
	}
}
