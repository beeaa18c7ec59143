/*
 * Event record passed from the input and network threads to the game loop; kind tells which fields
 * are set: arg1 for keys, code with arg1 and arg2 for pointer events, payload for packets, and
 * code with text and an optional Throwable for failures. parseTags is a small tag scanner that
 * reports text between tags through onError, the start of each opening tag through onDone, and
 * each name="value" attribute through onAnswer.
 */
package com.zalvano.core;

import unnamed.Command2;
import unnamed.ResponseListener;

public class Message {
	public static final int KEYE_EVT = 10;
	public static final int POINTER_EVT = 11;
	public static final int PACKET_EVT = 13;
	public static final int FAIL_EVT = 15;

	public int kind;
	public byte code;

	public int arg1;
	public int arg2;

	public Command2 payload;
	public String text;
	public Throwable error;

	public Message(byte code, int keyCode) {
		this.kind = KEYE_EVT;
		this.code = code;
		this.arg1 = keyCode;
	}

	public Message(byte code, int x2, int y2) {
		this.kind = POINTER_EVT;
		this.code = code;
		this.arg1 = x2;
		this.arg2 = y2;
	}

	public Message(Command2 packet) {
		this.kind = PACKET_EVT;
		this.payload = packet;
	}

	public Message(byte error, String msg) {
		this.kind = FAIL_EVT;
		this.code = error;
		this.text = msg;
	}

	public Message(byte error, String msg, Throwable error2) {
		this(error, msg);
		this.error = error2;
	}

	public Message() {
	}

	public static void parseTags(String str, ResponseListener reader) {
		int pos = 0;
		// text is only reported once a first tag has been read
		int textStart = str.length();
		int startTag;
		// Expects every '<' to have a matching '>'; without one, endTag is -1 and substring
		// throws.
		while ((startTag = str.indexOf('<', pos)) != -1) {
			if (textStart < startTag) {
				reader.onError(str.substring(textStart, startTag));
			}
			pos = startTag + 1;
			int endTag;
			if ('/' == str.charAt(pos)) {
				endTag = str.indexOf('>', pos++);
				String closeTagName = str.substring(pos, endTag);
			} else {
				endTag = str.indexOf('>', pos);
				int spacePos = str.indexOf(' ', pos);
				String tagName = "";
				// read tag name
				if (spacePos != -1) {
					tagName = str.substring(pos, spacePos);
					reader.onDone();
					spacePos = spacePos + 1;
					// read attributes
					int equalPos = spacePos;
					// Only '=' signs before the closing '>' count; each value is the text between
					// the next two double quotes, and scanning resumes after the closing quote.
					while ((equalPos = str.indexOf('=', equalPos)) != -1
							&& equalPos < endTag) {
						String attrName = str.substring(spacePos, equalPos)
								.trim();
						equalPos = str.indexOf('"', equalPos) + 1;
						int quotePos = str.indexOf('"', equalPos);
						String attrValue = str.substring(equalPos, quotePos);
						reader.onAnswer(attrName, attrValue);
						spacePos = equalPos = quotePos + 1;
					}
				} else if (str.charAt(endTag - 1) == '/') {
					tagName = str.substring(pos, endTag - 1);
					reader.onDone();
				} else {
					tagName = str.substring(pos, endTag);
					reader.onDone();
				}
				// self-closing marker, e.g. <img attr="" />
				str.charAt(endTag - 1);
			}
			textStart = pos = endTag + 1;
		}
	}
}
