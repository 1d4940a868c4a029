// Stand-in for the KD-tree library that no registry serves: only the members that KNNModel calls.
package ags.utils.dataStructures.trees.thirdGenKD;

/**
 * Sum of weight x absolute difference over the dimensions.
 */
public class WeightedManhattanDistanceFunction implements DistanceFunction {
	private double[] weights;

	public WeightedManhattanDistanceFunction(double[] weights) {
		this.weights = weights;
	}

	@Override
	public double distance(double[] p1, double[] p2) {
		double d = 0;
		for (int i = 0; i < p1.length; i++) {
			d += weights[i] * Math.abs(p1[i] - p2[i]);
		}
		return d;
	}
}
