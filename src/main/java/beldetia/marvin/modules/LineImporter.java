/*
 * Gives the text importers line reading with a line counter, one line of push-back, and helpers
 * that turn a missing line, a missing field, a bad number or an unknown atom number into an
 * IOException naming the current line. Subclasses read only through nextLine() or required(), so
 * the count stays in step with what they have consumed.
 */
package beldetia.marvin.modules;

import java.io.IOException;
import java.util.StringTokenizer;

import unnamed.Atom;
import unnamed.FormatSniffingStream;
import unnamed.MoleculeImporter;

/**
 * The line reading that the text importers share: errors name the line they are found on.
 */
abstract class LineImporter implements MoleculeImporter {

	protected FormatSniffingStream source;
	/** A line read ahead, which nextLine() gives again. */
	protected String next;
	private int lineNumber;

	public void setSource(FormatSniffingStream inputStream) throws IOException {
		source = inputStream;
	}

	/**
	 * A line pushed back into next is returned first and not counted again, since it was counted
	 * when first read.
	 */
	protected String nextLine() throws IOException {
		String line = next;
		next = null;
		if (line != null)
			return line;
		lineNumber++;
		return source.readLine();
	}

	protected String required() throws IOException {
		String line = nextLine();
		if (line == null)
			throw error("unexpected end of file");
		return line;
	}

	/**
	 * Only builds the exception; callers throw it, as required() and word() do.
	 */
	protected IOException error(String message) {
		return new IOException("line " + lineNumber + ": " + message);
	}

	protected String word(StringTokenizer st) throws IOException {
		if (!st.hasMoreTokens())
			throw error("missing field");
		return st.nextToken();
	}

	protected int integer(StringTokenizer st) throws IOException {
		return number(word(st));
	}

	/** The atom numbered i from 1, which must have been read. */
	protected Atom atom(Atom[] atoms, int i) throws IOException {
		// Numbers start at 1: with three atoms, 0 and 4 are refused, and so is a slot not yet
		// filled.
		if (i < 1 || i > atoms.length || atoms[i - 1] == null)
			throw error("no atom " + i);
		return atoms[i - 1];
	}

	protected Atom atom(Atom[] atoms, StringTokenizer st) throws IOException {
		return atom(atoms, integer(st));
	}

	protected int number(String s) throws IOException {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			throw error("\"" + s + "\" is not a number");
		}
	}

	protected double real(String s) throws IOException {
		try {
			return Double.valueOf(s).doubleValue();
		} catch (NumberFormatException ex) {
			throw error("\"" + s + "\" is not a coordinate");
		}
	}
}
