package catcat20.core.utils;

import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;

/**
 * Class for picking four points on a circle around a point inside a
 * rounded-rect.
 * <p>
 * The points are placed on the largest arc of the circle that lies inside the
 * rounded rect, as close to the initial angle as that arc allows. If no part
 * of the circle lies inside, all points collapse onto the center.
 * </p>
 */
public class OptimalPointPlacer {
	public static final int POINTS = 4;

	// simple dynamic double buffer to avoid allocations. Grows as needed.
	private static final class DoubleBuffer {
		double[] a;
		int size;

		/**
		 * Minimum capacity 8. clear() keeps the array so that later calls reuse it.
		 */
		DoubleBuffer(int cap) {
			a = new double[Math.max(8, cap)];
			size = 0;
		}

		void clear() {
			size = 0;
		}

		void add(double v) {
			// Capacity doubles when full: 32, then 64, and so on.
			if (size == a.length) {
				double[] b = new double[a.length * 2];
				System.arraycopy(a, 0, b, 0, a.length);
				a = b;
			}
			a[size++] = v;
		}

		int size() {
			return size;
		}

		double get(int i) {
			return a[i];
		}
	}

	// preallocated reusable buffers for intermediate results
	public static final DoubleBuffer intersectionBuf = new DoubleBuffer(32);
	/**
	 * Shared static arrays. Each call that writes into them overwrites the previous result.
	 */
	public static final double[] resultX = new double[POINTS];
	public static final double[] resultY = new double[POINTS];

	private double centerX = 300;
	private double centerY = 300;
	private final double circleRadius = 100;

	/**
	 * Represent the currently-valid angular arc as start (radians, measured in
	 * standard Java orientation) and extent (radians). If extent <= 0 there is no
	 * valid arc.
	 */
	private static final class AngleRange {
		double start; // start angle in radians
		double extent; // +extent in radians (CCW)

		AngleRange(double s, double e) {
			start = s;
			extent = e;
		}
	}

	/**
	 * Main algorithm; all geometry done with primitives.
	 * 
	 * Output arrays must be length >= POINTS.
	 *
	 * initialAngle: initial guess where to start the contiguous 4-point arc
	 * (typically normalizeAngle(atan2(y-cy, x-cx))).
	 */
	public static void computePoints(RoundRectangle2D.Double boundary, double cx, double cy, double initialAngle,
			double radius, DoubleBuffer intersectionBuf, double[] outX, double[] outY) {

		// Clear first so that angles from a previous call do not leak into this one.
		intersectionBuf.clear();

		// 1) find all primitive intersections (line-circle, arc-circle) with your radius
		findIntersectionsPrimitive(boundary, cx, cy, radius, intersectionBuf);

		// 2) from the crossing angles, find the largest arc of the circle that lies
		//    inside the boundary.
		AngleRange vr = computeValidRangeFromIntersections(boundary, cx, cy, radius, intersectionBuf);

		// If no valid arc, collapse all points onto the center
		if (vr.extent <= 1e-9) {
			for (int i = 0; i < POINTS; i++) {
				outX[i] = cx;
				outY[i] = cy; // degenerate
			}
			return;
		}

		final double PI2 = Math.PI * 2.0;
		// If the arc covers the full circle, use 90° spacing around initialAngle.
		int N = POINTS;
		double epsFull = 1e-9;
		// Every k yields the same set of four angles, so ties keep k=0 and the first point lands
		// exactly on A. The count is 3: A and A±π/2, while A+π lies beyond the window.
		if (vr.extent >= PI2 - epsFull) {
			double step = Math.PI / 2.0;
			double A = normalizeAngle(initialAngle);
			// try the four rotations of the set and keep the one with the most points
			// within halfWindow of A.
			int bestK = 0;
			int bestCount = -1;
			double halfWindow = Math.PI / 2.0; // accepted angular distance either side of A
			for (int k = 0; k < N; k++) {
				double firstCandidate = A - k * step;
				int cnt = 0;
				for (int i = 0; i < N; i++) {
					double ang = normalizeAngle(firstCandidate + i * step);
					// check angular distance to A within [-halfWindow, +halfWindow]
					double diff = Math.abs(normalizeAngle(ang - A));
					if (diff > Math.PI)
						diff = Math.PI * 2.0 - diff;
					if (diff <= halfWindow + 1e-10)
						cnt++;
				}
				if (cnt > bestCount) {
					bestCount = cnt;
					bestK = k;
				}
			}
			double first = A - bestK * step;
			for (int i = 0; i < N; i++) {
				double a = first + i * step;
				outX[i] = cx + radius * Math.cos(a);
				outY[i] = cy + radius * Math.sin(a);
			}
			return;
		} else {
			// arc smaller than 2π: place 4 equally spaced points spanning the arc
			// (gap = extent / 3 gaps).
			double angleStep = vr.extent / (N - 1); // gap * (N-1) = extent
			double totalSpan = vr.extent;
			double minCenter = vr.start + totalSpan / 2.0;
			double maxCenter = vr.start + vr.extent - totalSpan / 2.0;
			double normInit = normalizeAngle(initialAngle - vr.start) + vr.start; // bring near interval
			// totalSpan equals extent, so minCenter equals maxCenter. The arc is therefore always
			// centred on its midpoint, and initialAngle has no effect in this branch.
			double centerAng = Math.max(minCenter, Math.min(normInit, maxCenter));
			double first = centerAng - totalSpan / 2.0;
			for (int i = 0; i < N; i++) {
				double a = first + i * angleStep;
				outX[i] = cx + radius * Math.cos(a);
				outY[i] = cy + radius * Math.sin(a);
			}
			return;
		}
	}

