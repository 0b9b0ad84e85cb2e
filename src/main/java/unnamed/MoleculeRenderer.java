package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Vector;

/** Class which takes a chemical model, and uses a {@link java.awt.Graphics}
  * to display a 2D-representation.  */

public class MoleculeRenderer {
  private Color foreground,            background,            highlightColor;
  private Color highlightBond,         accentColor,           selectionColor;
  private Dimension viewSize = new Dimension(0,0);

  // Margins
  private int offsetX,offsetY;
  private boolean centered = false;  // Is the image centered or top-left?

  // Bounds to set zoom and position
  private boolean fixedBounds;       // Indicates bounds supplied externally
  private double bounds[] = new double[4]; // Left,Top,Width,Height
  private double scale;              // Logical to device scaling ratio
  private double scaleFactor = 1;    // Scaling of geometry
  private double atomSpacing = 0.4;  // Residual atom spacing
  private double gapRatio = 1/6.0;   // Distance between parallel bonds

  private static Font defaultFont = new Font("Helvetica",0,12);
  private static Font smallFont   = new Font("Helvetica",0,10);
  private Font font;                 //  Current font to draw atom labels
  private Font subFont;              //  Smaller font for subscripts
  private boolean showAllLabels = false;
  private int drawMode = 6;
  private Object paintObjects[];     // Workspace for paint method
  private ModuleBase threeDimPainter;// Determines colour according to depth
  private Point panOffset = new Point(0, 0); // Pan offset

  /**
   * Creates a {@link unnamed.MoleculeRenderer} to display molecules within given model
   * coordinates bounds.
   * @param x      the x coordinate of the left-top corner
   * @param y      the y coordinate of the left-top corner
   * @param width  the visible area width
   * @param height the visible area height
   */
  public MoleculeRenderer(double x, double y, double width, double height) {
    fixedBounds = true;
    bounds[0] = x;
    bounds[1] = y;
    bounds[2] = width;
    bounds[3] = height;
    setScale(24);
    setBackground(Color.white);
  }

    /** Creates a molecule renderer with the bounds automatically taken to fit
      * around the molecule to be drawn.*/

  public MoleculeRenderer() {
    fixedBounds = false;
    // Negative until setScale is called.
    scale = -1;
    setBackground(Color.white);
  }

  public void setPanOffset(Point offset){
    // Copies the fields, so later changes to the caller's Point have no effect here; getPanOffset
    // also returns a copy.
    this.panOffset.x = offset.x;
    this.panOffset.y = offset.y;
  }

  public Point getPanOffset(){
    return new Point(panOffset.x, panOffset.y);
  }

    /** Returns the <i>raw</i> distance between neighbour atoms.
      * @see #getScale */

  public double getAtomSpacing()
  { return atomSpacing; }

    /** Sets the <i>raw</i> distance between neighbour atoms.*/

  public void setAtomSpacing(double atomSpacing) {
    this.atomSpacing = atomSpacing;
    // Font sizes depend on atomSpacing, scaleFactor and scale, so each of their setters refreshes
    // them.
    updateFonts();
  }

    /** Returns the scale factor, which multiplies geometric distances for
      * representation within model coordinates.
      * @see #getAtomSpacing
      * @see MoleculeRenderer#setScaleFactor */

  public double getScaleFactor()
  { return scaleFactor; }

    /** Changes the scale, which is used to adapt the geometry to fit bond
      * representations. */

  public void setScaleFactor(double scaleFactor)
  { this.scaleFactor = scaleFactor;
    updateFonts();
  }

    /** Returns the scale factor, which transforms model coordinates to the
      * screen coordinate system. */

  public double getScale()
  { return scale; }


/** Sets the scale, which transforms model coordinates to the screen
  * coordinate system. */

  public void setScale(double scale)
  { this.scale = scale;
    // Centering offsets depend on the scale, so they are recomputed here; setViewSize and
    // updateBounds do the same.
    setCentered(centered); // Forces repetition of adjustment for centering
    updateFonts();
  }


    /** Returns the fraction of the {@link #getAtomSpacing} which is taken by
      * empty space between bond and label.*/

  public double getGapRatio()
  { return gapRatio; }

    /** Sets the ratio of the inter-atom distance which is taken up by empty
      * space between parallel bond lines.*/

  public void setGapRatio(double gapRatio)
  { this.gapRatio = gapRatio; }

    /** Returns the background colour, which is also used to clear the area
      * behind atom labels.*/

  public Color getBackground()
  { return background; }

    /** Sets the background colour. The other colours are chosen to contrast
      * with it.*/

  public void setBackground(Color background) {
    this.background = background;
    // A channel sum below 384 counts as a dark background and selects light contrasting colours.
    if (background.getRed()+background.getGreen()+background.getBlue()
        < (0x80*3)) {
      foreground     = Color.white;
      accentColor    = Color.orange;
      selectionColor = Color.blue;
      highlightColor = Color.darkGray;
      highlightBond  = Color.blue;
    } else {
      foreground     = Color.black;
      accentColor    = Color.magenta;
      selectionColor = Color.blue;
      highlightColor = Color.yellow;
      highlightBond  = Color.green;
    }
  }

