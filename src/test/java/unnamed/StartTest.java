/*
 * Starts both applets from their example pages and checks that their main components are laid out
 * and showing. The sketcher test gathers the trimmed labels of the buttons on screen and requires
 * each listed tool among them. It also requires exactly two showing scrollbars and a canvas larger
 * than 300 by 200 pixels. The viewer test requires four cells, each at least 150 pixels on a side.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Scrollbar;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Both applets start from their example pages through the stand-in browser.
 */
public class StartTest {

	@After
	public void close() {
		Pages.closeAll();
	}

	@Test
	public void sketchShowsToolsScrollbarsAndCanvas() throws Exception {
		MSketch sketch = (MSketch) Pages.start("examples/sketch.html");
		Vector<String> labels = new Vector<String>();
		for (RotaryButton b : Pages.find(sketch, RotaryButton.class))
			if (b.isShowing() && b.getLabel() != null)
				labels.add(b.getLabel().trim());
		// Buttons that are not showing or have a null label were skipped above, so a tool counts
		// only if it is on screen.
		for (String tool : "B C N O F P S Cl Br I - + Erase Select Undo Redo Zoom ? More".split(" "))
			assertTrue(tool + " in " + labels, labels.contains(tool));
		Vector<Scrollbar> bars = Pages.find(sketch, Scrollbar.class);
		assertEquals(2, bars.size());
		Component canvas = Pages.find(sketch, StructureCanvas.class).get(0);
		assertTrue(canvas.isShowing() && canvas.getWidth() > 300 && canvas.getHeight() > 200);
		for (Scrollbar bar : bars)
			assertTrue(bar.isShowing());
	}

	@Test
	public void viewShowsItsGrid() throws Exception {
		MView view = (MView) Pages.start("examples/view.html");
		assertEquals(4, view.getCellCount());
		Vector<MoleculeCanvas> cells = Pages.cells(view);
		assertEquals(4, cells.size());
		for (MoleculeCanvas cell : cells)
			assertTrue(cell.isShowing() && cell.getWidth() >= 150 && cell.getHeight() >= 150);
	}
}
