/*
 * Builds SpriteFrame records from name/value answers and stores them in the shared IntHashMap.
 * onDone starts a fresh frame, so it must run before the first answer, and the "v" and "v2"
 * answers file the current frame under their parsed values, so one frame can sit under two keys.
 */
package unnamed;

public final class RecordParser implements ResponseListener {
	private SpriteFrame frame;

	private final IntHashMap recordMap;

	public RecordParser(IntHashMap recordMap) {
		this.recordMap = recordMap;
	}

	public final void onDone() {
		frame = new SpriteFrame();
	}

	public final void onError(String s) {
	}

	public final void onAnswer(String name_, String value) {
		if ("v".equals(name_)) {
			frame.width = frame.height = Integer.parseInt(value);
			recordMap.put(frame.width, frame);
		} else if ("v2".equals(name_)) {
			frame.height = Integer.parseInt(value);
			recordMap.put(frame.height, frame);
		} else if ("name".equals(name_)) {
			char c;
			// The second char picks the row and the first char adds an offset: "5c" gives 13 + 4 =
			// 17, and "kb" gives 0 + 12 = 12 with the king image, mirrored set.
			int row = (c = value.charAt(1)) == 'r' ? 0 : c == 'c' ? 1 : c == 'b' ? 2 : 3;
			frame.startFrame = (byte) row;
			frame.endFrame = (byte) (row > 1 ? 0 : 13);
			char O = value.charAt(0);
			if (O == 'm') {
				frame.endFrame += 9;
			} else if (O == 'j') {
				frame.endFrame += 10;
				frame.image = Piece.jackImage;
				frame.mirrored = true;
			} else if (O == 'q') {
				frame.endFrame += 11;
				frame.image = Piece.queenImage;
				frame.mirrored = true;
			} else if (O == 'k') {
				frame.endFrame += 12;
				frame.image = Piece.kingImage;
				frame.mirrored = true;
			} else {
				frame.endFrame += O - '1';
			}
		}
	}
}
