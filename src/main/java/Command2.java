/*
 * Holds one command as a numeric id plus an int-keyed table of string parameters, with raw bytes
 * kept under key -1, and converts it to and from packets. loadTables must run before names can be
 * turned into ids or XML can be built, and setCodec must run before an encrypted packet is read or
 * written. read turns incoming bytes into a command, through the XTEA codec and ResponseParser for
 * type 0. write emits a header plus, for encoding 0, an encrypted self-closing XML element.
 * Commands can be chained through next, and static scratch buffers are reused across calls.
 */
import java.util.Hashtable;

public final class Command2
{

	/**
	 * Shared parser that turns command text into a Command2; fromName uses it, and so does read
	 * for decrypted packets.
	 */
	private static final ResponseParser factory = new ResponseParser();
	/**
	 * Stays null until setCodec runs; read with type 0 and write with encoding 0 both call into
	 * it.
	 */
	private static XteaCipher codec;

	public int commandId = -1;

	private boolean readOnly;
	/**
	 * Written as the first byte of every packet; it keeps its default of 0 unless setEncoding
	 * runs, and only 0 makes write emit the XML body.
	 */
	private byte    encoding;

	/**
	 * Keys are indices into attrNames, which write uses to name each XML attribute; key -1 holds a
	 * byte array rather than a String.
	 */
	private IntHashMap params;
	public  Command2   next;
	public  MenuItem   font;

	/**
	 * Maps each command name to its index as a Byte, so idOf gives back that index only for the
	 * first 128 names; index 200 would come back as -56.
	 */
	private static Hashtable nameToId = new Hashtable(150);
	private static String[]  names;

	/**
	 * Filled by loadTables with each attribute name mapped to its index, using the same Byte
	 * wrapping as nameToId.
	 */
	public static final Hashtable idToName = new Hashtable(150);
	private static String[] attrNames;

	/**
	 * Scratch buffers shared by every instance, so two reads or two writes must not run at the
	 * same time.
	 */
	private static final ByteBuffer   tmpIn  = new ByteBuffer(0);
	private static final StringBuffer xmlBuf = new StringBuffer(300);
	private static final ByteBuffer   outBuf = new ByteBuffer(300);

//--------------------------------------------------------------------------------------------------------------
// Returns the id for a command name, or -1 if it is unknown.
//
	public static int idOf(final String name)
	{
		Byte result;
		if ((result = (Byte)Command2.nameToId.get(name)) != null)
			return result.byteValue();
		else
			return -1;
	}

	// Always returns attribute name 114; the id is not used.
	public static String attrName(int id) { return Command2.attrNames[114]; }

//--------------------------------------------------------------------------------------------------------------
// Reads the command names and attribute names and fills the lookup tables.
//
	public static void loadTables(final ByteBuffer nameData)
	{
		Tokenizer entryTokenizer;
		// Each section is a short count followed by one length-prefixed string whose entries are
		// separated by ';'. The command section comes first and the attribute section second, so
		// this order must match the data.
		int numNames = nameData.readShort();

		Command2.names = new String[numNames];

		entryTokenizer = new Tokenizer(nameData.readString((byte)1), ';');

		// A string with fewer entries than the count depends on what Tokenizer returns once it
		// runs out of tokens.
		for (int i = 0; i < numNames; i++)
		{
			Command2.names[i] = entryTokenizer.nextToken();
			Command2.nameToId.put(Command2.names[i], new Byte((byte)i));
		}

		numNames = nameData.readShort();

		Command2.attrNames = new String[numNames];
		entryTokenizer = new Tokenizer(nameData.readString((byte)1), ';');

		for (int i = 0; i < numNames; i++)
		{
			attrNames[i] = entryTokenizer.nextToken();

			Command2.idToName.put(attrNames[i], new Byte((byte)i));
		}
	}

//--------------------------------------------------------------------------------------------------------------
// Sets the key used to encrypt and decrypt command packets.
//
	public static void setCodec(final byte[] newKey) { Command2.codec = new XteaCipher(newKey); }

	Command2() { }

	public Command2(final int cmdId)
	{
		this.commandId = cmdId;
		this.readOnly = false;
	}

//--------------------------------------------------------------------------------------------------------------
// Always selects encoding 3, whatever is passed.
//
	public final void setEncoding(final byte type) { this.encoding = 3; }

	public final boolean isReadOnly() { return this.readOnly; }

