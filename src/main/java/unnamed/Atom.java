/*
 * Models one atom of a molecule: its coordinates, an element type that indexes a static packed
 * element table, charge, implicit hydrogen count, query attributes, optional raw SMARTS text, a
 * label and an atom list. Static helpers read the table for symbols, names and allowed valences.
 * assignHydrogens uses them with sumBondOrders and validateValence to derive implicit hydrogens
 * and charge and to set the valid flag, and removeBond reruns it. toSmarts turns the current state
 * into either a display string with sub/superscript markup or a bracketed SMARTS atom. The setters
 * for type, charge, attributes and atom list clear the stored SMARTS text, so later output is
 * rebuilt from the fields.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  This class represents one atom in a structure
 *
 */
public class Atom extends MolNode
{
  /**
   * NOT_LIST_ATOM masks to LIST_ATOM because 4206 & 0xFFF = 110, so both take the list branches
   * that test type & 0xFFF.
   */
  public final static int  NO_ELEMENT     = 0;
  public final static int  LIST_ATOM      = 110;
  public final static int  NOT_LIST_ATOM  = 4206;
  public final static int  ANY_ATOM       = 112;
  public final static int  NOT_HC         = 113;
  /**
   * Indexed by type number. The accessors below read each entry as: symbol in chars 0-1 (blank
   * second char for one-letter symbols), a valence code in char 2, a count n in char 3, n valence
   * characters, then the name.
   */
  private final static String[] ELEMENTS  = new String[115];

  public double  posX;
  public double  posY;
  public double  posZ;
  /**
   * Element index for ordinary atoms, or one of the special codes above; list tests look only at
   * the low 12 bits.
   */
  protected int  type;
  protected int  charge;
  /**
   * Implicit hydrogens derived by assignHydrogens, which resets this to 0 before each
   * recomputation.
   */
  protected int  hydrogenCount;

  /**
   * Query attributes keyed by the short names read in this class ("H", "v", "X", "R", "r", "a");
   * for integer reads, -1 means unset.
   */
  protected Hashtable  attributes         = new Hashtable ();
  private boolean chargeSpecified = false;
  /**
   * Outcome of the last validateValence or assignHydrogens run.
   */
  private boolean valid           = true;
  protected int[]   atomList;

  /**
   * Raw SMARTS text; when non-null, toSmarts emits it instead of building output from the fields.
   */
  private String smarts;
  private String label;
  public boolean  aromatic;
  /**
   * Left, top, right, bottom as passed to setBounds.
   */
  private double[] bounds         = new double[4];

  static {
    /*
     *  Retrieve element symbols and names
     */
    StringTokenizer st = new StringTokenizer (
      "0 09Nothing\nH L11Hydrogen\nHe00Helium\nLiA11Lithium\nBeF12Beryllium\nB K13Boron\nC P3E42Carbon\n"+
      "N U5D3542Nitrogen\nO Z1COxygen\nF e1BFluorine\nNe00Neon\nNa911Sodium\n"+
      "MgC12Magnesium\nAlF13Aluminium\nSiI14Silicon\nP L4D354Phosphorus\n"+
      "S P4C246Sulfur\nClU5B1357Chlorine\nAr00Argon\nK 811Potassium\n"+
      "CaA12Calcium\nScD13Scandium\nTiF243Titanium\nV G45432Vanadium\n"+
      "CrG3632Chromium\nMnF576423Manganese\nFeI223Iron\nCoI223Cobalt\n"+
      "NiI223Nickel\nCuJ221Copper\nZnG221Zinc\n"+
      "GaG13Gallium\nGeI14Germanium\nAsK3D35Arsenic\nSeO3C46Selenium\n"+
      "BrS3B15Bromine\nKr00Krypton\nRb811Rubidium\n"+
      "SrA12Strontium\nY D13Yttrium\nZrE14Zirconium\nNbG253Niobium\n"+
      "MoI565432Molybdenum\nTcJ17Technetium\nRuM523468Ruthenium\nRhM3234Rhodium\n"+
      "PdM224Palladium\nAgJ11Silver\nCdH12Cadmium\nInH13Indium\n"+
      "SnI242Tin\nSbJ3D35Antimony\nTeL3C46Tellurium\nI P4B157Iodine\n"+
      "Xe00Xenon\nCs711Caesium\n"+
      "Ba912Barium\nLaB13Lanthanum\nCeB234Cerium\nPrB234Praseodymium\n"+
      "NdC13Neodymium\nPm013Promethium\nSmC232Samarium\nEu0232Europium\n"+
      "GdB13Gadolinium\nTbC234Terbium\nDy013Dysprosium\nHoC13Holmium\n"+
      "ErC13Erbium\nTmC232Thulium\nYbB232Ytterbium\nLuC13Lutetium\n"+
      "HfD14Hafnium\nTaF15Tantalum\nW H565432Tungsten\nReJ57642BRhenium\n"+
      "OsM523468Osmium\nIrM42346Iridium\nPtM224Platinum\nAuO231Gold\n"+
      "HgJ221Mercury\nTlI231Thallium\nPbI242Lead\nBiJ235Bismuth\n"+
      "PoK224Polonium\nAtM5B1357Astatine\nRn00Radon\nFr711Francium\n"+
      "RaB12Radium\nAcB13Actinium\nThD14Thorium\nPaF254Protactinium\n"+
      "U H46543Uranium\nNpD46543Neptunium\nPuD3654Plutonium\n"+
      "AmD46543Americium\nCm013Curium\nBk0243Berkelium\n"+
      "Cf013Californium\nEs013Einsteinium\nFm013Fermium\nMd012Mendelevium\n"+
      "No012Nobelium\nLr013Lawrencium\nKu014Kurchatovium\nHa015Hahnium\n  00\n  00\n  00\n"+
      "  00\nL 00Atom list\nLP00Lonely pair\nA 00Any atom\nQ 00Heteroatom\n* 00Any atom",
      "\n" );

     // Tokens are split on newlines only, so entries with leading blanks stay intact. Position in
     // the string is the type number, and the string must supply at least 115 tokens or nextToken
     // throws.
     for (int i = 0; i < ELEMENTS.length; i++)
       ELEMENTS[ i ] = st.nextToken ();
  }


