package catcat20.core.utils.knn;

import java.awt.Color;

/**
 * One neighbour returned by a KNN query.
 */
public class KNNData<T> {
	/**
	 * 1 for the nearest
	 */
	public int order;
	public double distance;
	public T data;
	public double treeWeight = 1;
	public Color color = Color.yellow;
}
