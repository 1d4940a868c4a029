/*
 * A path point whose setters return the same object, so one chain builds it: new
 * SurfPathPos().setX(10).setY(20).setSize(4).
 */
package catcat20.core.move;

import java.awt.Color;

/**
 * A point of a simulated path, for drawing.
 */
public class SurfPathPos {
	public double x, y;
	public double size;
	/**
	 * These two have no setters and stay white and true unless assigned directly.
	 */
	public Color color = Color.white;
	public boolean isConnected = true;

	public SurfPathPos setX(double x) {
		this.x = x;
		return this;
	}

	public SurfPathPos setY(double y) {
		this.y = y;
		return this;
	}

	public SurfPathPos setSize(double size) {
		this.size = size;
		return this;
	}
}