    /** Returns the highlight colour. This colour depends on the configured
      * background, and is thus implicitly set via {@link #setBackground}.*/

  public Color getHighlightColor()
  { return highlightColor; }

    /** Returns the accent colour. This colour depends on the configured
      * background, and is thus implicitly set via {@link #setBackground}.*/

  public Color getAccentColor()
  { return accentColor; }

    /** Sets the drawing mode for rendering, a combination of bit flags.*/

  public void setDrawMode(int mode)
  { drawMode = mode; }

    /** Gets the drawing mode for rendering, a combination of bit flags.*/

  public int getDrawMode()
  { return drawMode; }


  public void setShowAllLabels(boolean showAll) {
    showAllLabels = showAll;
  }

  /**
   * Transforms screen coordinates into model coordinates
   *
   * @param x screen x
   * @param y screen y
   *
   * @return model coordinate
   */
  public synchronized Point3D screenToModel(int x, int y) {
    // Inverse of modelToScreen: with bounds[0]=0, bounds[1]=10, scale 24 and no offsets, screen
    // (24,24) maps to model (1,9).
    return new Point3D(
      bounds[0] + (panOffset.x+x-offsetX) / scale,
      bounds[1] - (panOffset.y+y-offsetY) / scale, 0);
  }

    /** Transforms model coordinates into viewble screen coordinates.
      * The scale and view window form basic parameters of the transformation.
      * @param x Model x coordinate
      * @param y Model y coordinate */

  public synchronized Point modelToScreen(double x, double y) {
    // Model y is flipped around the top edge bounds[1]; the pan offset is subtracted here and
    // added back in screenToModel.
    return new Point(offsetX-panOffset.x+(int)Math.round((x-bounds[0])*scale),
                     offsetY-panOffset.y+(int)Math.round((bounds[1]-y)*scale));
  }

    /** Paints the molecule supplied to the renderer onto the given graphics,
      * coordinates corresponding to the selected scale.*/

  public synchronized void paint(Graphics g, Molecule molecule) {
    int atomCount = molecule.getAtomCount();
    int bondCount = molecule.getBondCount();
    int objCount  = atomCount+bondCount;
    Object objects[] = paintObjects;
    // The workspace array is reused while the object count is unchanged; every entry is
    // overwritten before use.
    if (objects==null || objects.length != objCount) // Dimension change?
      objects = paintObjects = new Object[objCount];
    for (int i=0; i<atomCount; i++)
      objects[i] = molecule.getAtom(i);
    for (int i=0; i<bondCount; i++)
      objects[atomCount+i] = molecule.getBond(i);
    // The depth painter is kept across 3D molecules and dropped for others, which makes
    // drawObjects fall back to flat colours.
    if (molecule.getDimension()==3) {
      if (threeDimPainter == null)
        threeDimPainter = (ModuleBase)ModuleBase.createModule("Threedim");
      threeDimPainter.execute(foreground);
      threeDimPainter.execute(objects);
    } else
      threeDimPainter = null;
    drawObjects(g,objects,molecule.getOrigin());
  }

    /** Formats the given text with subscripts (<i>a</i><code>_</code><i>b</i>)
      * and superscripts (<i>a</i><code>^</code><i>b</i>), where braces group
      * several characters, and draws it if a Graphics object is supplied.
      * The resulting width in pixels is returned. The given position is the
      * start of the baseline. Sub- and superscripts use the second font.
      * If no graphics is supplied, only the width is computed.*/

  private static int drawFormattedText(String text, int x, int y,
                                Graphics g, Font f, FontMetrics fm,
                                Font scrFont, FontMetrics scrFM) {
    // Splits the text into (String, Integer mode) pairs: mode 0 is subscript, 1 normal text, 2
    // superscript. The mode also indexes span.
    int modeCount=0,depth=0,mode=1;
    Vector parts = new Vector();
    int textLength = text.length();
    char buffer[]  = new char[textLength];
    for (int i=0; i < textLength; i++) {
      char ch = text.charAt(i);
      if (mode == 1) {
        if (ch == '_') mode =0;
        if (ch == '^') mode =2;
        if (mode != 1) {
          if (modeCount > 0) {
            parts.addElement(new String(buffer,0,modeCount));
            parts.addElement(new Integer(1));
          }
          modeCount = 0;
          continue;
        }
      } else { // In subscript or superscript mode
        if      (ch == '{') { depth++; continue;}
        else if (ch == '}') { depth--;
                              if (depth == 0) {
                                parts.addElement(new String(buffer,0,modeCount));
                                parts.addElement(new Integer(mode));
                                mode = 1; modeCount = 0;
                              }
                              continue;
        }
      }
      buffer[modeCount++] = ch;
      // Without braces only the single character after _ or ^ is raised or lowered.
      if (mode != 1 && depth == 0) { // Take individual super|subscripts
        parts.addElement(new String(buffer,0,modeCount));
        parts.addElement(new Integer(mode));
        modeCount = 0; mode = 1;
      }
    }
    if (modeCount > 0) {
      parts.addElement(new String(buffer,0,modeCount));
      parts.addElement(new Integer(mode));
    }
// Actually draw the parts
    int scrOffset = scrFM.getAscent()/2;
    int ypos;
    FontMetrics curFM;
    Font curFont;
    // Current x position for subscript, normal text and superscript
    int span[] = new int[3];
    span[2] = span[1] = span[0] = x;
    for (Enumeration elems = parts.elements(); elems.hasMoreElements(); ) {
      String thisText = (String)elems.nextElement();
      mode            = ((Integer)elems.nextElement()).intValue();
      if (mode == 1) { curFont = f; ypos = y; curFM = fm;}
      else {
        curFont = scrFont; curFM = scrFM;
        // y grows downward, so superscripts move up by half the script ascent and subscripts move
        // down by the same amount.
        ypos = (mode == 2)?(y-scrOffset):(y+scrOffset);
      }
      if (g != null) { g.setFont(curFont);
                       g.drawString(thisText,span[mode],ypos);
      }
      int width = curFM.stringWidth(thisText);
      if (mode == 1) {
        span[1] +=  width;
        span[0] =  span[1]; span[2] = span[1];
      } else {
        span[mode] += width;
        // Subscripts and superscripts advance separate x positions, so in "CH_3^+" both "3" and
        // "+" start right after "CH"; normal text resumes after the wider one.
        span[1]  =  (span[0] > span[2])?span[0]:span[2];
      }
    }
    // Only the width is returned; with g null nothing is drawn, which lets callers measure before
    // placing text.
    return span[1] - x;
  }

