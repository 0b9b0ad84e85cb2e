/*
 * Builds the window when the sketcher arrives in a Vector, then keeps its buttons in step with the
 * fragment the sketcher reports. The frame's grid holds three panels in rows: the periodic table
 * with the two query atoms, the bond kinds, and the text field with SMARTS and Alias. A press on a
 * table or bond button, or on SMARTS or Alias, releases the others and hands its fragment to the
 * sketcher through applyFragment.
 */
package beldetia.marvin.modules;

import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Vector;

import unnamed.Atom;
import unnamed.CommandHandler;
import unnamed.FragmentAligner;
import unnamed.MarvinSketchApplet;
import unnamed.Molecule;
import unnamed.RotaryButton;

/**
 * The "More" window: the elements as a periodic table, the query atoms, the extra bond kinds, and
 * atoms made from SMARTS or alias text. A button hands its fragment to the sketcher; the sketcher
 * sends back the fragment it selected (the matching button is pressed), or null or "releaseAll".
 */
public class PeriodicFrame extends Frame implements CommandHandler {

	/** Label, packed bond style and status text of each bond kind. */
	private static final String[] BONDS = {
		"Any", "0", "Any bond", "Arom", "4", "Aromatic bond",
		"1or2", "5", "Single or double bond", "1orA", "6", "Single or aromatic bond",
		"2orA", "7", "Double or aromatic bond", "Up", "9", "Wedge up", "Down", "49", "Wedge down",
		"Ring", "65", "Bond in ring", "Chain", "129", "Bond in chain"};

	private MarvinSketchApplet sketcher;
	/**
	 * The element, query atom and bond buttons only; SMARTS and Alias are not in it, so press()
	 * never changes them.
	 */
	private Vector buttons = new Vector();
	private TextField atomText;
	private RotaryButton smartsButton, aliasButton;
	private Font font = new Font("Helvetica", Font.BOLD, 12);

	public Object handleCommand(Object command) {
		if (command instanceof Vector) {
			sketcher = (MarvinSketchApplet) ((Vector) command).elementAt(0);
			// build() must follow the assignment, since add() asks the sketcher which fragments
			// are allowed.
			build();
		} else {
			// null and "releaseAll" release every button.
			press(command instanceof Molecule ? (Molecule) command : null);
		}
		return null;
	}

	private void build() {
		setTitle("More atom and bond types");
		setLayout(new GridBagLayout());
		Panel table = new Panel();
		table.setLayout(new GridBagLayout());
		for (int z = 1; z <= 103; z++) {
			// Periods 1-3 leave the gap between groups 2 and 13; the f-block goes in rows 8 and 9.
			int row = z <= 2 ? 0 : z <= 10 ? 1 : z <= 18 ? 2 : z <= 36 ? 3 : z <= 54 ? 4 : z <= 86 ? 5 : 6;
			// The column counts from the period's first element: B (5) gives col 2 in row 1, moved
			// to 12, and He gives col 1, moved to 17.
			int start = new int[] {1, 3, 11, 19, 37, 55, 87}[row];
			int col = z - start;
			if (row == 0 && col == 1)
				col = 17;
			else if (row <= 2 && col >= 2)
				col += 10;
			// La (57) has col 2 in row 5 and goes to row 8, col 3; Lu (71) lands in col 17; Hf
			// (72) has col 17 and moves back to col 3, and Rn (86) to 17. Row 7 stays empty.
			if (row >= 5 && col >= 2 && col <= 16) {
				row += 3;
				col++;
			} else if (row >= 5 && col > 16) {
				col -= 14;
			}
			add(table, Atom.symbolOf(z), Atom.nameOf(z), new Molecule(null, new Atom(z)), col, row, 1);
		}
		// The query atoms go into the gap of the first row.
		add(table, "Any", "Any atom", new Molecule(null, new Atom(Atom.ANY_ATOM)), 4, 0, 4);
		// Any spans columns 4-7 and Hetero 9-12 of the first row, which otherwise holds only H at
		// 0 and He at 17.
		add(table, "Hetero", "Heteroatom", new Molecule(null, new Atom(Atom.NOT_HC)), 9, 0, 4);
		place(this, table, 0, 0, 1);

		Panel bonds = new Panel();
		bonds.setLayout(new GridBagLayout());
		for (int i = 0; i < BONDS.length; i += 3)
			add(bonds, BONDS[i], BONDS[i + 2], FragmentAligner.createBondMolecule(Integer.parseInt(BONDS[i + 1])), i / 3, 0, 1);
		place(this, bonds, 0, 1, 1);

		Panel strings = new Panel();
		strings.setLayout(new GridBagLayout());
		place(strings, new Label("Atom:"), 0, 0, 1);
		place(strings, atomText = new TextField(20), 1, 0, 1);
		place(strings, smartsButton = new RotaryButton("SMARTS"), 2, 0, 1);
		place(strings, aliasButton = new RotaryButton("Alias"), 3, 0, 1);
		smartsButton.setFont(font);
		aliasButton.setFont(font);
		smartsButton.setAltLabels("Atom from the SMARTS text", null);
		aliasButton.setAltLabels("Atom with the text as its alias", null);
		place(this, strings, 0, 2, 1);
	}

