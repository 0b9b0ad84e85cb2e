/*
 * Drives the sketcher applet as a user would and checks the result on its molecule, menus or view.
 * open() starts a page through Pages and sets the sketch and canvas fields, which every helper
 * below reads, so a test must call open() (or assign both fields) before any helper. Each helper
 * sends its events through Pages, which waits for molecule loaders and the event queue to settle,
 * so an assertion right after a helper sees the finished edit. close() runs after every test and
 * disposes all hosts and windows, so frame lookups in the next test find only its own windows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

/**
 * The sketcher's editing jobs, driven through the applet's own event methods as AWT does.
 */
public class SketcherJobsTest {

	/**
	 * Set by open(); the helpers read canvas without a null check, so calling one before open()
	 * throws NullPointerException.
	 */
	MSketch sketch;
	StructureCanvas canvas;

	/**
	 * JUnit runs this after a failed test too, so a window left by one test cannot be found by
	 * Pages.frame in the next.
	 */
	@After
	public void close() {
		Pages.closeAll();
	}

	/**
	 * params are name, value pairs written into the page as applet parameters, e.g. open("mol",
	 * "alanine.mol").
	 */
	void open(String... params) throws Exception {
		sketch = Pages.sketch(params);
		// A sketcher detached at start is in its own window.
		canvas = Pages.canvas(Pages.find(sketch, StructureCanvas.class).isEmpty() ? Pages.frame(MarvinSketchFrame.class) : sketch);
	}

	/**
	 * Read from the canvas on every call instead of being cached, so a test still sees the current
	 * molecule after setMol replaces it.
	 */
	Molecule mol() {
		return canvas.molecule;
	}

	Point at(Atom a) {
		return SketcherWindowsTest.at(canvas, a);
	}

	Point at(Bond b) {
		return SketcherWindowsTest.at(canvas, b);
	}

	/**
	 * A tool is picked by clicking the button that carries the label, so the button's own event
	 * handling runs as it would for a user.
	 */
	void tool(String label) throws Exception {
		Pages.click(SketcherWindowsTest.labelled(sketch, label));
	}

	void click(Point p) throws Exception {
		Pages.click(canvas, p.x, p.y);
	}

	/**
	 * A move with no buttons and a click count of 0; key commands and the Enter key act where the
	 * pointer last moved, so tests move before typing.
	 */
	void move(int x, int y) throws Exception {
		Pages.post(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
	}

	void key(char c) throws Exception {
		Pages.key(canvas, c, 0);
	}

	/**
	 * The press, the four drags and the release all share one timestamp; the drags stop at the
	 * quarter points, e.g. drag(300, 200, 300, 168) passes y = 192, 184, 176 and 168.
	 */
	void drag(int x0, int y0, int x1, int y1) throws Exception {
		long when = System.currentTimeMillis();
		Pages.post(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false, MouseEvent.BUTTON1));
		// Multiplying before dividing keeps the steps exact for 32 px: (168 - 200) * 1 / 4 = -8.
		for (int i = 1; i <= 4; i++)
			Pages.post(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, when, InputEvent.BUTTON1_DOWN_MASK,
					x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 1, false, MouseEvent.BUTTON1));
		Pages.post(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, when, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
	}

	/** Draws a bond with two clicks, the second near the new bond's end, and returns it. */
	Bond bond(int x0, int y0, int x1, int y1) throws Exception {
		Pages.click(canvas, x0, y0);
		// The move between the clicks lets the canvas aim the pending bond at the second point
		// before it is placed.
		move(x1, y1);
		Pages.click(canvas, x1, y1);
		return mol().getBond(mol().getBondCount() - 1);
	}

	/**
	 * The newest atom; an atom placed onto an existing one also ends up here, as the atoms test
	 * checks.
	 */
	Atom last() {
		return mol().getAtom(mol().getAtomCount() - 1);
	}

