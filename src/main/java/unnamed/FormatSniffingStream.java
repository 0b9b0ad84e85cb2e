package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads ahead to guess the input format, then replays the bytes it read, so callers still see the
 * stream from its start.
 */
public class FormatSniffingStream extends InputStream {

	private InputStream source;
	private byte[] buffer;
	private StringBuffer lineBuffer = new StringBuffer();
	private int position;
	private String format = "smiles";
	private boolean exhausted = false;
	private int lastEol;
	
	/**
	 * This class provides the functionality to reread the beginning
	 * of the molfile from the given stream, which is needed
	 * for the molfile format detection.
	 */
	
	public FormatSniffingStream (InputStream is) throws IOException {
		source = is;
		int lineNumber = 0;
		int n;
		int count = 0;
		int prevChar = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Stops as soon as the format is settled. Every byte read is kept in baos, including the
		// one that ended the scan.
		scan:
		while ((n = is.read()) != -1) {
			baos.write(n);
			if (n == '\r' || n == '\n') {	// CR LF and LF CR count as one line end
				if (prevChar == '\r' && n == '\n'
						|| prevChar == '\n' && n == '\r') {
					// Resetting prevChar makes CR LF CR count as two line ends, not one.
					prevChar = 0;
					continue;
				}
				String s = lineBuffer.toString();
				int len = s.length();
				lineBuffer.setLength(0);
				lineNumber++;
				switch (lineNumber) {
					case 1:		// number field followed by " MOL" -> Sybyl
						if (len >= 8 && isNumberField(s, 0, 4)
							&& s.substring(4, 8).equals(" MOL")) {
							format = "sybyl";
							break scan;
						}
						if (len >= 17 && s.substring(0, 17).toLowerCase().equals("@<tripos>molecule")) {
							format = "sybyl2";
							break scan;
						}
						break;
					case 4:		// counts line
						if (len >= 6 && isNumberField(s, 0, 3)
								&& isNumberField(s, 3, 3)) {
							format = "mol";
							// An atom count of zero leaves no line 5 to inspect.
							if (s.substring(0, 3).equals("  0"))
								break scan;
						}
						break;
					case 5:		// a 10 or 14 character line -> csmol
						if (!format.equals("mol"))
							break;
						if (s.length() != 10 && s.length() != 14)
							break scan;
						format = "csmol";
						break scan;
				}
			}
			else {
				// 0x1f followed by 0x8b as the first two bytes is the gzip signature.
				if (count == 1 && prevChar == 0x1f && n == 0x8b) {
					format = "gz";
					break;
				}
				lineBuffer.append((char) n);
			}
			
			prevChar = n;
			count++;
		}
		buffer = baos.toByteArray();
		// With empty input the buffer counts as used up, so read() goes straight to the source.
		exhausted = buffer.length == 0;
	}

	private static boolean isNumberField (String s, int pos, int len) {
		String field = s.substring(pos, pos + len);
		try {
			// Fields are right-aligned, so the last char must be a digit. After trimming, a
			// leading sign is rejected.
			char ch = field.charAt(field.length() - 1);
			if (ch < '0' || ch > '9')
				return false;
			field = field.trim();
			ch = field.charAt(0);
			if (ch < '0' || ch > '9')
				return false;
			if (Integer.parseInt(field) < 0)
				return false;
		}
		catch(NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	public synchronized int read () throws IOException {
		if (exhausted)
			return source.read();

		// Masking keeps bytes 128..255 from coming back negative.
		int ch = buffer[position++] & 0x00ff;
		if (position >= buffer.length)
			exhausted = true;
		return ch;
	}

	public synchronized String readLine () throws IOException {
		int ch = read();
		if (ch == -1)
			return null;
		lineBuffer.setLength(0);
		do {
			if (ch == '\r' || ch == '\n') {
				// A first char that completes a CR LF or LF CR pair from the previous call is
				// dropped, not returned as an empty line; if the input ends there, so do the
				// lines.
				if (lineBuffer.length() == 0
						&& lastEol != 0 && lastEol != ch) {
					lastEol = 0;
					continue;
				}
				lastEol = ch;
				break;
			}
			lineBuffer.append((char) ch);
		} while ((ch = read()) != -1);
		return (ch == -1 && lineBuffer.length() == 0) ? null : lineBuffer.toString();
	}

	public void close () throws IOException {
		source.close();
	}

	public String getFormat () {
		return format;
	}
}
