/*
 * Tuning values for the surfing, held as public fields with their defaults; this class neither
 * reads nor checks them.
 */
package catcat20.core.move;

/**
 * Tuning values of the surfing, printed by Matcha.outputSurfConfigs.
 */
public class SurfConfigs {
	public double energyRatioMul = 1;
	public double energyRatioAdd = 50;
	public double strongRatioExp = 1;
	public boolean cornerStickFirst = false;
	public boolean cornerStickNormal = false;
	public boolean centerFirst = false;
	public double botRiskExp = 1;
	public double botRiskMul = 1;
	public double surfFirstLength = 140;
	public double surfSecondLength = 140;
}