	@Test
	public void atoms() throws Exception {
		open();
		tool("O");
		Pages.click(canvas, 100, 200);
		assertEquals(1, mol().getAtomCount());
		// Types are atomic numbers: 8 oxygen, 16 sulfur, 7 nitrogen and 17 chlorine in this test.
		assertEquals(8, last().getType());
		tool("S");
		click(at(last()));
		assertEquals("a click on an atom changes it", 1, mol().getAtomCount());
		assertEquals(16, last().getType());

		// The key sets the element at the pointer position just moved to; the following click at
		// the same point places it.
		move(300, 200);
		key('n');
		Pages.click(canvas, 300, 200);
		assertEquals(7, last().getType());
		move(400, 200);
		// 'c' followed by 'l' is read as chlorine, not carbon, as the assertion below checks.
		key('c');
		key('l');
		Pages.click(canvas, 400, 200);
		assertEquals("C then l", 17, last().getType());

		// A placed atom that lands on another takes its place at the end of the atom list.
		key('+');
		// Atom 1 is the nitrogen placed at 300, 200 (atom 0 is the sulfur); after the click it is
		// last and has charge +1.
		click(at(mol().getAtom(1)));
		assertEquals(7, last().getType());
		assertEquals(1, last().getCharge());
		key('-');
		click(at(last()));
		assertEquals(7, last().getType());
		assertEquals(0, last().getCharge());
		// Still three atoms, S, Cl and N: the charge clicks changed an atom and added none.
		assertEquals(3, mol().getAtomCount());
	}

	@Test
	public void bonds() throws Exception {
		// extrabonds enables the single-or-double type reached at the end with keys 1 then 2.
		open("extrabonds", "1or2");
		// A new bond has the bond length (32 pixels here) in steps of 15 degrees.
		Bond b = bond(100, 200, 132, 200);
		assertEquals(2, mol().getAtomCount());
		assertEquals(1, b.getType());
		// A 32 px drag straight up, one bond length, draws the second bond and its two atoms.
		drag(300, 200, 300, 168);
		assertEquals("drawn by a drag", 2, mol().getBondCount());
		Point end = at((Atom) b.getEndB());
		// The start is 60 px below b's end and the second click lands 1 px right and 2 px below
		// it, so 2 + 2 + 1 = 5 atoms: only the start atom is new.
		bond(end.x, end.y + 60, end.x + 1, end.y + 2);
		assertEquals("the end snaps to the atom", 5, mol().getAtomCount());
		assertEquals(3, mol().getBondCount());

		// With the default tool, clicks on a bond cycle its type 1, 2, 3 and back to 1.
		click(at(b));
		assertEquals(2, b.getType());
		click(at(b));
		assertEquals(3, b.getType());
		click(at(b));
		assertEquals(1, b.getType());

		key('2');
		Bond c = bond(100, 300, 132, 300);
		assertEquals("key 2 draws double bonds", 2, c.getType());
		key('1');
		key('2');
		click(at(b));
		assertEquals("1 then 2: single or double", 5, b.getType());
	}

	/**
	 * Reads the canvas's private typeMenu field by reflection; renaming that field breaks every
	 * popup test here.
	 */
	static Menu bondMenu(StructureCanvas canvas) throws Exception {
		java.lang.reflect.Field f = StructureCanvas.class.getDeclaredField("typeMenu");
		f.setAccessible(true);
		return (Menu) f.get(canvas);
	}

	void chooseBondItem(String label) throws Exception {
		final MenuItem item = Pages.item(bondMenu(canvas), label);
		assertNotNull(label, item);
		// setState alone sends no ItemEvent, so the state is flipped first and the matching
		// SELECTED or DESELECTED event is built and dispatched by hand on the event thread.
		if (item instanceof CheckboxMenuItem) {
			final CheckboxMenuItem check = (CheckboxMenuItem) item;
			check.setState(!check.getState());
			java.awt.EventQueue.invokeAndWait(() -> check.dispatchEvent(new ItemEvent(check, ItemEvent.ITEM_STATE_CHANGED, check,
					check.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED)));
			Pages.settle();
		} else {
			Pages.choose(item);
		}
	}

