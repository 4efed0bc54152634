package net.weltelix.cherrychaser;

import com.badlogic.gdx.math.MathUtils;

public class Common {
	public static float GetXbyAngle(int iDir, float iDist) {
	    float x = MathUtils.sinDeg(iDir) * iDist;
	    return x;
	}
	
	public static float GetYbyAngle(int iDir, float iDist) {
		float y = MathUtils.cosDeg(iDir) * iDist;
		return y;
	}	
	
	public static int GetDir(int vx, int vy) {
		// radians to degrees, at float precision
		double d = 57.2957763671875;
		double a = Math.atan2(vx, vy) * d;
		if (a < 0) a+=360;
		return (int) a;
	}
	
	public static int GetDist(int vx, int vy) {
		double n = vx * vx + vy * vy;
		double dist = Math.sqrt(n);
		return (int) dist;
	}
}