  private boolean needsLabel(Atom atom) {
    int type = atom.getType();
    int heavy = atom.getBonds().size() - atom.countHydrogenNeighbors();
    int flex  = drawMode & 3;
    // Low two bits of drawMode: 0 never adds hydrogens to a label, 1 adds them except on type 6, 2
    // also adds them on type 6 with at most one heavy neighbour, 3 always adds them.
    if (   flex != 3 && (flex < 1 || type == 6)
        && (flex != 2 || heavy>1))
      return false;
    else return true; // Atom needs label
  }

  private void drawObjects(Graphics g, Object objects[], Point3D origin) {
    Font savedFont = g.getFont();
    FontMetrics fm = null,scrFM = null;
    // Fonts may still be null afterwards; fm and scrFM then stay null and all text is skipped.
    if (font == null) updateFonts();
    if (font != null) {
      g.setFont(font);
      fm    = g.getFontMetrics(font);
      scrFM = g.getFontMetrics(subFont);
    }
    double labelOffset[] = new double[3];
    double xShift,yShift;
    // When bit 4 of drawMode is clear, type-1 atoms and their bonds are hidden.
    boolean compressed = (drawMode&4) == 0;
    // Walks the array backwards so the bonds, which paint stores after the atoms, are drawn first;
    // the filled label boxes drawn later then cover the bond lines under each label.
    for (int pass = objects.length-1; pass >= 0; pass--) {
      if (objects[pass] instanceof Bond) {
        Bond bond = (Bond)objects[pass];
        Atom atomA = (Atom)bond.getEndA(); Atom atomB = (Atom)bond.getEndB();
        if (compressed && (atomA.getType() == 1 || atomB.getType() == 1))
          continue; // Bonds to type-1 atoms are hidden in compressed mode
        boolean aromatic = atomA.aromatic | atomB.aromatic ;
        // With depth colouring, each half of a non-aromatic bond takes its own atom's colour.
        if (!aromatic && threeDimPainter != null) {
          g.setColor((Color)threeDimPainter.process(atomA));
          drawBond(g,bond,origin,1);
          g.setColor((Color)threeDimPainter.process(atomB));
          drawBond(g,bond,origin,2);
        } else {
          g.setColor( aromatic ? highlightBond : foreground); drawBond(g,bond,origin,3);
        }
        int mode    = bond.getMode();
        if (mode != 0 && scrFM != null) { // Draw chain or ring annotations
          String label = (mode==1)?"rng":"chn";
          Point centre = modelToScreen(origin.x +(atomA.posX + atomB.posX) / 2,
                                       origin.y +(atomA.posY + atomB.posY) / 2);
          int ascent    = scrFM.getAscent();
          int textHeight = ascent + scrFM.getDescent();
          int textWidth   = drawFormattedText(label,0,0,null,subFont,scrFM,subFont,scrFM);
          centre.x -= textWidth / 2; centre.y -= textHeight/2;
          g.setColor(aromatic ? highlightBond : foreground);
          drawFormattedText(label,centre.x,centre.y+ascent,
                            g,subFont,scrFM,subFont,scrFM);
        }
      } else {
        Atom atom = (Atom)objects[pass];
        if (atom.getType() == 1 && compressed) continue ; // Hidden in compressed mode
        int hCount    = atom.countHydrogenNeighbors();
        int charge    = atom.getCharge();
        int isInvalid     = (showAllLabels && !atom.isValid())?1:0;
        String name = atom.getLabel();
        int totalHCount = hCount + atom.getHydrogenCount();
        int bondCount = atom.getBonds().size();
        // In compressed mode hydrogen neighbours are not drawn and do not count as bonds.
        if (compressed) bondCount -= hCount;
        boolean labeledHydrogens = needsLabel(atom) && totalHCount != 0;
        // A carbon or type-0 atom stays unlabelled only if it has bonds, no charge, and either
        // shows no hydrogens or is uncompressed with no explicit hydrogen count.
        boolean neutralCarbon = (       atom.getType() == 6
                                      ||atom.getType() == 0)
                                && bondCount != 0 && charge == 0
                                && (!labeledHydrogens || (!compressed
                                &&atom.getHydrogenCount()==0));

        boolean needsLabel =!neutralCarbon
                           || atom.needsBrackets() || atom.aromatic
                           || isInvalid != 0|| name != null;
        // Label atoms whose two bonds are nearly collinear
        if (!needsLabel && bondCount == 2) {
          Vector bonds = atom.getBonds();
          Bond b1 = (Bond)bonds.elementAt(0);
          Bond b2 = (Bond)bonds.elementAt(1);
          if (bondCount != bonds.size()) { // Omit un-drawn hydrogens
            b1 = b2 = null;
            // Stops once bonds to two non-type-1 neighbours have been found.
            for (Enumeration enume = bonds.elements(); b2 == null; ) {
              Bond b = (Bond)enume.nextElement();
              if (!(((Atom)b.otherEnd(atom)).getType() == 1)) // Not terminal
                if (b1 == null) b1 = b; else b2 = b;
            }
          }
          Atom n1 = (Atom)b1.otherEnd(atom);
          Atom n2 = (Atom)b2.otherEnd(atom);
          double vec1[] = { (n1.posX - atom.posX), (n1.posY - atom.posY)};
          double vec2[] = { (n2.posX - atom.posX), (n2.posY - atom.posY)};
          double dot12 = vec1[0]*vec2[0] + vec1[1]*vec2[1];
          // Compares the squared cosine of the angle between the two bonds; with dot12 negative, a
          // value above 0.85 means the angle exceeds about 157 degrees.
          if (dot12 < 0 && dot12 * (dot12
              /(vec1[0]*vec1[0] + vec1[1]*vec1[1])
              /(vec2[0]*vec2[0] + vec2[1]*vec2[1]))
              > 0.85)
            needsLabel = true;
        }
        if (needsLabel && fm != null) {
          Point centre = modelToScreen(origin.x + atom.posX,
                                       origin.y + atom.posY);
          int bracketFlags = 0;
          if (labeledHydrogens)
            bracketFlags |= (compressed)?3:1;
          String text = atom.toSmarts(bracketFlags);
          int width = drawFormattedText(text,0,0,null,font,fm,subFont,scrFM);
          int ascent = fm.getAscent(); int ldescent = fm.getDescent();
          atom.computeOffset(labelOffset,text);
          int textHeight = ascent + ldescent;
          // labelOffset[0] anchors the label horizontally: -1 puts its left edge on the atom, 0
          // centres it, 1 puts its right edge there. For width 20 and centre.x 100, 0 gives left
          // 90.
          xShift = centre.x - 0.5*width*(labelOffset[0]+1);
          // With labelOffset[1] 0 the text box is centred vertically on the atom: ascent 10 and
          // descent 2 give yShift 4, so the box spans centre.y-6 to centre.y+6.
          // (ascent-ldescent)/2 is integer division.
          yShift = (ascent-ldescent)/2+labelOffset[1]*textHeight/2.0;
          int bottom = (int)(centre.y + yShift);
          int left = (int)xShift;

            // Fill box to delete any bonds
          g.setColor(atom.aromatic?(isInvalid!=0?Color.red:highlightBond):background);
          Point3D topLeft=screenToModel(left,bottom-ascent);
          Point3D bottomRight=screenToModel(left+width,bottom+ldescent);
          // Label bounds are stored in model units relative to the molecule origin, or all zeros
          // when there is no label.
          atom.setBounds(topLeft.x-origin.x,topLeft.y-origin.y,bottomRight.x-origin.x,bottomRight.y-origin.y);
          // && binds tighter than ||, so the box is filled when the atom has bonds and a non-empty
          // label, or whenever it is aromatic.
          if (bondCount != 0 && !text.equals("") || atom.aromatic)
            g.fillRect(left,bottom - ascent,width,textHeight);
          Color textCol = foreground;
          if (!atom.aromatic && threeDimPainter != null)
            textCol = (Color)(threeDimPainter.process(atom));
          g.setColor(textCol);
          drawFormattedText(text,left,bottom,g,font,fm,subFont,scrFM);
          if (isInvalid != 0 && !atom.aromatic) {
            g.setColor(Color.red);
            g.drawLine(left,bottom+1,left+width,bottom+1);
          }
        } else  atom.setBounds(0,0,0,0);
      }
    }
    g.setFont(savedFont);
  }