	@Test
	public void bondPopup() throws Exception {
		open("extrabonds", "any,wedge,arom,1or2,aromany,topology");
		Bond b = bond(100, 200, 132, 200);
		String[] items = {"Double", "Triple", "Aromatic", "Wedge Up", "Wedge Down", "Single or Double", "Any", "In ring", "In chain", "Single"};
		// Index-matched to items: styles[i] is the style expected after choosing items[i] from the
		// popup.
		int[] styles = {2, 3, 4, 9, 49, 5, 0, 64, 128, 1};
		for (int i = 0; i < items.length; i++) {
			Point p = at(b);
			Pages.rightClick(canvas, p.x, p.y);
			chooseBondItem(items[i]);
			assertEquals(items[i], styles[i], b.getStyle());
			// "In ring" and "In chain" are check items, so choosing the same item again unchecks
			// it and the mode returns to 0.
			if (items[i].startsWith("In ")) {
				Pages.rightClick(canvas, p.x, p.y);
				chooseBondItem(items[i]);
				assertEquals("unchecked", 0, b.getMode());
			}
		}
		Point p = at(b);
		Pages.rightClick(canvas, p.x, p.y);
		// After the loop the bond is removed through the popup, leaving no bonds.
		chooseBondItem("Remove");
		assertEquals(0, mol().getBondCount());
	}

	@Test
	public void erase() throws Exception {
		// Alanine is loaded with 6 atoms and 5 bonds.
		open("mol", "alanine.mol");
		tool("Erase");
		// Erasing bond 0 also drops the atom it leaves without bonds: 6 - 1 = 5 atoms, 5 - 1 = 4
		// bonds.
		click(at(mol().getBond(0)));
		assertEquals("the bond and the N left alone", 5, mol().getAtomCount());
		assertEquals(4, mol().getBondCount());
		click(at(mol().getAtom(0)));
		assertEquals("the atom and its methyl", 3, mol().getAtomCount());
		tool("O");
		// Character 127 is Delete; it switches to the eraser even though the O tool is active.
		key((char) 127);
		click(at(mol().getAtom(0)));
		assertEquals("Delete picks the eraser", 0, mol().getAtomCount());
	}

	/** The screen point of the centre of the given atoms. */
	Point centre(Molecule m) {
		// Each position is divided by the count before it is added, giving the mean position
		// relative to the origin, which is added back before conversion to screen pixels.
		double x = 0, y = 0;
		for (int i = 0; i < m.getAtomCount(); i++) {
			x += m.getAtom(i).posX / m.getAtomCount();
			y += m.getAtom(i).posY / m.getAtomCount();
		}
		Point3D o = m.getOrigin();
		return canvas.renderer.modelToScreen(o.x + x, o.y + y);
	}

