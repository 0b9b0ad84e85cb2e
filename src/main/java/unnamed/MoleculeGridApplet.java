package unnamed;

import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Vector;

/**
 * MoleculeGridApplet displays one or more molecules, labels, buttons and
 * checkboxes in a grid of cells. The cells are configured by the applet
 * parameters rows, cols, border, selectable, editable, mol, cellX, layoutX
 * and paramX.
 */
public final class MoleculeGridApplet extends MolAppletBase
{
    private static final String     badParamPrefix = "Bad applet parameter \"";

    private Molecule[]              molecules;
    private Panel[]                 cellPanels;
    private Dimension[]             cellSizes;
    private double[]                cellScales;
    private Frame[]                 cellFrames;
    /**
     * Index i holds the canvas of molecule i, in the order the cells were laid out.
     */
    private Vector                  moleculeCanvases = new Vector();

    private Font[]                  labelFonts;
    private Font[]                  buttonFonts;
    private String[]                buttonLabels;
    private Vector                  labels = new Vector();
    private Vector                  checkboxes = new Vector();

    private Font[]                  checkFonts;
    private String[]                checkLabels;
    private String[]                cellActions;
    private int[]                   checkGroups; // for each checkbox at index k
                                        // it contains:
                                        // -1 if this is not in a checkbox group,
                                        //  otherwise it is the group index
    private Vector                  checkboxGroups = new Vector();
    private Vector                  buttons = new Vector();
    private String[]                buttonUrls;
    private String[]                buttonCodes;
    private String[]                buttonTargets;
    private int                     rows = 1;
    private int                     cols = 1;
    private ModuleBase              threedimBridge;
    private Vector                  animateItems = new Vector();
    private ModuleBase              scriptBridge;
    boolean                         selectable = true;
    private int                     editable;
    private ModuleBase              sketchBridge;

    /**
     * -1 means no cell is selected.
     */
    private int                     selectedCell = -1;

    /**
     * Returns the copyright string of the applet.
     *
     * @return      copyright string.
     */
    public String getCopyright () {
        String s = "MarvinView "+ "2.2";
        s += "\nCopyright (C) 1998-2000 Jane Example <jane@" +
            "mail.example>. All Rights Reserved.\n";
        return s;
    }

    /**
     * Returns the name of the applet.
     *
     * @return      name of the applet.
     */
    public String getAppletName () { return "MarvinView"; }

