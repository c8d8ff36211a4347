/*
 * Integer-only math for the engine: a seeded linear congruential random generator, sine and cosine
 * from a table over whole degrees, masks for numbers with 10 fractional bits, and cheap angle and
 * distance estimates. All methods are static, and the only state they share is the random seed.
 */
package game.engine;

import game.GameConstants;

public final class MathUtil implements GameConstants {

	/**
	 * Entries are spaced 2 degrees apart over the first quadrant and rise from 0 to 1024 at index
	 * 45. sin mirrors and negates them for the other quadrants.
	 */
	private static final int sinTable[] = { 0, 36, 71, 107, 143, 178, 213, 248, 282,
			316, 350, 384, 416, 449, 481, 512, 543, 573, 602, 630, 658, 685,
			711, 737, 761, 784, 807, 828, 849, 868, 887, 904, 920, 935, 949,
			962, 974, 984, 994, 1002, 1008, 1014, 1018, 1022, 1023, 1024 };

	private static long seed;

	public final static void seedRandom() {
		seed = System.currentTimeMillis();
		// Advances the generator once and discards the value.
		randomRange(0, 1);
	}

	/**
	 * Returns a value from min up to max - 1, because the scaled state is taken modulo the span.
	 * Equal bounds return min without advancing the seed. A negative quotient is negated before
	 * the modulo.
	 */
	public final static int randomRange(int min, int max) {
		if ((max - min) == 0)
			return min;
		long random = ((seed = 1664525L * seed + 1013904223L) << 16)
				/ 2147483647L;

		if (random < 0L)
			random = -random;
		return (int) (min + (random % (max - min)));
	}

	/* TRIGONOMETRIC FUNCTIONS */

	public final static int sin(int angle) {
		// Shifts by a multiple of 360 so the remainder below is non-negative; inputs below
		// -36,000,000 stay negative.
		if (angle < 0)
			angle += 100000 * 360;

		int quadrant = angle % 360;
		// Halving maps 0..89 degrees onto indices 0..44. For example, 135 degrees gives index 22,
		// and the second quadrant then reads sinTable[23].
		int index = (quadrant % 90) >> 1;
		if (quadrant < 90)
			return sinTable[index];
		else if (quadrant < 180)
			return sinTable[45 - index];
		else if (quadrant < 270)
			return -sinTable[index];
		else
			return -sinTable[45 - index];
	}

	public final static int cos(int angle) {
		return sin(angle + 90);
	}

	/* FIXED POINT MANIPULATION */

	public final static int alignDown(int i) {
		// Clears the low 10 bits: alignDown(2050) is 2048 and fraction(2050) is 2.
		return i - (i & 0x3ff);
	}

	public final static int fraction(int i) {
		return i & 0x3ff;
	}

	/**
	 * inverseFraction(2050) is 1023 - 2 = 1021.
	 */
	public final static int inverseFraction(int i) {
		return (0x3ff - (i & 0x3ff));
	}

	/* APPROXIMATE ALGORITHMS */

	/** Calculates an approximate angle in radians, scaled by 1024.
	 * @param x x-coordinate of the point.
	 * @param y y-coordinate of the point.
	 * @return An approximate angle in radians, scaled by 1024.
	 */
	public final static int atan2Approx(int x, int y) {
		// On the positive x axis r is 0 (x=1024, y=0 gives 804 - 804). On the positive y axis it
		// is 1608 (804 + 804). Both-zero input returns 0.
		int r;
		int abs_y = (y < 0) ? -y : y;
		if (x < 0) {
			if ((abs_y - x) == 0)
				return 0;
			r = 2412 - (
								(((((x + abs_y) << 10) / (abs_y - x)) * 804) >> 10)
								);
		} else {
			if ((x + abs_y) == 0)
				return 0;
			r = 804
					- (
									((((((x - abs_y) << 10) / (abs_y + x)) * 804) >> 10))
									);
		}

		// Points below the axis are reflected to 6434 - r.
		if (y < 0) {
			return 3217 + (3217 - r);
		} else
			return r;
	}

	public final static int distanceApprox(int x1, int y1, int x2, int y2) {
		int dx = Math.abs((x2 - x1));
		int dy = Math.abs((y2 - y1));
		// Takes the larger delta plus three eighths of the smaller: dx 8, dy 4 gives 8 + (12 >> 3)
		// = 9.
		return (((dx > dy) ? dx : dy) + ((((dx < dy) ? dx : dy) * 3) >> 3));
	}

	public final static int manhattanDistance(int x1, int y1, int x2, int y2) {
		return Math.abs((x2 - x1)) + Math.abs((y2 - y1));
	}

}