	@Test
	public void selection() throws Exception {
		open("mol", "alanine.mol");
		tool("Select");
		Point n = at(mol().getAtom(0)), o = at(mol().getAtom(5));
		// The rectangle runs from 80 px above the nitrogen to 80 px below the oxygen, wide enough
		// to take the whole molecule into the working molecule.
		drag(n.x - 10, n.y - 80, o.x + 10, o.y + 80);
		assertEquals("the rectangle takes every atom", 6, canvas.getWorkingMolecule().getAtomCount());
		assertEquals(5, canvas.getWorkingMolecule().getBondCount());

		Atom a = mol().getAtom(0);
		double x = a.posX, y = a.posY;
		Point c = centre(mol());
		// A drag from the selection's centre moves it; 40 px on screen is 40 / scale model units,
		// which the assertion below compares.
		drag(c.x, c.y, c.x + 40, c.y);
		assertEquals("moved with the selection", x + 40 / canvas.renderer.getScale(), a.posX, 0.1);
		assertEquals(y, a.posY, 1e-6);

		c = centre(mol());
		double d = FormatsTest.distance(mol().getAtom(0), mol().getAtom(5));
		x = a.posX;
		// Starting 24 px above the centre rotates the selection instead of moving it; the distance
		// between atoms 0 and 5 must stay the same.
		drag(c.x, c.y - 24, c.x + 24, c.y);
		assertTrue("turned on the ring", Math.abs(a.posX - x) > 0.2);
		assertEquals(d, FormatsTest.distance(mol().getAtom(0), mol().getAtom(5)), 1e-6);

		// Character 27 is Esc.
		key((char) 27);
		assertEquals("Esc releases", 0, canvas.getWorkingMolecule().getAtomCount());
		Point p = at(mol().getAtom(2));
		Pages.click(canvas, p.x, p.y, 1);
		// The second click carries a click count of 2, which makes it a double click on the
		// fragment.
		Pages.click(canvas, p.x, p.y, 2);
		assertEquals("a double click takes the fragment", 6, canvas.getWorkingMolecule().getAtomCount());
		key((char) 27);
		MolFilesTest.selectAll(canvas);
		assertEquals(6, canvas.getWorkingMolecule().getAtomCount());

		// The ring of a straight chain of seven reaches two bonds (64 px) from its middle.
		StringBuilder chain = new StringBuilder("chain\n\n\n  7  6  0  0  0  0  0  0  0  0999 V2000\n");
		// Seven carbons 1.5 units apart along x, written as molfile atom lines.
		for (int i = 0; i < 7; i++)
			chain.append(String.format("%10.4f    0.0000    0.0000 C   0  0%n", i * 1.5));
		// Six bonds, each joining atom i to atom i + 1.
		for (int i = 1; i < 7; i++)
			chain.append(String.format("%3d%3d  1  0%n", i, i + 1));
		sketch.setMol(chain + "M  END\n");
		Pages.settle();
		MolFilesTest.selectAll(canvas);
		c = centre(mol());
		y = mol().getAtom(0).posY;
		// The drag starts 50 px above the centre, inside the 64 px ring, so it rotates the chain.
		drag(c.x, c.y - 50, c.x + 50, c.y);
		assertTrue("turned on the ring", Math.abs(mol().getAtom(0).posY - y) > 1);
	}

	@Test
	public void alignmentAndEqualityRules() {
		// A bond from another frame snapped onto an atom by one end keeps its other end in place.
		Molecule sketched = new Molecule();
		sketched.addAtom(new Atom(6, 10, 0, 0));
		Molecule bond = FragmentAligner.createBondMolecule(1);
		bond.setOrigin(new Point3D(10.5, 0, 0));
		new FragmentAligner(sketched, bond, 0.3, 0.1, null).commitMerge();
		assertEquals(11, bond.getOrigin().x + bond.getAtom(1).posX, 1e-9);

		java.util.HashSet<Object> set = new java.util.HashSet<Object>();
		// Double.equals treats 0.0 and -0.0 as different, so this checks that Point3D's equals and
		// hashCode still match the two points.
		set.add(new Point3D(1, 2, 0.0));
		set.add(new Bond(bond.getAtom(0), bond.getAtom(1)));
		assertTrue("an equal point", set.contains(new Point3D(1, 2, -0.0)));
		// Bond equality and hashing must ignore the order of the two ends.
		assertTrue("the bond either way", set.contains(new Bond(bond.getAtom(1), bond.getAtom(0))));
	}