    /**
     * Reads the parameters of the applet.
     *
     * @exception   java.lang.IllegalArgumentException  Illegal number format.
     */
    protected void readParameters ()
        throws Throwable
    {
        // These defaults are in place before super.readParameters() runs.
        super.magnification = 24.0;
        super.bondLength = -1;
        super.readParameters();

        documentUrl = new java.net.URL (applet.getCodeBase(),
                                        "beldetia/marvin/help/view.html");

        String n;
        if ((n = applet.getParameter("rows")) != null)
            rows = Integer.parseInt (n);
        if ((n = applet.getParameter("cols")) != null)
            cols = Integer.parseInt (n);

        int border = 0;
        if ((n = applet.getParameter("border")) != null)
            border = Integer.parseInt (n);
        if ((n = applet.getParameter("selectable")) != null)
            selectable = Boolean.valueOf (n).booleanValue();
        if ((n = applet.getParameter("editable")) != null)
            editable = Integer.parseInt (n);

        // Get cell layouts
        Vector cell_v = new Vector();
        String cell = applet.getParameter ("cell0");
        // Without cell0, the single cell takes the mol parameter after a leading "|", or just "|".
        if (cell == null) {
            cell = applet.getParameter ("mol");
            if (cell != null)
                cell = "|" + cell;
            else
                cell = "|";
        }
        // Cell parameters are read as cell1, cell2, and so on until the first missing one; a gap
        // ends the list. There is always at least one cell.
        for (int i = 1; cell != null; i++) {
            cell_v.addElement (cell);
            String nm = "cell" + String.valueOf (i);
            cell = applet.getParameter (nm);
        }
        String[] cellcomps = new String [cell_v.size()];
        int[][] celldata = new int [cellcomps.length][];
        // cnums[cell] holds counts of molecules, labels, buttons and checkboxes for that cell.
        int[][] cnums = new int [cellcomps.length][4];
        String[] layouts = new String [cellcomps.length];

        String[] nameandlayout = new String[2];
        nameandlayout[0] = "layout0";
        nameandlayout[1] = applet.getParameter (nameandlayout[0]);
        if (nameandlayout[1] == null)
            nameandlayout[1] = ":1:1:M:0:0:1:1:c:b";
        int totalComps = 0;
        int totalLabels = 0;
        int totalButtons = 0;
        int totalChecks = 0;
        if (cellcomps.length > 0) {
            layouts [0] = nameandlayout[1];
            parseLayout (0, nameandlayout, cellcomps, celldata, cnums);
            totalComps = cnums [0][0];
            totalLabels = cnums [0][1];
            totalButtons = cnums [0][2];
            totalChecks = cnums [0][3];
        }
        for (int i = 1; i < cellcomps.length; i++) {
            int[] cn = cnums [i];
            nameandlayout[0] = "layout" + String.valueOf (i);
            nameandlayout[1] = applet.getParameter (nameandlayout[0]);
            // A missing layoutX reuses cell X-1's layout; celldata then shares the same array with
            // that cell.
            if (nameandlayout[1] != null) {
                parseLayout (i, nameandlayout, cellcomps, celldata, cnums);
            } else {
                layouts [i] = layouts [i - 1];
                cellcomps [i] = cellcomps [i - 1];
                celldata [i] = celldata [i - 1];
                System.arraycopy (cnums [i - 1], 0, cn, 0, 4);
            }
            totalComps += cn[0];
            totalLabels += cn[1];
            totalButtons += cn[2];
            totalChecks += cn[3];
        }
        molecules = new Molecule [totalComps];
        cellPanels = new Panel [totalComps];
        cellScales = new double [totalComps];
        cellFrames = new Frame [totalComps];
        labelFonts = new Font [totalLabels];
        buttonFonts = new Font [totalButtons];
        buttonUrls = new String [totalButtons];
        buttonLabels = new String [totalButtons];
        buttonCodes = new String [totalButtons];
        buttonTargets = new String [totalButtons];
        checkFonts = new Font [totalChecks];
        checkLabels = new String [totalChecks];
        checkGroups = new int [totalChecks];
        // Two actions per checkbox: index 2k runs when it becomes released, 2k+1 when it becomes
        // pressed.
        cellActions = new String [totalChecks << 1];

        // Get cell parameter values corresponding to cell layouts.
        String[] nameandval = new String[2];
        nameandval[0] = "param0";
        nameandval[1] = applet.getParameter (nameandval[0]);
        if (nameandval[1] == null) {
            // Default cell size is the applet size split evenly, so rows and cols must be nonzero.
            // A 400x300 applet with 2 cols and 3 rows gives ":M:200:100".
            Dimension dim = applet.size();
            dim.width /= cols;
            dim.height /= rows;
            nameandval[1] = ":M:" + String.valueOf(dim.width) + ":" +
                String.valueOf(dim.height);
        }
        cellSizes = new Dimension [totalComps];
        int labelno = 0;
        int compno = 0;
        int butno = 0;
        int checkno = 0;
        int groupno = 0;
        if (cellcomps.length > 0)
            parseParams (nameandval, cellcomps [0], cellSizes, 0, 0, 0, 0);
        int gn = checkboxGroups.size();
        for (int i = 1; i < cellcomps.length; i++) {
            int prevbutno = butno;
            int previ = i - 1;
            int prevcheckno = checkno;
            // Start indices of cell i are the previous start plus cell i-1's counts.
            int[] cn = cnums [previ];
            compno += cn[0];
            labelno += cn[1];
            butno += cn[2];
            checkno += cn[3];
            nameandval[0] = "param" + String.valueOf (i);
            nameandval[1] = applet.getParameter (nameandval[0]);
            // A missing paramX reuses cell i-1's values; each copied block has the length of cell
            // i-1's counts and lands right after that cell's block. Copied Dimension objects are
            // shared, not cloned.
            if (nameandval[1] == null) {
                System.arraycopy (cellSizes, compno - cn[0],
                                  cellSizes, compno,
                                  cn[0]);
                System.arraycopy (labelFonts, labelno - cn[1],
                                  labelFonts, labelno,
                                  cn[1]);
                System.arraycopy (buttonFonts, prevbutno,
                                  buttonFonts, butno,
                                  cn[2]);
                System.arraycopy (buttonLabels, prevbutno,
                                  buttonLabels, butno,
                                  cn[2]);
                System.arraycopy (buttonTargets, prevbutno,
                                  buttonTargets, butno,
                                  cn[2]);
                System.arraycopy (checkFonts, prevcheckno,
                                  checkFonts, checkno,
                                  cn[3]);
                System.arraycopy (checkLabels, prevcheckno,
                                  checkLabels, checkno,
                                  cn[3]);
                System.arraycopy (checkGroups, prevcheckno,
                                  checkGroups, checkno,
                                  cn[3]);
                // Each copied checkbox keeps its group membership but in the copied group. groupno
                // is the first group index created by cell i-1 and gn the current group count.
                // With groupno=2 and gn=4, a box in group 3 moves to 3+4-2=5, the copy of group 3
                // appended below; a -1 stays -1.
                for (int j = prevcheckno; j < checkno; j++)
                    checkGroups [j + cn[3]] = checkGroups[j] != -1 ?
			checkGroups[j] + gn - groupno : -1;
                // Duplicates every group that cell i-1 created, shifting each member index by that
                // cell's checkbox count so it points at the copied checkbox.
                for (int j = groupno; j < gn; j++) {
                    Vector v = (Vector) checkboxGroups.elementAt (j);
                    Vector nv = new Vector();
                    for (int k = 0; k < v.size(); k++) {
                        int c = ((Integer) v.elementAt (k)).intValue();
			nv.addElement (new Integer (c + cn[3]));
                    }
                    checkboxGroups.addElement (nv);
                }
                // groupno now equals the old gn, the first group index of the copies, so the next
                // copying cell offsets from this cell's groups.
                groupno += checkboxGroups.size() - gn;
            }
            else {
                // Records where this cell's groups start before parseParams appends them.
                groupno = checkboxGroups.size();
                parseParams (nameandval, cellcomps[i], cellSizes,
                             compno, labelno, butno, checkno);
            }
            gn = checkboxGroups.size();
        }

        if (debugLevel != 0) {
            System.out.print ("number of cells: ");
            System.out.println (cellcomps.length);
        }

        // make applet window to display all cell
        buildLayout (cell_v, cellcomps, celldata, cellSizes, border);
        updateMenuChecks (displayOptions);
    }

    public void updateFrameVisibility (boolean b)
    {
	super.updateFrameVisibility (b);
        if (sketchBridge != null)
            sketchBridge.execute (new Boolean (b));
        if (b)
            scriptBridge = null;
    }

