// Stand-in for the KD-tree library that no registry serves: only the members that KNNModel calls.
package ags.utils.dataStructures.trees.thirdGenKD;

import java.util.Iterator;
import java.util.List;

/**
 * The nearest items of a query, nearest first. distance() is the distance of the item that
 * next() returned last.
 */
public class NearestNeighborIterator<T> implements Iterator<T>, Iterable<T> {
	private List<T> items;
	private double[] distances;
	private int index = 0;

	NearestNeighborIterator(List<T> items, double[] distances) {
		this.items = items;
		this.distances = distances;
	}

	@Override
	public boolean hasNext() {
		return index < items.size();
	}

	@Override
	public T next() {
		return items.get(index++);
	}

	public double distance() {
		return distances[index - 1];
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}
}
