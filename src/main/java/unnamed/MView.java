/*
 * Embeds one MoleculeGridApplet that fills the applet through a 1x1 grid, forwards the applet
 * lifecycle to it, and exposes index-based accessors for its cells, labels and buttons. The
 * animate applet parameter and the stop/start pair share animateParam, so a running animation
 * stops with the applet and resumes on the next start.
 */
package unnamed;

import java.applet.Applet;
import java.awt.GridLayout;

/**
 * Java applet capturing the functionality of {@link MoleculeGridApplet}.
 */

public class MView extends Applet {
	
	static {
		ModuleBase.markInitialized();
	}
	
	private MoleculeGridApplet view;
	private String animateParam;

	public void init () {
		setLayout(new GridLayout(1, 1));
		add(view = new MoleculeGridApplet());
		view.startApplet(this);
		animateParam = getParameter("animate");
	}

	public void start () {
		view.updateFrameVisibility(false);
		view.startApplet(null);
		if (animateParam != null)
			view.animate(animateParam);
	}

	public void stop () {
		// Records the file that is currently animating, or null if none, so the next start resumes
		// exactly that animation or starts none.
		if ((animateParam = view.getAnimatedFile()) != null)
			view.animate("off");
		view.updateFrameVisibility(true);
	}
	
	public void destroy () {
		view.disposeAllFrames();
		MolAppletBase.clearContainer(this);
	}

	public String getAppletInfo () {
		MoleculeGridApplet view = this.view;
		return "MarvinView "
				+ "2.2"
				+ "\nCopyright (C) 1998-2000 Sample Author <author@mail.example>. All Rights Reserved.\n";
	}

	/*
		Public interface
	 */
	public void setL (int i, String txt) {
		view.getLabel2(i).setLabel(0, txt);
		validate();
	}

	public String getL (int i) {
		return view.getLabel2(i).getLabel();
	}

	public void setActionB (int ind, String url) {
		view.setButtonUrl(ind, url);
	}

	public void setActionC (int ind, boolean flag, String url) {
		// Packs index and flag into one key: the index is shifted left one bit and the flag
		// becomes the low bit, e.g. index 3 gives 7 when true and 6 when false.
		view.setCellAction(ind << 1 | (flag ? 1 : 0), url);
	}

	public void setC (int i, boolean lit) {
		view.getButton(i).setPressed(lit);
	}

	public boolean getC (int i) {
		return view.getButton(i).isPressed();
	}

	public void setM (int i, String xyz) {
		MoleculeGridApplet view = this.view;
		// Null or whitespace-only text clears the cell instead of loading it.
		if (xyz == null || xyz.trim().length() == 0)
			view.setCellMolecule(null, i);
		else
			view.loadMolfile(xyz, i);
	}

	public String getM (int i, String fmt) {
		view.beginBusy();
		// A cell with no molecule loaded exports as an empty one.
		Molecule m = view.getMolecule(i);
		String s = (m == null ? new Molecule() : m).exportAs(fmt);
		view.endBusy();
		return s;
	}

	public int getCellCount () {
		return view.getCellCount();
	}

	public int getSelectedIndex () {
		return view.getSelectedCell();
	}

	public void setSelectedIndex (int ind) {
		view.setSelectedCell(ind);
	}
}
