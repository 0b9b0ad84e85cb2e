/*
 * Builds and runs a chemical structure editor panel: a StructureCanvas with scrollbars, a tool bar
 * of atom, charge, bond, erase and template buttons, and a small control panel that detaches,
 * rearranges or hides the tools. readParameters reads the applet parameters, creates the canvas,
 * lays out the panels and sets the filters. onLoad then starts the template and main-molecule
 * loads, whose results come back through handleCommand and applyMolecule, keyed by task id.
 * Picking a tool by click, key or the periodic window goes through selectFragment, which checks
 * isAllowed and sets the canvas's pending molecule; allButtons and lastTool hold the shared tool
 * state. switchDisplay and setDetached move the editor between the page, a thumbnail and a
 * separate frame.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <i>MarvinSketchApplet</i> class is the GUI embodiment of the MarvinSketch
 * chemical structure editor.
 */
public final class MarvinSketchApplet extends MolAppletBase
{
    /**
     * Filters built by parseAtomList. A null element or bond filter lets everything through, but a
     * null query filter admits no query atoms (see isAllowed).
     */
    private Vector elementFilter;
    private Vector queryFilter;
    private Vector bondFilter;
    private Vector atomStringFilter;
    /**
     * Created on first use by openDetachedFrame and kept for later detaches.
     */
    private MarvinSketchFrame detachedFrame;
    /**
     * Thumbnail and its renderer take the editor's place in the applet while the editor is
     * detached; switchDisplay creates both on first use.
     */
    private RotaryButton thumbnail;
    private MoleculeRenderer thumbRenderer;
    private Panel verticalPanel;
    private Panel toolPanel, sidePanel;
    /**
     * The same buttons are registered in both lists, each with its own grid constraints;
     * layoutPanels adds the members of one list to its panel, depending on the rearrange button.
     */
    private Vector toolComponents = new Vector();
    private Vector verticalComponents = new Vector();
    /**
     * Buttons that take part in selection matching and filtering: the tool buttons except More,
     * the Select button, and the loaded template buttons. handleCommand removes a group's old
     * template buttons before it adds new ones.
     */
    private Vector allButtons = new Vector();
    private Panel controlPanel;
    /**
     * One row per template group: 0 the group name, 1 the molfile source, 2 the group button, 3 a
     * Boolean set when the group opens in its own window, 4 that window's handler. There is one
     * more row than the hundred tmpls parameters onLoad reads, so a null in column 2 always
     * follows the last filled row and ends the scan in mouseUp.
     */
    private Object[][] templateData = new Object[100 + 1][5];
    /**
     * Index 0 holds the group buttons; index g+1 holds the template buttons of group g.
     */
    private Panel[] templatePanels;
    private RotaryButton templateGroupButton;
    /**
     * Zero-based index of the group shown in templateHolder.
     */
    private int currentTemplate;
    private Panel templateHolder;
    private RotaryButton detachButton;
    private RotaryButton rearrangeButton;
    private RotaryButton modeButton;
    private RotaryButton moreButton;
    private RotaryButton selectButton;
    private Panel zoomPanel;
    private RotaryButton zoomInButton, zoomOutButton;
    private RotaryButton undoButton, redoButton, helpButton;
    private boolean moreEnabled = true;
    /**
     * Last drawing tool chosen; releasing Select presses it again and makes its structure pending.
     */
    private RotaryButton lastTool;
    private StructureCanvas canvas;
    private Frame periodicFrame;
    private boolean periodicVisible = false;
    private Scrollbar hScrollbar, vScrollbar;
    /**
     * False until updateScrollRange has centred the scrollbars once; applyMolecule clears it for
     * each new main molecule.
     */
    private boolean scrollInitialized;
    private Font labelFont = new Font("Helvetica", Font.BOLD, 12);
    private Font helpFont = new Font("Helvetica", Font.BOLD, 18);
    private Font selectFont = new Font("Helvetica", Font.BOLD, 10);
    private Font tinyFont = new Font("Helvetica", Font.BOLD, 8);
    private Font zoomFont = new Font("Helvetica", Font.PLAIN, 10);
    /**
     * -1 when this editor owns the applet display. A value of 0 or more means it is embedded in
     * parentContainer: switchDisplay then leaves the display alone, and setDetached reports back
     * with this index.
     */
    private int ownerIndex;
    private Container parentContainer;
    /**
     * Set by close, so loader results that arrive later are dropped by handleCommand and
     * applyMolecule.
     */
    private boolean closing = false;

    public String getAbout()
    {
        return "MarvinSketch " + "2.2" + "\nCopyright (C) 1998-2000 Jan Kovacs <jkovacs@mail.example>. All Rights Reserved.\n";
    }

    public String getAppletName()
    {
        return "MarvinSketch";
    }

    public MarvinSketchApplet()
    {
        // A standalone editor, with no parent container and window mode -1.
        this(null, -1);
    }

    public MarvinSketchApplet(Container parent, int windowMode)
    {
        parentContainer = parent;
        ownerIndex = windowMode;
    }

    protected void readParameters() throws Throwable
    {
        // Default magnification is set before the base class reads its parameters; the canvas
        // below is given whatever value is in force after that call.
        magnification = 32;
        super.readParameters();
        // Stick and merge distances are passed only to the canvas constructor; the parameters
        // replace these defaults.
        double stickDst = 0.3;
        double mergeDst = 0.1;
        String s;
        if ((s = applet.getParameter("stickdst")) != null)
        {
            stickDst = Double.valueOf(s).doubleValue();
        }
        if ((s = applet.getParameter("mergedst")) != null)
        {
            mergeDst = Double.valueOf(s).doubleValue();
        }
        // Undo depth defaults to 50. It is applied to the canvas only after buildLayout.
        int undoSize = 50;

        if ((s = applet.getParameter("undo")) != null)
        {
            undoSize = Integer.parseInt(s);
        }
        // The canvas must exist before buildLayout, which puts it into the grid and hands it the
        // Bond button's fragment as the first pending molecule.
        canvas = new StructureCanvas(this, atomSize, stickDst, mergeDst);
        canvas.setZoom(bondLength);
        canvas.setScale(magnification);
        canvas.setBackgroundColor(molBackground);
        canvas.setDrawMode(displayOptions);
        // setRescaling throws IllegalArgumentException for an unknown name, and the exception
        // leaves readParameters.
        if ((s = applet.getParameter("rescaling")) != null)
        {
            setRescaling(s);
        }
        if ((s = applet.getParameter("moreenabled")) != null)
        {
            moreEnabled = s.toLowerCase().equals("true");
        }
        // Help page URL, resolved against the applet's code base.
        documentUrl = new URL(applet.getCodeBase(), "beldetia/marvin/help/sketch.html");
        buildLayout();
        canvas.setUndoSize(undoSize);
        boolean changeDisplay = false;
        boolean showDetached = false;
        // The value is lower-cased and searched for substrings. "show" presses the detach button
        // and detaches later on; "hide" alone only puts the thumbnail in place of the editor. With
        // "show,size=500x400" the width is read between "size=" and "x" (500) and the height up to
        // the next comma or the end (400), and the result becomes the canvas's preferred size.
        if ((s = applet.getParameter("detach")) != null)
        {
            s = s.toLowerCase();
            detachButton.setPressed(showDetached = (s.indexOf("show") != -1));
            changeDisplay = showDetached || (s.indexOf("hide") != -1);
            int index = s.indexOf("size=");
            if (index != -1)
            {
                index += 5;
                int index2 = s.indexOf('x', index);
                int w = Integer.parseInt(s.substring(index, index2));
                index = index2 + 1;
                index2 = s.indexOf(',', index);
                if (index2 == -1)
                {
                    index2 = s.length();
                }
                int h = Integer.parseInt(s.substring(index, index2));
                canvas.setPreferredDimension(new Dimension(w, h));
            }
        }
        // verticalbar and viewonly set button states that layoutPanels reads, so both must come
        // before it.
        if ((s = applet.getParameter("verticalbar")) != null)
        {
            rearrangeButton.setPressed(s.toLowerCase().equals("true"));
        }
        if ((s = applet.getParameter("viewonly")) != null)
        {
            modeButton.setPressed(s.toLowerCase().equals("true"));
        }
        layoutPanels();
        // The filters are parsed after the layout exists; updateButtons then disables every button
        // whose fragment they reject.
        this.elementFilter = parseAtomList(applet.getParameter("elements"), true);
        this.bondFilter = parseAtomList(applet.getParameter("extrabonds"), false);
        s = applet.getParameter("queryatoms");
        // Any value of anyatom, even an empty one, puts "any" and "hetero" at the front of the
        // query list; when queryatoms is missing, the list becomes just those two.
        String anyAtom = applet.getParameter("anyatom");
        if (anyAtom != null)
        {
            if (s == null)
            {
                s = "";
            }
            s = "any,hetero," + s;
        }
        this.queryFilter = parseAtomList(s, true);
        this.atomStringFilter = parseAtomList(applet.getParameter("atomstrings"), true);
        updateButtons();
        // false puts the editor itself in the page and true shows the thumbnail instead. An actual
        // detach follows only for "show".
        switchDisplay(changeDisplay);
        if (showDetached)
        {
            setDetached(true);
        }
        validate();
        // Runs after validate, so the canvas has a size; updateScrollRange returns early while the
        // size is zero.
        updateScrollRange();
        requestFocus();
    }