  public Atom (int tp, double px, double py, double pz)
  {
    posX   = px;
    posY   = py;
    posZ   = pz;
    // setSmarts resets all query state and forces type 6, so the type assignment has to come after
    // it.
    setSmarts (null);
    type   = tp;
  }


  public Atom (double px, double py)
  {
    // Planar atom of type 6 with z = 0.
    this (6, px, py, 0);
  }

  public Atom (int tp)
  {
    this (tp, 0.0, 0.0, 0.0);
  }


  /**
   * Reuses atom number num of the molecule when that slot exists, otherwise adds a new atom to the
   * molecule.
   */
  public static Atom takeFromMolecule (int tp, Molecule mol, int num)
  {
    Atom  a;
    Vector  vat;

    // Locking the molecule keeps the size check and the reuse of the slot together.
    synchronized (mol) {
      vat  = mol.atoms;
      if (vat.size () > num)
      {
        a    = (Atom)vat.elementAt (num);
        // The existing object is recycled, so bonds, position, aromatic flag and all query state
        // are wiped before the new type is set.
        a.bonds.removeAllElements ();
        a.posX = a.posY = a.posZ = 0.0;
        a.aromatic   = false;
        a.reset();
        a.type       = tp;
      }	else
      	mol.addAtom (a = new Atom (tp));
    }
    return a;
  }


  /**
   * Returns the element symbol of the atom.
   */
  public String getSymbol ()
  {
    int n;

    if ((type & 0xFFF) == LIST_ATOM)
      return "L";
    n = type;
    return symbolOf( n );
  }


  /**
   * Sets the type of the atom.
   */
  public synchronized void setType (int tp)
  {
    type = tp;
    smarts = null;
  }


  /**
   * Gets the type of the atom.
   */
  public int getType ()
  {
    return type;
  }


  /**
   * Get the number of hydrogen atoms associated with this atom.
   */
  public int getHydrogenCount ()
  {
    return hydrogenCount;
  }


  /**
   * Sets the charge of the atom.
   */
  public synchronized void setCharge (int ch)
  {
    // This form always marks the charge as given, so assignHydrogens keeps it instead of deriving
    // one.
    chargeSpecified = true;
    charge = ch;
    smarts = null;
  }


  public synchronized void setCharge (int ch, boolean spc)
  {
    chargeSpecified = spc;
    charge = ch;
    smarts = null;
  }

  
  /**
   * Gets the charge of the atom.
   */
  public int getCharge ()
  {
    return charge;
  }


  /**
   * Returns the &quot;charge specified&quot; flag.
   */
  public boolean isChargeSpecified ()
  {
    return chargeSpecified;
  }


  /**
   * An explicit "v" attribute wins. Otherwise the result is the larger of two values: the halved
   * bond-order sum with hydrogen neighbours, and the halved sum without them plus the "H"
   * attribute.
   */
  public synchronized int getValence ()
  {
    int  vValue;

    if ((vValue = getIntAttribute ("v")) != -1)
      return vValue;
    vValue = sumBondOrders (true, false) / 2;
    vValue = Math.max (vValue, sumBondOrders (false, false) / 2 + getIntAttribute ("H"));
    return vValue;
  }