	public final Command2 seal()
	{
		this.readOnly = true;
		return this;
	}

//--------------------------------------------------------------------------------------------------------------
// From a String.
//
	public static Command2 fromName(final String stringPacket) { return factory.parse(stringPacket); }

//--------------------------------------------------------------------------------------------------------------
// From a ByteBuffer; type 0 is an encrypted command, the others are built here.
//
	public static Command2 read(final ByteBuffer reader, final byte type)
	{
		Command2 cmd;

		if (type == 0)
		{
			// Decrypts every byte from the reader's position to its end, so a type 0 packet must
			// be the last thing in the buffer.
			final byte[] output = Command2.codec.decrypt(reader.data, reader.getPosition(), reader.remaining());

			Command2.tmpIn.setData(output);
			// The whole decrypted output is read as UTF-8 and handed to the parser, which builds
			// the command and its parameters.
			cmd = factory.parse(Command2.tmpIn.readUtf8(output.length));
		}
		else
		{
			cmd = new Command2(70);

			if (type == 1)
			{
				// Type 1 skips a 10-byte header and then reads two length-prefixed strings.
				reader.skip(0xa);
				cmd.setParam(106, reader.readString((byte)1));
				cmd.setParam(86, reader.readString((byte)1)); // Image URL

				// Does our packet contain ANY extra data?
				if (reader.remaining() > 1)
				{
					// One byte is dropped before the rest is stored as raw bytes. The table
					// already exists because setParam created it above.
					reader.readByte();
					cmd.params.put(-1, reader.readRemaining());
				}
			}
			else if (type == 2)
			{
				cmd.commandId = -2;
				cmd.setParam(68, reader.readUtf8(reader.remaining()));
			}
			else
			{
				cmd.commandId = -3;
				// No setParam runs on this path, so the table has to be created here before the
				// raw bytes can be stored.
				cmd.params = new IntHashMap(4);
				cmd.params.put(-1, reader.readRemaining());
			}
		}

		return cmd;
	}

//--------------------------------------------------------------------------------------------------------------
// Writes the encoding byte and the length, followed by the encrypted XML when the encoding is 0.
//
	final void write(final ByteBuffer writer)
	{
		final int start = writer.getPosition();

		writer.writeByte(this.encoding);
		// Placeholder for the body length, filled in at the end once the body size is known.
		writer.writeInt(0);

		if (this.encoding == 0)
		{
			Command2.xmlBuf.setLength(0);
			Command2.xmlBuf.append("<cmd").append(' ').append("name").append("=\"").append(
				Command2.names[this.commandId]).append("\" ");

			if (this.params != null)
			{
				int[] keys = this.params.keys();
				int i = keys.length;

				// Keys are walked from last to first, so attributes appear in the reverse of
				// keys() order.
				while (--i >= 0)
				{
					String value = (String)this.params.get(keys[i]);
					Command2.xmlBuf.append(Command2.attrNames[keys[i]]).append('=').append('"').append(value).append(
						'"').append(' ');
				}
			}

			Command2.xmlBuf.append('/').append('>');

			Command2.outBuf.flipForReading();
			Command2.outBuf.writeUtf8(Command2.xmlBuf.toString());
			// Only the bytes from 0 to the buffer's position, which is the UTF-8 XML, are
			// encrypted.
			writer.writeBytes(Command2.codec.encrypt(Command2.outBuf.data, 0, Command2.outBuf.getPosition()));
		}

		// Backfills the length just after the encoding byte. It counts only what follows the
		// 5-byte header: with encoding 3 the body is empty, so 0 is written.
		writer.putIntAt(writer.getPosition() - (start + 5), start + 1);
	}

//--------------------------------------------------------------------------------------------------------------
// Sets a parameter, creating the table on first use.
//
	public final void setParam(final int which, final String value)
	{
		if (this.params == null)
			this.params = new IntHashMap(16);

		this.params.put(which, value);
	}

	public final String getParam(final int which)
	{
		// Returns null when no parameter table exists yet or the stored value is not a String, for
		// example the bytes under -1.
		try { return (String)this.params.get(which); }catch (Throwable t) { return null; }
	}

//--------------------------------------------------------------------------------------------------------------
// Takes out parameter 68, whatever id is passed.
//
	public final String getParamAlt(final int which)
	{
		try { return (String)this.params.remove(68); }catch (Throwable t) { return null; }
	}

	public final byte[] getBytes() { return (byte[])this.params.get(-1); }

//--------------------------------------------------------------------------------------------------------------
// Drops the link to the next command.
//
	public final void clearNext() { this.next = null; }

//--------------------------------------------------------------------------------------------------------------
// A read-only copy without parameters, and a full copy of the parameters.
//
	public final Command2 copyReadOnly()
	{
		Command2 newCommand;

		(newCommand = new Command2(commandId)).readOnly = true;

		// The copy carries no parameters and is sealed, so isReadOnly is true for it.
		return newCommand;
	}

	public final Command2 copy()
	{
		// The copy gets its own table and starts unsealed; next and font are not carried over.
		final Command2 newCommand = new Command2(this.commandId);

		if (this.params != null)
		{
			int[] keys = this.params.keys();

			int i = keys.length;
			while (--i >= 0)
				newCommand.setParam(keys[i], (String)this.params.get(keys[i]));
		}
		return newCommand;
	}

}
