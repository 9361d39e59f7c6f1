// Replacement for the Penner easing library (not served): only the cubic ease the sketch calls.
package penner.easing;

public class Cubic {

	/** Eases from b to b+c over duration d: accelerating for the first half of t, decelerating for the second. */
	public static float easeInOut(float t, float b, float c, float d) {
		t /= d / 2;
		if (t < 1) return c / 2 * t * t * t + b;
		t -= 2;
		return c / 2 * (t * t * t + 2) + b;
	}
}
