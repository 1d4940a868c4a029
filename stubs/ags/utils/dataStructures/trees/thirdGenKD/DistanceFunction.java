// Stand-in for the KD-tree library that no registry serves: only the members that KNNModel calls.
package ags.utils.dataStructures.trees.thirdGenKD;

/**
 * The distance between two points.
 */
public interface DistanceFunction {
	double distance(double[] p1, double[] p2);
}