    /**
     * Parses the layout and docking information strings of a specified cell.
     * Layout and docking information is extracted in the form of the string
     * parameter in the <i>layoutX</i> (where <i>X</i> means the cell number)
     * applet parameter.<br>
     * Meaning of cell keywords:
     * <table>
     * <tr><td>M <td> Molecule(s).
     * <tr><td>L <td> Label.
     * <tr><td>B <td> Button.
     * <tr><td>C <td> Checkbox.
     * </table><p>
     * Meaning of cell position and other constraint keywords:
     * <table>
     * <tr><td>&lt;y position&gt;
     *   <td> Vertical position of a Component: 0, 1, 2, ...
     * <tr><td>&lt;x position&gt;
     *   <td> Horizontal position of a Component: 0, 1, 2, ...
     * <tr><td>&lt;height&gt;
     *   <td> Height of a Component: 1, 2, 3, ...
     * <tr><td>&lt;width&gt;
     *   <td> Width of a Component: 1, 2, 3, ...
     * <tr><td>&lt;alignment&gt;
     *   <td> The place where the component is to be displayed if it does not
     *   </tr><tr><td>
     *      occupy the whole logical cell.
     *      <table>
     *      <tr><td nowrap>c <td> Center.
     *      <tr><td nowrap>n <td> North.
     *      <tr><td nowrap>ne <td> North-east.
     *      <tr><td nowrap>e <td> East.
     *      <tr><td nowrap>s <td> South.
     *      <tr><td nowrap>se <td> South-east.
     *      <tr><td nowrap>sw <td> South-west.
     *      <tr><td nowrap>w <td> West.
     *      <tr><td nowrap>nw <td> North-west.
     *      </table>
     * <tr><td>&lt;orientation&gt;
     *   <td> The way to resize the component if the component's display area is
     *   wider or taller than the component's requested height and width.
     *      <table>
     *      <tr><td nowrap>b <td> Both.
     *      <tr><td nowrap>n <td> None.
     *      <tr><td nowrap>h <td> Horizontal.
     *      <tr><td nowrap>v <td> Vertical.
     *      </table>
     * <tr><td>&lt;yweight&gt; <td> Relative vertical growth: <br>
     *   If the layout manager has cells above or below the component,
     *   </tr><tr><td>
     *   &lt;yweight&gt; indicates how to distribute the extra vertical space.
     *   </tr><tr><td>
     *   Use 0 to keep the component a constant size.
     * <tr><td>&lt;xweight&gt; <td> Relative horizontal growth: <br>
     *   If the layout manager has cells to the left or right of the component,
     *   </tr><tr><td>
     *   &lt;xweight&gt; indicates how to distribute the extra horizontal space.
     *   </tr><tr><td>
     *   Use 0 to keep the component a constant size.
     * </table><br>
     * Builds a bidimensional array of layout components, which consists of the
     * specified molecule(s), labels, buttons, and checkboxes put into a grid,
     * each component having a geometrical constraint, where the meaning of
     * their values is the following:<br>
     * <ul>
     * <li> yposition: vertical position of the component
     * <li> xposition: horizontal position of the component
     * <li> height: number of cells in a column for the component's display area
     * <li> width:  number of cells in a row for the component's display area
     * <li> alignment: place of component in display area
     *      (n, ne, e, se, s, sw, w, nw, c)
     * <li> orientation: how to resize the component if
     *      the display are is bigger than the component's
     *      (n            no  change to the unit cell
     *       h horizontal resize unit cell to fill it's display area
     *       v vertical   resize unit cell to fill it's display area
     *       b both horizontal and vertical resize the unit cell
     *         to fill it's display area )
     * <li> yweight: relative vertical growth:
     *      If the layout manager has cells above or below
     *      of the component, yweight indicates how to
     *      distribute the extra vertical space.
     * <li> xweight: relative horizontal growth:
     *      If the layout manager has cells to the left or right
     *      of the component, xweight indicates how to
     *      distribute the extra horizontal space.
     * </ul>
     *
     * @param   cell    Cell number.
     * @param   param   Cell parameters, including the cell layout specification
     *   in the format 'layout&lt;cell number&gt;:
     *   :&lt;row placement num&gt;:&lt;col placement num&gt;:
     *    M|L|B|C<br>
     *   :&lt;y position&gt;:&lt;x position&gt;:&lt;height&gt;:&lt;width&gt;:
     *    &lt;alignment&gt;:&lt;orientation&gt;:&lt;yweight&gt;:&lt;xweight&gt;'
     * @param   codes   Compressed cell layout.
     * @param   cellValues  Cell layout.
     * @param   counts      Number of certain types of components in a cell
     *   (molecules, labels, buttons, and checkboxes).
     * @exception   java.lang.IllegalArgumentException  Illegal parameter.
     */
    protected void parseLayout (int cell, String[] param,
                                String[] codes, int[][] cellValues, int[][] counts)
        throws IllegalArgumentException
    {
        int[] t = new int [256];
        t ['M'] = 1;
        t ['L'] = 2;
        t ['B'] = 3;
        t ['C'] = 4;
        StringBuffer code = new StringBuffer();
        Vector    layout = new Vector();
        this.molText = param [1];
        this.textPos = 0;
        String err   = badParamPrefix + param [0] + "\": \"";
        int   i = 0;
        String  comp;

        try {
            layout.addElement (new Integer (nextTrimmedWord()));
            layout.addElement (new Integer (nextTrimmedWord()));
            while (this.molText != null) {
                comp  = nextTrimmedWord();
                // Only the uppercase letters M, L, B, C map to nonzero types. Lowercase anchor and
                // fill words such as "c" or "b" never clash with a component type.
                int j = t[comp.charAt(0)];
                if (j == 0) {
                    throw new IllegalArgumentException(err + comp +
                                     "\": not one of the known component types" +
                                     " 0, M, L, B, C.");
                }
                // Maps type 1..4 to counts index 0..3: molecules, labels, buttons, checkboxes.
                -- j;
                counts [cell][j]++;
                if (debugLevel != 0) {
                    System.out.print ("constraints for component type ");
                    System.out.println (comp);
                }
                code.append (comp.charAt(0));
                layout.addElement (new Integer (nextTrimmedWord()));
                layout.addElement (new Integer (nextTrimmedWord()));
                // Height and width default to 1, anchor to CENTER, fill to 0 (NONE), and both
                // weights to 0.
                comp = nextWordOrNull ("1");
                Integer ii = new Integer (1);
                // An optional field is treated as omitted when the next word starts with a
                // component letter. That word is pushed back so the next component reads it.
                if (comp == null || t[comp.charAt(0)] != 0)
                    unreadWord();
                else
                    ii = new Integer (comp);
                layout.addElement (ii);
                comp = nextWordOrNull ("1");
                ii   = new Integer (1);
                if (comp == null || t[comp.charAt(0)] != 0)
                    unreadWord();
                else
                    ii = new Integer (comp);
                layout.addElement (ii);
                comp = nextWordOrNull ("c");
                i = GridBagConstraints.CENTER;
                if (comp != null && t[comp.charAt(0)] == 0) {
                    if (comp.equals   ("n"))  i = GridBagConstraints.NORTH;
                    else if (comp.equals ("ne")) i = GridBagConstraints.NORTHEAST;
                    else if (comp.equals ("e"))  i = GridBagConstraints.EAST;
                    else if (comp.equals ("se")) i = GridBagConstraints.SOUTHEAST;
                    else if (comp.equals ("s"))  i = GridBagConstraints.SOUTH;
                    else if (comp.equals ("sw")) i = GridBagConstraints.SOUTHWEST;
                    else if (comp.equals ("w"))  i = GridBagConstraints.WEST;
                    else if (comp.equals ("nw")) i = GridBagConstraints.NORTHWEST;
                    else if (comp.equals ("c"))  i = GridBagConstraints.CENTER;
                    else
                        throw new IllegalArgumentException(err + comp +
                         "\": not one of the known anchor types " +
                         "c, n, ne, e, se, s, sw, w, nw.");


                }
                else
                    unreadWord();
                layout.addElement (new Integer (i));
                comp = nextWordOrNull ("n");
                i = 0;
                if (comp != null && t[comp.charAt(0)] == 0) {
                    if (comp.equals ("h"))      i = GridBagConstraints.HORIZONTAL;
                    else if (comp.equals ("v")) i = GridBagConstraints.VERTICAL;
                    else if (comp.equals ("b")) i = GridBagConstraints.BOTH;
                    else if (comp.equals ("n")) i = GridBagConstraints.NONE;
                    else
                        throw new IllegalArgumentException(err + comp +
                                   "\": not one of the known fill types " +
                                   "n, h, v, b.");


                }
                else
                    unreadWord();
                layout.addElement (new Integer (i));
                for (int k = 0; k < 2; k++) {
                    ii = new Integer (0);
                    comp = nextWordOrNull ("0");
                    if (comp == null || t[comp.charAt(0)] != 0)
                        unreadWord();
                    else
                        ii = new Integer (comp);
                    layout.addElement (ii);
                }
            }
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException (err +
                                                e.getMessage() + "\": not an integer.");
        }

        // Values are the cell's row span and column span, then 8 per component: y, x, height,
        // width, anchor, fill, yweight, xweight. The default ":1:1:M:0:0:1:1:c:b" gives
        // 1,1,0,0,1,1,CENTER,BOTH,0,0 with code "M".
        int[] v = cellValues[cell] = new int [layout.size()];
        for (int k = 0; k < v.length; ++k)
            v[k] = ((Integer) layout.elementAt (k)).intValue();
        codes[cell] = code.toString();
    }

