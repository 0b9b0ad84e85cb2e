package unnamed;

import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;

/**
 * A frame with the sketcher's menu bar.
 */
final class MarvinSketchFrame extends Frame {

	private MarvinSketchApplet controller;
	MenuItem undoItem;
	MenuItem redoItem;
	MenuItem cutItem;
	MenuItem copyItem;
	MenuItem pasteItem;

	/**
	 * The close and all menu choices are forwarded to the controller.
	 */
	MarvinSketchFrame(MarvinSketchApplet controller) {

		// Grab the controlling applet and set the frame title.
		this.controller=controller;
		setTitle("MarvinSketch");

		// Set up the panel.
		setLayout(new GridLayout(1,1));

		// Create the menus, starting with the file menu.
		MenuBar menuBar=new MenuBar();
		setMenuBar(menuBar);
		Menu menu=new Menu("File");
		menu.add(new MenuItem("Close"));
		menuBar.add(menu);

		// Create the edit menu.
		menuBar.add(menu=new Menu("Edit"));
		menu.add(undoItem=new MenuItem("Undo"));
		menu.add(redoItem=new MenuItem("Redo"));
		// AWT draws a "-" label as a separator.
		menu.add(new MenuItem("-"));
		menu.add(cutItem=new MenuItem("Cut"));
		menu.add(copyItem=new MenuItem("Copy"));
		menu.add(pasteItem=new MenuItem("Paste"));
		menu.add(new MenuItem("Select All"));
		menu.add(new MenuItem("-"));
		menu.add(new MenuItem("Molecule File"));

		// Add the view menus.
		menuBar.add(menu=new Menu("View"));
		// The controller fills the View menu.
		this.controller.addHydrogenMenu(menu);

		// Add the help menu.
		menuBar.add(menu=new Menu("Help"));
		menuBar.setHelpMenu(menu);
		menu.add(new MenuItem("Help"));
		menu.add(new MenuItem("About..."));
	}

	public final boolean handleEvent(Event event) {
		if(event.id==Event.WINDOW_DESTROY) {
			// Notify the applet of the frame close.
			controller.setDetached(false);
			// Returning true skips the default window handling.
			return true;
		}
		return super.handleEvent(event);
	}

	public boolean action(Event event,Object arg) {
		// Menu choices reach the applet's action(), and its result is returned unchanged.
		return controller.action(event,arg);
	}
}
