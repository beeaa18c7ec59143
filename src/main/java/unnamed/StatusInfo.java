package unnamed;

/**
 * Groups a numeric code, a text message and a byte level.
 */
final class StatusInfo {

	int code;
	
	String text;
	
	byte level;
	
	public StatusInfo(int code, String text, byte level) {
		this.code = code;
		this.text = text;
		this.level = level;
	}

}