  public synchronized int countHydrogenNeighbors ()
  {
    Bond  b;
    int   nh = 0;

    for (int i = bonds.size()-1; i >= 0; i--) {
      b = (Bond)bonds.elementAt (i);
      // Only neighbours of type 1 are counted.
      if (((Atom)b.otherEnd (this)).getType () == 1)
        nh++;
    }
    return nh;
  }


  /**
   * Tests whether this node has on or more attributes.
   *
   * @return <code>true</code> if atom has one or more
   *          attributes; <code>false</code> otherwise
   */
  public boolean hasAttributes ()
  {
    if (attributes.size () <= 0)
      return false;
    return true;
  }


  /**
   * Gets the value of an attribute.
   *
   * @param name  the name of an attribute as specified by the
   *              {@link #setAttribute setAttribute()} method
   * @return      the object that was assigned the specified
   *              attribute by 'setAttribute',
   *              <code>null</code> if the atom has no such attribute
   */
  public Object getAttribute (String name)
  {
    return attributes.get (name);
  }


  /**
   * Gets the integer value of an attribute.
   *
   * @param name  the name of an attribute as specified by the
   *              {@link #setAttribute setAttribute()} method
   * @return      the integer value that was assigned the specified
   *              attribute by 'setAttribute',
   *              <code>-1</code> if this attribute has not been set
   */
  public int getIntAttribute (String name)
  {
    Integer  n;

    // Stored values must be Integer for this read; any other object type makes the cast throw.
    return (n = (Integer)attributes.get (name)) == null ? -1 : n.intValue ();
  }


  /**
   * Assigns a value to an attribute.
   *
   * @param name   the name of the attribute
   * @param value  the value of the attribute or <code>null</code>
   *               to remove the attribute.
   */
  public void setAttribute (String name, Object value)
  {
    if (value == null)
      attributes.remove (name);
    else	attributes.put (name, value);
    smarts = null;
  }


  /**
   * Assigns an integer value to an attribute.
   *
   * @param name   the name of the attribute
   * @param value  the value of the attribute - the value -1
   *               means remove this attribute
   */
  public void setAttribute (String name, int value)
  {
    // -1 maps to null, which removes the key, matching getIntAttribute's -1 for unset.
    setAttribute (name, value == -1 ? null : new Integer (value));
  }


  /**
   * Compute depiction offset for this atom.
   */
  public void computeOffset (double[] off, String oSymbol)
  {
    Bond  b;
    Atom  a;
    int   n = bonds.size ();
    int  sLen;

    // Averages direction vectors to the neighbours by dividing each coordinate difference by n
    // times the bond length. Example: neighbours one bond length away along +x and +y give (0.5,
    // 0.5, 0). With no bonds the loop never runs and the result stays zero.
    off[0] = off[1] = off[2] = 0;
    for (int i = 0; i < n; i++)
    {
      b = (Bond)bonds.elementAt (i);
      a = (Atom)b.otherEnd (this);
      off[0] += (a.posX - posX) / (n * b.bondLength ());
      off[1] += (a.posY - posY) / (n * b.bondLength ());
      off[2] += (a.posZ - posZ) / (n * b.bondLength ());
    }
    if (oSymbol != null)
    {
      // The x offset is dropped for symbols of at most one character, or two-character ones
      // containing a lower-case letter. The y offset is dropped for any non-empty symbol not
      // starting with '['.
      if ((sLen = oSymbol.length ()) <= 1 || sLen == 2 && !oSymbol.equals (oSymbol.toUpperCase()) )
      	  off[0] = 0;
      if (sLen >= 1 && oSymbol.charAt (0) != '[')
      	  off[1] = 0;
    }
  }


  /**
   * Writes ch and then the count, unless attr is negative (unset). 256 writes ch alone, 257 adds
   * "+" and 255 adds "-". Example: 'R' with 3 gives "R3"; with -1 nothing is written.
   */
  private final static void appendWithCount (StringBuffer stringBuffer, char ch, int attr) {
      if (attr >= 0) {
          stringBuffer.append (ch);
          if  (attr != 256)
           stringBuffer.append (attr == 257 ? "+" : attr == 255 ? "-" : String.valueOf (attr));
      }
  }
  

