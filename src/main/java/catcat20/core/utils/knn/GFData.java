package catcat20.core.utils.knn;

/**
 * A guess factor seen on a wave, with its weight.
 */
public class GFData {
	public double guessFactor;
	public double weight = 1;
}
