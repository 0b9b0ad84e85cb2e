package beldetia.marvin.modules;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;

import unnamed.CommandHandler;
import unnamed.MolAppletBase;
import unnamed.Molecule;

/**
 * The "Molecule File" window: it shows the molecule in the applet's molfile format, and Apply loads
 * the edited text back with the load task it was given (0 is the sketch, a cell index a cell).
 * Commands, in order: the applet panel, the task (Integer), the format (String), the Molecule.
 */
public class EditMolfileFrame extends Frame implements CommandHandler {

	private MolAppletBase applet;
	private int task;
	private String format = "mol";
	private TextArea textArea;
	private Button applyButton, closeButton;

	public EditMolfileFrame() {
		setLayout(new BorderLayout());
		add("Center", textArea = new TextArea(25, 80));
		Panel buttons = new Panel();
		buttons.add(applyButton = new Button("Apply"));
		buttons.add(closeButton = new Button("Close"));
		add("South", buttons);
	}

	public Object handleCommand(Object command) {
		if (command instanceof MolAppletBase) {
			applet = (MolAppletBase) command;
		} else if (command instanceof Integer) {
			task = ((Integer) command).intValue();
		} else if (command instanceof String) {
			format = (String) command;
		} else if (command instanceof Molecule) {
			setTitle(format);
			textArea.setText(((Molecule) command).exportAs(format));
			pack();
			applet.showFrame(this);
		}
		return null;
	}

	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			applet.removeFrame(this);
			return true;
		}
		return super.handleEvent(event);
	}

	public boolean action(Event event, Object arg) {
		if (event.target == applyButton) {
			applet.loadMolfile(textArea.getText(), task);
		} else if (event.target == closeButton) {
			applet.removeFrame(this);
		} else {
			return false;
		}
		return true;
	}
}