    public void onLoad()
    {
        String s;

        // Each tmpls0..tmpls99 parameter that is present is read through nextWord as two words, a
        // group name and a molfile source. Gaps in the numbering are skipped, so k counts only the
        // parameters that are present.
        synchronized (this)
        {
            int k = 0;
            for (int i = 0; i < 100; i++)
            {
                String key = "tmpls" + String.valueOf(i);
                if ((s = applet.getParameter(key)) != null)
                {
                    this.molText = s;
                    this.textPos = 0;
                    templateData[k][0] = nextWord();
                    templateData[k][1] = nextWord();
                    k++;
                }
            }
            // Group buttons sit side by side in row 0 of templatePanels[0], and each group gets an
            // empty panel at j+1 that fills when its molecules arrive. The first group loads at
            // once with task id 65536, whose low byte 0 selects slot 0 in handleCommand.
            if (k > 0)
            {
                templatePanels = new Panel[k + 1];
                templatePanels[0] = new Panel();
                showTemplateGroup(0);
                GridBagLayout gbag = new GridBagLayout();
                templatePanels[0].setLayout(gbag);
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.weightx = 1;
                gbc.weighty = 1;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.gridx = 0;
                gbc.gridy = 0;
                for (int j = 0; j < k; j++)
                {
                    String t = (String) templateData[j][0];
                    RotaryButton button = new RotaryButton(t, true);
                    button.setFont(tinyFont);
                    templateData[j][2] = button;
                    templatePanels[0].add(button);
                    gbag.setConstraints(button, gbc);
                    gbc.gridx++;
                    templatePanels[j + 1] = new Panel();
                    if (j == 0)
                    {
                        loadMolfile((String) templateData[0][1], 65536L);
                        button.setPressed(true);
                    }
                }
            }
        }
        // Loaded with task id 0, so applyMolecule treats the result as the main molecule.
        if ((s = applet.getParameter("mol")) != null)
        {
            loadMolfile(s, 0);
        }
    }