    /**
     * Parses the font and initial value information strings of a certain cell.
     * Layout and docking information is extracted in the form of the string
     * parameter in the <i>paramX</i> (where <i>X</i> means the cell number)
     * applet parameter.<p>
     *
     * @param   param       Cell parameters.
     * @param   cellSpec    Cell component types: 'MLBC'
     * @param   sizes       Sizes of cell components:
     *                      widths and heights of molecules
     * @param   sizeStartIdx    Start index of cell size array values.
     * @param   labelStartIdx   Start index of label addresses.
     * @param   buttonStartIdx  Start index of button addresses.
     * @param   checkStartIdx   Start index of checkbox addresses.
     * @exception   java.lang.IllegalArgumentException  Illegal parameter.
     */
    protected void parseParams (String[] param, String cellSpec,
                                Dimension[] sizes,
                                int   sizeStartIdx,
                                int   labelStartIdx,
                                int   buttonStartIdx,
                                int   checkStartIdx)
        throws IllegalArgumentException
    {
        this.molText = param[1];
        this.textPos = 0;
        int gn = checkboxGroups.size();
        String err  = badParamPrefix + param [0] + "\": \"";
        char   comp;
        String word;

        try {
            for (int i = 0; this.molText != null; ++ i) {
                comp  = cellSpec.charAt (i);
                word  = nextTrimmedWord();
                char c = word.charAt (0);
                if (comp == c) {
                    if (debugLevel != 0) {
                        System.out.print ("default parameters for component "
                                          + "type ");
                        System.out.println (word);
                    }
                    if (c == 'M') {
                        int w = Integer.parseInt (nextWordOr("1"));
                        int h = Integer.parseInt (nextWordOr("1"));
                        sizes [sizeStartIdx++] = new Dimension (w, h);
                    }
                    else { // label, button or checkbox
                        // Font spec is "<size>[b][i]" in either order: "12bi" gives bold italic
                        // 12, "10" gives plain 10. The size ends at the first style letter.
                        String fontSpec = nextTrimmedWord();
                        int bi = fontSpec.indexOf ('b');
                        int ii = fontSpec.indexOf ('i');
                        int in = -1, style = 0;
                        if (bi != -1) {
                            style = Font.BOLD;
                            in = bi;
                        }
                        if (ii != -1) {
                            style |= Font.ITALIC;
                            if (in == -1 || ii < bi)
                                in = ii;
                        }
                        if (in == -1)
                            in = fontSpec.length();
                        int fontSize = Integer.parseInt (fontSpec.substring(0, in));
                        Font f = new Font("Helvetica", style, fontSize);
                        if (c == 'L')
                            labelFonts [labelStartIdx++] = f;
                        else if (c == 'B') {
                            buttonFonts [buttonStartIdx] = f;
                            buttonLabels [buttonStartIdx] = nextTrimmedWord();
                            buttonTargets [buttonStartIdx++] = nextTrimmedWord();
                        }
                        else if (c == 'C') {
                            checkFonts [checkStartIdx] = f;
                            checkLabels [checkStartIdx] = nextTrimmedWord();
                            int wn = word.length();
                            int n = -1;
                            if (wn > 1 && word.charAt(1) == 'g') {
                                int gi = checkboxGroups.size();
                                // "Cg" alone always starts a new group. "Cg<n>" is relative to the
                                // groups that existed when this cell's parsing began (gn). With
                                // gn=2 and three groups, "Cg0" joins group 2, and "Cg1" gives n=3,
                                // which equals the count and opens a new group.
                                n = wn > 2 ? gn + Integer.parseInt (word.substring(2)) : gi;
                                if (n > gi)
                                    throw new IllegalArgumentException(err + n + "\": " +
                                        "checkbox group number bigger than the total " +
                                         "number of checkboxes so far, " + gi);
                                Vector v;
                                if (n == gi)
                                    checkboxGroups.addElement (v = new Vector());
                                else
                                    v = (Vector) checkboxGroups.elementAt (n);
                                // Groups store absolute checkbox indices, matching the order of
                                // the checkboxes Vector used by mouseUp.
                                v.addElement (new Integer (checkStartIdx));
                            }
                            // -1 marks a checkbox outside any group.
                            checkGroups [checkStartIdx++] = n;
                        }
                    }
                }
                else
                    throw new IllegalArgumentException(err + word +
                       "\": bad component type; " + comp +
                                                       " is required here.");

            }
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException (err +
                                                e.getMessage() + "\": not an integer.");
        }
    }