	@Test
	public void templatesFuseAndComeBackFromTheRecentList() throws Exception {
		// A second sketcher opened first shows that a template used in one sketcher appears in the
		// recent list of every sketcher.
		MSketch other = Pages.sketch();
		open("mol", "alanine.mol", "tmpls0", ":Rings:rings.sdf");
		tool("6");
		click(at(mol().getAtom(2)));
		// The six-membered ring shares one atom with the methyl: 6 + 5 = 11 atoms.
		assertEquals("fused on the methyl", 6 + 5, mol().getAtomCount());
		// The hexagon's left edge is vertical, like the C=O bond: its centre goes 1.3 bond lengths
		// to the right of the bond, so that two of its atoms land on the bond's, and a third on
		// the carboxylate's other oxygen, 120 degrees on.
		Bond co = null;
		for (int i = 0; i < mol().getBondCount(); i++)
			if (mol().getBond(i).getType() == 2)
				co = mol().getBond(i);
		Point p = at(co);
		// With scale s the click lands 1.5 * 0.866 * s, about 1.30 * s pixels, to the right of the
		// bond's midpoint.
		click(new Point(p.x + (int) Math.round(1.5 * Math.sqrt(0.75) * canvas.renderer.getScale()), p.y));
		assertEquals("fused on the C=O bond", 11 + 3, mol().getAtomCount());

		tool("O");
		// The recent templates are looked up in the popup menu that holds the undo item, for both
		// sketchers.
		for (StructureCanvas c : new StructureCanvas[] {Pages.canvas(other), canvas}) {
			Pages.rightClick(c, 500, 300);
			assertNotNull("in the recent list of every sketcher", Pages.item((Menu) c.undoItem.getParent(), "cyclohexane"));
		}
		Pages.choose(Pages.item((Menu) canvas.undoItem.getParent(), "cyclohexane"));
		// The chosen cyclohexane is dropped at an empty spot, adding all six atoms: 14 + 6 = 20.
		Pages.click(canvas, 480, 330);
		assertEquals(14 + 6, mol().getAtomCount());
	}

	@Test
	public void undoAndRedo() throws Exception {
		open();
		assertFalse(canvas.undoItem.isEnabled());
		tool("O");
		Pages.click(canvas, 100, 200);
		Pages.click(canvas, 200, 200);
		assertTrue(canvas.undoItem.isEnabled());
		assertFalse(canvas.redoItem.isEnabled());

		// Character 26 with Ctrl is Ctrl-Z; later, 25 with Ctrl is Ctrl-Y.
		Pages.key(canvas, (char) 26, InputEvent.CTRL_DOWN_MASK);
		assertEquals(1, mol().getAtomCount());
		assertTrue(canvas.redoItem.isEnabled());
		Pages.click(SketcherWindowsTest.labelled(sketch, "Undo"));
		assertEquals(0, mol().getAtomCount());
		assertFalse(canvas.undoItem.isEnabled());
		// With nothing left to undo, another Undo leaves the empty molecule as it is.
		Pages.click(SketcherWindowsTest.labelled(sketch, "Undo"));
		assertEquals(0, mol().getAtomCount());

		Pages.key(canvas, (char) 25, InputEvent.CTRL_DOWN_MASK);
		assertEquals(1, mol().getAtomCount());
		Pages.click(SketcherWindowsTest.labelled(sketch, "Redo"));
		assertEquals(2, mol().getAtomCount());
		assertFalse(canvas.redoItem.isEnabled());
		Pages.rightClick(canvas, 300, 300);
		Pages.choose(canvas.undoItem);
		assertEquals(1, mol().getAtomCount());
		Pages.rightClick(canvas, 300, 300);
		Pages.choose(canvas.redoItem);
		assertEquals(2, mol().getAtomCount());

		// The detached window's menu items act on the same canvas, so its Undo removes an atom
		// placed earlier.
		MarvinSketchFrame window = ModuleWindowsTest.detach(sketch);
		Pages.choose(window.undoItem);
		assertEquals(1, mol().getAtomCount());
		assertTrue(window.redoItem.isEnabled());
	}

