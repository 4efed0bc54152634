/*
 * Converts between a degree angle with a distance and x/y offsets. Angle 0 points along +y and 90
 * along +x.
 */
package net.weltelix.cherrychaser;

import com.badlogic.gdx.math.MathUtils;

public class Common {
	public static float GetXbyAngle(int iDir, float iDist) {
	    return MathUtils.sinDeg(iDir) * iDist;
	}
	
	public static float GetYbyAngle(int iDir, float iDist) {
		return MathUtils.cosDeg(iDir) * iDist;
	}	
	
	public static int GetDir(int vx, int vy) {
		double a = Math.atan2(vx, vy) * MathUtils.radiansToDegrees;
		// Moves atan2's negative results into 0..360; for example, -90 becomes 270.
		if (a < 0) a+=360;
		return (int) a;
	}
	
	public static int GetDist(int vx, int vy) {
		return (int) Math.sqrt(vx * vx + vy * vy);
	}
}
