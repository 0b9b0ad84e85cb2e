/*
 * Reads SMILES, one molecule per call. readMolecule skips blank lines and splits the line at its
 * first whitespace into the SMILES and the name. It hands the SMILES to parse, which adds atoms
 * and bonds to the given molecule in one left-to-right pass. parse keeps the previous atom, a
 * pending bond order, a stack of branch points, a table of open ring numbers and the list of atoms
 * written in lower case. connect uses that list to choose aromatic bonds, and bracket adds to it.
 * Each syntax error is an IOException naming the 1-based character position.
 */
package beldetia.marvin.modules;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import unnamed.Atom;
import unnamed.Bond;
import unnamed.FormatSniffingStream;
import unnamed.Molecule;
import unnamed.MoleculeImporter;

/**
 * Reads SMILES, one molecule per non-empty line; text after the SMILES is the molecule's name. The
 * atoms get no coordinates, so the molecule is marked for the loader's Atcoor3d module.
 */
public class SmilesImport implements MoleculeImporter {

	/**
	 * Padded with spaces so that indexOf(" " + symbol + " ") only matches whole symbols: "Cl" is
	 * found, but a lone "l" is not.
	 */
	private static final String ORGANIC = " B C N O P S F Cl Br I b c n o p s ";

	private FormatSniffingStream source;

	public void setSource(FormatSniffingStream inputStream) {
		source = inputStream;
	}

	public boolean readMolecule(Molecule molecule) throws IOException {
		String line;
		do {
			if ((line = source.readLine()) == null)
				return false;
			line = line.trim();
		} while (line.length() == 0);
		// For "c1ccccc1 benzene" the loop stops at 8, so the SMILES is "c1ccccc1" and the name
		// "benzene"; a line without a name gives an empty name.
		int space = 0;
		while (space < line.length() && !Character.isWhitespace(line.charAt(space)))
			space++;
		parse(line.substring(0, space), molecule);
		molecule.setProperty("name", line.substring(space).trim());
		molecule.setProperty("atoms_have_coordinates", "false");
		return true;
	}

