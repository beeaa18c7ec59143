/*
 * Produces a bouncing offset: each step adds elapsed time and, past 25, moves the offset by 2,
 * reversing at amplitude (screenWidth >> 4, 15 for 240) and at itemHeight - h - amplitude.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;

public final class BobAnimator {

	private short offset = 0;
	private byte direction = -2;
	private short time = 0;
	private static short amplitude = (short) (GameSettings.screenWidth >> 4);
	
	public BobAnimator() {
		super();
	}
	
	public final int step(int itemHeight, int h) {
		time += GameCore.elapsed();
		if (time > 25) {
			time = 0;
			offset += direction;
			if (offset > amplitude) {
				offset = amplitude;
				direction = -2;
			} else if (offset < itemHeight - h - amplitude) {
				offset = (short) (itemHeight - h - amplitude);
				direction = 2;
			}
		}
		return offset;
	}
	
	public final void reset() {
		offset = 0;
		direction = -2;
	}
}
