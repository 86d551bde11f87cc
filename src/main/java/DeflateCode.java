/**
 * Splits a length/distance pair into its Deflate length and distance codes, with the extra bit
 * count and extra value of each.
 */
public final class DeflateCode extends CodeTable {
	
	byte distanceCode; // the distance code
	short distanceExtra; // the extra bits value of the distance code
	byte lengthExtraBits; // the number of extra bits for length code
	byte distanceExtraBits; // the number of extra bits for distance code
	short lengthCode; // the length code
	byte lengthExtra; // the extra bits value of the length code

	public DeflateCode(int length, int distance) {
		super(false);
		// Preinitialization
		// the number of extra bits for distance codes
		this.distanceExtraBits = 0;
		// the length code
		this.lengthCode = 0;
		// the extra bits value of the length code
		this.lengthExtra = 0;
		// the number of extra bits for length code
		this.lengthExtraBits = 0;

		// Distance calculation

		// If distance is too small, no need to calculate it
		if (distance < 5) {
			// -1 because the first distance code is '0'
			this.distanceCode = (byte) (distance - 1);
			// Distances 1 to 4 take codes 0 to 3 with no extra bits.
			this.setLength(length);
			return;
		}

		int extra = 0;
		int distanceRest = 5;

		// While exeeded distance is more than current distance range
		for (this.distanceCode = 4, this.distanceExtraBits = 1; this.distanceExtraBits < 14; ++this.distanceExtraBits) {
			// distSum is how many distances one code covers, and distanceRest is the first
			// distance of the current code. For example, code 4 covers 5-6, so 7 gets code 5 with
			// extra 0.
			int distSum = 1 << this.distanceExtraBits;

			// Two distance codes share each number of extra bits
			for (int i = 0; i < 2; ++i) {
				extra = distance - distanceRest;

				// Is exeeded rest enough to fit in the actual extra bits?
				if (extra < distSum) {
					this.distanceExtra = (short) extra;

					// Calculate length
					this.setLength(length);
					return;
				} else {
					++this.distanceCode;
					// renew this idea to the next iteration
					distanceRest += distSum;
				}
			}
		}

		// Reached only above 32768, after code 29 with 13 extra bits.
		throw new IllegalArgumentException("Distance exeedes its maximum (was " + distance + ")");
	}

	private void setLength(int length) {
		if (length < 3) {
			throw new IllegalArgumentException("Length cannot be less than 3 (was " + length + ")");
		}

		if (length < 11) {
			// Lengths 3 to 10 map straight to codes 257 to 264.
			this.lengthCode = (short) (length + 254);
			return;
		}

		// 258 has its own code; the loop would give it code 284 with extra 31.
		if (length == 258) {
			this.lengthCode = 285;
			return;
		}

		this.lengthCode = 265;
		int extra = 0;
		int lengthRest = 11;

		for (this.lengthExtraBits = 1; this.lengthExtraBits < 6; ++this.lengthExtraBits) {
			int lenSum = 1 << this.lengthExtraBits;

			// Four length codes share each number of extra bits
			for (int i = 0; i < 4; ++i) {
				// For example, code 265 covers 11-12, so 13 gets code 266 with extra 0.
				extra = length - lengthRest;

				// Is exeeded rest enough to fit in the actual extra bits?
				if (extra < lenSum) {
					this.lengthExtra = (byte) extra;
					return;
				} else {
					++this.lengthCode;
					// renew this idea to the next iteration
					lengthRest += lenSum;
				}
			}
		}

		// Reached only for lengths from 259 up.
		throw new IllegalArgumentException("Length exeedes its maximum (was " + length + ")");
	}
}
