package catcat20.core.move;

import catcat20.core.move.formula.SurfKNNModel;
import catcat20.core.utils.knn.GFData;

import java.util.ArrayList;

/**
 * Every hit logged on us, from any enemy. Learning mode writes these trees as JSON.
 */
public class SurfDefaultTree {
	public static ArrayList<SurfKNNModel<GFData>> hotTrees = new ArrayList<SurfKNNModel<GFData>>();

	static {
		hotTrees.add(new SurfKNNModel<GFData>());
	}
}
