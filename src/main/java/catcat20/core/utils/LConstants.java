/*
 * Holds global mode flags, shared helpers and arena geometry as static fields, which other code
 * assigns and reads. Radar multiplies GUN_COOLING_RATE by tick counts to estimate enemy gun heat,
 * and TC_MODE forces full bullet power there. The private constructor leaves the class usable only
 * through its static members.
 */
package catcat20.core.utils;

import catcat20.core.move.SurfConfigs;

import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public class LConstants {
		private LConstants() { }
		
		/**
		 * The only final flag, so this one is fixed at compile time while every other field can be
		 * assigned at runtime.
		 */
		public static final boolean READ_SURFCONFIGS = false;
		public static boolean LEARN_DEFAULTTREE_MODE = false;
		
		public static boolean TC_MODE = false;
		public static boolean MC_MODE = false;
		public static boolean MC2k7_MODE = false;
		
		public static SurfConfigs scon;
		public static PreciseWallSmooth preciseWallSmooth;
		
	//constants:
		public static double GUN_COOLING_RATE;
		
		public static double[] cornerX;
		public static double[] cornerY;
		public static Polygon diamond;
	
		public static double fieldWidth,fieldHeight; //try to minimize use of this... field rect is fine to use
		public static Rectangle2D.Double field;
		public static Rectangle2D.Double safeField;
		public static Rectangle2D.Double surfField;
		
		public static Point2D.Double fieldCenter;
		public static RoundRectangle2D roundRect;
		public static Rectangle2D.Double widthRect;
		public static Rectangle2D.Double heightRect;
		
}
