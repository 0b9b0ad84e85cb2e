package beldetia.marvin.modules;

import java.util.Vector;

import unnamed.MarvinSketchApplet;
import unnamed.ModuleBase;
import unnamed.MoleculeGridApplet;
import unnamed.Molecule;

/**
 * Edits grid cells in sketcher windows. execute(grid) gives the grid, execute(Integer cell) opens a
 * sketcher on a copy of the cell's molecule (closing its window hands the molecule back to the
 * grid), execute(Boolean) passes a frame visibility step on to every sketcher.
 */
public class MViewSketch extends ModuleBase {

	private MoleculeGridApplet grid;
	private Vector sketchers = new Vector();

	public Object execute(Object source) {
		if (source instanceof MoleculeGridApplet) {
			grid = (MoleculeGridApplet) source;
		} else if (source instanceof Integer) {
			int cell = ((Integer) source).intValue();
			MarvinSketchApplet sketcher = new MarvinSketchApplet(grid, cell);
			sketchers.addElement(sketcher);
			sketcher.startApplet(grid.getApplet());
			Molecule molecule = grid.getMolecule(cell);
			sketcher.applyMolecule(molecule == null ? null : (Molecule) molecule.clone(), 0);
			sketcher.openDetachedFrame();
			// As MSketch.start() does: the scroll range follows the laid out canvas.
			sketcher.updateScrollRange();
		} else {
			boolean stepBack = ((Boolean) source).booleanValue();
			for (int i = 0; i < sketchers.size(); i++)
				((MarvinSketchApplet) sketchers.elementAt(i)).updateFrameVisibility(stepBack);
		}
		return null;
	}
}
