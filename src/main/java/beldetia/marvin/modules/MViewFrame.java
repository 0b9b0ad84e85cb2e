package beldetia.marvin.modules;

import java.awt.CheckboxMenuItem;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.util.Vector;

import unnamed.CommandHandler;
import unnamed.MoleculeGridApplet;
import unnamed.Molecule;

/**
 * A cell of the grid in its own window ("View in New Window"). Commands: a Vector [Integer cell,
 * the MoleculeGridApplet, the cell's canvas], the cell's Molecule (again whenever it changes), an
 * Integer with the display options, and "startrot" / "stoprot" for the Animate item.
 */
public class MViewFrame extends Frame implements CommandHandler {

	private MoleculeGridApplet grid;
	private int cell;
	private Molecule molecule;
	private CheckboxMenuItem animateItem;

	public Object handleCommand(Object command) {
		if (command instanceof Vector) {
			Vector params = (Vector) command;
			cell = ((Integer) params.elementAt(0)).intValue();
			grid = (MoleculeGridApplet) params.elementAt(1);
			buildMenus();
		} else if (command instanceof Molecule) {
			molecule = (Molecule) command;
			String name = molecule.getProperty("name");
			setTitle(name == null || name.length() == 0 ? String.valueOf(cell) : name);
		} else if (command instanceof Integer) {
			grid.updateMenuChecks(((Integer) command).intValue());
		} else if (animateItem != null) {
			animateItem.setState(command.equals("startrot"));
		}
		return null;
	}

	private void buildMenus() {
		MenuBar menuBar = new MenuBar();
		setMenuBar(menuBar);
		Menu menu = new Menu("File");
		menu.add(new MenuItem("Close"));
		menuBar.add(menu);

		menuBar.add(menu = new Menu("View"));
		grid.addDimMenu(menu);
		grid.addHydrogenMenu(menu);
		animateItem = grid.addAnimateItem(menu, cell);

		menuBar.add(menu = new Menu("Help"));
		menuBar.setHelpMenu(menu);
		menu.add(new MenuItem("Help"));
		menu.add(new MenuItem("About..."));
	}

	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			grid.setCellFloating(0, cell);
			return true;
		}
		return super.handleEvent(event);
	}

	public boolean action(Event event, Object arg) {
		if (event.target instanceof MenuItem && ((MenuItem) event.target).getLabel().equals("Close")) {
			grid.setCellFloating(0, cell);
			return true;
		}
		return grid.handleMenuAction(molecule, event.target, cell);
	}
}
