/*
 * Tests the molecule grid applet's layout parameters, cell selection, drag modes, hydrogen
 * display, labels, checkboxes and button actions. Each test starts a viewer through Pages and acts
 * on it through posted events, menu item events or the applet's own setters. It then reads the
 * state back through getters, or by painting a cell into an image. picture paints on the event
 * thread, so the image reflects events already handled, and same compares two such images pixel by
 * pixel. Status and document requests are checked in the captured printed output.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import beldetia.marvin.modules.ExceptionFrame;

/**
 * The grid's jobs, driven through the applet's own event methods as AWT does.
 */
public class ViewerJobsTest {

	@After
	public void close() {
		Pages.closeAll();
	}

	/**
	 * Calls update on the event thread with invokeAndWait, so drawing cannot interleave with
	 * events still being handled; the image has the cell's current size.
	 */
	static BufferedImage picture(final MoleculeCanvas cell) throws Exception {
		final BufferedImage image = new BufferedImage(cell.getWidth(), cell.getHeight(), BufferedImage.TYPE_INT_RGB);
		java.awt.EventQueue.invokeAndWait(() -> cell.update(image.getGraphics()));
		return image;
	}

	static boolean same(BufferedImage a, BufferedImage b) {
		// Equal only when the full RGB arrays match, so two images of different sizes never count
		// as the same.
		return java.util.Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
				b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
	}

	/** The item of the grid's View or Show Hydrogens choices with the given label. */
	static CheckboxMenuItem choice(java.util.Hashtable menus, String label) {
		// The table's values are arrays of menu items; returns the first item with a matching
		// label, cast to a checkbox item, or null when no array holds one.
		for (Enumeration e = menus.elements(); e.hasMoreElements(); )
			for (MenuItem item : (MenuItem[]) e.nextElement())
				if (item.getLabel().equals(label))
					return (CheckboxMenuItem) item;
		return null;
	}

	@Test
	public void layoutParameters() throws Exception {
		// The assertions below expect from these strings a 150 by 100 molecule area, labels in 14
		// point bold Helvetica below the molecule, a checkbox to the label's right, and at least 3
		// pixels between cells.
		MView view = Pages.view("rows", "1", "cols", "2", "border", "3",
				"layout0", ":2:2:M:0:0:1:2:c:b:1:1:L:1:0:C:1:1",
				"param0", ":M:150:100:L:14b:C:12:box",
				"cell0", "|alanine.mol|Label A|off|on|0|js:a()|js:b()",
				"cell1", "|pyridine.mol.gz|Label B|x|y|1|js:c()|js:d()");
		assertEquals(2, view.getCellCount());
		Vector<MoleculeCanvas> cells = Pages.cells(view);
		assertEquals(new Dimension(150, 100), cells.get(1).getPreferredSize());
		assertEquals("Label B", view.getL(1));
		assertFalse(view.getC(0));
		assertTrue("the second cell repeats the first one's layout", view.getC(1));
		RotaryButton label = SketcherWindowsTest.labelled(view, "Label B");
		assertEquals(new Font("Helvetica", Font.BOLD, 14), label.getFont());
		RotaryButton box = SketcherWindowsTest.labelled(view, "x");
		// The label sits more than 90 pixels below the top of its 100 pixel high molecule, and the
		// checkbox lies to its right within 2 pixels vertically.
		assertTrue(label.getY() > cells.get(1).getY() + 90);
		assertTrue(box.getX() > label.getX() && Math.abs(box.getY() - label.getY()) <= 2);
		assertTrue("the border between the cells", cells.get(1).getX() - cells.get(0).getX() - cells.get(0).getWidth() >= 3);
		Pages.closeAll();

		// An unknown component letter in a layout is reported in an ExceptionFrame that names both
		// the parameter and the bad value.
		Pages.view("layout0", ":1:1:X:0:0");
		String text = ModuleWindowsTest.text(Pages.frame(ExceptionFrame.class));
		assertTrue(text, text.contains("Bad applet parameter \"layout0\": \"X\": not one of the known component types"));
	}

	@Test
	public void selection() throws Exception {
		MView view = (MView) Pages.start("examples/view.html");
		MoleculeCanvas cell = Pages.cells(view).get(0);
		// A first click selects cell 0 and paints a blue corner mark; a second click on the same
		// cell clears the selection to -1.
		Pages.click(cell, 10, 10);
		assertEquals(0, view.getSelectedIndex());
		assertEquals("a corner mark", Color.blue.getRGB(), picture(cell).getRGB(1, 1));
		Pages.click(cell, 10, 10);
		assertEquals(-1, view.getSelectedIndex());
		// Selecting another cell through the setter removes cell 0's corner mark.
		view.setSelectedIndex(2);
		assertEquals(2, view.getSelectedIndex());
		assertNotEquals(Color.blue.getRGB(), picture(cell).getRGB(1, 1));
		Pages.closeAll();

		// With selectable false, a click leaves the selection at -1.
		view = Pages.view("selectable", "false");
		Pages.click(Pages.cells(view).get(0), 10, 10);
		assertEquals(-1, view.getSelectedIndex());
	}

