package beldetia.marvin.modules;

import unnamed.Atom;
import unnamed.ModuleBase;

/**
 * Fills an atom from the bracketed SMARTS text that Atom.toSmarts(2) writes: execute(String) takes
 * the text, execute(Atom) fills the atom and returns it, or returns null for text it cannot read.
 */
public class SmartsAtomImport extends ModuleBase {

	private String text;
	private int pos;

	public Object execute(Object source) {
		if (source instanceof String)
			return text = (String) source;
		Atom atom = (Atom) source;
		String s = text.substring(1, text.length() - 1);
		int semi = s.indexOf(';');
		String head = semi < 0 ? s : s.substring(0, semi);
		if (primitive(head, atom) && (semi < 0 ? charge(head, atom) : pos == head.length()))
			return semi < 0 || properties(s.substring(semi + 1), atom) ? atom : null;
		// An atom of type 0 is written without ';': its properties follow the bracket at once.
		atom.setType(0);
		atom.setAtomList(null);
		atom.setCharge(0, false);
		return semi < 0 && properties(head, atom) ? atom : null;
	}

	/** Reads the element, list, "*" or "!H!C" at the start; nothing there is type 0. */
	private boolean primitive(String s, Atom atom) {
		pos = 0;
		if (s.startsWith("*") || s.startsWith("!H!C")) {
			pos = s.startsWith("*") ? 1 : 4;
			atom.setType(pos == 1 ? Atom.ANY_ATOM : Atom.NOT_HC);
			return true;
		}
		boolean not = s.startsWith("!");
		int[] list = new int[s.length()];
		int n = 0;
		while (true) {
			if (not && !s.startsWith("!", pos))
				break;
			if (not)
				pos++;
			int type = symbol(s);
			if (type == 0)
				return n == 0 && !not;
			list[n++] = type;
			if (!not && !s.startsWith(",", pos))
				break;
			if (!not)
				pos++;
		}
		if (n == 1 && !not) {
			atom.setType(list[0]);
		} else {
			atom.setType(not ? Atom.NOT_LIST_ATOM : Atom.LIST_ATOM);
			atom.setAtomList(list, n);
		}
		return true;
	}

	/** An element symbol at pos, upper or lower case; 0 when there is none. */
	private int symbol(String s) {
		int type = element(s, pos);
		if (type > 0)
			pos += Atom.symbolOf(type).length();
		return type;
	}

	/** The element whose symbol, upper or lower case, starts at from; 0 when there is none. */
	static int element(String s, int from) {
		for (int len = 2; len > 0; len--) {
			if (from + len > s.length() || !Character.isLetter(s.charAt(from + len - 1)))
				continue;
			String sym = Character.toUpperCase(s.charAt(from)) + s.substring(from + 1, from + len);
			int type = Atom.elementIndex(sym);
			if (type > 0 && type < Atom.LIST_ATOM && Atom.symbolOf(type).equals(sym))
				return type;
		}
		return 0;
	}

	/** H, v, X, R, r with their counts, a or A, then the charge, to the end of the text. */
	private boolean properties(String s, Atom atom) {
		pos = 0;
		while (pos < s.length()) {
			char c = s.charAt(pos);
			if ("HvXRr".indexOf(c) >= 0) {
				pos++;
				// A bare letter is 256, a letter then + is 257, then - is 255.
				int value = s.startsWith("+", pos) ? 257 : s.startsWith("-", pos) ? 255 : number(s);
				if (value == 257 || value == 255)
					pos++;
				atom.setAttribute(String.valueOf(c), value < 0 ? 256 : value);
			} else if (c == 'a' || c == 'A') {
				pos++;
				atom.setAttribute("a", c == 'a' ? 1 : 0);
			} else {
				return charge(s, atom);
			}
		}
		return true;
	}

	/** The number at pos, or -1 when there is none. */
	private int number(String s) {
		int start = pos;
		while (pos < s.length() && Character.isDigit(s.charAt(pos)))
			pos++;
		return pos == start ? -1 : Integer.parseInt(s.substring(start, pos));
	}

	/** +, ++, +3, -, --, -3 at pos, and nothing after it. */
	private boolean charge(String s, Atom atom) {
		if (pos == s.length())
			return true;
		char sign = s.charAt(pos++);
		if (sign != '+' && sign != '-')
			return false;
		int charge;
		if (s.startsWith(String.valueOf(sign), pos)) {
			pos++;
			charge = 2;
		} else if ((charge = number(s)) < 0) {
			charge = 1;
		}
		atom.setCharge(sign == '+' ? charge : -charge);
		return pos == s.length();
	}
}