  /**
   * Returns SMARTS representation of atom, or the label if one is set.
   * <p><em>
   *  mt - output mode: 1 and 3 show implicit hydrogens (3 also counts
   *  hydrogen neighbours), 2 always uses the bracket form
   * </em> */
  public synchronized String toSmarts (int mt)
  {
    // A label replaces all formatting.
    if (label != null)
    	return label;
    int aromS = 0;
    // Only mode 2 looks for aromatic bonds: two bonds of type 4 make symbols print in lower case.
    if (mt == 2)
    {
     Bond b;
     int nArom  = 0;
     for (int i = bonds.size()-1; i >= 0; i--)
       if ((b = (Bond)bonds.elementAt (i)).getType () == 4)
       	   if (++nArom == 2)
           {
       	     aromS = 1;
       	     break;
           }
    }

    StringBuffer  smartsStr = new StringBuffer ();
         int           atM;
    if ((this.type & 0xFFF) == LIST_ATOM)
      atM = 1;
    else	atM = 0;

    // Plain display form, used outside mode 2 for non-list atoms with no attributes and no raw
    // SMARTS.
    if (mt != 2 && !hasAttributes () && smarts == null && atM == 0)
     {
       int  t = this.type;
       boolean  implicit   = mt == 1 || mt == 3;
       boolean showSymbol  = t != 0;
       boolean omitted     = false;  
       String str          = (this.type == ANY_ATOM ? "Any" : symbolOf (t));
       if (aromS == 1)
         str = str.toLowerCase ();     
       
       int    hCount  = hydrogenCount;
       double offXY[] = new double[3];
       // Mode 3 adds explicit hydrogen neighbours to the implicit count.
       if (mt == 3)
         hCount += countHydrogenNeighbors ();
       
       computeOffset (offXY, null);
       // Type 0 never prints a symbol, only hydrogens and charge. For an unbonded atom, placing
       // hydrogens first is decided by type: always for types 9, 17, 35 and 53, and for 8, 16 and
       // 34 only with more than one hydrogen. For a bonded atom, the mean x direction of its bonds
       // must exceed 0.125. Example: one neighbour straight to the right gives 1.0, so hydrogens
       // print first.
       if (implicit && t!= 0)
       {
         // Symbol goes after the hydrogens when the neighbours lie to the right
         if (bonds.size () == 0)
           omitted = (t == 9 || t == 17 || t == 35 || t == 53) || ((t == 8 || t == 16 || t == 34) && hCount > 1);
         else
           omitted = (offXY[0] > 0.125);
         if (omitted)
           showSymbol = false;           
       }

       if (showSymbol)  
         smartsStr.append (str);

       // Counts above one use subscript markup, so 2 hydrogens give "H_{2}".
       if (implicit && hCount != 0)
       {
         smartsStr.append ('H');
         if (hCount != 1)
         {
           smartsStr.append ("_{");
           smartsStr.append (hCount);
           smartsStr.append ('}');
         }
       }

       if (omitted)
         smartsStr.append (str);

       // Magnitudes 1 or 2 print as repeated signs and larger ones as numbers: +2 gives "^{++}",
       // +3 gives "^{+3}", and -3 gives "^{-3}" because the number carries its own minus.
       if (charge != 0)
       {
         boolean positive  = charge > 0;
         char    sign      = positive ? '+' : '-';
         int     absCharge = positive ? charge : -charge;
         smartsStr.append ("^{");
         if (absCharge <= 2)
         {
           smartsStr.append (sign);
           if (absCharge == 2)
             smartsStr.append (sign);
         }
         else
         {
           if (positive)
             smartsStr.append (sign);
           smartsStr.append (charge);
         }
         smartsStr.append ('}');
       }
    }  // This is not list atom
    else if (smarts != null)
    	smartsStr.append (smarts);
    else
    {
      // Bracket form for mode 2, list atoms and atoms with attributes: the symbol or list, then
      // ';' and query primitives, then the charge.
      int    hCount;
      int[]  aList;
      String after, s;
      boolean  elAttr = false;
      smartsStr.append ('[');
      
      // Type NO_ELEMENT prints no symbol and no ';' separator.
      if (type == Atom.NO_ELEMENT)
        elAttr = true;
      
      if (atM == 1)  // Atom list
      {
        // A negated list writes each symbol with a '!' prefix and no commas; a plain list
        // separates symbols with commas, as in "[s1,s2]".
        if (this.type == Atom.NOT_LIST_ATOM)
          after = "!";
        else	after = null;

        aList  = getAtomList ();

        for (int i = 0; i < aList.length; i++)
        {
          if (after != null)
            smartsStr.append ('!');
          s = symbolOf (aList[ i ]);
          if (aromS == 1)
            s = s.toLowerCase ();
          smartsStr.append (s);
          if (i != aList.length-1 && after == null)
            smartsStr.append (',');
        }
      } 
      else	if (!elAttr)
      {
        if (type == ANY_ATOM)
          s = "*";
        else
      	   if (type == NOT_HC)
      	 	   s = "!H!C";
      	   else	s = symbolOf (type);
      	if (aromS == 1)
           s = s.toLowerCase ();
    	smartsStr.append (s);
      }

      // The ';' goes before primitives when attributes exist, or when a list atom has hydrogens or
      // a charge.
      if ((hasAttributes () || smarts != null || (hydrogenCount > 0|| charge != 0) && atM == 1) && !elAttr)
        smartsStr.append (';');
      // An "H" attribute takes precedence over the derived hydrogenCount.
      if ((hCount = getIntAttribute ("H")) != -1)  // Hydrogen count
        appendWithCount (smartsStr, 'H', hCount );
      else if (hydrogenCount > 0)
      {
        smartsStr.append ('H');
        if (hydrogenCount > 1)
          smartsStr.append (hydrogenCount);
      }
      appendWithCount (smartsStr, 'v', getIntAttribute ("v"));
      appendWithCount (smartsStr, 'X', getIntAttribute ("X"));
      appendWithCount (smartsStr, 'R', getIntAttribute ("R"));
      appendWithCount (smartsStr, 'r', getIntAttribute ("r"));

      // "a" set to 1 prints 'a'; any other stored value prints 'A'.
      if (getAttribute ("a") != null)
        smartsStr.append (getIntAttribute ("a") == 1 ? 'a' : 'A');
      // Bracket charges: +1 gives "+", +2 "++", -1 "-", -2 "--", +3 "+3" and -3 "-3".
      if (charge != 0)
      {
        if (charge > 0)
          smartsStr.append ('+');
        if (charge == 2)
          smartsStr.append ('+');
        else if (charge == -2)
          smartsStr.append ("--");
        else if (charge == -1)
          smartsStr.append ('-');
        else if( charge != 1 )
          smartsStr.append (charge);
      }
      smartsStr.append (']');
    }
    return smartsStr.toString ();
  }
  // end of toSmarts ()