	@Test
	public void zoomAndScroll() throws Exception {
		open("mol", "alanine.mol");
		double mag = sketch.getMag();
		double scale = canvas.renderer.getScale();
		RotaryButton in = ModuleWindowsTest.button(sketch, "Zoom in");
		for (int i = 0; i < 5; i++)
			Pages.click(in);
		// Each zoom step multiplies the magnification by the fifth root of 2, 1.148698354997035,
		// so five steps double it and one step out divides by it.
		assertEquals("five steps double it", 2 * mag, sketch.getMag(), 1e-9);
		assertEquals(2 * scale, canvas.renderer.getScale(), 1e-9);
		Pages.click(ModuleWindowsTest.button(sketch, "Zoom out"));
		assertEquals(2 * mag / 1.148698354997035, sketch.getMag(), 1e-9);

		sketch.setMag(10);
		assertEquals(10, sketch.getMag(), 0);
		// With rescaling on, scale = mag / 1.5: 10 / 1.5 = 6.67; after setBondlen(3) it is 10 * 3
		// / 1.5 = 20, and with rescaling off it equals mag.
		assertEquals(10 / 1.5, canvas.renderer.getScale(), 1e-9);
		sketch.setBondlen(3);
		assertEquals(3, sketch.getBondlen(0), 0);
		assertEquals("the bond length scales the view", 10 * 3 / 1.5, canvas.renderer.getScale(), 1e-9);
		sketch.setRescaling("off");
		assertEquals(10, canvas.renderer.getScale(), 1e-9);

		// The first scrollbar found is the one that drives the x offset; moving it by 50 changes
		// only x.
		java.awt.Scrollbar h = Pages.find(sketch, java.awt.Scrollbar.class).get(0);
		Point before = canvas.getOffset();
		Pages.post(new java.awt.event.AdjustmentEvent(h, java.awt.event.AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
				java.awt.event.AdjustmentEvent.TRACK, before.x + 50, true));
		assertEquals(new Point(before.x + 50, before.y), canvas.getOffset());
	}