  void drawArc(double x1, double y1, double x2, double y2, double radius, Graphics g) {
    // A circle's bounding box starts at x minus radius and y plus radius because model y points
    // up.
    Point p1 = modelToScreen(x1 - radius, y1 + radius);
    Point p2 = modelToScreen(x2 - radius, y2 + radius);
    int diameter = (int)(2.0*radius*scale + 0.5);
    // Direction from end 1 to end 2 in degrees, kept in 0..359; each half circle faces away from
    // the other end.
    int angle = ((int)(180.5+Math.atan2(y1 - y2, x1 - x2)*180/Math.PI)) % 360;
    g.drawArc(p1.x, p1.y, diameter, diameter, angle + 90, 180);
    g.drawArc(p2.x, p2.y, diameter, diameter, angle - 90, 180);
  }

    /** Draws a circle around the atom in a molecule at the given position. */

  public void drawCircle(Molecule mol, Atom atom,
                         double radius, Graphics g) {
    int rad2 = (int)(2.0*radius*scale + 0.5);
    Point3D origin = mol.getOrigin();
    double posX = atom.posX + origin.x;
    double posY = atom.posY + origin.y;
    g.setColor(selectionColor);
    Point p = modelToScreen(posX - radius, posY + radius);
    g.drawOval(p.x,p.y,rad2,rad2);
  }