    /**
     * Builds the final layout from cell spec, sizes, and layout parameters.
     * Sets the applet layout manager to use a grid bag layout manager
     * used for layout of the window's various molecular components and other
     * windowing components (labels, buttons, checkboxes).<br>
     * Put each window component with its layout constraints into a cell
     * according to the defined alignment and display area weigth factor.<br>
     *
     * @param   cells   A vector containing the cells.
     * @param   cellSpec    Cell component types: 'MLBC'
     * @param   cellValues  Cell layout.
     * @param   sizes       Sizes of cell components:
     *                      widths and heights of molecules
     * @param   border      Space between cells.
     */
    protected void buildLayout (Vector cells, String[] cellSpec, int[][] cellValues,
                                Dimension[] sizes, int border)
    {
        String cspec;
        int n = 0, k = 0, li = 0, bi = 0, ci = 0;
        MoleculeCanvas mc = null;
        RotaryButton label = null;
        RotaryButton button = null;
        RotaryButton check = null;
        Enumeration e = cells.elements();

        // Vertical arrangement of layout components.
        GridBagLayout al = new GridBagLayout();
        this.setLayout (al);
        GridBagConstraints ac = new GridBagConstraints();
        ac.fill = GridBagConstraints.BOTH;
        ac.gridx = 0;
        ac.gridy = 0;
        ac.weightx = 1.0;
        ac.weighty = 1.0;

        // Horizontal arrangement of layout components.
        GridBagLayout cl = new PanelLayout();
        GridBagConstraints c = new GridBagConstraints();
        Panel p = new Panel();
        p.setLayout (cl);
        int row = 0, col = 0, prevrow = 0, prevcol = 0;

        // Determine the color of the borders between cells.
        Color color = getBackground();
        // A background whose channels sum below 384, an average under 128, counts as dark and gets
        // a brighter border. Gray 100,100,100 sums to 300 and is brightened.
        color = color.getRed() + color.getBlue() + color.getGreen() < 384 ?
            color.brighter() : color.darker();

        // Cells beyond rows times cols are not laid out.
        while (e.hasMoreElements() && row < rows) {
            this.molText = (String) e.nextElement();
            this.textPos = 0;
            if (debugLevel != 0) {
                System.out.print ("row=");
                System.out.print (row);
                System.out.print (" col=");
                System.out.println (col);
            }
            int[] layout = cellValues[n];
            int l = 2;
            cspec = cellSpec[n];
            for (int i = 0; i < cspec.length(); ++ i) {
                Component cp = null;

                // Positions inside a cell are offset by where the cell starts in the row panel's
                // grid.
                c.gridy = prevrow + layout [l++];
                c.gridx = prevcol + layout [l++];
                c.gridheight = layout [l++];
                c.gridwidth  = layout [l++];
                c.anchor     = layout [l++];
                c.fill       = layout [l++];
                c.weighty    = layout [l++];
                c.weightx     = layout [l++];

                switch (cspec.charAt(i)) {
                    case 'M': // molecule
                        // k counts molecules across all cells, so canvas k, molecules[k],
                        // cellSizes[k] and cellPanels[k] refer to the same molecule.
                        mc  = new MoleculeCanvas (this, k);
                        mc.setCanvasSize (sizes[k]);
                        cp = (Component) mc;
                        this.moleculeCanvases.addElement (mc);
                        loadMolfile (nextWord(), k);
                        // Records the panel so the canvas can later be removed and re-added when
                        // it floats or is sketched.
                        cellPanels[k++] = p;
                    break;

                    case 'L': // label
                        String s = nextWord();
                        label = new RotaryButton (s);
                        label.setFlags (1);
                        label.setFont (labelFonts [li ++]);
                        cp = (Component) label;
                        this.labels.addElement (label);
                    break;

                    case 'B': // button
                        button = new RotaryButton (nextWord());
                        button.setAltLabels (buttonLabels [bi], null);
                        button.setFont (buttonFonts [bi]);
                        button.setFlags (2);
                        cp = (Component) button;
                        buttons.addElement (button);
                        buttonCodes [bi] = nextWord();
                        buttonUrls [bi++] = nextWord();
                        break;


                    case 'C': // checkbox
                        String[] labs = new String[2];
                        labs[0] = nextWord();
                        labs[1] = nextWord();
                        FontMetrics fm = getFontMetrics (getFont());
                        String longer = labs[0];
                        if (fm.stringWidth(labs[1]) > fm.stringWidth(labs[0]))
                            longer = labs[1];
                        // Built with the wider of the two labels, so the size fits either state.
                        check = new RotaryButton (longer, true);
                        // ci counts two actions per checkbox, so ci >> 1 is this checkbox's index.
                        check.setAltLabels (checkLabels [ci >> 1], checkLabels [ci >> 1]);
                        check.setFont (checkFonts [ci >> 1]);
                        check.setPressed (nextTrimmedWord().equals("1"));
                        check.setLabel (0, labs[0]);
                        check.setLabel (1, labs[1]);
                        check.setFlags (2);
                        cp = (Component) check;
                        this.checkboxes.addElement (check);
                        cellActions [ci] = nextTrimmedWord();
                        // ci is always even, so ci | 1 equals ci + 1, the pressed-state action.
                        cellActions [ci | 1] = nextTrimmedWord();
                        ci += 2;
                        break;
                }

                if (cp == null) {
                // Empty placeholder for unknown component types.
                    cp = (Component) new Canvas();
                }

                cl.setConstraints (cp, c);
                p.add (cp);
            }
            c.weightx = 1;
            c.weighty = 1;
            // No border below the last row or right of the last column.
            boolean rowBorder = border != 0 && row < rows - 1;
            if (rowBorder) {
                c.fill        = GridBagConstraints.HORIZONTAL;
                c.gridx       = prevcol;
                // The horizontal border takes one grid row below the cell, spanning its columns.
                // The vertical border takes one column to its right, spanning its rows. The corner
                // between them stays empty.
                c.gridy       = prevrow + layout [0];
                c.gridwidth   = layout [1];
                c.gridheight  = 1;
                mc = new MoleculeCanvas ();
                mc.setBackground (color);
                mc.setCanvasSize (new Dimension (0, border));
                cl.setConstraints (mc, c);
                p.add (mc);
            }
            boolean colBorder = border != 0 && col < cols - 1;
            if (colBorder) {
                c.fill        = GridBagConstraints.VERTICAL;
                c.gridx       = prevcol + layout [1];
                c.gridy       = prevrow;
                c.gridwidth   = 1;
                c.gridheight  = layout [0];
                mc = new MoleculeCanvas ();
                mc.setBackground (color);
                mc.setCanvasSize (new Dimension (border, 0));
                cl.setConstraints (mc, c);
                p.add (mc);
                // The extra column used by the border shifts the next cell right by one.
                ++ prevcol;
            }
            prevcol += layout [1];
            if (++col >= cols) {
            // The currently used row is finished.
                col     = 0;
                prevrow += layout [0];
                // Likewise the border row shifts the next row of cells down by one.
                if (rowBorder)
                    ++ prevrow;
                prevcol = 0;
                ++ row;
            }
            ++n;
            boolean moreComp = e.hasMoreElements();

            // A row panel is closed when the row is complete and the next cell would start past
            // grid row 127. It is also closed after the last cell, or once rows rows are laid out.
            // cellValues[n] is already the next cell here, because n was incremented.
            if (col == 0 && moreComp && prevrow + cellValues[n][0] > 127
                || !moreComp || row == rows)
            {
                // The panel containing the current row is to be registered
                    // in the applet-level layout manager.
                al.setConstraints (p, ac);
                this.add (p);
                if (moreComp)
                {
                    // Create a new panel for the next row.
                    ++ ac.gridy;
                    p = new Panel();
                    p.setLayout (cl = new PanelLayout());
                    prevrow    = 0;
                }
            }
        }
    }