  public final synchronized boolean needsBrackets ()
  {
    // True for atoms with attributes, raw SMARTS, a type from 112 to 114, or a list type;
    // otherwise a plain symbol suffices.
    final int t = type;
    return ((!(!hasAttributes () && smarts == null && ( t < ANY_ATOM || t > 114) && (t & 0xFFF) != LIST_ATOM)));
  }


  /**
   * Tests whether the atom has a bond whose type is outside 1..4.
   */
  public final synchronized boolean hasNonSimpleBond ()
  {
    Enumeration  e = bonds.elements ();
    int          n;

    while (e.hasMoreElements ())
      if ((n = ((Bond)e.nextElement ()).getType ()) < 1 || n > 4)
        return true;
    return false;
  }


  /**
   * Any of "H", "X", "R", "r" or "a", or raw SMARTS, makes this true; "v" alone does not.
   */
  public final synchronized boolean hasQuery ()
  {
    return !(getAttribute ("H") == null && getAttribute ("X") == null && getAttribute ("R") == null &&
             getAttribute ("r") == null && getAttribute ("a") == null && smarts == null);
  }


  public synchronized void setFromSmarts (String str)
  {
    // The text is wrapped in brackets if needed, so "x" becomes "[x]". The module first receives
    // the text, then gets the freshly reset atom with type 0; a non-null result ends the method.
    // On a null result or any exception, the text is stored through setSmarts, which resets again
    // and sets type 6.
    if (str != null)
    {
      str = str.trim ();
      if (!str.startsWith("["))
        str = "["+str;
      if (!str.endsWith("]" ))
        str = str + "]";
      try
      {
        ModuleBase mod = (ModuleBase)ModuleBase.createModule ("SmartsAtomImport");
        
        mod.execute (str);   
        reset ();
        type = 0;
        if (mod.execute (this) != null)
          return;
      }
      catch (Exception e)
      {
        System.err.println ("Cannot load SmartsAtomImport module\n");
      }
    }
    setSmarts (str);
  }


  public synchronized void setSmarts (String sm)
  {
    reset ();
    // An empty string is stored as null.
    smarts = (sm == null || sm.length () == 0 ? null : sm);
    type   = 6;
  }


  /**
   * Clears charge, hydrogens, attributes, SMARTS, label and list, and marks the atom valid; type,
   * position, bonds and the aromatic flag are left as they are.
   */
  private void reset ()
  {
    chargeSpecified = false;
    charge          = 0;
    hydrogenCount   = 0;
    valid           = true;
    attributes.clear ();
    smarts          = null;
    label           = null;
    atomList        = null;
  }


  public String getSmarts ()
  {
    return smarts;
  }


  public synchronized void setLabel (String lb)
  {
    label = lb;
  }


  public String getLabel ()
  {
    return label;
  }


  public synchronized void removeBond (EndPair b)
  {
    super.removeBond (b);
    // Removing a bond changes the bond-order sums, so hydrogens and charge are recomputed.
    assignHydrogens ();
  }