	private void parse(String s, Molecule mol) throws IOException {
		Vector aromatic = new Vector();
		Stack branches = new Stack();
		Hashtable rings = new Hashtable();
		Atom prev = null;
		// -1 means no bond symbol is pending, so connect picks the type.
		int bond = -1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// 1-based position for error messages: in "C1CC" the ring digit is at position 2.
			int at = i + 1;
			Atom atom = null;
			if (c == '(') {
				if (prev == null)
					throw error(at, "branch without an atom before it");
				// Each '(' pushes the branch point and its ')' returns to it, so "CC(C)(C)C" bonds
				// the second atom to four others.
				branches.push(prev);
			} else if (c == ')') {
				if (branches.isEmpty())
					throw error(at, "')' without '('");
				prev = (Atom) branches.pop();
			} else if ("-/\\=#:".indexOf(c) >= 0) {
				// '-', '/' and '\' all give a single bond; ':' gives type 4, the same aromatic
				// type connect chooses.
				bond = c == '=' ? 2 : c == '#' ? 3 : c == ':' ? 4 : 1;
			} else if (c == '.') {
				prev = null;
			} else if (Character.isDigit(c) || c == '%') {
				if (prev == null)
					throw error(at, "ring closure without an atom before it");
				if (c == '%' && (i + 2 >= s.length() || !Character.isDigit(s.charAt(i + 1)) || !Character.isDigit(s.charAt(i + 2))))
					throw error(at, "'%' needs two digits");
				String number = String.valueOf(c);
				if (c == '%') {
					number = s.substring(i + 1, i + 3);
					i += 2;
				}
				// Removing the entry closes the ring and frees the number for a later ring.
				Object[] open = (Object[]) rings.remove(number);
				if (open == null) {
					rings.put(number, new Object[] {prev, new Integer(bond), new Integer(at)});
				} else {
					// A bond symbol before the closing digit wins, else the one before the opening
					// digit; with neither, connect decides.
					int type = bond != -1 ? bond : ((Integer) open[1]).intValue();
					connect(mol, (Atom) open[0], prev, type, aromatic);
				}
				// Reset so that a bond symbol given for the ring is not also applied to the next
				// atom.
				bond = -1;
			} else if (c == '[') {
				int end = s.indexOf(']', i);
				if (end < 0)
					throw error(at, "'[' without ']'");
				atom = bracket(s.substring(i + 1, end), at, aromatic);
				// The loop's i++ then steps past ']'.
				i = end;
			} else {
				// Two-letter symbols are tried first, so "Cl" reads as chlorine and not as carbon
				// followed by 'l'.
				int len = i + 1 < s.length() && ORGANIC.indexOf(" " + s.substring(i, i + 2) + " ") >= 0 ? 2 : 1;
				String symbol = s.substring(i, i + len);
				if (ORGANIC.indexOf(" " + symbol + " ") < 0)
					throw error(at, "unknown atom '" + symbol + "'");
				atom = new Atom(Atom.elementIndex(Character.toUpperCase(c) + symbol.substring(1)));
				if (Character.isLowerCase(c))
					aromatic.addElement(atom);
				i += len - 1;
			}
			if (atom != null) {
				mol.addAtom(atom);
				if (prev != null)
					connect(mol, prev, atom, bond, aromatic);
				prev = atom;
				bond = -1;
			}
		}
		// Reported at the last position: "CC(C" gives position 4.
		if (!branches.isEmpty())
			throw error(s.length(), "unclosed branch");
		// With several rings open, which one is named depends on the Hashtable's enumeration
		// order.
		if (!rings.isEmpty()) {
			Object[] open = (Object[]) rings.elements().nextElement();
			throw error(((Integer) open[2]).intValue(), "unclosed ring");
		}
	}

	/** A bond of the given type; without one, aromatic between two aromatic atoms, else single. */
	private static void connect(Molecule mol, Atom a, Atom b, int type, Vector aromatic) {
		// Only a bond with no symbol becomes aromatic, and only between two lower-case atoms; an
		// explicit '-' between aromatic atoms stays single.
		if (type == -1)
			type = aromatic.contains(a) && aromatic.contains(b) ? 4 : 1;
		mol.addBond(new Bond(a, b, type));
	}

	/** [isotope symbol chirality Hn charge]: the isotope, chirality and H count are not kept. */
	private static Atom bracket(String s, int at, Vector aromatic) throws IOException {
		int i = 0;
		// Isotope digits are skipped.
		while (i < s.length() && Character.isDigit(s.charAt(i)))
			i++;
		int type = i < s.length() ? SmartsAtomImport.element(s, i) : 0;
		if (type == 0)
			throw error(at, "unknown atom in [" + s + "]");
		Atom atom = new Atom(type);
		// i is inside the string here, because i == length gives type 0 and the error above.
		if (Character.isLowerCase(s.charAt(i)))
			aromatic.addElement(atom);
		// Moves past the element by the length of its canonical symbol.
		i += Atom.symbolOf(type).length();
		while (i < s.length() && s.charAt(i) == '@')
			i++;
		if (i < s.length() && s.charAt(i) == 'H')
			for (i++; i < s.length() && Character.isDigit(s.charAt(i)); i++)
				;
		// Repeated signs count up, and one following digit replaces the count: "[O-2]" and "[O--]"
		// both give -2, while a lone "+" gives +1; a second digit is left over and fails below.
		if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
			char sign = s.charAt(i++);
			int charge = 1;
			for (; i < s.length() && s.charAt(i) == sign; i++)
				charge++;
			if (i < s.length() && Character.isDigit(s.charAt(i)))
				charge = s.charAt(i++) - '0';
			atom.setCharge(sign == '+' ? charge : -charge);
		}
		// Anything not consumed, such as an atom class, is an error.
		if (i != s.length())
			throw error(at, "cannot read [" + s + "]");
		return atom;
	}

	private static IOException error(int position, String message) {
		return new IOException("position " + position + ": " + message);
	}
}