	@Test
	public void viewChoicesSetWhatADragDoes() throws Exception {
		MView view = (MView) Pages.start("examples/view.html");
		MoleculeGridApplet grid = ViewerModulesTest.grid(view);
		MoleculeCanvas cell = Pages.cells(view).get(0);
		Molecule mol = grid.getMolecule(0);
		Atom a = mol.getAtom(0), b = mol.getAtom(5);
		// d is the distance from atom 0 to atom 5; it checks that translating and 3D rotation move
		// the molecule rigidly.
		double x = a.posX, d = FormatsTest.distance(a, b);

		// Each check picks a drag mode from the grid's View choices, and the next drag translates,
		// zooms or rotates according to it.
		ViewerModulesTest.check(choice(grid.dimMenus, "Translate"), true);
		ViewerModulesTest.drag(cell, 100, 100, 130, 100);
		assertTrue(a.posX > x + 0.5);
		assertEquals(d, FormatsTest.distance(a, b), 1e-9);

		double scale = cell.getRenderer(0).getScale();
		ViewerModulesTest.check(choice(grid.dimMenus, "Zoom"), true);
		ViewerModulesTest.drag(cell, 100, 100, 100, 150);
		// For this 50 pixel downward drag, the expected scale is 1.1 times the old one.
		assertEquals("zoomed in by a tenth", 1.1 * scale, cell.getRenderer(0).getScale(), 1e-6);

		ViewerModulesTest.check(choice(grid.dimMenus, "Rotate"), true);
		double y = b.posY - a.posY;
		ViewerModulesTest.drag(cell, 100, 100, 140, 100);
		// A plain rotate changes the vertical offset between the two atoms by more than 0.1 but
		// leaves the molecule two-dimensional; after Rotate in 3D it is three-dimensional.
		assertNotEquals(y, b.posY - a.posY, 0.1);
		assertEquals(2, mol.getDimension());

		ViewerModulesTest.check(choice(grid.dimMenus, "Rotate in 3D"), true);
		ViewerModulesTest.drag(cell, 100, 100, 140, 130);
		assertEquals(3, mol.getDimension());
		assertEquals(d, FormatsTest.distance(a, b), 1e-9);

		// Implicit hydrogens off: the CH3 and H3N labels of cell 0 change; explicit ones off: the
		// hydrogen atoms of cell 3 go.
		BufferedImage[] before = {picture(cell), picture(Pages.cells(view).get(3))};
		// Each hydrogen change is proven by a repaint that differs from the picture taken before
		// it.
		ViewerModulesTest.check(choice(grid.hydrogenMenus, "Off"), true);
		assertFalse(same(before[0], picture(cell)));
		// The first element of explicitMenus is taken as the explicit hydrogen switch and turned
		// off.
		ViewerModulesTest.check((CheckboxMenuItem) grid.explicitMenus.elements().nextElement(), false);
		assertFalse(same(before[1], picture(Pages.cells(view).get(3))));
	}

	@Test
	public void labelsCheckboxesAndButtons() throws Exception {
		MView view = (MView) Pages.start("examples/view.html");
		// setL replaces cell 1's label text, and getL reads it back.
		view.setL(1, "Azine");
		assertEquals("Azine", view.getL(1));

		assertTrue(view.getC(0));
		// The checkboxes act as a radio group: clicking blue checks cell 1 and unchecks cell 0,
		// and setC(0, true) checks cell 0 again.
		Pages.click(SketcherWindowsTest.labelled(view, "blue"));
		assertTrue("radio buttons", view.getC(1) && !view.getC(0));
		view.setC(0, true);
		assertTrue(view.getC(0));
		view.setC(1, false);

		// After setActionC, clicking blue while red is checked prints red's off action first and
		// blue's new action second, each as a javascript document in _self.
		view.setActionC(1, true, "js:chosen('blue')");
		Pages.printed.reset();
		Pages.click(SketcherWindowsTest.labelled(view, "blue"));
		assertTrue(view.getC(1));
		String shown = Pages.printed.toString();
		assertTrue(shown, shown.contains("showDocument: javascript:off('red') _self\nshowDocument: javascript:chosen('blue') _self\n"));

		Pages.click(SketcherWindowsTest.labelled(view, "Web"));
		assertTrue(Pages.printed.toString().contains("showDocument: http://www.example.com/search?boxes=2 _blank\n"));
		// With the new action, the XC in the text comes out as 2, and the relative URL resolves
		// against the examples directory.
		view.setActionB(0, "found.html?boxes=XC&more");
		Pages.click(SketcherWindowsTest.labelled(view, "Web"));
		assertTrue(Pages.printed.toString().contains("/examples/found.html?boxes=2&more _blank\n"));
	}

	@Test
	public void eachCheckboxHasItsOwnFontAndStatus() throws Exception {
		// Each cell's param row sets its own checkbox font and status text: 16b gives 16 point
		// bold and 9i gives 9 point italic.
		MView view = Pages.view("rows", "1", "cols", "2", "layout0", ":1:1:C:0:0", "param0", ":C:16b:status A",
				"cell0", "|a|A|0|js:a()|js:b()", "param1", ":C:9i:status B", "cell1", "|b|B|0|js:c()|js:d()");
		RotaryButton second = SketcherWindowsTest.labelled(view, "b");
		assertEquals(new Font("Helvetica", Font.BOLD, 16), SketcherWindowsTest.labelled(view, "a").getFont());
		assertEquals(new Font("Helvetica", Font.ITALIC, 9), second.getFont());
		Pages.printed.reset();
		// Hovering over the second checkbox must print that checkbox's own status, not the first
		// one's.
		Pages.post(new java.awt.event.MouseEvent(second, java.awt.event.MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 2, 2, 0, false));
		assertTrue(Pages.printed.toString(), Pages.printed.toString().contains("status: status B\n"));
	}
}