    /**
     * Switches the viewing of a specified molecule between in-cell and
     * separate window.
     *
     * @param   mode    0: in-cell mode, 1: separate window mode.
     * @param   cell    Number of the cell.
     */
    public synchronized void setCellFloating (int mode, int cell)
    {
        MoleculeCanvas canvas = (MoleculeCanvas)moleculeCanvases.elementAt (cell);
        canvas.setViewMode (mode);
        Molecule mol  = molecules[cell];
        Frame    frame = cellFrames[cell];
        // The frame is created once per cell, only when entering window mode with a molecule
        // present. Later switches reuse cellFrames[cell].
        if (mode == 1 && frame == null && mol != null) {
        // Show the molecule in a frame.
            CommandHandler handler;
            handler = (CommandHandler)ModuleBase.createModule ("MViewFrame");
            Vector params = new Vector();
            params.addElement (new Integer (cell));
            params.addElement (this);
            params.addElement (canvas);
            handler.handleCommand (params);
            handler.handleCommand (mol);
            MoleculeRenderer ri = new MoleculeRenderer();
            ri.setAtomSpacing (this.atomSize);
            ri.setScaleFactor (cellScales[cell]);
            ri.setDrawMode (this.displayOptions);
            ri.setCentered (true);
            canvas.setRenderer (ri, 1);
            canvas.setTargetSize (this.magnification);
            handler.handleCommand (new Integer (this.displayOptions));
            frame = (Frame)handler;

            cellFrames[cell] = frame;
        }
        if (frame != null) {
            // The canvas is taken out of its cell panel before being put into the frame or back
            // into the panel.
            cellPanels[cell].remove (canvas);
            frame.removeAll();
            if (mode == 1) {
                frame.add (canvas);
                frame.setFont (getFont());
                frame.pack();
                showFrame (frame);
                frame.requestFocus();
            } else {
                // Returning to the cell refits renderer 0 to the cell size, since the frame may
                // have been sized differently.
                MoleculeRenderer ri = canvas.getRenderer (0);
                ri.updateBounds (molecules[cell], false);
                ri.setViewSize (this.cellSizes[cell]);
                ri.setScale (ri.getFitScale (this.cellSizes[cell]));
                cellPanels[cell].add (canvas);
                cellPanels[cell].validate();
                hideFrame (frame);
            }
        }
    }