	/*************************************************************************
	 * Helpers and primitive geometry implementations *
	 *************************************************************************/

	/**
	 * Compute the largest angular arc of the circle that lies inside the rounded
	 * rect. Implementation strategy: - gather all boundary intersection angles -
	 * make a sorted set of candidate angles - sample midpoints between consecutive
	 * candidate angles to find which arcs are inside, and keep the largest one.
	 */
	private static AngleRange computeValidRangeFromIntersections(RoundRectangle2D.Double boundary, double cx, double cy,
			double r, DoubleBuffer ib) {

		// If no intersections, the whole circle is treated as valid.
		if (ib.size() == 0) {
			// Both branches return the full circle, including a circle wholly outside with no
			// crossings. Collapse happens only when crossings exist but no sampled gap is inside.
			if (boundary.contains(new Rectangle2D.Double(cx - r, cy - r, 2 * r, 2 * r))) {
				// circle comfortably inside the rect
				return new AngleRange(0.0, Math.PI * 2.0);
			} else {
				return new AngleRange(0.0, 2.0 * Math.PI);
			}
		}

		// 1) collect unique angles (normalize and sort)
		int n = ib.size();
		double[] ang = new double[n];
		for (int i = 0; i < n; i++)
			ang[i] = normalizeAngle(ib.get(i));
		Arrays.sort(ang);

		// remove duplicates (within eps) and ensure wrap uniqueness
		int m = 0;
		for (int i = 0; i < n; i++) {
			// Drops near-equal angles, such as a tangent root counted twice or a segment end
			// meeting a corner-arc end.
			if (m == 0 || Math.abs(ang[i] - ang[m - 1]) > 1e-8)
				ang[m++] = ang[i];
		}
		// handle wrap-around duplicates like ang[0]==ang[last]
		if (m >= 2 && Math.abs(ang[0] + Math.PI * 2.0 - ang[m - 1]) < 1e-8) {
			// treat as duplicates — drop the later one
			ang[0] = ang[m - 1] - Math.PI * 2.0;
			// Shrinking m drops the last entry. ang[0] becomes slightly negative, so the wrap gap
			// keeps its size.
			m--;
			System.arraycopy(ang, 1, ang, 1, m - 1);
		}

		// 2) sample midpoints between consecutive boundary angles and test which are
		// inside
		double bestStart = 0.0;
		double bestExtent = 0.0;
		for (int i = 0; i < m; i++) {
			double s = ang[i];
			// The last gap wraps from the largest angle to the smallest plus 2π.
			double e = (i + 1 < m) ? ang[i + 1] : ang[0] + Math.PI * 2.0;
			// midpoint
			double mid = s + (e - s) / 2.0;
			double mx = cx + r * Math.cos(mid);
			double my = cy + r * Math.sin(mid);
			if (boundary.contains(mx, my)) {
				// valid arc from s to e
				double ext = e - s;
				// Strict > means that on a tie the earlier arc wins.
				if (ext > bestExtent) {
					bestExtent = ext;
					bestStart = s;
				}
			}
		}

		// return the largest contiguous valid arc found
		return new AngleRange(normalizeAngle(bestStart), bestExtent);
	}

	/**
	 * Find intersection angles between circle(center, radius) and the boundary
	 * primitives of the rounded rect: - straight segments between consecutive
	 * corners - four quarter-circle corner arcs. The rounded rect is represented by
	 * bounds (x,y,width,height) and cornerRadius (assumed symmetric).
	 */
	private static void findIntersectionsPrimitive(RoundRectangle2D.Double rect, double cx, double cy, double r,
			DoubleBuffer out) {
		double x = rect.x;
		double y = rect.y;
		double w = rect.width;
		double h = rect.height;
		double aw = rect.arcwidth; // full width of corner rounding
		double ah = rect.archeight; // full height of corner rounding (assume equal)
		// arcwidth is a diameter, so 40 gives a corner radius of 20 and shortens each segment end
		// by 20.
		double arcR = aw / 2.0; // radius of corner rounding

		// 4 straight segments, each shortened by the corner radius

		// top segment
		lineCircleIntersections(x + arcR, y, x + w - arcR, y, cx, cy, r, out);
		// bottom segment
		lineCircleIntersections(x + arcR, y + h, x + w - arcR, y + h, cx, cy, r, out);
		// left segment
		lineCircleIntersections(x, y + arcR, x, y + h - arcR, cx, cy, r, out);
		// right segment
		lineCircleIntersections(x + w, y + arcR, x + w, y + h - arcR, cx, cy, r, out);

		// four corner arcs: compute circle-arc intersections for each corner
		// top-right corner center (x + w - arcR, y + arcR) and quarter arc from
		// 270° to 360°
		arcCircleIntersections(x + w - arcR, y + arcR, arcR, Math.toRadians(270), Math.toRadians(90), cx, cy, r, out);
		// top-left corner center (x + arcR, y + arcR) quadrant 180->270
		arcCircleIntersections(x + arcR, y + arcR, arcR, Math.toRadians(180), Math.toRadians(90), cx, cy, r, out);
		// bottom-left corner
		arcCircleIntersections(x + arcR, y + h - arcR, arcR, Math.toRadians(90), Math.toRadians(90), cx, cy, r, out);
		// bottom-right corner
		arcCircleIntersections(x + w - arcR, y + h - arcR, arcR, Math.toRadians(0), Math.toRadians(90), cx, cy, r, out);
	}

