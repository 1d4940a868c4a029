// Stand-in for the KD-tree library that no registry serves: only the members that KNNModel calls.
// A plain scan over every point does the work of the tree.
package ags.utils.dataStructures.trees.thirdGenKD;

import java.util.ArrayList;

public class KdTree<T> {
	private ArrayList<double[]> points = new ArrayList<>();
	private ArrayList<T> data = new ArrayList<>();

	/**
	 * The scan needs no dimension count; callers give it as they would to the tree.
	 */
	public KdTree(int dimensions) {
	}

	public void addPoint(double[] point, T value) {
		points.add(point);
		data.add(value);
	}

	public int size() {
		return points.size();
	}

	/**
	 * The k points nearest to the given one by the distance function, nearest first.
	 */
	public NearestNeighborIterator<T> getNearestNeighborIterator(double[] searchPoint, int maxPointsReturned, DistanceFunction distanceFunction) {
		int k = Math.max(0, Math.min(maxPointsReturned, points.size()));
		int[] best = new int[k];
		double[] bestDist = new double[k];
		int found = 0;
		for (int i = 0; i < points.size(); i++) {
			double d = distanceFunction.distance(searchPoint, points.get(i));
			if (found == k && (k == 0 || d >= bestDist[k - 1])) continue;
			// insertion into the sorted list of the best found so far
			int j = found < k ? found++ : k - 1;
			while (j > 0 && bestDist[j - 1] > d) {
				best[j] = best[j - 1];
				bestDist[j] = bestDist[j - 1];
				j--;
			}
			best[j] = i;
			bestDist[j] = d;
		}
		ArrayList<T> items = new ArrayList<>(k);
		for (int i = 0; i < k; i++) {
			items.add(data.get(best[i]));
		}
		return new NearestNeighborIterator<>(items, bestDist);
	}
}