    /** Draws arcs around both ends of the given bond in a molecule. */

  public void drawArcBond(Molecule mol, Bond bond, double radius, Graphics g) {
    g.setColor(selectionColor);
    Atom a1 = (Atom)bond.getEndA(); Atom a2 = (Atom)bond.getEndB();
    Point3D origin = mol.getOrigin();
    drawArc(origin.x + a1.posX, origin.y + a1.posY,
            origin.x + a2.posX, origin.y + a2.posY, radius, g);
  }

    /** Draws a rectangle around the given position.
      * @param centreX Logical x coordinate
      * @param centreY Logical y coordinate*/

  public void drawSquare(double centreX, double centreY, double width,
                         Graphics g) {
    Point p = modelToScreen(centreX-width,centreY+width);
    int rWidth = (int)(2.0*width*scale + 0.5);
    g.setColor(selectionColor);
    g.drawRect(p.x,p.y,rWidth,rWidth);
  }

    /** Draws a ring around the given position.
      * @param centreX Logical x coordinate
      * @param centreY Logical y coordinate
      * @param radius  Logical radius
      * @param angle   offset of one diagonal*/

  public void drawBenzeneRing(double centreX, double centreY, double radius,
                               double angle, Graphics g) {
    // Draws six spokes of length radius/3 outward from the ring and links each spoke tip to the
    // ring vertex 60 degrees before it.
    double inner = radius/3.0;
    g.setColor(selectionColor);
    for (int index = 0; index < 6; index++) {
      double beta  = angle + Math.PI*index /3.0;
      double cos = Math.cos(beta), sin = Math.sin(beta);
      Point p1 = modelToScreen(centreX + radius*cos,
                               centreY + radius*sin);
      Point p2 = modelToScreen(centreX + (radius+inner)*cos,
                               centreY + (radius+inner)*sin);
      g.drawLine(p1.x,p1.y,p2.x,p2.y);
      double gamma  = beta - Math.PI/3.0;
      Point p3 = modelToScreen(centreX + radius*Math.cos(gamma),
                               centreY + radius*Math.sin(gamma));
      g.drawLine(p2.x,p2.y,p3.x,p3.y);
    }
  }

    /** Draws an object (<code>Polygon</code> or <code>Rectangle</code>) onto
      * given graphics. For polygons, the segment between first and last point
      * is drawn in the accent colour.*/

  public void drawShape(Object shape, Graphics g) {
    g.setColor(selectionColor);
    if (shape instanceof Polygon) {
      Polygon poly = (Polygon)shape;
      g.drawPolygon(poly);
      g.setColor(accentColor);
      // Needs at least one point, since the first and last points are read directly.
      g.drawLine(poly.xpoints[0],poly.ypoints[0],
                 poly.xpoints[poly.npoints-1],poly.ypoints[poly.npoints-1]);
    } else if (shape instanceof Rectangle) {
      Rectangle r = (Rectangle)shape;
      g.drawRect(r.x,r.y,r.width,r.height);
    }
  }

    /** Sets the size of the viewable area, which can have effects on centering
      * etc.
      * @param newSize Dimension of viewable area in device units. */

  public void setViewSize(Dimension newSize) {
    viewSize.width  = newSize.width;
    viewSize.height = newSize.height;
    setCentered(centered);
  }

    /** Computes the maximum scaling which allows showing a molecule completly
      * within a given bounding box.
      * @param screenSize Screen size in pixels. */

  public double getFitScale(Dimension screenSize) {
    double xScale = screenSize.width /bounds[2];
    double yScale = screenSize.height/bounds[3];
    // The smaller ratio makes both sides fit: a 240x120 screen and 10x10 bounds give 24 and 12, so
    // 12.
    return xScale > yScale?yScale:xScale;
  }

    /** Controls if the bounds should be positioned centred within the view area,
      * or shifted to the top-left corner.*/

  public void setCentered(boolean newValue) {
    centered = newValue;
    if (newValue) {
      // For a 300-pixel view, width 10 and scale 24, offsetX is (300-240)/2 = 30; it goes negative
      // when the scaled bounds are larger than the view.
      offsetX = (int)((viewSize.width -bounds[2]*scale)/2);
      offsetY = (int)((viewSize.height-bounds[3]*scale)/2);
    } else offsetY = offsetX = 0;
  }

    /** Returns the current model bounds as a rectangle in screen
      * coordinates.*/