    /**
     * The canvas reference is taken before the base call. When the frame becomes visible the
     * canvas's popup menus are removed; otherwise they are rebuilt, and failures while building
     * are ignored.
     */
    public void updateFrameVisibility(boolean visible)
    {
        StructureCanvas c = canvas;
        super.updateFrameVisibility(visible);
        if (c != null)
        {
            if (visible)
            {
                c.removeMenus();
            }
            else
            {
                try
                {
                    c.buildMenus();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    public synchronized void updateScrollRange()
    {
        if (canvas == null)
        {
            return;
        }
        Rectangle r = canvas.getBoundsRect();
        Dimension d = canvas.size();
        if (d.width <= 0 || d.height <= 0)
        {
            return;
        }
        if (r == null)
        {
            r = new Rectangle(0, 0, 0, 0);
        }
        // The range is the bounding rectangle shifted by half the view on each side. Example: a
        // 400x300 view with bounds (0,0,200,100) on the first call gives x0=-200, x=0, y0=-150,
        // y=-50, and centred values a=-100, b=-100.
        int x0 = r.x - d.width / 2;
        int y0 = r.y - d.height / 2;
        int x = x0 + r.width;
        int y = y0 + r.height;
        int a;
        int b;
        // Later calls keep the current position and widen the range to include it rather than
        // moving the view.
        if (scrollInitialized)
        {
            a = hScrollbar.getValue();
            if (a < x0)
            {
                x0 = a;
            }
            else if (a >= x)
            {
                x = a + 1;
            }
            b = vScrollbar.getValue();
            if (b < y0)
            {
                y0 = b;
            }
            else if (b >= y)
            {
                y = b + 1;
            }
        }
        else
        {
            a = (x + x0) / 2;
            b = (y + y0) / 2;
            scrollInitialized = true;
        }
        // Unless legacyVm is set, the visible amount is added to the maximum, because an AWT
        // Scrollbar's maximum includes its visible extent; in the example the horizontal maximum
        // becomes 400.
        if (!legacyVm)
        {
            x += d.width;
            y += d.height;
        }
        hScrollbar.setValues(a, d.width, x0, x);
        vScrollbar.setValues(b, d.height, y0, y);
        // The canvas offset is set from the same values, so the view and the bars agree.
        canvas.setOffset(a, b);
    }

    public synchronized boolean handleEvent(Event ev)
    {
        Object source = ev.target;
        if (canvas == null)
        {
            return false;
        }
        Point offset = canvas.getOffset();
        switch (ev.id)
        {
            // Undo, redo and help act on mouse down. Every mouse down that reaches here is
            // consumed and requests focus, so key shortcuts go to this panel.
            case Event.MOUSE_DOWN:
                requestFocus();
                if (source == undoButton)
                {
                    canvas.undo();
                    updateOverview();
                }
                else if (source == redoButton)
                {
                    canvas.redo();
                    updateOverview();
                }
                else if (source == helpButton)
                {
                    showAbout(true);
                }
                return true;
            // Scroll events carry the new bar value as an Integer in arg; only the axis of the bar
            // that moved changes.
            case Event.SCROLL_LINE_UP:
            case Event.SCROLL_LINE_DOWN:
            case Event.SCROLL_PAGE_UP:
            case Event.SCROLL_PAGE_DOWN:
            case Event.SCROLL_ABSOLUTE:
                if (source == hScrollbar)
                {
                    canvas.setOffset(((Integer) ev.arg).intValue(), offset.y);
                }
                else if (source == vScrollbar)
                {
                    canvas.setOffset(offset.x, ((Integer) ev.arg).intValue());
                }
                return true;
            default:
                return super.handleEvent(ev);
        }
    }

    public synchronized boolean keyUp(Event ev, int key)
    {
        boolean consumed = false;
        // Pointer position in screen coordinates; only the Enter case uses it.
        Point p = canvas.renderer.modelToScreen(canvas.mouseX, canvas.mouseY);

        // With Ctrl held, letters arrive as control codes, so 'Z' & 31 is 26, the code that Ctrl-Z
        // sends. In clipboardAction, 0 is paste, 1 copy and 2 cut.
        if (ev.controlDown())
        {
            consumed = true;
            switch (key)
            {
                case 'Z' & 31:
                    canvas.undo();
                    break;
                case 'Y' & 31:
                    canvas.redo();
                    break;
                case 'C' & 31:
                    clipboardAction(1);
                    break;
                case 'X' & 31:
                    clipboardAction(2);
                    break;
                case 'V' & 31:
                    clipboardAction(0);
                    break;
                case 'M' & 31:
                    // Ctrl-M shows or hides the More window, as the More button does.
                    if (moreButton.isEnabled())
                    {
                        setPeriodicVisible(!periodicVisible);
                    }
                    break;
                default:
                    // Digits keep their codes with Ctrl held: Ctrl-1 .. Ctrl-9 drop a template of
                    // the group shown, as the template hints say.
                    if (key >= '1' && key <= '9')
                    {
                        dropTemplate(key - '1', canvas.mouseX, canvas.mouseY);
                    }
                    else
                    {
                        consumed = false;
                    }
            }
            // moveCount is cleared after any Ctrl or Meta key, so these keys never start a two-key
            // sequence.
            canvas.moveCount = 0;
            return consumed;
        }
        // Meta-Backspace (code 8) is undo.
        if (ev.metaDown())
        {
            if (key == 8)
            {
                canvas.undo();
                consumed = true;
            }
            canvas.moveCount = 0;
            return consumed;
        }
        // canvas.moveCount holds the previous key. Pressing the same digit twice drops a template:
        // "3" then "3" drops index 2 of the current group. This test comes before the bond keys,
        // so a repeated 1 to 4 goes to templates, not bonds.
        if (key >= '1' && key <= '9' && canvas.moveCount == key)
        {
            dropTemplate(key - '1', canvas.mouseX, canvas.mouseY);
            canvas.moveCount = 0;
            return true;
        }
        Molecule fragment = null;
        switch (key)
        {
            // Digits 0 to 4 pick the bond style with that number, and Delete (127) picks the erase
            // style Integer.MIN_VALUE, as the Erase button does. A digit after another forms a
            // two-key bond: 1 then 2 gives style 5, 1 then 4 style 6, and 2 then 4 style 7.
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case 127:
            {
                int type = -1;
                fragment = null;
                if (canvas.moveCount == '1')
                {
                    if (key == '2')
                    {
                        type = 5;
                    }
                    else if (key == '4')
                    {
                        type = 6;
                    }
                }
                else if (canvas.moveCount == '2' && key == '4')
                {
                    type = 7;
                }
                // If the two-key style passes the filters, key becomes 0, so the stored moveCount
                // cannot chain into a third key; otherwise only the second digit is used.
                if (type >= 0)
                {
                    fragment = FragmentAligner.createBondMolecule(type);
                    if (isAllowed(fragment))
                    {
                        key = 0;
                    }
                    else
                    {
                        fragment = null;
                    }
                }
                if (fragment == null)
                {
                    // For a plain digit the style is key - '0', for example '3' gives 3; a null
                    // result leaves the key unconsumed.
                    fragment = FragmentAligner.createBondMolecule(key == 127 ? Integer.MIN_VALUE : key - '0');
                }
                if (fragment != null)
                {
                    fragment.setOrigin(new Point3D(canvas.mouseX, canvas.mouseY, 0));
                    consumed = selectFragment(fragment, false);
                }
                break;
            }
            case '-':
            case '+':
            {
                // The charge buttons are built the same way, as type-0 atoms with a charge, so
                // selectFragment finds and presses them; isAllowed lets any charged type-0 atom
                // through.
                Atom a = new Atom(0);
                a.setCharge((key == '-') ? -1 : 1);
                fragment = new Molecule(null, a);
                fragment.setOrigin(new Point3D(canvas.mouseX, canvas.mouseY, 0));
                consumed = selectFragment(fragment, false);
                break;
            }
            case '*':
            case 'q':
            {
                // ANY_ATOM and NOT_HC are the codes the query filter names "any" and "hetero". They
                // must be listed in queryatoms, or enabled through anyatom, to pass isAllowed.
                int atype = (key == '*') ? Atom.ANY_ATOM : Atom.NOT_HC;
                fragment = new Molecule(null, new Atom(atype));
                fragment.setOrigin(new Point3D(canvas.mouseX, canvas.mouseY, 0));
                consumed = selectFragment(fragment, false);
                break;
            }
            case '\n':
            {
                // Enter acts as a click at the pointer. modelToScreen already takes off the scroll
                // offset, so p is what a real mouse event on the canvas carries.
                canvas.deliverEvent(new Event(canvas, ev.when, Event.MOUSE_DOWN, p.x, p.y, 0, 0));
                canvas.deliverEvent(new Event(canvas, ev.when, Event.MOUSE_UP, p.x, p.y, 0, 0));
                consumed = true;
                break;
            }
            case 27:
                canvas.resetState();
                consumed = selectFragment(null, false);
                break;
            default:
                // A letter after a letter first tries a two-letter symbol: "c" then "l" tries
                // "Cl". If that symbol is not an element index between 1 and LIST_ATOM or is
                // filtered out, the current letter alone is used, here "L".
                if (key >= 'a' && key <= 'z')
                {
                    boolean done = false;
                    int anum = 0;
                    // attempt to construct "two-letter" symbol
                    if ((canvas.moveCount >= 'A' && canvas.moveCount <= 'Z') || (canvas.moveCount >= 'a' && canvas.moveCount <= 'z'))
                    {
                        char[] sb = new char[2];
                        sb[0] = Character.toUpperCase((char) canvas.moveCount);
                        sb[1] = (char) key;
                        String symbol = new String(sb);
                        anum = Atom.elementIndex(symbol);
                        Atom a = new Atom(anum);
                        fragment = new Molecule(null, a);
                        if (!isAllowed(fragment))
                        {
                            anum = 0;
                        }
                    }

                    // done marks a two-letter match; key is then set to 0, so a third letter
                    // starts a new symbol.
                    if (anum >= 1 && anum < Atom.LIST_ATOM)
                    {
                        done = true;
                    }
                    else
                    {
                        // does the key correspond to an element symbol?
                        char[] sb = new char[1];
                        sb[0] = Character.toUpperCase((char) key);
                        String symbol = new String(sb);
                        anum = Atom.elementIndex(symbol);
                    }

                    if (anum > 0 && anum < Atom.LIST_ATOM)
                    {
                        Atom a = new Atom(anum);
                        fragment = new Molecule(null, a);
                        fragment.setOrigin(new Point3D(canvas.mouseX, canvas.mouseY, 0));
                        consumed = selectFragment(fragment, false);
                        if (done)
                        {
                            key = 0;
                        }
                    }
                }
        }
        // Stores this key for the next call's two-key checks; keys cleared above store 0.
        canvas.moveCount = key;
        return consumed;
    }

    /**
     * Keeps the toolbar button, the canvas popup item and the detached frame's menu item in step.
     * The canvas items are null while its menus are not built.
     */
    void enableUndo(boolean enable)
    {
        undoButton.setEnabled(enable);
        if (canvas.undoItem != null)
        {
            canvas.undoItem.enable(enable);
        }
        if (detachedFrame != null)
        {
            detachedFrame.undoItem.enable(enable);
        }
    }

    void enableRedo(boolean enable)
    {
        redoButton.setEnabled(enable);
        if (canvas.redoItem != null)
        {
            canvas.redoItem.enable(enable);
        }
        if (detachedFrame != null)
        {
            detachedFrame.redoItem.enable(enable);
        }
    }

    /**
     * Same pattern for cut and copy. The canvas's cut item is used whenever its copy item exists.
     */
    void enableEditActions(boolean enable)
    {
        if (detachedFrame != null)
        {
            detachedFrame.cutItem.enable(enable);
            detachedFrame.copyItem.enable(enable);
        }
        if (canvas.copyItem != null)
        {
            canvas.cutItem.enable(enable);
            canvas.copyItem.enable(enable);
        }
    }

    public StructureCanvas getCanvas()
    {
        return canvas;
    }

    public RotaryButton getThumbnail()
    {
        return thumbnail;
    }

    public synchronized double getScale()
    {
        return magnification;
    }

    public synchronized void setScale(double scale)
    {
        StructureCanvas c = this.canvas;
        magnification = scale;
        c.setScale(scale);
    }

    /**
     * A name's index is the canvas mode: "off" 0, "bondlen" 1, "mag" 2, "mol" 3. getRescaling
     * depends on the mode staying in 0..3.
     */
    private static final String[] rescalingModes =
    {
        "off", "bondlen", "mag", "mol"
    };

    public String getRescaling()
    {
        return rescalingModes[canvas.getMode()];
    }

    /**
     * Case-sensitive linear search: "mag" stops at i=2 and sets mode 2. Null selects mode 0, and
     * an unknown name throws before the mode changes.
     */
    public synchronized void setRescaling(String mode) throws IllegalArgumentException
    {
        int i = 0;
        if (mode != null)
        {
            while (i < rescalingModes.length)
            {
                if (mode.equals(rescalingModes[i]))
                {
                    break;
                }
                i++;
            }
            if (i < rescalingModes.length)
            {
                canvas.setMode(i);
            }
            else
            {
                throw new IllegalArgumentException("wrong rescaling parameter: " + mode);
            }
        }
        else
        {
            canvas.setMode(0);
        }
    }

    /**
     * Null or blank text clears the structure at once through applyMolecule with task 0; other
     * text loads as the main molecule, also as task 0.
     */
    public synchronized void setMolecule(String text)
    {
        if (text != null && text.trim().length() != 0)
        {
            loadMolfile(text, 0);
        }
        else
        {
            applyMolecule(null, 0);
        }
    }

    public synchronized void applyFragment(Molecule fragment, boolean center, boolean rescale, boolean quiet)
    {
        if (fragment != null)
        {
            // Moves the fragment so its centre lands on its origin: centre (2,1,0) and origin
            // (5,5,0) give a translation of (3,4,0).
            if (center)
            {
                Point3D current = fragment.getCenter();
                Point3D wanted = fragment.getOrigin();
                fragment.translate(wanted.x - current.x, wanted.y - current.y, wanted.z - current.z);
            }
            // Scales the fragment so its median bond length matches the canvas zoom: median 0.75
            // with zoom 1.5 scales by 2. A median at or below 0.00005 leaves the fragment
            // unscaled, which avoids a huge or infinite factor.
            if (rescale)
            {
                double median = fragment.getMedianBondLength();
                if (median > 0.00005)
                {
                    fragment.scale(canvas.getZoom() / median);
                }
            }
        }
        canvas.setPendingMolecule(fragment, true);
        // Single bonds, and single atoms drawn without brackets, may match a tool button. Anything
        // else leaves no tool pressed, except that a null fragment keeps Select pressed, and the
        // periodic window is told to release its buttons unless quiet is set.
        if (fragment != null && (fragment.isSimpleBond() || (fragment.hasOneAtom() && !fragment.getAtom(0).needsBrackets())))
        {
            selectFragment(fragment, quiet);
        }
        else
        {
            deselectAllExcept(fragment == null ? selectButton : null);
            if (!quiet && periodicFrame != null)
            {
                ((CommandHandler) periodicFrame).handleCommand("releaseAll");
            }
        }
    }

    private Vector parseAtomList(String list, boolean isAtomList)
    {
        // Null or empty input gives null, which isAllowed reads as "no list" for the filter
        // concerned.
        if (list == null || list.equals(""))
        {
            return null;
        }
        Vector returned = new Vector();
        // Commas and dashes come back as tokens so that ranges can be seen. After "a-b", every
        // index from one above a's up to b's is added: indices 6 and 8 give 6, then 7 and 8.
        StringTokenizer st = new StringTokenizer(list, ",-", true);
        String atom;
        int lastAtom = 0;
        boolean ranged = false;
        while (st.hasMoreTokens())
        {
            atom = st.nextToken();
            if (atom.equals("-"))
            {
                ranged = true;
                continue;
            }
            if (atom.equals(","))
            {
                continue;
            }
            // Name and code pairs for special entries. Atom lists use the pseudo codes that
            // isAllowed also derives; bond lists use bond styles. A name that is listed twice,
            // such as "arom", adds both codes, because the scan does not stop at the first match.
            StringTokenizer specials = new StringTokenizer(isAtomList ? "any,112,hetero,113,list,110,notlist,4206,H,200,val,201,conn,202,rings,203,srs,204,arom,205,arom,206,smarts,207,alias,208"
                                                                      : "any,0,wedge,9,wedge,49,arom,4,1or2,5,aromany,6,aromany,7,topology,65,topology,129", ",");
            int atomno = 0;
            while (specials.hasMoreTokens())
            {
                String a = specials.nextToken();
                int value = Integer.parseInt(specials.nextToken());
                if (atom.equals(a))
                {
                    atomno = value;
                    returned.addElement(new Integer(value));
                }
            }
            // Names not found in the table are taken as element symbols and looked up through
            // Atom.elementIndex.
            if (atomno == 0)
            {
                atomno = Atom.elementIndex(atom);
                if (ranged)
                {
                    for (int i = lastAtom + 1; i <= atomno; i++)
                    {
                        returned.addElement(new Integer(i));
                    }
                    ranged = false;
                }
                else
                {
                    returned.addElement(new Integer(atomno));
                }
            }
            // Keeps this entry's code as the lower end of a possible range.
            lastAtom = atomno;
        }
        return returned;
    }

    public final boolean isAllowed(Molecule fragment)
    {
        if (fragment.hasOneAtom())
        {
            Atom a = fragment.getAtom(0);
            int at = a.getType();
            String alias = a.getLabel();
            String smarts = a.getSmarts();
            // Type-0 atoms are query atoms described by attributes. They get the same codes that
            // parseAtomList uses: H 200, val 201, conn 202, rings 203, srs 204, arom 205 or 206,
            // alias 208. Any charged type-0 atom passes at once.
            if (at == 0)
            {
                if (a.getCharge() != 0)
                {
                    return true;
                }
                if (a.getAttribute("H") != null)
                {
                    at = 200;
                }
                else if (a.getAttribute("v") != null)
                {
                    at = 201;
                }
                else if (a.getAttribute("X") != null)
                {
                    at = 202;
                }
                else if (a.getAttribute("R") != null)
                {
                    at = 203;
                }
                else if (a.getAttribute("r") != null)
                {
                    at = 204;
                }
                else if (a.getIntAttribute("a") == 0)
                {
                    at = 205;
                }
                else if (a.getIntAttribute("a") == 1)
                {
                    at = 206;
                }
                else if (alias != null)
                {
                    at = 208;
                }
            }
            else if (at == 6)
            {
                // A type-6 atom that carries SMARTS is checked as code 207, the "smarts" entry.
                if (smarts != null)
                {
                    at = 207;
                }
            }
            Integer itype = new Integer(at);
            // Real elements, with codes from 1 up to LIST_ATOM, only need to pass elementFilter,
            // and a null filter allows all of them.
            if (at > 0 && at < Atom.LIST_ATOM)
            {
                if (elementFilter != null && !elementFilter.contains(itype))
                {
                    return false;
                }
            }
            else if (alias != null || smarts != null)
            {
                // Alias and SMARTS atoms need their code in atomStringFilter; with a null filter
                // they are rejected.
                if (atomStringFilter != null && atomStringFilter.contains(itype))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                // All other query codes need queryFilter, and a null queryFilter rejects them.
                if (queryFilter == null || !queryFilter.contains(itype))
                {
                    return false;
                }
            }
            return true;
        }
        // Bond styles 1 to 3 and the erase style always pass; other styles need bondFilter.
        // Fragments that are neither a single atom nor a single bond always pass.
        if (fragment.isSimpleBond())
        {
            int bt = fragment.getBond(0).getStyle();
            if (bt == Integer.MIN_VALUE || (bt >= 1 && bt <= 3))
            {
                return true;
            }
            if (bondFilter == null || !bondFilter.contains(new Integer(bt)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Buttons without a structure, such as Select, keep their state.
     */
    public synchronized void updateButtons()
    {
        for (int i = allButtons.size() - 1; i >= 0; i--)
        {
            Object b = allButtons.elementAt(i);
            if (b instanceof RotaryButton)
            {
                RotaryButton button = (RotaryButton) b;
                Molecule fragment = button.getStructure();
                if (fragment != null)
                {
                    button.setEnabled(isAllowed(fragment));
                }
            }
        }
    }

    private void buildLayout()
    {
        // Applet grid: verticalPanel in column 0 over three rows, controlPanel at (1,0) over two
        // rows, toolPanel and sidePanel sharing (2,0) because layoutPanels adds only one of them,
        // hScrollbar at (2,1), vScrollbar at (1,2), and the canvas at (2,2) taking the spare
        // space.
        GridBagConstraints gbc = new GridBagConstraints();
        GridBagLayout gbag = new PanelLayout();
        setLayout(gbag);
        toolPanel = new Panel();
        GridBagLayout toolLayout = new PanelLayout();
        toolPanel.setLayout(toolLayout);
        sidePanel = new Panel();
        GridBagLayout sideLayout = new PanelLayout();
        sidePanel.setLayout(sideLayout);
        verticalPanel = new Panel();
        GridBagLayout verticalLayout = new PanelLayout();
        verticalPanel.setLayout(verticalLayout);
        // Tool table, read through nextWord. Each entry is a label followed by eight integers:
        // gridx, gridy, gridwidth and gridheight in the tool panel, then the same four in the
        // vertical panel. C:1:0:1:1:1:0:1:1 puts the C button at cell (1,0), one cell wide and
        // high, in both panels.
        molText = ":B:0:0:1:1:0:0:1:1:C:1:0:1:1:1:0:1:1:N:2:0:1:1:0:1:1:1:O:3:0:1:1:1:1:1:1:F:4:0:1:1:0:2:1:1:-:0:1:1:1:0:5:1:1:+:1:1:1:1:1:5:1:1:P:2:1:1:1:1:2:1:1:S:3:1:1:1:0:3:1:1:Cl:4:1:1:1:1:3:1:1:del:5:0:2:2:0:8:2:2:Br:4:2:1:1:0:4:1:1:Bond:0:2:2:2:0:6:2:1:More:2:2:2:2:0:7:2:1:I:4:3:1:1:1:4:1:1";
        textPos = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbag.setConstraints(toolPanel, gbc);
        gbag.setConstraints(sidePanel, gbc);
        gbc.gridheight = 3;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbag.setConstraints(verticalPanel, gbc);
        // Runs until nextWord leaves molText null after the last entry.
        while (this.molText != null)
        {
            Molecule fragment = null;
            MoleculeRenderer renderer = null;
            Dimension size = new Dimension(22, 19);
            Font font = labelFont;
            String label = nextWord();
            String s = label;
            // Labels of one or two characters get a space on each side.
            if (label.length() <= 2)
            {
                label = " " + label + " ";
            }
            int anode = 0;
            int charge = 0;
            String alt = null;
            RotaryButton bondButton, button = null;
            // "-" and "+" become charged type-0 atoms, Bond the single-bond tool, More the
            // periodic-window toggle and del the erase tool; every other label is read as an
            // element symbol.
            if (s.equals("-"))
            {
                charge = -1;
                alt = "Decrease charge [-]";
            }
            else if (s.equals("+"))
            {
                charge = 1;
                alt = "Increase charge [+]";
            }
            else if (s.equals("Bond"))
            {
                alt = "Draw with single bonds or increase bond type [1]";
                fragment = FragmentAligner.createBondMolecule(1);
                renderer = new MoleculeRenderer(-0.1, 0.1, 0.2, 0.2);
                renderer.setAtomSpacing(1.0);
                renderer.setScale(20);
                renderer.setGapRatio(0.1);
                size = null;
                font = selectFont;
                // Bond starts pressed, is lastTool and gives the canvas its first pending
                // fragment, so drawing works before any click.
                button = bondButton = new RotaryButton("", true);
                this.lastTool = bondButton;
                bondButton.setPressed(true);
                canvas.setPendingMolecule(fragment, true);
            }
            else if (s.equals("More"))
            {
                button = this.moreButton = new RotaryButton("More", true);
                moreButton.setAltLabels("More atom and bond types, Periodic Table of Elements [Ctrl-M]", "Hide More window");
                size = null;
                if (!moreEnabled)
                {
                    moreButton.setEnabled(false);
                }
            }
            else if (label.equals("del"))
            {
                button = new RotaryButton(" Erase ", true);
                fragment = FragmentAligner.createBondMolecule(Integer.MIN_VALUE);
                alt = "Rubber [Delete]";
                size = null;
                font = selectFont;
                // Slots 0 and 2 get their own icons, and slots 1 and 3 share a third.
                Image[] images = new Image[5];
                String erC = "1000000000000000000m70WW00n402Wtv0U7SuTEW080201408800V00000000000000";
                String erD = "1000000000000000000+00440Oc0024tHGS72nT4408G0OW00110u300000000000000";
                String erT = "100000000000000000u30GG0WP208G0711S84mHG0W01W120440WF000000000000000";
                images[0] = createIcon(erC, 0xFF000000);
                images[2] = createIcon(erD, 0xFF000000);
                images[1] = images[3] = createIcon(erT, 0xFF000000);
                button.setImages(images);
            }
            else
            {
                anode = Atom.elementIndex(s);
                alt = Atom.nameOf(anode) + " atom";
            }
            // Element and charge buttons get a one-atom fragment; charge buttons use atom type 0
            // with the charge set.
            if (anode != 0 || charge != 0)
            {
                Atom a = new Atom(anode, 0, 0, 0);
                if (charge != 0)
                {
                    a.setCharge(charge);
                }
                fragment = new Molecule(null, a);
            }
            if (button == null)
            {
                button = new RotaryButton(label, true);
            }
            if (alt != null)
            {
                button.setAltLabels(alt, alt);
            }
            button.setFont(font);
            button.attachStructure(fragment, renderer);
            button.setFixedSize(size);
            // More carries no structure, so if it were in allButtons, which is filled in this
            // order, selectFragment(null) would press it ahead of the Select button.
            if (button != this.moreButton)
            {
                allButtons.addElement(button);
            }
            // The next eight numbers of the entry: four for the tool panel, then four for the
            // vertical panel.
            gbc.gridx = Integer.parseInt(nextWord());
            gbc.gridy = Integer.parseInt(nextWord());
            gbc.gridwidth = Integer.parseInt(nextWord());
            gbc.gridheight = Integer.parseInt(nextWord());
            toolLayout.setConstraints(button, gbc);
            toolComponents.addElement(button);
            gbc.gridx = Integer.parseInt(nextWord());
            gbc.gridy = Integer.parseInt(nextWord());
            gbc.gridwidth = Integer.parseInt(nextWord());
            gbc.gridheight = Integer.parseInt(nextWord());
            verticalLayout.setConstraints(button, gbc);
            verticalComponents.addElement(button);
        }
        // Select is a toggle; Undo and Redo are plain buttons. Each button takes icons i and i+1,
        // with a half-alpha copy of icon i in slot 4. The array is cleared after each setImages,
        // so the next button gets no leftover slots.
        Image[] images = new Image[5];
        RotaryButton e = selectButton = new RotaryButton(" Select ", true);
        RotaryButton res = undoButton = new RotaryButton(" Undo ");
        RotaryButton red = redoButton = new RotaryButton(" Redo ");
        allButtons.addElement(selectButton);
        selectButton.setAltLabels("Select atoms; move or rotate selection [Esc]", "Release this button to get into drawing mode");
        undoButton.setAltLabels("Undo [Ctrl-Z]", null);
        redoButton.setAltLabels("Redo [Ctrl-Y]", null);
        String[] icons = {
            "1000CpC300WWF06y0Gm33W6u2ImR4m4HmG010840WX004200mmW0y0600G000CpC3000",
            "1000mCpS000XF00y08m3ZX6u4Im34maGmG610G400W00220Omm01y0000800WpCp0000",
            "100000000000000000G00W100700+30y-1m-F0+-1m1F06m1G0600u000300C0000000",
            "100000000000000000G00W100700+-Fy--m--3+-Fm100600G0000000000000000000",
            "1000000000000000000W000600u00y70+-0y-3u-7m3EW3O06W0S00m0003000000000",
            "1000000000000000000W000600u0--7y--m--3--700E00O00W000000000000000000"
        };
        // In the tool panel these three buttons go to columns 7, 9 and 11 of row 0, each two cells
        // square; in the vertical panel they go to column 0, rows 10, 12 and 14.
        int gx = 7;
        int gy = 10;
        gbc.gridwidth = 2;
        gbc.gridheight = 2;
        for (int i = 0; i < 6; i += 2)
        {
            images[0] = createIcon(icons[i + 0], 0xFF000000);
            images[4] = createIcon(icons[i + 0], 0x7F000000);
            images[2] = createIcon(icons[i + 1], 0xFF000000);
            RotaryButton b = i == 0 ? e : i == 2 ? res : red;
            b.setFont(selectFont);
            b.setImages(images);
            for (int j = 0; j < images.length; j++)
            {
                images[j] = null;
            }
            gbc.gridx = gx;
            gbc.gridy = 0;
            toolLayout.setConstraints(b, gbc);
            toolComponents.addElement(b);
            gbc.gridx = 0;
            gbc.gridy = gy;
            verticalLayout.setConstraints(b, gbc);
            verticalComponents.addElement(b);
            gx += 2;
            gy += 2;
        }
        // Zoom label across two cells, with the out and in buttons below it; the panel sits at
        // column 13 of the tool panel and at (0,0) of the side panel.
        zoomPanel = new Panel();
        GridBagLayout zoomLayout = new GridBagLayout();
        zoomPanel.setLayout(zoomLayout);
        toolComponents.addElement(zoomPanel);
        RotaryButton zoomLabel = new RotaryButton("Zoom");
        zoomLabel.setFont(zoomFont);
        zoomLabel.setFlags(1);
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 0;
        zoomPanel.add(zoomLabel);
        zoomLayout.setConstraints(zoomLabel, gbc);
        zoomPanel.add(zoomOutButton = new RotaryButton(null));
        zoomOutButton.setAltLabels("Zoom out", null);
        Image[] zoomIcons = new Image[5];
        zoomIcons[0] = createIcon("1u0632214z5142267uE0S0u0G", 0xFF000000);
        zoomOutButton.setImages(zoomIcons);
        gbc.weightx = 0.1;
        gbc.gridwidth = 1;
        gbc.gridy = 1;
        zoomLayout.setConstraints(zoomOutButton, gbc);
        zoomPanel.add(zoomInButton = new RotaryButton(null));
        zoomInButton.setAltLabels("Zoom in", null);
        zoomIcons[0] = createIcon("1u063I2H4z5H4I267uE0S0u0G", 0xFF000000);
        zoomInButton.setImages(zoomIcons);
        gbc.gridx = 1;
        zoomLayout.setConstraints(zoomInButton, gbc);
        gbc.gridx = 13;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 2;
        toolLayout.setConstraints(zoomPanel, gbc);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        sideLayout.setConstraints(zoomPanel, gbc);

        // Help sits at tool column 15 and side column 2, anchored east.
        helpButton = new RotaryButton(" ? ");
        helpButton.setAltLabels("Help", null);
        helpButton.setFont(helpFont);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.gridx = 15;
        gbc.gridy = 0;
        toolLayout.setConstraints(helpButton, gbc);
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        sideLayout.setConstraints(helpButton, gbc);
        toolComponents.addElement(helpButton);

        // templateHolder shows one template panel plus the group button at column 1;
        // showTemplateGroup adds both. It spans 11 columns from (5,2) in the tool panel and sits
        // at (1,0) in the side panel.
        GridBagLayout gb = new PanelLayout();
        templateHolder = new Panel();
        templateHolder.setLayout(gb);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 1;
        templateGroupButton = new RotaryButton(" < ", true);
        templateGroupButton.setFont(labelFont);
        templateGroupButton.setAltLabels("Choose a template group", null);
        gb.setConstraints(templateGroupButton, gbc);

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.gridx = 5;
        c.gridy = 2;
        c.gridwidth = 11;
        c.gridheight = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;
        toolLayout.setConstraints(templateHolder, c);
        toolComponents.addElement(templateHolder);
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        sideLayout.setConstraints(templateHolder, c);

        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 1;
        c.gridx = 2;
        c.gridy = 2;
        gbag.setConstraints(canvas, c);
        add(canvas);

        c.weighty = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 1;
        gbag.setConstraints(hScrollbar = new Scrollbar(Scrollbar.HORIZONTAL), c);
        add(hScrollbar);

        c.fill = GridBagConstraints.VERTICAL;
        c.gridx = 1;
        c.gridy = 2;
        gbag.setConstraints(vScrollbar = new Scrollbar(Scrollbar.VERTICAL), c);
        add(vScrollbar);

        controlPanel = new Panel();
        GridBagLayout controlLayout = new PanelLayout();
        controlPanel.setLayout(controlLayout);

        c.fill = GridBagConstraints.BOTH;
        c.gridheight = 2;
        c.gridy = 0;
        gbag.setConstraints(controlPanel, c);
        add(controlPanel);

        // Detach, rearrange and mode buttons are stacked in rows 0 to 2 of the control panel. Only
        // the mode button is added here; layoutPanels adds the other two unless view-only mode is
        // on.
        detachButton = new RotaryButton("", true);
        detachButton.setAltLabels("Move sketchboard to new window", "Back to web page");
        detachButton.setFlags(4);
        Dimension dim = applet.size();
        // Detaching is offered only when the hosting applet is MSketch and is at least 400x300.
        detachButton.setEnabled(applet instanceof MSketch && dim.width >= 400 && dim.height >= 300);

        c.gridheight = 1;
        c.gridx = 0;
        c.weightx = 1;
        c.weighty = 1;
        controlLayout.setConstraints(detachButton, c);
        rearrangeButton = new RotaryButton("", true);
        rearrangeButton.setAltLabels("Rearrange buttons", "Rearrange buttons");
        rearrangeButton.setFlags(12);
        c.gridy = 1;
        controlLayout.setConstraints(rearrangeButton, c);
        modeButton = new RotaryButton("", true);
        modeButton.setAltLabels("Visualization mode - hide buttons", "Editing mode - show buttons");
        modeButton.setFlags(4);
        c.gridy = 2;
        controlLayout.setConstraints(modeButton, c);
        controlPanel.add(modeButton);
    }

    /**
     * index is zero-based within the current group's panel. An index beyond its buttons does
     * nothing, and so does any call made before templates exist. The button's structure is cloned
     * before its origin is set, so the canvas gets a different molecule object. The origin is the
     * pointer minus the centre: pointer (3,2) with centre (1,1) gives (2,1).
     */
    public synchronized void dropTemplate(int index, double x, double y)
    {
        if (templatePanels == null)
        {
            return;
        }
        int group = this.currentTemplate;
        Container panel = this.templatePanels[group + 1];
        if (index < panel.countComponents())
        {
            RotaryButton b = (RotaryButton) panel.getComponent(index);
            if (periodicFrame != null)
            {
                ((CommandHandler) this.periodicFrame).handleCommand("releaseAll");
            }
            deselectAllExcept(b);
            b.setPressed(true);
            lastTool = b;
            Molecule fragment = (Molecule) b.getStructure().clone();
            Point3D mc = fragment.getCenter();
            fragment.setOrigin(new Point3D(x - mc.x, y - mc.y, 0));
            canvas.setPendingMolecule(fragment, false);
        }
    }

    public synchronized boolean selectFragment(Molecule fragment, boolean quiet)
    {
        // A rejected fragment changes no state.
        if (fragment != null && !isAllowed(fragment))
        {
            return false;
        }
        // For fragments that are not a single atom, type and charge stay 0, while buttons that are
        // not single atoms get t2 = -1, so such pairs can match only through the bond test.
        int type = 0, charge = 0;
        if (fragment != null && fragment.hasOneAtom())
        {
            Atom a = fragment.getAtom(0);
            type = a.getType();
            charge = a.getCharge();
        }
        if (!quiet && periodicFrame != null)
        {
            ((CommandHandler) periodicFrame).handleCommand(fragment);
        }
        canvas.setPendingMolecule(fragment, true);
        // Presses the first matching button in allButtons order, and a null fragment presses the
        // first button that has no structure. The pending molecule is already set, even when no
        // button matches and false is returned.
        for (int i = 0; i < allButtons.size(); i++)
        {
            RotaryButton b = (RotaryButton) allButtons.elementAt(i);
            Molecule f2 = b.getStructure();
            if (f2 == null && fragment == null)
            {
                deselectAllExcept(b);
                b.setPressed(true);
                return true;
            }
            if (f2 == null || fragment == null)
            {
                continue;
            }
            int t2 = -1;
            int c2 = 0;
            if (f2.hasOneAtom())
            {
                Atom a2 = f2.getAtom(0);
                t2 = a2.getType();
                c2 = a2.getCharge();
            }
            if ((type == t2 && charge == c2) || (fragment.isSimpleBond() && f2.isSimpleBond() && fragment.getBond(0).getStyle() == f2.getBond(0).getStyle()))
            {
                deselectAllExcept(b);
                b.setPressed(true);
                lastTool = b;
                return true;
            }
        }
        deselectAllExcept(null);
        return false;
    }

    public synchronized void deselectAllExcept(RotaryButton exceptFor)
    {
        for (int i = 0; i < allButtons.size(); i++)
        {
            RotaryButton b = (RotaryButton) allButtons.elementAt(i);
            if (b != exceptFor)
            {
                b.setPressed(false);
            }
        }
        if (exceptFor != this.selectButton)
        {
            selectButton.setPressed(false);
        }
    }

    /**
     * Expects the tool, vertical and side panels, and the control panel's detach and rearrange
     * buttons, to have been removed first, as mouseUp does. In view-only mode only the control
     * panel with the mode button appears.
     */
    private void layoutPanels()
    {
        add(controlPanel);
        if (!modeButton.isPressed())
        {
            if (this.rearrangeButton.isPressed())
            {
                for (int i = 0; i < this.verticalComponents.size(); i++)
                {
                    verticalPanel.add((Component) verticalComponents.elementAt(i));
                }
                add(verticalPanel);
                sidePanel.add(zoomPanel);
                sidePanel.add(templateHolder);
                sidePanel.add(helpButton);
                add(sidePanel);
            }
            else
            {
                for (int i = 0; i < toolComponents.size(); i++)
                {
                    toolPanel.add((Component) toolComponents.elementAt(i));
                }
                add(toolPanel);
            }
            controlPanel.add(detachButton);
            controlPanel.add(rearrangeButton);
        }
    }

    /**
     * Refits the thumbnail to the applet's inset size. The scale factor follows the rescaling
     * mode: mode 0 uses the fixed bondLength, the other modes the molecule's median bond length.
     * Does nothing until switchDisplay has created the thumbnail.
     */
    synchronized void updateOverview()
    {
        if (canvas != null && thumbnail != null)
        {
            Molecule molecule = canvas.molecule;
            int mode = this.canvas.getMode();
            this.thumbRenderer.setScaleFactor(mode > 0 ? molecule.getMedianBondLength() : bondLength);
            this.thumbRenderer.updateBounds(molecule, false);
            Dimension d = RotaryButton.insetSize(applet.size());
            this.thumbRenderer.setViewSize(d);
            this.thumbRenderer.setScale(this.thumbRenderer.getFitScale(d));
            thumbnail.setSpinStep(Math.PI / 12.0);
            thumbnail.attachStructure(molecule, this.thumbRenderer);
            thumbnail.repaint();
        }
    }

    private void showTemplateGroup(int group)
    {
        // Argument 0 shows the group chooser and g+1 shows group g. After the decrement, -1 stands
        // for the chooser, and templatePanels[group + 1] picks the right panel in both cases.
        group--;
        this.beginBusy();
        if (group >= 0)
        {
            // A group that opens in its own window has its frame shown, or created on first use
            // through the TemplateFrame module with its name, panel, this applet and its group
            // button.
            if (templateData[group][3] != null)
            {
                Frame frame = (Frame) templateData[group][4];
                if (frame != null)
                {
                    showFrame(frame);
                }
                else
                {
                    CommandHandler handler = (CommandHandler) ModuleBase.createModule("TemplateFrame");
                    Vector params = new Vector();
                    params.addElement(templateData[group][0]);
                    params.addElement(this.templatePanels[group + 1]);
                    params.addElement(this);
                    params.addElement(this.templateData[group][2]);
                    handler.handleCommand(params);
                    templateData[group][4] = handler;
                }
                // groups shown in their own window keep the current group in the holder
                group = this.currentTemplate;
            }
            // Switching groups releases the previous group's button.
            if (this.currentTemplate != group)
            {
                ((RotaryButton) this.templateData[this.currentTemplate][2]).setPressed(false);
                currentTemplate = group;
            }
        }
        // The holder's content is replaced each time; beginBusy above is paired with endBusy
        // below.
        GridBagLayout gbag = (GridBagLayout) templateHolder.getLayout();
        templateHolder.removeAll();
        Panel chosen = this.templatePanels[group + 1];
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbag.setConstraints(chosen, gbc);
        templateHolder.add(chosen);
        templateHolder.add(this.templateGroupButton);

        endBusy();
        validate();
        templateHolder.validate();
    }

    public boolean isPeriodicVisible()
    {
        return periodicVisible;
    }

    public synchronized void setPeriodicVisible(boolean visible)
    {
        if (this.periodicVisible == visible)
        {
            return;
        }
        this.periodicVisible = visible;
        // The window is created on first show and is given this applet and the mode button, then
        // the current pending molecule, so its buttons match the active tool.
        if (this.periodicFrame == null && visible)
        {
            beginBusy();
            periodicFrame = (Frame) ModuleBase.createModule("PeriodicFrame");
            Vector params = new Vector();
            params.addElement(this);
            params.addElement(this.modeButton);
            CommandHandler handler = (CommandHandler) periodicFrame;
            handler.handleCommand(params);
            handler.handleCommand(this.canvas.getPendingMolecule());
            endBusy();
        }
        if (visible)
        {
            showFrame(periodicFrame);
            periodicFrame.pack();
            periodicFrame.requestFocus();
        }
        else
        {
            hideFrame(periodicFrame);
            requestFocus();
        }
        // Keeps the More button in step whether the change came from a click or from Ctrl-M.
        moreButton.setPressed(visible);
    }

    public synchronized boolean mouseUp(Event evt, int x, int y)
    {
        RotaryButton button;
        RotaryButton button2;
        Object src = evt.target;
        Molecule fragment = null;
        if (src == null)
        {
            return false;
        }
        // Releases on undo, redo or the canvas only refresh the thumbnail, and the event goes on.
        if (src == this.undoButton || src == this.redoButton || src == this.canvas)
        {
            this.updateOverview();
            return false;
        }
        if (!(src instanceof RotaryButton))
        {
            return false;
        }
        button = (RotaryButton) src;
        if (button == this.detachButton)
        {
            // The detach button's new pressed state decides both the detach and which component
            // the page shows.
            boolean see = button.isPressed();
            setDetached(see);
            switchDisplay(see);
            applet.validate();
            updateScrollRange();
            button.mouseExit(null, 0, 0);
        }
        else if (button == this.modeButton || button == this.rearrangeButton)
        {
            // Mode and rearrange tear down every panel and rebuild it through layoutPanels.
            for (int j = 0; j < toolComponents.size(); j++)
            {
                toolPanel.remove((Component) toolComponents.elementAt(j));
            }
            for (int j = 0; j < verticalComponents.size(); j++)
            {
                verticalPanel.remove((Component) verticalComponents.elementAt(j));
            }
            remove(toolPanel);
            remove(sidePanel);
            remove(verticalPanel);
            sidePanel.removeAll();
            controlPanel.remove(detachButton);
            controlPanel.remove(rearrangeButton);
            layoutPanels();
            validate();
            updateScrollRange();
            button.mouseExit(null, 0, 0);
        }
        else if (button == this.moreButton)
        {
            setPeriodicVisible(!periodicVisible);
            return true;
        }
        else if (button == zoomInButton)
        {
            // Each step multiplies or divides the magnification by the same factor; five zoom-ins
            // scale it by about 2, for example from 32 to about 64.
            magnification *= 1.148698354997035;
            canvas.setScale(magnification);
            updateScrollRange();
        }
        else if (button == zoomOutButton)
        {
            magnification /= 1.148698354997035;
            canvas.setScale(magnification);
            updateScrollRange();
        }
        else if (button == templateGroupButton)
        {
            // A pressed group button shows the group chooser; a released one returns to the
            // current group.
            showTemplateGroup(this.templateGroupButton.isPressed() ? 0 : this.currentTemplate + 1);
            button.mouseExit(null, 0, 0);
            return true;
        }
        // Group button q. Pressing it loads the group on first use with task id 65536 + q, which
        // handleCommand receives, or else shows the loaded panel. Releasing a holder group presses
        // it again and shows the current group, so its button stays down; releasing a window group
        // hides its window.
        for (int q = 0; (button2 = (RotaryButton) templateData[q][2]) != null; q++)
        {
            if (button == button2)
            {
                if (button.isPressed())
                {
                    if (templatePanels[q + 1].countComponents() == 0)
                    {
                        loadMolfile((String) templateData[q][1], 65536 + q);
                    }
                    else
                    {
                        showTemplateGroup(q + 1);
                    }
                    templateGroupButton.setPressed(false);
                    button.mouseExit(null, 0, 0);
                }
                else
                {
                    if (templateData[q][3] == null)
                    {
                        this.templateGroupButton.setPressed(false);
                        showTemplateGroup(this.currentTemplate + 1);
                        button.setPressed(true);
                        button.mouseExit(null, 0, 0);
                    }
                    else
                    {
                        Frame frame = (Frame) templateData[q][4];
                        if (frame != null)
                        {
                            hideFrame(frame);
                        }
                    }
                }
                return true;
            }
        }
        // Tool buttons and Select. The status line shows the button's active label.
        if (button == selectButton || button.getStructure() != null)
        {
            applet.showStatus(button.getActiveLabel());
            boolean pressed = button.isPressed();
            deselectAllExcept(button);
            // If Select was released, lastTool is pressed again and its structure becomes pending;
            // if Select was pressed, the pending molecule becomes null.
            if (button == selectButton)
            {
                if (!pressed)
                {
                    button = this.lastTool;
                    button.setPressed(true);
                }
                pressed = !pressed;
            }
            else
            {
                // Another tool becomes lastTool, and Select is pressed exactly when that tool
                // ended up released.
                this.lastTool = button;
                selectButton.setPressed(!pressed);
            }
            if (periodicFrame != null)
            {
                if (pressed)
                {
                    ((CommandHandler) periodicFrame).handleCommand(button.getStructure());
                }
                else
                {
                    ((CommandHandler) periodicFrame).handleCommand("releaseAll");
                }
            }
            fragment = button.getStructure();
            // The pending structure follows the final pressed state; the periodic window has
            // already been told the same.
            canvas.setPendingMolecule(pressed ? fragment : null, true);
            this.updateOverview();
            return true;
        }
        return false;
    }

    /**
     * handleMenuAction is tried first. Other menu items are matched by label prefix, so labels
     * that carry shortcut text still match. endBusy runs on both paths.
     */
    public boolean action(Event evt, Object param)
    {
        Object src = evt.target;
        int x = 0;
        beginBusy();
        if (handleMenuAction(this.canvas.molecule, src, x))
        {
            endBusy();
            return true;
        }
        else if (src instanceof MenuItem)
        {
            String label = ((MenuItem) src).getLabel();
            if (label.equals("Close"))
            {
                setDetached(false);
            }
            else if (label.startsWith("Undo"))
            {
                canvas.undo();
            }
            else if (label.startsWith("Redo"))
            {
                canvas.redo();
            }
            else if (label.startsWith("Select All"))
            {
                selectFragment(null, false);
                canvas.commitWorking();
            }
            else if (label.startsWith("Paste"))
            {
                clipboardAction(0);
            }
            else if (label.startsWith("Copy"))
            {
                clipboardAction(1);
            }
            else if (label.startsWith("Cut"))
            {
                clipboardAction(2);
            }
        }
        endBusy();
        return true;
    }

    /**
     * Icon strings: the first character is the bits per pixel, and each following base-64 digit
     * (0-9, A-Z, a-z, '+', '-') holds 6 bits. A 25-character string gives 12x12 and any other
     * length 20x20. At depth 1 each digit holds 6 pixels, so 12x12 needs 144/6 = 24 digits plus
     * the depth character, which makes 25.
     */
    private Image createIcon(String iconData, int color)
    {
        int h, w = (h = iconData.length() == 25 ? 12 : 20);
        int[] values = new int[w * h];
        int[] palette = new int[4];
        int depth = iconData.charAt(0) - '0';
        int ppl = 6 / depth;
        int bitMask = (1 << depth) - 1;
        int i = 0;
        // Palette entry 0 is fully transparent, entry 1 is the given colour, and entries 2 and 3
        // stay 0.
        palette[0] = 0x00FFFFFF;
        palette[1] = color;
        for (i = 0; i < w * h; i++)
        {
            char c = iconData.charAt(1 + i / ppl);
            int j = c == '+' ? 62 : c == '-' ? 63 : c >= 'a' ? c - 'a' + 36 : c >= 'A' ? c - 'A' + 10 : c - '0';
            // Pixel i uses digit i / ppl and takes the bits starting at depth * (i % ppl), low
            // bits first.
            values[i] = palette[j >> depth * (i % ppl) & bitMask];
        }
        return createImage(new MemoryImageSource(w, h, values, 0, w));
    }

    private synchronized void switchDisplay(boolean show)
    {
        Applet applet = this.applet;
        // An embedded editor leaves the display to its owner.
        if (this.ownerIndex >= 0)
        {
            return;
        }
        // The thumbnail replaces this panel only when the panel is the applet's sole child, and it
        // is added only to an empty applet.
        if (show)
        {
            Molecule molecule = canvas.molecule;
            Dimension d = RotaryButton.insetSize(applet.size());
            RotaryButton button;
            MoleculeRenderer renderer;
            if ((button = this.thumbnail) == null)
            {
                button = this.thumbnail = new RotaryButton(null, true);
                this.thumbnail.setFlags(2);
                button.setAltLabels("Click to see sketcher window", "Click to hide sketcher window");
                button.setBackground(getBackground());
                button.setFixedSize(d);
            }
            if ((renderer = this.thumbRenderer) == null)
            {
                double atomSpacing = atomSize;
                renderer = this.thumbRenderer = new MoleculeRenderer();
                renderer.setAtomSpacing(atomSpacing);
                renderer.setScaleFactor(canvas.getMode() > 0 ? molecule.getMedianBondLength() : bondLength);
                renderer.updateBounds(molecule, false);
                renderer.setViewSize(d);
                renderer.setScale(renderer.getFitScale(d));
                renderer.setBackground(molBackground);
            }
            renderer.setDrawMode(displayOptions);
            button.attachStructure(molecule, renderer);
            if (applet.countComponents() == 1 && applet.getComponent(0) == this)
            {
                applet.removeAll();
            }
            if (applet.countComponents() == 0)
            {
                applet.add(button);
            }
        }
        else
        {
            // The detached frame is emptied so the panel can return to the page.
            if (this.detachedFrame != null)
            {
                detachedFrame.removeAll();
            }
            if (applet.countComponents() == 1 && applet.getComponent(0) != this)
            {
                applet.removeAll();
            }
            if (applet.countComponents() == 0)
            {
                applet.add(this);
            }
        }
        // The canvas gets the focus step on both paths.
        canvas.onFocus();
    }

    public synchronized void setDetached(boolean detach)
    {
        this.detachButton.setPressed(detach);
        if (detach)
        {
            switchDisplay(true);
            openDetachedFrame();
            // An embedded sketcher has no thumbnail; switchDisplay leaves display to its owner.
            if (this.thumbnail != null)
            {
                thumbnail.setPressed(true);
            }
            applet.validate();
            updateScrollRange();
        }
        else
        {
            // The canvas's current size is kept as its preferred size for the next layout.
            canvas.setPreferredDimension(canvas.size());
            if (this.thumbnail != null)
            {
                thumbnail.setPressed(false);
            }
            // An embedded editor hands its molecule and ownerIndex back to the parent container
            // instead of returning to the page.
            if (this.ownerIndex >= 0)
            {
                updateFrameVisibility(true);
                Vector vec = new Vector();
                vec.addElement(canvas.molecule);
                vec.addElement(new Integer(this.ownerIndex));
                ((CommandHandler) this.parentContainer).handleCommand(vec);
            }
            else
            {
                // Back into the page in place of the thumbnail, as detaching put it out.
                hideFrame(detachedFrame);
                switchDisplay(false);
                applet.validate();
                updateScrollRange();
            }
        }
        canvas.onFocus();
    }

    /**
     * Applies the new draw mode to the canvas and the thumbnail as well.
     */
    public synchronized void updateMenuChecks(int newMode)
    {
        super.updateMenuChecks(newMode);
        if (this.canvas != null)
        {
            canvas.setDrawMode(newMode);
        }
        if (thumbRenderer != null)
        {
            thumbRenderer.setDrawMode(newMode);
            thumbnail.repaint();
        }
    }

    public synchronized Object handleCommand(Object command)
    {
        super.handleCommand(command);
        // command is expected to be a MoleculeLoader whose load has finished.
        MoleculeLoader loader = (MoleculeLoader) command;
        Molecule[] molecules = loader.getMolecules();
        long taskId = loader.getTaskId();
        // task ids 65536..65791 carry the template group index in the low byte
        if (taskId >= 65536L && taskId < 65792L)
        {
            int slot = (int) (taskId & 0xff);
            GridBagLayout gbc = new GridBagLayout();
            // After close, template results only end the busy state.
            if (closing)
            {
                endBusy();
                return null;
            }
            Container p = this.templatePanels[slot + 1];
            if (p == null)
            {
                p = this.templatePanels[slot + 1] = new Panel();
            }
            // Old template buttons leave allButtons before the panel is cleared, so selection
            // matching and updateButtons never see stale buttons.
            for (int k = p.countComponents() - 1; k >= 0; k--)
            {
                allButtons.removeElement(p.getComponent(k));
            }
            p.removeAll();
            p.setLayout(gbc);
            GridBagConstraints gb = new GridBagConstraints();
            gb.gridx = 0;
            gb.gridy = 0;
            gb.fill = GridBagConstraints.BOTH;
            gb.weighty = 1;
            gb.weightx = 1;
            boolean canFlip = false;
            if (molecules != null)
            {
                for (int j = 0; j < molecules.length; j++)
                {
                    // Each template is moved so its centre sits at the origin, and it is drawn by
                    // a small renderer of its own.
                    Molecule fragment = molecules[j];
                    fragment.getOrigin();
                    Point3D ctr = fragment.getCenter();
                    fragment.translate(-ctr.x, -ctr.y, -ctr.z);
                    fragment.setOrigin(new Point3D(0, 0, 0));
                    fragment.getProperty("title");
                    MoleculeRenderer render = new MoleculeRenderer();
                    render.setAtomSpacing(0.8);
                    render.setGapRatio(0.2);
                    render.updateBounds(fragment, true);
                    render.setDrawMode(4);
                    render.setScale(10);
                    RotaryButton butt = new RotaryButton(fragment.getProperty("title"), true);
                    butt.setFont(tinyFont);
                    String sn = fragment.getProperty("name");
                    butt.setSpinDelay(500);
                    butt.attachStructure(fragment, render);
                    butt.setAltLabels(sn, sn);
                    gbc.setConstraints(butt, gb);
                    p.add(butt);
                    allButtons.addElement(butt);
                    gb.gridx++;
                    // An "endrow" property starts a new row and marks the group to open in its own
                    // window.
                    if (fragment.getProperty("endrow") != null)
                    {
                        gb.gridx = 0;
                        gb.gridy++;
                        canFlip = true;
                    }
                }
                // Only single-row groups get hotkey hints, on their first nine buttons, matching
                // Ctrl-1 to Ctrl-9.
                if (!canFlip)
                {
                    for (int j = 0; j < molecules.length && j < 9; j++)
                    {
                        RotaryButton butt = (RotaryButton) p.getComponent(j);
                        String hotkey = " [Ctrl-" + (j + 1) + "]";
                        String t = butt.getActiveLabel() + hotkey;
                        butt.setAltLabels(t, t);
                    }
                }
            }
            if (canFlip)
            {
                this.templateData[slot][3] = new Boolean(true);
            }
            // Shows the group just loaded.
            showTemplateGroup(slot + 1);
        }
        else if (molecules != null)
        {
            // Each molecule is applied with taskId + j, so for task 0 only the first reaches the
            // main-molecule branch of applyMolecule.
            for (int j = 0; j < molecules.length; j++)
            {
                applyMolecule(molecules[j], taskId + j);
            }
        }
        else
        {
            applyMolecule(null, taskId);
        }
        endBusy();
        return null;
    }

    public void applyMolecule(Molecule molecule, long taskId)
    {
        // Does nothing before the panel has components or after close.
        if (countComponents() == 0 || closing)
        {
            return;
        }
        if (taskId == 0)
        {
            validate();
            // Loading a new main molecule clears this flag, so the next updateScrollRange re-centres
            // the scrollbars instead of keeping the old position.
            scrollInitialized = false;
            canvas.setMolecule(molecule);
            synchronized (this)
            {
                // Restores lastTool's structure as the pending molecule unless Select is pressed.
                canvas.setPendingMolecule(lastTool == null || selectButton.isPressed() ? null : lastTool.getStructure(), true);
            }
            updateOverview();
        }
        else if (taskId == 131072L)
        {
            applyFragment(molecule, false, false, false);
        }
        else if (taskId == 131073L)
        {
            applyFragment(molecule, true, true, false);
        }
    }

    /**
     * A new frame's undo, redo, cut and copy items start from the canvas state; enableUndo,
     * enableRedo and enableEditActions keep them in step afterwards. Adding this panel to the
     * frame takes it out of its previous AWT parent.
     */
    public void openDetachedFrame()
    {
        if (detachedFrame == null)
        {
            detachedFrame = new MarvinSketchFrame(this);
            detachedFrame.undoItem.enable(canvas.canUndo());
            detachedFrame.redoItem.enable(canvas.canRedo());
            boolean e = !canvas.getWorkingMolecule().isEmpty();
            detachedFrame.cutItem.enable(e);
            detachedFrame.copyItem.enable(e);
        }
        detachedFrame.add(this);
        detachedFrame.pack();
        refreshCursor();
        showFrame(detachedFrame);
        requestFocus();
    }

    public int getWindowMode()
    {
        return ownerIndex;
    }

    /**
     * cmd 0 is paste, 1 copy and 2 cut. The text goes through MolAppletBase's getApplicationName
     * and setApplicationName. Pasting into an empty canvas replaces the main molecule; otherwise
     * the text loads as task 131073 and is inserted as a centred, rescaled fragment.
     */
    public void clipboardAction(int cmd)
    {
        if (cmd == 0)
        {
            String s = MolAppletBase.getApplicationName();
            if (s != null)
            {
                if (canvas.molecule.isEmpty())
                {
                    setMolecule(s);
                }
                else
                {
                    loadMolfile(s, 131073L);
                }
            }
        }
        else
        {
            // Copy and cut export the working molecule as a molfile, without its bonds to atoms
            // outside it. Cut then applies the working state to remove it.
            canvas.getWorkingMolecule().removeDanglingBonds();
            MolAppletBase.setApplicationName(canvas.getWorkingMolecule().exportAs("mol"));
            if (cmd == 2)
            {
                canvas.applyWorking();
            }
            canvas.resetState();
            updateOverview();
        }
    }

    /**
     * Sets closing before disposing the frames, so late loader results are ignored.
     */
    public void close()
    {
        closing = true;
        disposeAllFrames();
    }

    /**
     * Applies the busy cursor to the applet and, when it exists, to the detached frame.
     */
    protected void refreshCursor()
    {
        super.setBusyCursor(applet);
        MarvinSketchFrame c = this.detachedFrame;
        if (c != null)
        {
            super.setBusyCursor(c);
        }
    }
}
