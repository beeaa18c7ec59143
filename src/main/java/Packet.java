/**
 * A tagged transfer record whose constructors set type: 10 holds a code and position, 11 adds a
 * length, 13 wraps a request command, and 15 holds a code and text, optionally with an error.
 */
final class Packet
{
	public int type;
	public byte code;
	public int position;
	public int length;
	public Command2 request;
	public Throwable error;
	public String text;

	public Packet(byte code, int position)
	{
		this.type = 10;
		this.code = code;
		this.position = position;
	}

	public Packet(byte code, int position, int length)
	{
		this.type = 11;
		this.code = code;
		this.position = position;
		this.length = length;
	}

	public Packet(Command2 request)
	{
		this.type = 13;
		this.request = request;
	}

	public Packet(byte code, String message)
	{
		this.type = 15;
		this.code = code;
		this.text = message;
	}

	public Packet(byte code, String message, Throwable error)
	{
		this(code, message);
		this.error = error;
	}
}