  public Rectangle getModelBounds() {
    Point startPoint = modelToScreen(bounds[0], bounds[1]);
    return new Rectangle(startPoint.x, startPoint.y, (int)(bounds[2] * scale), (int)(bounds[3] * scale));
  }

  public Rectangle getBounds(Molecule m, double zoom) {
    double tmpBounds[] = new double[4];

    // Measures into a temporary array, so the renderer's own bounds stay unchanged; the size uses
    // zoom while the position uses the current scale.
    computeBounds(m, scaleFactor, atomSpacing, gapRatio, false, tmpBounds);

    Point topLeft=modelToScreen(tmpBounds[0],tmpBounds[1]);

    return new Rectangle(topLeft.x, topLeft.y, (int)(tmpBounds[2] * zoom), (int)(tmpBounds[3] * zoom));
  }

    /** For non-fixed bounds, computes the bounds of the given molecule,
      * so that it can be shown completely.*/

  public void updateBounds(Molecule molecule, boolean hideCarbons) {
    if (!fixedBounds && molecule!=null) {
      computeBounds(molecule, scaleFactor, atomSpacing, gapRatio, hideCarbons,
                    bounds);

      // Keeps width and height positive so getFitScale never divides by zero; if both collapse, a
      // unit box at (-0.5,-0.5) is used instead.
      if (bounds[2] < 0.0001) { // Avoid degenerate bounds
        if (bounds[3] < 0.0001) {
          bounds[1] = bounds[0] = -0.5;
          bounds[3] = bounds[2] = 1.0;
        }
        else bounds[2] = 0.0001;
      }
      if (bounds[3] < 0.0001) bounds[3] = 0.0001;
      setCentered(centered);
    }
  }

    /* Computes a bounding box and stores it in the given bounds in
       form left,top,width,height.*/

  private static void computeBounds(Molecule molecule, double scaleFactor, double atomSpacing,
                                double gapRatio, boolean hideCarbons, double bounds[]) {
    double xMin=Double.MAX_VALUE, yMin=Double.MAX_VALUE;
    double xMax=-Double.MAX_VALUE, yMax=-Double.MAX_VALUE;
    double dsHChar  = atomSpacing*scaleFactor;
    double gap      = gapRatio*scaleFactor;
    Point3D origin     = molecule.getOrigin();
    int atomCount   = molecule.getAtomCount();
    if (atomCount != 0) {
      Enumeration enume = molecule.atomEnumeration();
      Toolkit toolKit = java.awt.Toolkit.getDefaultToolkit();
      FontMetrics fm    = toolKit.getFontMetrics(defaultFont);
      FontMetrics scrFM = toolKit.getFontMetrics(smallFont);

        // Scale font metrics to model units
      double vScale = dsHChar/ 0x0c;
      // vScale converts pixels of the 12-point defaultFont into model units; atomSpacing 0.4 and
      // scaleFactor 1 give 0.4/12, about 0.033 per pixel.
      double ascent     = vScale*fm.getAscent();
      double descent    = vScale*fm.getDescent();
      double textHeight = ascent + descent;
      double labelOffset[] = new double[3];
      Point3D cog = molecule.getCenter();
      boolean threeDim = molecule.getDimension() == 3;
      while (enume.hasMoreElements()) {
        Atom atom = (Atom)enume.nextElement();
        String label = atom.toSmarts(3);
        atom.computeOffset(labelOffset,label);
        double textWidth;
        if (hideCarbons && atom.getType() == 6) textWidth = gap;
        else textWidth = vScale * drawFormattedText(label,0,0,null,defaultFont,fm,smallFont,scrFM);
        double xShift = - 0.5 * textWidth * (labelOffset[0]+1);
        double xLeft, xRight;
        if (threeDim) {
          double dx = atom.posX - cog.x, dz = atom.posZ - cog.z;
          // In 3D the atom's distance from the centre in the x-z plane is used as a radius, so the
          // x range covers any rotation about the vertical axis.
          double disk = Math.sqrt(dx*dx + dz*dz);
          if ((xLeft = (cog.x - disk + xShift))              < xMin) xMin = xLeft;
          if ((xRight = (cog.x + disk + xShift + textWidth)) > xMax) xMax = xRight;
        } else {
          xLeft = atom.posX + xShift; xRight = xLeft+textWidth;
          if (xLeft  < xMin) xMin = xLeft;
          if (xRight > xMax) xMax = xRight;
        }
        // Model counterpart of the screen label placement in drawObjects, with y pointing up.
        double posY =  atom.posY - (ascent-descent)/2 - labelOffset[1]*textHeight/2;
        if (posY - descent < yMin) yMin = posY - descent;
        if (posY + ascent > yMax) yMax = posY + ascent;
        }
    } else xMax = xMin = yMin = yMax = 0;
    bounds[0] = origin.x + xMin;
    // The top edge is yMax because model y grows upward while screen y grows downward.
    bounds[1] = origin.y + yMax;
    bounds[2] = xMax - xMin;
    bounds[3] = yMax - yMin;
  }

    /** Draws a bond or one half of it.
      * @param g Graphics context
      * @param bond Bond to draw
      * @param origin Origin of the molecule
      * @param mode 1 for the half at end A, 2 for the half at end B,
      *             3 for the whole bond*/