  /**
   * Copies the first size entries into a new array; a null array or a non-positive size clears the
   * list.
   */
  public synchronized void setAtomList (int[] aList, int size)
  {
    if (aList == null || size <= 0)
    {
      atomList = null;
    } else
    {
      atomList = new int[ size ];
      for (int i = 0; i < size; i++)
        atomList[ i ] = aList[ i ];
    }
    smarts  = null;
  }


  public void setAtomList (int[] aList)
  {
    if (aList != null)
      setAtomList (aList, aList.length);
    else
    {
      atomList = null;
      smarts   = null;
    }
  }


  public synchronized int[] getAtomList ()
  {
    // Returns a copy so callers cannot change the stored list; an empty list reads as null.
    if (atomList == null || atomList.length == 0)
      return null;
    int[] aList = new int[atomList.length];
    for (int i = 0; i < atomList.length; i++)
      aList[ i ] = atomList[ i ];
    return aList;
  }


  protected synchronized void copyBondsTo (MolNode to)
  {
    // The attributes clone is a shallow Hashtable copy, so the value objects are shared; the list
    // goes through getAtomList, so it is a new array.
    super.copyBondsTo (to);
    ((Atom)to).attributes  = (Hashtable)attributes.clone ();
    ((Atom)to).type        = type;
    ((Atom)to).chargeSpecified        = chargeSpecified;
    ((Atom)to).charge       = charge;
    ((Atom)to).hydrogenCount= hydrogenCount;
    ((Atom)to).valid        = valid;
    ((Atom)to).smarts       = smarts;
    ((Atom)to).label        = label;
    ((Atom)to).atomList     = getAtomList ();
  }


  public synchronized Object clone ()
  {
    // Position and type come from the constructor; copyBondsTo then sets the type again along with
    // all query state.
    Atom  a = new Atom (type, posX, posY, posZ);
    copyBondsTo (a); return a;
  }

  
  public synchronized boolean isInBounds (double px, double py)
  {
    // Uses strict inequalities, with y running from bounds[3] up to bounds[1]. Example: bounds (0,
    // 10, 5, 0) contain (2, 3) but not (0, 3).
    return px > bounds[0] && px < bounds[2] && py < bounds[1] && py > bounds[3];
  }


  public boolean isValid ()
  {
    return valid;
  }


  /**
   * Compares the first two characters with each entry's symbol, padding a one-letter input with a
   * blank so it matches one-letter symbols; entry 0 is skipped. "~L" gives NOT_LIST_ATOM and no
   * match gives NO_ELEMENT. After trimming, the string must be non-empty or charAt throws.
   */
  public static int elementIndex (String str)
  {
    str = str.trim ();

    char  sm1 = str.charAt (0);
    char  sm2 = (str.length () > 1 ? str.charAt (1) : ' ');
    
    for (int i = 1; i < ELEMENTS.length; i++)
      if (ELEMENTS[i] != null && ELEMENTS[i].charAt (0) == sm1 && ELEMENTS[i].charAt (1) == sm2)
        return i;
    if (str.equals ("~L"))
      return NOT_LIST_ATOM;
    return NO_ELEMENT;
  }


  public static String symbolOf( int tp )
  {
    // List types map to "L"; every other value indexes the table directly, so it has to lie in
    // 0..114.
    switch (tp & 0xFFF)
	    {
        case LIST_ATOM:   return "L";
        default:          String es = ELEMENTS[tp];
       	                  return es.substring( 0, (es.charAt(1)==' ' ? 1 : 2));
	    }              
  }

  
  public static String nameOf (int tp)
  {
    // The name starts after the count digit and its valence characters, so a count of 2 puts it at
    // index 6.
    return ELEMENTS[tp].substring (3+ELEMENTS[tp].charAt (3)-'0'+1);
  }


  /**
   * Char 2 decodes as digits 0-9, upper-case letters from 10 and lower-case letters from 36: 'B'
   * gives 11 and 'b' gives 37.
   */
  public static int getValenceCode (int tp)
  {
    char  c;

    c = ELEMENTS[ tp ].charAt (2);
    if (c >= 'a')
      return c - 'a' + 36;
    if (c >= 'A')
      return c - 'A' + 10;
    return (c - '0');
  }


  public static int getValenceCount (int tp)
  {
    return (ELEMENTS[ tp ].charAt (3) - '0');
  }


  public static int getValenceAt (int tp, int index)
  {
    char  c;

    // Digits give positive valences; letters give negative values 'A' - c, so 'C' gives -2.
    c = ELEMENTS[ tp ].charAt (4 + index);
    if (c >= 'A')
      return 'A' - c;
    return (c - '0');
  }


