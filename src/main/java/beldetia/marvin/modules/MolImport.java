/*
 * Reads one record per call: the name and header lines, the comment line, the counts line, then
 * that many atom and bond lines in fixed columns, the M lines up to M END, and any data items up
 * to $$$$. The molecule is 3D when the header says so or any atom has a nonzero z. Short or blank
 * number fields read as 0, so a truncated counts or bond line does not fail by itself.
 */
package beldetia.marvin.modules;

import java.io.IOException;
import java.util.StringTokenizer;

import unnamed.Atom;
import unnamed.Bond;
import unnamed.FormatSniffingStream;
import unnamed.Molecule;

/**
 * Reads MDL molfiles (V2000) and SD files, one record per readMolecule() call. A "csmol" stream is
 * a molfile whose atom lines are the symbol and 4-digit base-64 coordinates (see MolExport).
 */
public class MolImport extends LineImporter {

	private boolean compressed;

	public void setSource(FormatSniffingStream inputStream) throws IOException {
		super.setSource(inputStream);
		// The format is taken from the stream once, when the source is set, so it holds for every
		// record read from it.
		compressed = inputStream.getFormat().equals("csmol");
	}

	public boolean readMolecule(Molecule molecule) throws IOException {
		String name = nextLine();
		if (name == null)
			return false;
		String info = nextLine();
		// Blank lines after the last record of an SD file end the input.
		if (info == null && name.trim().length() == 0)
			return false;
		boolean threeD = info != null && info.length() >= 22 && info.substring(20, 22).equals("3D");
		molecule.setProperty("name", name.trim());
		// The comment line is skipped, but required() still fails if the file ends here.
		required();
		String counts = required();
		int natoms = number(counts, 0, 3);
		int nbonds = number(counts, 3, 6);

		Atom[] atoms = new Atom[natoms];
		for (int i = 0; i < natoms; i++) {
			String line = required();
			Atom atom;
			if (compressed) {
				// Compressed lines hold the symbol in columns 0-1 and 4-digit coordinates from 2,
				// 6 and 10; z is read only when the line reaches 14 characters.
				atom = new Atom(Atom.elementIndex(field(line, 0, 2)), coordinate(line, 2),
						coordinate(line, 6), line.length() >= 14 ? coordinate(line, 10) : 0);
			} else {
				atom = new Atom(Atom.elementIndex(field(line, 31, 34)), real(line, 0, 10),
						real(line, 10, 20), real(line, 20, 30));
				int code = line.length() > 36 ? number(line, 36, 39) : 0;
				// Codes 1-7 map back to charge 4 - code, so 3 is +1 and 5 is -1; 0 and 4 leave the
				// charge as it is.
				if (code >= 1 && code <= 7 && code != 4)
					atom.setCharge(4 - code);
			}
			threeD |= atom.posZ != 0;
			molecule.addAtom(atoms[i] = atom);
		}
		for (int i = 0; i < nbonds; i++) {
			String line = required();
			int type = number(line, 6, 9);
			int stereo = line.length() > 9 ? number(line, 9, 12) : 0;
			int topology = line.length() > 15 ? number(line, 15, 18) : 0;
			// Bond type 8 is read as 0, the reverse of MolExport.
			molecule.addBond(new Bond(atom(atoms, line, 0), atom(atoms, line, 3),
					Bond.packStyle(type == 8 ? 0 : type, stereo, topology)));
		}

		String line;
		while (!(line = required()).startsWith("M  END")) {
			// The tokenizer starts past the six-character tag, for example after "M  CHG", leaving
			// the count and the number pairs.
			StringTokenizer st = new StringTokenizer(line.substring(Math.min(6, line.length())));
			if (line.startsWith("M  CHG")) {
				for (int n = integer(st); n > 0; n--)
					atom(atoms, st).setCharge(integer(st));
			} else if (line.startsWith("M  ALS")) {
				Atom atom = atom(atoms, st);
				int[] list = new int[integer(st)];
				atom.setType(st.hasMoreTokens() && st.nextToken().equals("T") ? Atom.NOT_LIST_ATOM : Atom.LIST_ATOM);
				for (int k = 0; k < list.length; k++)
					list[k] = Atom.elementIndex(word(st));
				atom.setAtomList(list);
			} else if (line.startsWith("A  ")) {
				// Skipping only the A leaves the atom number as the first token; the label is the
				// next line.
				atom(atoms, new StringTokenizer(line.substring(1))).setLabel(required());
			}
		}
		molecule.setDimension(threeD ? 3 : 2);

		// Data items up to the end of the record: "> <key>" and the value lines up to a blank one.
		while ((line = nextLine()) != null && !line.startsWith("$$$$")) {
			int start = line.indexOf('<');
			int end = line.indexOf('>', start + 1);
			// Lines that do not start with '>' or have no <...> pair are passed over until one
			// does or $$$$ ends the record.
			if (!line.startsWith(">") || start < 0 || end < 0)
				continue;
			StringBuffer value = new StringBuffer();
			String v;
			while ((v = nextLine()) != null && v.length() != 0) {
				if (value.length() != 0)
					value.append('\n');
				value.append(v);
			}
			molecule.setProperty(line.substring(start + 1, end), value.toString());
			// Input that ends inside a value still stores it, then stops the record.
			if (v == null)
				break;
		}
		return true;
	}

	private static String field(String line, int from, int to) {
		return line.length() <= from ? "" : line.substring(from, Math.min(to, line.length())).trim();
	}

	private int number(String line, int from, int to) throws IOException {
		String s = field(line, from, to);
		return s.length() == 0 ? 0 : number(s);
	}

	private double real(String line, int from, int to) throws IOException {
		return real(field(line, from, to));
	}

	private double coordinate(String line, int from) throws IOException {
		if (line.length() < from + 4)
			throw error("short atom line");
		int v = 0;
		for (int i = from; i < from + 4; i++) {
			char c = line.charAt(i);
			// 'a'-'z' are 36-61 and 'A'-'Z' 10-35; a character outside the alphabet lands outside
			// 0..63, as '#' gives -13.
			int d = c == '+' ? 62 : c == '-' ? 63 : c >= 'a' ? c - 'a' + 36 : c >= 'A' ? c - 'A' + 10 : c - '0';
			if (d < 0 || d > 63)
				throw error("'" + c + "' is not a base-64 digit");
			v = v << 6 | d;
		}
		// "W000" gives v = 32 << 18 = 8388608, hence 0.0.
		return (v - 8388608) / 1000.0;
	}

	private Atom atom(Atom[] atoms, String line, int from) throws IOException {
		return atom(atoms, number(line, from, from + 3));
	}

}