  public void drawBond(Graphics g, Bond bond,
                                  Point3D origin, int mode) {
    Atom atomA = (Atom)bond.getEndA();
    Atom atomB = (Atom)bond.getEndB();
    double x1 = origin.x + atomA.posX, y1 = origin.y + atomA.posY,
           x2 = origin.x + atomB.posX, y2 = origin.y + atomB.posY;
    int styles[] = new int[2];
    int type = bond.getType();
    switch (type) {
    case 5: // Alternating segments of style 1 and 2
      styles[0] = 1;
      styles[1] = 2; break;
    default: break;
     }
    // Type 5 is cut into five equal segments, styles 1,2,1,2,1. A half-bond mode is applied to
    // each segment, not to the bond as a whole.
    if (styles[0] != 0) {
      double xStep = (x2 - x1)/5.0, yStep = (y2 - y1)/5.0;
      for (int segment = 0; segment < 5; segment++) {
        double ax = x1 + xStep*segment; double ay = y1 + yStep*segment;
        drawBondSegment(g,bond,ax,ay,ax+xStep,ay+yStep,styles[segment&1],mode);
      }
    } else drawBondSegment(g,bond,x1,y1,x2,y2,bond.getStyle(),mode);
  }

    /* Draws one bond segment in the given style; chemMode selects one half
       (1 or 2) or the whole segment (3).*/

  private void drawBondSegment(Graphics g, Bond bond, double x1,
                                        double y1, double x2, double y2,
                                        int style, int chemMode) {
    boolean hilite1 = false, hilite2 = false;
    Atom atomA = (Atom)bond.getEndA();
    Atom atomB = (Atom)bond.getEndB();

    if (chemMode != 3) {
      double xCentre = (x1 + x2) / 2; double yCentre = (y1 + y2) / 2;
      if (chemMode == 1) {x2 = xCentre; y2 = yCentre;}
            else         {x1 = xCentre; y1 = yCentre;}
    }
        Point p1 = modelToScreen(x1,y1), p2 = modelToScreen(x2,y2);

    // Bits 0-2 of the style select the line shape and bits 3-5 a modifier; style 9 gives shape 1
    // with modifier 1, a filled wedge.
    int shape    = style&7;
    int modifier = (style>>3)&7;
    int dotCount = -1; // Dash length of side lines if not negative
    switch (shape) {
    case 0:
      // Dashes of length 0 every 4 pixels, drawn as a row of dots.
      drawDashedLine(p1.x,p1.y,p2.x,p2.y,4,0,g);
      break;
    case 1:
    case 3:
      if (modifier != 1 && modifier != 6)
        g.drawLine(p1.x,p1.y,p2.x,p2.y);
      break;
    case 4:
      // Falls through on purpose: the -1 checks keep the dotCount set by the first matching case,
      // giving 3 for shape 4, 1 for 6 and 5 for 7.
      dotCount =3;/* then ...*/
    case 6:
      if (dotCount == -1) dotCount = 1;/* and then ...*/
    case 7:
      if (dotCount == -1) dotCount = 5;
      Atom atoms[] = new Atom[2];
      boolean orient[] = new boolean[4];
      atoms[0] = (Atom)bond.getEndA(); atoms[1] = (Atom)bond.getEndB();
      double dx, dy;
      for (int atomIndex = 0; atomIndex < 2; atomIndex++) {
        Atom atom0 = atoms[atomIndex];
        Atom atom1 = atoms[1 - atomIndex];
        dx = atom1.posX - atom0.posX; dy = atom1.posY - atom0.posY;
        for (Enumeration benum = atom0.getBonds().elements(); benum.hasMoreElements();) {
          Bond nextBond = (Bond)benum.nextElement();
          int nType = nextBond.getType();
          if (!((nType == 4 || nType == 6 || nType == 7)
              && !nextBond.equals(bond)))
            continue;
          Atom thirdAtom = (Atom)nextBond.otherEnd(atom0);
          // The sign of the cross product tells on which side of this bond the neighbour lies; the
          // direction is reversed for end B, so orient[0] and orient[3] both mean the side of
          // line1.
          if ((thirdAtom.posX-atom0.posX)*dy -
              (thirdAtom.posY-atom0.posY)*dx > 0.0)
            orient[atomIndex<<1] = true;
          else orient[(atomIndex<<1)|1] = true;
        }
      }
        /* Choose the side(s) on which the neighbouring bonds lie */
      hilite1 = orient[0]&orient[3]; hilite2 = orient[1]&orient[2];
      // The dashed side line goes where neighbours of type 4, 6 or 7 sit at both ends; if no side
      // qualifies, line1 is used.
      if (!(hilite1 || hilite2)) hilite1 = true;
      g.drawLine(p1.x,p1.y,p2.x,p2.y);
      break;
    default:
      break;
    }
  if (shape == 0 || shape >= 2 || modifier == 1 || modifier == 6) {
      double dX = x2 - x1, dY = y2 - y1;
      double length = Math.sqrt(dX*dX + dY*dY);
      if (shape != 0) {
        // Side-line offset in model units; the defaults 1/6 and 1 at scale 24 give about 4 pixels.
        // Shape 2 halves it to draw two lines around an undrawn centre line.
        double gap = gapRatio * scaleFactor;
        if (shape == 2)
              gap /= 2.0;
            double nX = gap*dY/length,   nY =-gap*dX/length;
            Point line1p1 = modelToScreen(x1 + nX, y1 + nY);
            Point line1p2 = modelToScreen(x2 + nX, y2 + nY);
            Point line2p1 = modelToScreen(x1 - nX, y1 - nY);
            Point line2p2 = modelToScreen(x2 - nX, y2 - nY);
            if (dotCount >= 0) {
              if (hilite1)
                drawDashedLine(line1p1.x,line1p1.y,line1p2.x,line1p2.y,7,dotCount,g);
              if (hilite2)
                drawDashedLine(line2p1.x,line2p1.y,line2p2.x,line2p2.y,7,dotCount,g);
            } else if (modifier == 1) {
              // Filled triangle with its point at p1, widening to the two side-line ends at p2.
              int[] xPoints = new int[3];
              int[] yPoints = new int[3];
              xPoints[0] = p1.x;        yPoints[0] = p1.y;
              xPoints[1] = line1p2.x;   yPoints[1] = line1p2.y;
              xPoints[2] = line2p2.x;   yPoints[2] = line2p2.y;
              g.fillPolygon(xPoints,yPoints,3);
            } else if (modifier == 6) {
              double tempLength = length*scale;
              // Hashed wedge: a cross stroke every 2 pixels, its width scaled by the distance from
              // p1, so it is zero at p1 and full at p2.
              for (int segment = (int)tempLength; segment >= 0; segment-=2) {
                double p = segment/tempLength;
                double cx = x1 + dX * p, cy = y1 + dY * p;
                double hX = nX * p, hY = nY * p;
                Point p3 = modelToScreen(cx+hX, cy+hY);
                Point p4 = modelToScreen(cx-hX, cy-hY);
                g.drawLine(p3.x,p3.y,p4.x,p4.y);
              }
            } else {
              g.drawLine(line1p1.x,line1p1.y,line1p2.x,line1p2.y);
              g.drawLine(line2p1.x,line2p1.y,line2p2.x,line2p2.y);
            }
      }
    }
  }