  /**
   * Scans the valence characters from last to first. For the maximum it returns c - 'A' for the
   * first letter it meets and ignores digits; for the minimum it keeps the smallest digit and
   * ignores letters. Example: "35B" gives a maximum of 1 and a minimum of 3. The result is 0 when
   * nothing qualifies.
   */
  public static int getExtremeValence (int tp, boolean maximum)
  {
    char  c;
    int   n;
    int   n1 = 10;

    for (int i = ELEMENTS[ tp ].charAt (3) - '0' - 1; i >= 0; i--)
    {
      c = ELEMENTS[ tp ].charAt (4 + i);
      if (c >= 'A')
        { if (maximum) return c - 'A'; }
      else if (!maximum)
      if ((n = c - '0') < n1)
      	 n1 = n;
    }
    return n1 < 10 ? n1 : 0;
  }


  /**
   * Adds the VALENCE_TABLE value for each bond type, or a flat 2 per bond when addAnyBond is set;
   * bonds to type 1 atoms are skipped unless addHydrogens is set. Callers halve the sum, so with
   * addAnyBond each bond counts as 1.
   */
  public int sumBondOrders (boolean addHydrogens, boolean addAnyBond)
  {
    Enumeration  e;
    Bond         b;
    Atom         a;
    int          result = 0;

    for (e = bonds.elements (); e.hasMoreElements (); )
    {
      b = (Bond)e.nextElement ();
      a = (Atom)b.otherEnd (this);
      if (a.type != 1 || a.type == 1 && addHydrogens)
        result += (addAnyBond ? 2 : Bond.VALENCE_TABLE[ b.getType () ]);
    }
    return result;
  }


  public synchronized void validateValence ()
  {
    int  hCount;
    int  xPos;
    int  minValence;
    int  maxValence;
    int  actValence;
    int  aromCount;
    int  value;

    // Starts invalid and returns at the first failed check; unset attributes read as -1. Example:
    // four heavy-atom bonds with "H" 0 and "X" 3 give maxValence 4 > 3, so the atom stays invalid.
    valid = false;
    hCount    = getIntAttribute ("H");
    xPos      = getIntAttribute ("X");
    maxValence = sumBondOrders (false, true) / 2 + hCount;

    actValence = getIntAttribute ("v");
    value      = sumBondOrders (true, false) / 2;
    minValence = sumBondOrders (false, false) / 2 + hCount;
    aromCount  = getIntAttribute ("r");

    if (xPos >= 0 && (maxValence > xPos || xPos > 4))
      return;
    if (maxValence > 4)
      return;
    if ((hCount >= 0 && minValence > actValence || value > actValence) && actValence >= 0)
      return;
    if (hCount >= 0 && value > minValence)
      return;
    // An "r" value from 0 to 255 must be at least 3 and not above getRingSize().
    if (aromCount >= 0 && aromCount < 256 && (aromCount < 3 || getRingSize () < aromCount) )
      return;
    valid = true;  // Atom seems to be valid at first sight
  }


  // end of validateValence ()

