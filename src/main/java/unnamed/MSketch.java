/*
 * Embeds one MarvinSketchApplet that fills the applet through a 1x1 grid, forwards the applet
 * lifecycle to it, and exposes public getters and setters that delegate to it or its canvas. init
 * must run first, since it creates the component that every other method uses; molecule exports
 * are bracketed by beginBusy and endBusy.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Event;
import java.awt.GridLayout;

/**
 * Java applet capturing the functionality of {@link MarvinSketchApplet}.
 */

public class MSketch extends Applet {
	
	static {
		// Runs once when the class loads, before any instance exists.
		ModuleBase.markInitialized();
	}
	
	private MarvinSketchApplet sketch;

	public void init () {
		setLayout(new GridLayout(1, 1));
		add(sketch = new MarvinSketchApplet());
		sketch.startApplet(this);
	}

	public void start () {
		// init handed startApplet this applet; each later start calls it with null instead.
		sketch.startApplet(null);
		validate();
		sketch.updateFrameVisibility(false);
		sketch.updateScrollRange();
	}

	public void stop () {
		sketch.updateFrameVisibility(true);
	}
	
	public void destroy () {
		sketch.close();
		MolAppletBase.clearContainer(this);
	}

	public String getAppletInfo () {
		MarvinSketchApplet sketch = this.sketch;
		return "MarvinSketch "
				+ "2.2"
				+ "\nCopyright (C) 1998-2000 Sample Author <author@mail.example>. All Rights Reserved.\n";
	}

	/*
		Public interface
	 */
	public double getBondlen (double d) {	// parameter is fake
		return sketch.getCanvas().getZoom();
	}

	public void setBondlen (double d) {
		sketch.getCanvas().setZoom(d);
	}

	public double getMag () {
		return sketch.getScale();
	}

	public void setMag (double d) {
		sketch.setScale(d);
	}

	public void setRescaling (String b) {
		sketch.setRescaling(b);
	}

	public String getMol(String fmt) {
		sketch.beginBusy();
		String s = sketch.getCanvas().getMolecule().exportAs(fmt);
		sketch.endBusy();
		return s;
	}

	public void setMol (String xyz) {
		sketch.setMolecule(xyz);
	}

	public String getPiece(String fmt) {
		sketch.beginBusy();
		String s = sketch.getCanvas().getPendingMolecule().exportAs(fmt);
		sketch.endBusy();
		return s;
	}

	public void setPiece(String piece) {
		sketch.loadMolfile(piece, 131072L);
	}

	public boolean mouseUp (Event evt, int x, int y) {
		// In the AWT 1.0 event model, returning false leaves the event unhandled, so targets that
		// are not a RotaryButton pass on to the container.
		if (!(evt.target instanceof RotaryButton))
			return false;
		RotaryButton
			rb = (RotaryButton) evt.target;
		if (rb != null && rb == sketch.getThumbnail()) {
			sketch.setDetached(rb.isPressed());
			rb.mouseExit(null, 0, 0);
		}
		return true;
	}
}
