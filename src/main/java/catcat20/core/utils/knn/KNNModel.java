package catcat20.core.utils.knn;

import ags.utils.dataStructures.trees.thirdGenKD.DistanceFunction;
import ags.utils.dataStructures.trees.thirdGenKD.KdTree;
import ags.utils.dataStructures.trees.thirdGenKD.NearestNeighborIterator;
import ags.utils.dataStructures.trees.thirdGenKD.WeightedManhattanDistanceFunction;

import java.util.ArrayList;

/**
 * Combine {@link KdTree} and {@link DistanceFunction} together for KNN model
 */
public class KNNModel<T> {
	
	public KdTree<T> tree;
	
	/*
	 * Weight copied into every returned KNNData
	 */
	public double treeWeight = 1;
	
	/**
	 * For each dimension's importance rate
	 */
	public double[] weights;
	
	public DistanceFunction distanceFunction;
	
	public KNNModel(double[] weights) {
		this.distanceFunction = new WeightedManhattanDistanceFunction(weights);
		// Added and queried points need weights.length coordinates.
		tree = new KdTree<T>(weights.length);
		this.weights = weights;
	}
	
	public KNNModel(double[] weights, DistanceFunction distanceFunction) {
		this.distanceFunction = distanceFunction;
		// Here weights only fix the dimension count; the given distance function is used as is.
		tree = new KdTree<T>(weights.length);
		this.weights = weights;
	}
	
	/**
	 * Add a point with data to the KNN model
	 * @param dataPoint	the point's coordinates
	 * @param data	any data stored with the point
	 */
	public void addPoint(double[] dataPoint, T data) {
		// Any failure from the tree is only printed; the caller is not told and execution
		// continues.
		try {
			tree.addPoint(dataPoint, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param dataPoint KNN querying point
	 * @param k the KNN query's K value, K is the number of neighbors to be returned.
	 * @return the list of dataset for this given K value
	 */
	public ArrayList<KNNData<T>> getNearestNeighborsList(double[] dataPoint, int k) {
		NearestNeighborIterator<T> neighbors = tree.getNearestNeighborIterator(dataPoint, k, distanceFunction);
		ArrayList<KNNData<T>> list = new ArrayList<>();
		int dataCount = 0;
		for(T data : neighbors) {
			dataCount++;
			
			KNNData<T> dataset = new KNNData<>();
			// Order is 1-based: the first neighbor returned gets 1.
			dataset.order = dataCount;
			// distance() refers to the neighbor just returned, so it must be read inside the loop
			// before the next iteration.
			dataset.distance = neighbors.distance();
			dataset.data = data; 
			dataset.treeWeight = this.treeWeight;
			
			list.add(dataset);
		}
		return list;
	}
	
}