  /**
   * Assigns implicit hydrogens and the charge of the atom and
   * checks its valence.
   **/
  public synchronized void assignHydrogens ()
  {
    int    actValence;
    int    minValence;
    int    maxValence;
    int    value;
    // This local shadows the field. It starts from the field only when the charge was specified,
    // otherwise from 0.
    int  charge        = 0;
    int    actV;
    Atom   a;
    int    gF;
    boolean nonMetal;
    boolean electronegative;
    int    code;
    final  boolean chargeSpecified = this.chargeSpecified;

    if (chargeSpecified)
      charge = this.charge;
    hydrogenCount = 0;
    final int  nBonds = bonds.size ();

    // Bond-order sum including hydrogen neighbours; the code below halves it.
    value = sumBondOrders (true, false);
    valid = false;

    if (nBonds > 4)
      return;
    validateValence ();
    if (!valid)
      return;
    valid = false;
    // The listed types must be unbonded and uncharged, otherwise the atom stays invalid.
    switch (type)
    {
      case 2: // He
      case 10: // Ne
      case 18: // Ar
      case 36: // Kr
      case 54: // Xe
      case 86: // Rn
        if (bonds.size () != 0 || charge != 0)
          return;
    } // Inert gas group
    // An unspecified charge becomes +1 when unbonded and 0 otherwise. The atom is valid with
    // charge 0 or 1, at most one bond and a sum of at most 2; the charge is stored and the
    // specified flag cleared.
    if (type == 1)
    {
      if (!chargeSpecified)
        charge = (bonds.size () == 0 ? 1 : 0);
      if ((charge == 0 || charge == 1) && nBonds <= 1 && hydrogenCount == 0 && value <= 2)
        valid = true;
      this.charge = charge; this.chargeSpecified = false;
    } else if (hasAttributes () || smarts != null || hasNonSimpleBond () || type >= LIST_ATOM || type < 1)
      valid = true;
    else
    {
      // Reached for ordinary elements only; nonMetal holds for types 5-9, 14-17, 33-35, 52-53 and
      // 85.
      gF = type;
      nonMetal = (gF >= 5 && gF < 10) || (gF >= 14 && gF < 18)
               || (gF >= 33 && gF < 36) || (gF >= 52 && gF < 54) ||
                  gF == 85;
      electronegative = false;

      code = getValenceCode (this.type);

      // Unbonded atoms and type 6 take electronegative from nonMetal. Otherwise the valence codes
      // of neighbours of type 1 to 105 are compared: a lower code sets electronegative and a
      // higher one sets greaterValence. Both at once accepts the atom with no hydrogens, and
      // neither counts as electronegative.
      if (nBonds == 0 || type == 6)
        electronegative = nonMetal;
      else
      {
        boolean  greaterValence = false;
        for (int i = nBonds-1; i >= 0; i--)
        {
          if ((a = (Atom)((EndPair)bonds.elementAt (i)).otherEnd (this)) != null)
          {
           gF = a.type;
           if (gF >= 1 && gF <= 105)
           {
             actV = getValenceCode (gF);
             if (actV < code)
               electronegative = true;
             else if (actV > code)
               greaterValence = true;
           }
          }
        }
        if (electronegative && greaterValence)
        {
          valid = true;
          return;
        }
        if (!(electronegative || greaterValence))
          electronegative = true;
      }
      // Each neighbour with a different code needs a non-zero maximum valence (if its code is
      // higher) or minimum valence (if lower), or the atom stays invalid.
      for (int i = 0; i < nBonds; i++)
      {
        gF = ((Atom)((EndPair)bonds.elementAt (i)).otherEnd (this)).type;
        if (gF >= 1 && gF <= 105)
        {
          actV = getValenceCode (gF);
          if (actV != code && getExtremeValence (gF, actV > code) == 0)
            return;
        }
      }
      if (!electronegative)
      {
        // The offset is the smallest listed valence minus (halved sum plus charge). It is forced
        // to 0 when that value matches any listed valence in either sign.
        actV       = value / 2 + charge;
          minValence = getExtremeValence (type, false) - actV;
          for (int i = ELEMENTS[type].charAt (3) - '0' - 1; i >= 0; i--)
          {
            gF  = getValenceAt (type, i);
            if (actV == gF || actV == -gF)
            {
              minValence = 0;
              break;
            }
          }
          actValence = charge + minValence;
      }
      else
      {
        // The offset is the halved sum minus charge minus the largest valence, so a negative value
        // counts missing bonds.
        maxValence = value / 2 - charge; 
        actValence = charge + (minValence = maxValence - getExtremeValence (type, true));
      }

      // Hydrogens fill a negative offset only for electronegative non-metals. They cover the
      // shortfall while keeping bonds plus hydrogens at most 4, except that an unbonded atom with
      // unspecified charge gets 1 hydrogen for a shortfall of 2 and none for 1. Example: two
      // bonds, halved sum 2, largest valence 4, no charge give offset -2 and 2 hydrogens, ending
      // with offset 0 and charge 0.
      if (minValence < 0)
      {
        if (!electronegative || !nonMetal)
          return;
        hydrogenCount     = 0;                                       
        // Fill the missing valence with implicit hydrogens
        if (!chargeSpecified && (minValence < -2 || nBonds != 0) || chargeSpecified && minValence != 0)
          hydrogenCount = (nBonds - minValence <= 4 ? -minValence : 4 - nBonds);
        else if (minValence == -2)
          hydrogenCount = 1;

        actValence   += hydrogenCount;
        minValence   += hydrogenCount;
      }
      // A specified charge must leave a zero offset.
      if (minValence != 0 && chargeSpecified)
        return;
      // The remaining offset, plus the starting charge, becomes the stored charge.
      this.charge = actValence;

      // Non-metals may not go above +1, and +1 is allowed only for types 7 and 15 ((type & ~8) ==
      // 7), 33, or an unbonded type 8.
      if (nonMetal && (actValence > 1
          || actValence > 0 && (type & ~8) != 7 && type != 33 && (type != 8 || nBonds != 0)))
        return;
      valid = true;
    } // Element itself
  }


  /**
   * Sets the atom bounds (in form of rectangular)
   *
   * @param        x0 left, y0 top, x1 right, y1 bottom
   */
  public void setBounds (double x0, double y0, double x1, double y1)
  {
    // y0 is the top and must be greater than y1, or isInBounds accepts no point.
    bounds[0] = x0; bounds[1] = y0;
    bounds[2] = x1; bounds[3] = y1;
  }

}