	private static void lineCircleIntersections(double x1, double y1, double x2, double y2, double cx, double cy,
			double r, DoubleBuffer out) {
		// solves for intersection of segment and circle using parametric t in [0,1]
		final double dx = x2 - x1;
		final double dy = y2 - y1;
		final double a = dx * dx + dy * dy;
		final double b = 2 * (dx * (x1 - cx) + dy * (y1 - cy));
		final double c = (x1 - cx) * (x1 - cx) + (y1 - cy) * (y1 - cy) - r * r;
		final double det = b * b - 4 * a * c;
		// A zero-length segment, for example when the corner radius takes up half the side, adds
		// nothing.
		if (a <= 1e-12 || det < 0)
			return; // degenerate segment or no intersection
		final double sd = Math.sqrt(det);
		// Both roots are kept. A tangent gives t1 == t2, which the dedupe step later merges.
		final double t1 = (-b + sd) / (2 * a);
		final double t2 = (-b - sd) / (2 * a);
		// if t in [0,1] then intersection point lies on segment
		if (t1 >= 0 && t1 <= 1) {
			final double ix = x1 + t1 * dx;
			final double iy = y1 + t1 * dy;
			out.add(Math.atan2(iy - cy, ix - cx));
		}
		if (t2 >= 0 && t2 <= 1) {
			final double ix = x1 + t2 * dx;
			final double iy = y1 + t2 * dy;
			out.add(Math.atan2(iy - cy, ix - cx));
		}
	}

	/**
	 * Intersections between a circle centered at (cx,cy) radius r and an arc that is
	 * on a circle centered at (ax,ay) radius arcR, spanning [startAngle,
	 * startAngle+extentAngle].
	 */
	private static void arcCircleIntersections(double ax, double ay, double arcR, double startRad, double extentRad,
			double cx, double cy, double r, DoubleBuffer out) {
		// compute intersection points of two circles: (ax,ay,arcR) and (cx,cy,r)
		// algorithm: compute points and check if they lie within arc region
		double dx = cx - ax;
		double dy = cy - ay;
		double d2 = dx * dx + dy * dy;
		double d = Math.sqrt(d2);
		if (d < 1e-12)
			return; // same center
		if (d > arcR + r + 1e-12)
			return; // no intersections
		// One circle lies inside the other without touching.
		if (d < Math.abs(arcR - r) - 1e-12)
			return;

		// a is the distance from the arc centre to the chord midpoint, and h is the half-chord
		// length.
		double a = (arcR * arcR - r * r + d2) / (2 * d);
		double h2 = arcR * arcR - a * a;
		if (h2 < -1e-12)
			return;
		double h = Math.sqrt(Math.max(0.0, h2));
		double xm = ax + a * (cx - ax) / d;
		double ym = ay + a * (cy - ay) / d;
		double rx = -(cy - ay) * (h / d);
		double ry = (cx - ax) * (h / d);

		// two intersection points:
		double ix1 = xm + rx;
		double iy1 = ym + ry;
		double ix2 = xm - rx;
		double iy2 = ym - ry;

		// check angle range relative to arc start
		double ang1Rel = normalizeAngle(Math.atan2(iy1 - ay, ix1 - ax));
		double ang2Rel = normalizeAngle(Math.atan2(iy2 - ay, ix2 - ax));
		// treat startRad as Java orientation angle (standard angle measurement: CCW with
		// 0 at +x)
		if (isAngleBetween(ang1Rel, startRad, extentRad))
			out.add(Math.atan2(iy1 - cy, ix1 - cx));
		if (isAngleBetween(ang2Rel, startRad, extentRad))
			out.add(Math.atan2(iy2 - cy, ix2 - cx));
	}

	private static boolean isAngleBetween(double rel, double start, double extent) {
		double d = normalizeAngle(rel - start);
		// The tolerance keeps points exactly at quarter ends, where they meet segment ends.
		return d >= -1e-10 && d <= extent + 1e-10;
	}

	/**
	 * Result is in [0, 2π). For example, −π/2 becomes 3π/2.
	 */
	private static double normalizeAngle(double a) {
		double tp = Math.PI * 2.0;
		double r = a % tp;
		if (r < 0)
			r += tp;
		return r;
	}
}