	/** What the canvas draws now. */
	java.awt.image.BufferedImage picture() throws Exception {
		// The image has the canvas's size and is drawn through update() on the event thread, like
		// a repaint.
		final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(canvas.getWidth(), canvas.getHeight(),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.EventQueue.invokeAndWait(() -> canvas.update(image.getGraphics()));
		return image;
	}

	/**
	 * Returns false at the first pixel that differs; a is walked, so b must be at least as large.
	 */
	static boolean same(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b) {
		for (int x = 0; x < a.getWidth(); x++)
			for (int y = 0; y < a.getHeight(); y++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}

	@Test
	public void detach() throws Exception {
		open("mol", "alanine.mol");
		MarvinSketchApplet panel = Pages.find(sketch, MarvinSketchApplet.class).get(0);
		MarvinSketchFrame window = ModuleWindowsTest.detach(sketch);
		assertTrue(window.isShowing());
		assertEquals(panel, window.getComponent(0));
		// While the panel is in its window, the page shows a thumbnail button whose structure
		// holds the 6 alanine atoms.
		RotaryButton thumbnail = (RotaryButton) sketch.getComponent(0);
		assertEquals(6, thumbnail.getStructure().getAtomCount());
		Pages.click(thumbnail);
		assertFalse(window.isShowing());
		assertEquals("back in the page", panel, sketch.getComponent(0));
		assertTrue(canvas.isShowing());

		window = ModuleWindowsTest.detach(sketch);
		// The window's Close item, a window-closing event and a thumbnail click each put the panel
		// back in the page.
		Pages.choose(ModuleWindowsTest.menu(window.getMenuBar(), "Close"));
		assertEquals(panel, sketch.getComponent(0));
		window = ModuleWindowsTest.detach(sketch);
		Pages.post(new java.awt.event.WindowEvent(window, java.awt.event.WindowEvent.WINDOW_CLOSING));
		assertFalse(window.isShowing());
		assertEquals(panel, sketch.getComponent(0));

		window = ModuleWindowsTest.detach(sketch);
		java.awt.image.BufferedImage before = picture();
		CheckboxMenuItem off = (CheckboxMenuItem) ModuleWindowsTest.menu(window.getMenuBar(), "Off");
		// The "Off" check item clears the two low display option bits, and the picture changes
		// because the hydrogen labels go.
		ViewerModulesTest.check(off, true);
		assertEquals(0, panel.getDisplayOptions() & 3);
		assertFalse("the CH3 and H3N labels lose their hydrogens", same(before, picture()));
	}

	@Test
	public void rearrangeAndViewOnly() throws Exception {
		open();
		RotaryButton carbon = SketcherWindowsTest.labelled(sketch, "C");
		int x = carbon.getLocationOnScreen().x;
		// The button toggles the bar: first a vertical bar left of the canvas, then back to the
		// old x position.
		Pages.click(ModuleWindowsTest.button(sketch, "Rearrange buttons"));
		assertTrue(carbon.isShowing());
		assertTrue("a vertical bar left of the canvas", carbon.getLocationOnScreen().x < canvas.getLocationOnScreen().x);
		Pages.click(ModuleWindowsTest.button(sketch, "Rearrange buttons"));
		assertEquals(x, carbon.getLocationOnScreen().x);

		Pages.click(ModuleWindowsTest.button(sketch, "Visualization mode - hide buttons"));
		assertFalse(carbon.isShowing());
		assertTrue(canvas.isShowing());
		Pages.click(ModuleWindowsTest.button(sketch, "Editing mode - show buttons"));
		assertTrue(carbon.isShowing());
		assertEquals(x, carbon.getLocationOnScreen().x);
	}

	@Test
	public void filterParametersDisableToolButtons() throws Exception {
		open("elements", "C,N,O");
		tool("N");
		for (String forbidden : new String[] {"S", "Cl", "F"}) {
			tool(forbidden);
			// Only C, N and O are allowed, so clicks on S, Cl and F leave the pending atom a
			// nitrogen.
			assertEquals(forbidden, 7, canvas.getPendingMolecule().getAtom(0).getType());
		}
		tool("+");
		assertEquals(1, canvas.getPendingMolecule().getAtom(0).getCharge());
	}

	@Test
	public void layoutParameters() throws Exception {
		// The window opens at start with a 300 x 200 canvas; bgcolor colours the panel, molbg the
		// canvas, and implicitH=off clears the two low display option bits.
		open("detach", "show,size=300x200", "bgcolor", "#ffe0e0", "molbg", "#e0e0ff", "dispopts", "implicitH=off");
		MarvinSketchFrame window = Pages.frame(MarvinSketchFrame.class);
		assertTrue(window.isShowing());
		assertTrue(sketch.getComponent(0) instanceof RotaryButton);
		assertEquals(new java.awt.Dimension(300, 200), canvas.preferredSize());
		MarvinSketchApplet panel = Pages.find(window, MarvinSketchApplet.class).get(0);
		assertEquals(new java.awt.Color(0xffe0e0), panel.getBackground());
		assertEquals(new java.awt.Color(0xe0e0ff), canvas.getBackground());
		assertEquals(0, panel.getDisplayOptions() & 3);
		// Closed mid-test so that frame() below cannot find this window.
		Pages.closeAll();

		sketch = Pages.sketch("detach", "hide", "verticalbar", "true");
		assertNull(Pages.frame(MarvinSketchFrame.class));
		assertTrue(sketch.getComponent(0) instanceof RotaryButton);
		Pages.click(sketch.getComponent(0));
		window = Pages.frame(MarvinSketchFrame.class);
		assertNotNull("the thumbnail shows the sketcher window", window);
		canvas = Pages.canvas(window);
		assertTrue(SketcherWindowsTest.labelled(window, "C").getLocationOnScreen().x < canvas.getLocationOnScreen().x);
		Pages.closeAll();

		// undo 2 keeps two snapshots, so after three clicks two Ctrl-Z go back only one step.
		open("viewonly", "true", "undo", "2");
		assertNull("no tools", SketcherWindowsTest.labelled(sketch, "C"));
		key('c');
		for (int i = 0; i < 3; i++)
			Pages.click(canvas, 100 + 60 * i, 200);
		Pages.key(canvas, (char) 26, InputEvent.CTRL_DOWN_MASK);
		Pages.key(canvas, (char) 26, InputEvent.CTRL_DOWN_MASK);
		assertEquals("two snapshots kept: one step back", 2, mol().getAtomCount());
	}

	@Test
	public void stickAndMergeDistances() throws Exception {
		open("mol", "alanine.mol", "stickdst", "0.6");
		tool("S");
		Point n = at(mol().getAtom(0));
		// 0.5 bond lengths away: within a stick distance of 0.6 (the default is 0.3).
		click(new Point(n.x - (int) (0.5 * 1.5 * canvas.renderer.getScale()), n.y));
		assertEquals(6, mol().getAtomCount());
		assertEquals(16, last().getType());
	}

	@Test
	public void enterClicksAtThePointerAfterScrolling() throws Exception {
		open("mol", "alanine.mol");
		tool("N");
		// The view is scrolled 60 px first, so Enter must map the pointer through the new offset.
		Pages.post(new java.awt.event.AdjustmentEvent(Pages.find(sketch, java.awt.Scrollbar.class).get(0),
				java.awt.event.AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, java.awt.event.AdjustmentEvent.TRACK, canvas.getOffset().x + 60, true));
		Point o = at(mol().getAtom(5));
		move(o.x, o.y);
		key('\n');
		assertEquals("the O- becomes N", 7, mol().getAtom(5).getType());
		assertEquals(6, mol().getAtomCount());
		move(100, 300);
		key('\n');
		assertEquals(7, mol().getAtomCount());
		// The new atom lies exactly under the pointer despite the scroll.
		assertEquals(new Point(100, 300), at(last()));
	}

	@Test
	public void aLoadKeepsTheToolChosenByKey() throws Exception {
		open();
		tool("N");
		move(100, 200);
		// The key picks oxygen; the load below must keep that tool for the next click.
		key('o');
		sketch.setMol(MolFilesTest.QUERY_MOL);
		Pages.settle();
		Pages.click(canvas, 100, 300);
		assertEquals(5, mol().getAtomCount());
		assertEquals(8, last().getType());
	}

	@Test
	public void copyAndCutOfAClickedAtomOrBondPasteBack() throws Exception {
		open("mol", "alanine.mol");
		tool("Select");
		click(at(mol().getBond(3)));
		// Characters 3, 24 and 22 with Ctrl are Ctrl-C, Ctrl-X and Ctrl-V.
		Pages.key(canvas, (char) 3, InputEvent.CTRL_DOWN_MASK);
		Molecule copied = MolFilesTest.read(MolAppletBase.getApplicationName());
		assertEquals("C=O", 2, copied.getAtomCount());
		assertEquals(2, copied.getBond(0).getType());
		click(at(mol().getAtom(2)));
		Pages.key(canvas, (char) 24, InputEvent.CTRL_DOWN_MASK);
		// Cutting atom 2 removes it and its bond: 6 - 1 = 5 atoms, 5 - 1 = 4 bonds.
		assertEquals("the methyl cut", 5, mol().getAtomCount());
		assertEquals(4, mol().getBondCount());
		Pages.key(canvas, (char) 22, InputEvent.CTRL_DOWN_MASK);
		Pages.click(canvas, 100, 300);
		assertEquals("and pasted", 6, mol().getAtomCount());
		assertEquals(6, last().getType());
	}

	@Test
	public void ctrlKeysOfTheToolHints() throws Exception {
		open("tmpls0", ":Rings:rings.sdf");
		move(300, 250);
		Pages.key(canvas, '4', InputEvent.CTRL_DOWN_MASK);
		Pages.click(canvas, 300, 250);
		assertEquals("Ctrl-4 drops cyclohexane", 6, mol().getAtomCount());
		// Character 13 with Ctrl is Ctrl-M; pressed twice it shows and then hides the window.
		Pages.key(canvas, (char) 13, InputEvent.CTRL_DOWN_MASK);
		assertNotNull("Ctrl-M shows the More window", Pages.frame(beldetia.marvin.modules.PeriodicFrame.class));
		Pages.key(canvas, (char) 13, InputEvent.CTRL_DOWN_MASK);
		assertNull("and hides it", Pages.frame(beldetia.marvin.modules.PeriodicFrame.class));
	}
}