    /**
     * Processes an event of a mouse button release.
     * Used to handle events of buttons and checkboxes.
     * If a button is clicked on, its URL is either run as a script
     * ("js:" prefix) or displayed in the browser window.
     * If a checkbox is clicked on, the other pressed checkboxes of its group
     * are released and the action belonging to its new state is run.
     *
     * @param   ev  Mouse event.
     * @param   x   Position of mouse in x-direction.
     * @param   y   Position of mouse in y-direction.
     */
    public synchronized boolean mouseUp (Event ev, int x, int y) {
        int cell = moleculeCanvases.indexOf (ev.target);
        if (ev.target instanceof RotaryButton) {
            RotaryButton button = (RotaryButton) ev.target;

            int k;
            if ((k = checkboxes.indexOf (button)) != -1) {
            // Clicked on a checkbox.
                int n = checkGroups [k];
                if (n != -1) {
                    // Makes a group act like radio buttons. Each other pressed member is released
                    // and its released action runs before this box's own action.
                    Enumeration e = ((Vector) checkboxGroups.elementAt(n)).
                        elements();
                    while (e.hasMoreElements()) {
                        int i = ((Integer) e.nextElement()).intValue();
                        if (i != k) {
                            RotaryButton b = (RotaryButton) checkboxes.
				elementAt(i);
                            if (b.isPressed()) {
                                b.setPressed (false);
                                handleCheckbox (b, i);
                            }
                        }
                    }
                }
                handleCheckbox (button, k);
            }

            else if ((k = buttons.indexOf (button)) != -1) {
                String tar = buttonTargets [k];
                String url = buttonUrls [k];
                String code = new StringBuffer(String.valueOf(buttonCodes[k])).append('C').
                    toString();
                // The placeholder is the button code followed by 'C'; code "X" gives "XC". It is
                // replaced by hex digits, one per four checkboxes, in checkbox order.
                int p = url.indexOf (code);
                if (p != -1) {
                    // Replace the code with the hexadecimal checkbox states.
                    StringBuffer sb = new StringBuffer (url.substring(0, p));
                    sb.append (url.substring (p + code.length()));
                    Enumeration e = checkboxes.elements();
                    int n = 0, f = 1;;
                    boolean flush = true;
                    while (e.hasMoreElements()) {
                        if (((RotaryButton) e.nextElement()).isPressed())
                            n |= f;
                        flush = true;
                        if ((f <<= 1) == 16) {
                            // Each digit is inserted at p, in front of earlier ones, so the first
                            // four checkboxes end up as the last digit. With five boxes and boxes
                            // 0 and 4 pressed, "1" is inserted, then another "1" in front, giving
                            // "11".
                            sb.insert (p, Integer.toString(n, 16));
                            n = 0;
                            f = 1;
                            flush = false;
                        }
                    }
                    // A partial group of 1 to 3 boxes still yields a digit. With no checkboxes at
                    // all, flush stays true and "0" is written.
                    if (flush)
                        sb.insert (p, Integer.toString(n, 16));
                    url = sb.toString();
                }
                // The whole string, including the "js:" prefix, goes to the script module. Other
                // URLs resolve against the document base and open in the button's target.
                if (url.startsWith ("js:")) {
                    runScript (url);
                } else {
                    try {
                        java.net.URL docBase =  applet.getDocumentBase();
                        java.net.URL u = new java.net.URL (docBase, url);
                        applet.getAppletContext().showDocument (u, tar);
                    }
                    catch (java.net.MalformedURLException e) {
                        System.err.println ("Bad url for button: " + url);
                        e.printStackTrace();
                    }
                }
            }
        }
        // Always reports the event as handled.
        return true;
    }

    private void handleCheckbox (RotaryButton check, int k) {
        // Selects action 2k for the released state and 2k+1 for the pressed state. Only "js:"
        // actions run; others are ignored.
        int j = k << 1;
        if (check.isPressed())
            ++ j;
        String s = cellActions [j];
        if (s.startsWith ("js:"))
            runScript (s);
    }

    // Get methods ...

    /**
     * Returns the number of molecule components in this
     * MoleculeGridApplet object.
     * @return >= 0, the number of molecule components.
     */
    public int getMoleculeCount()
    {
        // Equals the total number of M components over all cells.
        return molecules.length;
    }

    /**
     * Returns the label at a specified index in this MoleculeGridApplet object.
     * @param i >= 0, and < the total number of labels.
     * @return the label at the specified index.
     */
    public RotaryButton getLabel2 (int i)
    {
        return (RotaryButton) labels.elementAt(i);
    }

    /**
     * Returns the checkbox at a specified index in this MoleculeGridApplet
     * object.
     * @param i >= 0, and < the total number of checkboxes.
     * @return the checkbox at the specified index.
     */
    public RotaryButton getButton (int i)
    {
        return (RotaryButton) checkboxes.elementAt(i);
    }

    // Manipulator methods ...

    /**
     * Sets the URL of a specified button.
     * @param i >= 0, the index of the button.
     * @param url the new URL.
     */
    public void setButtonUrl (int i, String url)
    {
        buttonUrls[i] = url;
    }

    /**
     * Sets a checkbox action.
     * @param i index of the action: twice the checkbox index, plus 1 for
     *          the pressed state.
     * @param action the new action.
     */
    public void setCellAction (int i, String action)
    {
        cellActions[i] = action;
    }

    /**
     * Sets a specified molecule.
     * @param cell >= 0, the index to the cell.
     * @param molecule the molecule to be instantiated.
     */
    private void setMolecule (int cell, Molecule molecule)
    {
        int dm = this.displayOptions;
        // A positive bondLength parameter wins. Otherwise the molecule's median bond length is
        // used, and 1.0 for a null molecule.
        double scale = this.bondLength > 0 ? this.bondLength :
            (molecule == null ? 1.0 : molecule.getMedianBondLength());
        MoleculeCanvas canvas = (MoleculeCanvas)moleculeCanvases.elementAt (cell);
        MoleculeRenderer [] ri = new MoleculeRenderer [2];
        for (int i = 0; i < 2; ++ i) {
            ri[i] = new MoleculeRenderer();
            ri[i].setAtomSpacing (this.atomSize);
            ri[i].setScaleFactor (scale);
            ri[i].setDrawMode (dm);
            ri[i].setCentered (true);
        }
        canvas.queueMolecule (molecule, ri);
        // Renderers are built outside the lock. Only the shared arrays and the frame are updated
        // under it, so the synchronized setCellFloating sees a matching molecule and scale.
        synchronized (this) {
            cellScales[cell] = scale;
            molecules[cell]  = molecule;
            Frame f = cellFrames [cell];
            if (f != null) {
                ((CommandHandler)f).handleCommand (molecule);
                if (f.isVisible())
                    f.pack();
            }
        }
    }

    /**
     * Sets the molecule reference to the specified cell of this
     * MoleculeGridApplet object. If the specified file is an empty string
     * or null than it creates a new, empty molecule.
     * @param cell >= 0, the index to the cell.
     * @param molname the molecule file name to be instantiated.
     */
    public void setCellSource (int cell, String molname)
    {
        // A name of only whitespace counts as empty and gives an empty molecule.
        if (molname != null && molname.trim().length() != 0)
            loadMolfile (molname, cell);
        else
            setCellMolecule (null, cell);
    }

    /**
     * Returns a Molecule object representation of a molecule
     * displayed in a specified cell of the applet's array of cells.
     * @param cell the cell number.
     * @return the molecule representation of the cell.
     */
    public Molecule getMolecule (int cell)
    {
        MoleculeCanvas canvas = (MoleculeCanvas)moleculeCanvases.elementAt (cell);
        return (Molecule)canvas.handleCommand ("getMol");
    }


