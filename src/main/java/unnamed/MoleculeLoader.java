/*
 * A background thread that turns a URL or inline molecule text into an array of Molecules, then
 * calls handleCommand(this) on the listener. The constructor classifies the spec and run does the
 * reading. run picks an importer from the sniffed format, reads molecules until it reports none
 * left, and sets hydrogens on each. Failures go to a handler created by listenerClassName. The
 * listener is notified even then, and getMolecules returns null in that case.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class MoleculeLoader extends Thread
{
	/**
	 * Set only for an empty spec: the constructor notifies the listener itself, and run returns at
	 * once.
	 */
	private boolean noInput = false;
	private URL url;
	private String content;
	private Molecule[] molecules;
	private CommandHandler listener;
	private String listenerClassName;
	private long taskId;


	public MoleculeLoader (URL url, long taskId, CommandHandler listener, String listenerClassName)
	{
		super ("MolLoader("+ taskId +")");

		this.taskId = taskId;
		this.listener = listener;
		this.listenerClassName = listenerClassName;
		this.url = url;
	}

	public MoleculeLoader (URL base, String spec, long taskId, CommandHandler listener, String listenerClassName)
	throws MalformedURLException
	{
		super ("MolLoader("+ taskId +")");

		this.taskId = taskId;
		this.listener = listener;
		this.listenerClassName = listenerClassName;

		boolean isURL = false;
		if (spec == null || spec.equals ("")) {
			noInput = true;
			molecules = new Molecule[1];
			molecules[0] = new Molecule();
			listener.handleCommand (this);
			return;
		} else if (spec.startsWith ("url:")) {
			isURL = true;
			spec = spec.substring (4);
		} else {
			boolean isSingle = (spec.indexOf ('\r') == -1 && spec.indexOf ('\n') == -1);
			int m_end;
			// Matches inline molfile text with backslashes as line marks near "M  END". On one
			// line, each backslash becomes a newline; when real line breaks exist, backslashes are
			// just dropped. Example: "a\M  END" becomes "a", newline, "M  END".
			if ((m_end = spec.indexOf ("M  END")) > 2 &&
					(spec.charAt (m_end -1) == '\\' || spec.charAt (m_end -2) == '\\' || spec.charAt (m_end -3) == '\\')) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < spec.length(); i++) {
					char ch = spec.charAt (i);
					if (ch != '\\')
						sb.append (ch);
					else if (isSingle) sb.append ('\n');
				}
				spec = sb.toString();
				isSingle = false;
			}

			if (isSingle) {
				// The extension test is on the lowercased spec, so "Foo.MOL" counts as a URL.
				for (StringTokenizer st = new StringTokenizer ("gz mol mol2 csmol sdf cssdf rdf smi smiles sma smarts cml xml xyz");
							!isURL && st.hasMoreTokens();) {
					String extn = "." + st.nextToken();
					if (spec.toLowerCase().endsWith (extn)) isURL = true;
				}
				if (!isURL) {
					int pos;
					if ((pos = spec.indexOf ('?')) > 1) {
// sniff out URLs ending with possible query strings a la "xyz.mol?foo=bar"
						String arg = spec.substring (0, pos).toLowerCase();
						int ext;
						// A URL when every character between the last '.' and the '?' is a
						// lowercase letter. Example: "x.mol?a=b" gives "mol". An empty extension,
						// as in "x.?a", also passes, because the loop never runs and i1 equals
						// pos.
						if ((ext = arg.lastIndexOf ('.')) != -1) {
							int i1;
							for (i1 = ext + 1; i1 < pos; i1++) {
								char ch1 = arg.charAt (i1);
								if (ch1 < 'a' || ch1 > 'z') break;
							}
							if (i1 == pos) isURL = true;
						}
					}
				}
			}
		}

		if (isURL)
			url = (base == null) ?  new URL (spec) : new URL (base, spec);
		else
			content = spec;
	}


	public static MoleculeImporter  createImporter (FormatSniffingStream inputStream) throws IOException
	{
		String format = inputStream.getFormat();
		MoleculeImporter importer = null;

		try {
			// For "csmol" the first two characters are skipped, so the class ends in MolImport;
			// otherwise "sdf" gives SdfImport. Any load or instantiation failure becomes an
			// IOException naming the format.
			int csPrefix = (format.equals ("csmol"))? 2 : 0;
			String curClass = "beldetia.marvin.modules."+ String.valueOf (format.charAt (csPrefix)).toUpperCase() +
					format.substring (csPrefix +1) +"Import";
			importer = (MoleculeImporter)Class.forName (curClass).newInstance();
		} catch (Exception ex) {
			throw new IOException ("cannot import file in format "+ format);
		}

		importer.setSource (inputStream);
		return importer;
	}

	public void  run()
	{
		if (noInput) return;
		InputStream inputStream = null;

		try {
			if (url != null)
				inputStream = url.openConnection().getInputStream();
			else if (content != null)
				inputStream = new StringBufferInputStream (content);
			else
				throw new IOException ("argument is not recognized as a URL or a string of molfile contents");

			MoleculeImporter importer = createImporter (new FormatSniffingStream (inputStream));

			Molecule curMol;
			Vector tmpMolecules = new Vector();
			// A fresh Molecule is made for each call, and the one handed to the final call that
			// returns false is discarded.
			for (curMol = new Molecule(); importer.readMolecule (curMol); curMol = new Molecule()) {
				curMol.flagAtoms (null);
				String atCrdText;
				// Only the exact value "false" triggers coordinate generation, and only when the
				// module can be created.
				if ((atCrdText = curMol.getProperty ("atoms_have_coordinates")) != null && atCrdText.equals ("false")) {
					ModuleBase atCoor3D;
					if ((atCoor3D = (ModuleBase)ModuleBase.createModule ("Atcoor3d")) != null)
						atCoor3D.execute (curMol);
				}
				tmpMolecules.addElement (curMol);
				// Yielding between molecules lets other threads run during long multi-molecule
				// loads.
				Thread.yield();
			}

			molecules = new Molecule[tmpMolecules.size()];
			tmpMolecules.copyInto (molecules);
		} catch (Exception ex1) {
			// The error handler is a new instance made by class name; it gets the message text
			// first and the exception object second.
			CommandHandler errHandler = (CommandHandler)ModuleBase.createModule (listenerClassName);

			StringBuffer sb = new StringBuffer ("Cannot load molfile for task ");
			sb.append (String.valueOf (taskId));
			if (url != null) {
				sb.append (" from ");
				sb.append (url.toString());
			}
			sb.append ('\n');
			sb.append (ex1.toString());

			errHandler.handleCommand (sb.toString());
			errHandler.handleCommand (ex1);
		} finally {
			// Errors while closing are ignored so they cannot replace the outcome already reached.
			try { if (inputStream != null) inputStream.close(); } catch (Exception ex3) {}
		}

		// Reached on both success and failure, so the listener must check getMolecules for null.
		listener.handleCommand (this);
		return;
	}

	public long  getTaskId()
	{
		return taskId;
	}

	public Molecule[]  getMolecules()
	{
		return molecules;
	}
}