	private void add(Panel panel, String label, String status, Molecule fragment, int x, int y, int width) {
		RotaryButton button = new RotaryButton(label, true);
		button.setFont(font);
		button.setAltLabels(status, status);
		button.attachStructure(fragment, null);
		// Buttons for fragments the sketcher does not allow are shown but disabled.
		button.setEnabled(sketcher.isAllowed(fragment));
		buttons.addElement(button);
		place(panel, button, x, y, width);
	}

	private static void place(java.awt.Container panel, java.awt.Component c, int x, int y, int width) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.fill = GridBagConstraints.BOTH;
		((GridBagLayout) panel.getLayout()).setConstraints(c, gbc);
		panel.add(c);
	}

	/** Presses the button holding the same atom type and charge or the same bond style, and releases the rest. */
	private void press(Molecule fragment) {
		for (int i = 0; i < buttons.size(); i++) {
			RotaryButton b = (RotaryButton) buttons.elementAt(i);
			Molecule f = b.getStructure();
			// && binds tighter than ||, so a match is either two one-atom fragments with equal
			// type and charge, or two simple bonds with equal style; a null fragment matches
			// nothing.
			boolean same = fragment != null && (fragment.hasOneAtom() && f.hasOneAtom()
					&& fragment.getAtom(0).getType() == f.getAtom(0).getType()
					&& fragment.getAtom(0).getCharge() == f.getAtom(0).getCharge()
					|| fragment.isSimpleBond() && f.isSimpleBond()
					&& fragment.getBond(0).getStyle() == f.getBond(0).getStyle());
			b.setPressed(same);
		}
	}

	public boolean mouseEnter(Event event, int x, int y) {
		if (event.target instanceof RotaryButton)
			sketcher.showStatus(((RotaryButton) event.target).getActiveLabel());
		return true;
	}

	public boolean mouseUp(Event event, int x, int y) {
		Molecule fragment;
		if (event.target == smartsButton || event.target == aliasButton) {
			String text = atomText.getText().trim();
			Atom atom = new Atom(0);
			if (event.target == smartsButton)
				atom.setFromSmarts(text);
			else
				atom.setLabel(text);
			fragment = new Molecule(null, atom);
			// A disallowed text atom only sets the status; the pressed button stays as it was.
			if (!sketcher.isAllowed(fragment)) {
				sketcher.showStatus("\"" + text + "\" is not allowed here");
				return true;
			}
			// A text atom matches no button, so all are released.
			press(null);
		} else if (buttons.contains(event.target)) {
			press(null);
			((RotaryButton) event.target).setPressed(true);
			fragment = ((RotaryButton) event.target).getStructure();
		} else {
			return false;
		}
		sketcher.applyFragment(fragment, false, false, true);
		return true;
	}

	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			// The window is not disposed here; closing it goes through the sketcher's
			// setPeriodicVisible(false).
			sketcher.setPeriodicVisible(false);
			return true;
		}
		return super.handleEvent(event);
	}
}