  private void updateFonts() {
    double logScales[] = new double[2];
    Font tmpFonts[] = new Font[2];
    logScales[0] = scale;
    logScales[1] =scale/1.2;
    tmpFonts[0] = font;  // Normal bond length
    tmpFonts[1] = subFont; // Subscript
    for (int pass = 0; pass < 2; pass++) {
      // Default values give (int)(0.4*1*24+0.5) = 10 points for labels and (int)(0.4*20+0.5) = 8
      // for scripts.
      int size = (int)(atomSpacing*scaleFactor*logScales[pass]+0.5);
      if (size > 1200) size = 1200;
      // A negative scale, as set by the no-argument constructor, leaves both fonts null, and then
      // no labels or annotations are drawn.
      if (logScales[pass] < 0 || size < 2) tmpFonts[pass] = null;
      else if (tmpFonts[pass] == null || tmpFonts[pass].getSize() != size)
        tmpFonts[pass] = new Font(defaultFont.getName(),
                                  defaultFont.getStyle(),size);
    }
    // Labels need both fonts, so either both are set or neither is.
    if    (tmpFonts[1] == null) tmpFonts[0] = null;
    font   = tmpFonts[0];
    subFont= tmpFonts[1];
  }

    /* Draws a dashed line from x1,y1 towards x2,y2: a dash of offLength
       pixels starts every onLength pixels.*/

  private static void drawDashedLine(int x1, int y1, int x2, int y2,
                                       int onLength, int offLength, Graphics g) {
    double length,lastOn;
    double dx = x2-x1, dy = y2-y1;
    length = Math.sqrt(dx*dx+dy*dy);
    dx /= length; dy /= length;
    double dOnX  = onLength *dx, dOnY  = onLength *dy;
    double dOffX = offLength*dx, dOffY = offLength*dy;
    int nDashs = (int)(length / onLength);
    lastOn     = length - nDashs*onLength;
    for (int i = 0; i < nDashs; i++) {
        double startX = x1 + dOnX*i, startY = y1 + dOnY*i;
        g.drawLine((int) (Math.round(startX)),
                   (int) (Math.round(startY)),
                   (int) (Math.round(startX + dOffX)),
                   (int) (Math.round(startY + dOffY)));
        }
    double startX = x1 + dOnX*nDashs, startY = y1 + dOnY*nDashs;
    // The final dash is clipped to the line end: length 20, spacing 7 and dash 3 give dashes at 0,
    // 7 and 14.
    if (lastOn >= offLength) {
      g.drawLine((int) (Math.round(startX)),
                 (int) (Math.round(startY)),
                 (int) (Math.round(startX + dOffX)),
                 (int) (Math.round(startY + dOffY)));
    } else
        g.drawLine((int) (Math.round(startX)),
                   (int) (Math.round(startY)),
                   (int) (Math.round(startX + lastOn*dx)),
                   (int) (Math.round(startY + lastOn*dy)));
  }
}