    /**
     * Runs a specified JavaScript.
     * @param script the script which is instantiated.
     */
    private void runScript (String script)
    {
        beginBusy();
        // The script module is created lazily. updateFrameVisibility(true) drops it, so the next
        // script makes a new one.
        if (scriptBridge == null) {
            scriptBridge = (ModuleBase) ModuleBase.createModule("JavaScripter");
            scriptBridge.execute (applet);
        }
        scriptBridge.execute (script);
        endBusy();
    }

    /**
     * Applies the specified display options to all cells of this
     * MoleculeGridApplet object.
     * @param displayOptions the specified display options.
     */
    public synchronized void updateMenuChecks (int displayOptions)
    {
        super.updateMenuChecks (displayOptions);
        for (int i = 0; i < this.moleculeCanvases.size(); ++ i) {
            MoleculeCanvas mc = (MoleculeCanvas) moleculeCanvases.elementAt(i);
            mc.updateCursor (displayOptions);
        }
    }

    /**
     * Sets the selected cell of this MoleculeGridApplet object.
     * @param    index    Index of the cell to be selected;
     *   <0 means none is selected.
     */
    public synchronized void setSelectedCell (int index)
    {
        // Selection changes are ignored entirely when selectable is false.
        if (!selectable)
            return;
        // The previously selected canvas is repainted, and the new one too when it differs.
        // Reselecting the same cell repaints it once.
        if (selectedCell >= 0)
            ((Component) moleculeCanvases.elementAt(selectedCell)).repaint();
        if (this.selectedCell != index) {
            if (index >= 0)
                ((Component)moleculeCanvases.elementAt(index)).repaint();
            this.selectedCell = index;
        }
    }

    /**
     * Returns the number of cells in this MoleculeGridApplet object.
     * @return >= 0, the number of cells.
     */
    public int getCellCount()
    {
        return moleculeCanvases.size();
    }

    /**
     * Returns the selected cell in this MoleculeGridApplet object.
     * @return the index of the selected cell, or a negative value if none
     *         is selected.
     */
    public int getSelectedCell()
    {
        return selectedCell;
    }

    /**
     * Implements the CommandHandler interface of this MoleculeGridApplet
     * object.
     */
    public Object handleCommand (Object obj)
    {
        if (obj instanceof Vector) {
            Vector v = (Vector) obj;
            int cell = ((Integer) v.elementAt(1)).intValue();
            // Puts the canvas back into its cell panel, which openSketch removed it from, before
            // setting the returned molecule.
            cellPanels[cell].add ((Component)moleculeCanvases.elementAt(cell));
            setCellMolecule ((Molecule) v.elementAt(0), cell);
        } else if (obj instanceof MoleculeLoader) {
            super.handleCommand (obj);
            MoleculeLoader loader = (MoleculeLoader) obj;
            Molecule[] list = loader.getMolecules();
            // Only the first loaded molecule is used. The loader's task id is used as the cell
            // index, and a failed load yields an empty molecule.
            setCellMolecule (list == null ? null : list[0], loader.getTaskId());
            endBusy();
        }
        return null;
    }

    /**
     * Sets the molecule of a cell; a null molecule is replaced by a new,
     * empty one.
     */
    public void setCellMolecule (Molecule molecule, long cell)
    {
        // The cell number is narrowed to int; a null molecule is replaced by a new empty one.
        if (molecule == null)
            setMolecule ((int) cell, new Molecule());
        else
            setMolecule ((int) cell, molecule);
    }

    /**
     * Adds animation to the menu.
     */
    public CheckboxMenuItem addAnimateItem (Menu m, int cell) {
        CheckboxMenuItem item = new CheckboxMenuItem ("Animate");
        item.setState (isAnimated (cell));
        animateItems.addElement (item);
        m.add (new MenuItem ("-"));
        m.add (item);
        return item;
    }

    synchronized void openSketch (int cell) {
        if (sketchBridge == null) {
            sketchBridge = (ModuleBase)
                ModuleBase.createModule ("MViewSketch");
            // If the sketch module cannot be created, nothing happens and the canvas stays in
            // place.
            if (sketchBridge == null)
                return;
            sketchBridge.execute (this);
        }
	sketchBridge.execute (new Integer (cell));
        cellPanels[cell].remove
            ((Component)moleculeCanvases.elementAt(cell));
    }

    /**
     * @return true if the event was handled.
     */
    public synchronized boolean handleMenuAction (Molecule mol, Object target,
                                                 int cell)
    {
        if (super.handleMenuAction (mol, target, cell))
            return true;

        if (target instanceof MenuItem) {
            for (int i = animateItems.size() - 1; i >= 0; -- i) {
                if (target == animateItems.elementAt(i)) {
                    // Sends -cell-1 when the cell is already animated, so cell 0 gives -1 and
                    // still differs from a non-negative cell number.
                    int newcell = isAnimated (cell) ? -cell - 1 : cell;
                    animate (String.valueOf (newcell));
                    return true;
                }
            }
            if (((MenuItem)target).getLabel().equals ("Structure")) {
                openSketch (cell);
                return true;
            }
        }
        return false;
    }

    /**
     * Sets editable.
     * @param editable the editable mode.
     */
    public void setEditable (int editable)
    {
        this.editable = editable;
    }

    /**
     * @return the editable mode.
     */
    public int getEditable ()
    {
        return editable;
    }

    /**
     * Return the animated file.
     */
    public String getAnimatedFile ()
    {
        ModuleBase td = threedimBridge;
        if (td != null)
            return (String)td.process ("getAnimated");
        else
            return null;
    }

    /**
     * @return true if the cell is animated
     * @param cell >= 0, cell number.
     */
    public boolean isAnimated (int cell)
    {
        ModuleBase td = threedimBridge;
        if (td != null)
            return ((Boolean)td.process (new Integer (cell))).booleanValue();
        else
            return false;
    }

    /**
     * @return The cell's frame
     */
    public Frame getCellFrame (int cell)
    {
        return cellFrames[cell];
    }

    /**
     * Animates.
     */
    public void animate (String param)
    {
        ModuleBase td = threedimBridge;
        // The 3D module is created on first use and handed all molecule canvases.
        if (td == null) {
            td = (ModuleBase) ModuleBase.createModule ("Threedim");
            threedimBridge = td;
            td.execute (moleculeCanvases);
        }
        td.execute ("animate " + param);
    }

};
