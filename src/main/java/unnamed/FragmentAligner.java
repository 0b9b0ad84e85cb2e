package unnamed;

import java.awt.Graphics;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

public class FragmentAligner {
  private Molecule        sourceMol,
                          targetMol,
                          movedMol;
  private Vector          remainingAtoms,
                          remainingBonds;
  private Atom[]          anchorAtoms,
                          movedAnchors;
  private Bond[]          newBonds;
  private double          threshold;
  double                  angle;
  
  Point3D anchorPoint;
  double offsetY,
         offsetZ,
         shiftY,
         shiftZ;
  
  //--------------------------------------------------------------------------------
  public FragmentAligner(Molecule m1, Molecule m2, double dist, double thr, Atom anchor) {
    remainingAtoms = new Vector();
    remainingBonds = new Vector();
    Vector        v = new Vector();
    Atom          a1,a2,a3,a4;
    double        a,b,c,x1,x2,y1,y2;
    Point3D       p1,p2,p3;
    
    
    sourceMol = m1;
    targetMol = m2;
    threshold = thr;
    p1 = sourceMol.getOrigin();
    p2 = targetMol.getOrigin();

    findAnchors(dist,anchor);
    if (anchorAtoms != null) {    //super-position possible
      a1 = anchorAtoms[0];
      a2 = anchorAtoms[1];
      anchorPoint = new Point3D(p1.x+a1.posX,p1.y+a1.posY,0.0);	//rotation center
      // Translation that lands the target anchor on the source anchor; anchorPoint.x 5, p2.x 2 and
      // a2.posX 1 give 2.
      offsetY = anchorPoint.x - p2.x - a2.posX;
      offsetZ = anchorPoint.y - p2.y - a2.posY;
      if (anchorAtoms.length == 4) {
        a3 = anchorAtoms[2];
        a4 = anchorAtoms[3];
        x1 = a1.posX - a3.posX;	//first bond x
        y1 = a1.posY - a3.posY;	//first bond y
        a = Math.sqrt(x1*x1 + y1*y1);	//length of 1st
        x2 = a2.posX - a4.posX;
        y2 = a2.posY - a4.posY;
        b = Math.sqrt(x2*x2 + y2*y2);	//length of 2nd
        //bond angle:
        c = (x1*x2 + y1*y2) / (a*b);
        // A negative cosine flips the second bond's direction so the rotation angle stays between
        // 0 and π/2. Only local copies are swapped; anchorAtoms keeps its order.
        if (c < 0) {
          a3 = a4;
          a4 = a2;
          a2 = a3;
          x2 = -x2;
          y2 = -y2;
          c = -c;
        }
        // Rounding can push the cosine just past ±1, where Math.acos returns NaN, so the ends are
        // clamped.
        angle = (c >= 1)? 0: ((c <= -1)? Math.PI: Math.acos(c));
        // When the cross product x1*y2 - y1*x2 is positive, the angle is negated so that rotating
        // the second bond by it turns it onto the first.
        if (x2*y1 < y2*x1)
          angle = -angle;
        //relative length difference of the two anchor bonds:
        c = (a-b) / a;
        shiftY = -x1*c;
        shiftZ = -y1*c;
      }
      // Anchor atoms are added to the returned pairs so collectBondOverlaps skips bonds at them.
      v = alignMovedAtoms();
      //anchor atoms are left out of the overlap check:
      for (int i=0;i<anchorAtoms.length;i++)
        v.addElement(anchorAtoms[i]);
      
    }
    else {	//target will be handled as new fragment, so the anchor is null
      // With no anchor, the target is used unmoved and every source atom and bond counts as
      // remaining.
      movedMol = targetMol;
      remainingAtoms = sourceMol.getAtoms();
      remainingBonds = sourceMol.getBonds();
    }
    
    //finding overlapping bonds(bond-bond) in the two molecules:
    Vector v1 = new Vector();
    p3 = movedMol.getOrigin();
    x1 = p3.x-p1.x;	//p1: source atoms origin
    y1 = p3.y-p1.y;
    // The two calls test moved atoms against remaining source bonds, then remaining source atoms
    // against moved bonds. Both rely on movedMol's atom and bond lists matching targetMol's index
    // by index.
    collectBondOverlaps(movedMol.getAtoms(),remainingBonds,x1,y1,targetMol.getAtoms(),remainingBonds,v1,v);
    collectBondOverlaps(remainingAtoms,movedMol.getBonds(),-x1,-y1,remainingAtoms,targetMol.getBonds(),v1,v);

    //picking chosen bonds from the collected vector:
    int i = v1.size();
    // newBonds stays null when nothing overlaps.
    if (i != 0) {
      newBonds = new Bond[i];
      v1.copyInto(newBonds);
    }
  }

  
    //     commitMerge      
    //------------------------------------------------------------------------------
    /** Executes the merging
	<br><b>Return value:</b>The atoms that were merged into the source molecule.*/
    public Vector commitMerge() {
	//applying changes on structure of source molecule:
	Atom	srcAtom,trgAtom;
	Vector	v = new Vector();
	Atom[]	atoms;
	int	j;
	
	// The target takes the aligned origin; for an anchored merge its atoms also take the aligned
	// coordinates.
	targetMol.setOrigin(movedMol.getOrigin());
	for (int i=0;i<2;i++) {
	    atoms = (i==0)? anchorAtoms: movedAnchors;
	    if (atoms != null) {
		if (i==0) {
		    //copying the moved coordinates to the target atoms
		    Enumeration	e1 = movedMol.getAtoms().elements();
		    Enumeration e2 = targetMol.getAtoms().elements();
		    // movedMol is a clone of targetMol, so both atom lists advance in step.
		    while (e2.hasMoreElements()) {
			srcAtom = (Atom)e1.nextElement();
			trgAtom = (Atom)e2.nextElement();
			trgAtom.posX = srcAtom.posX;
			trgAtom.posY = srcAtom.posY;
		    }
		}
		// Both arrays hold pairs (source atom, target atom). The target-side atom survives: it
		// joins the source molecule and absorbs its partner, which mergeAtoms removes.
		for (j=0;j<atoms.length;j+=2){
		    srcAtom = atoms[j+1];
		    trgAtom = atoms[j];
		    if (!sourceMol.contains(srcAtom))
			sourceMol.addAtom(srcAtom);
		    mergeAtoms(srcAtom,trgAtom);
		    v.addElement(srcAtom);
		}
	}
	}
	return v;
    }

    //     absorbAtom      
    //------------------------------------------------------------------------------
    private static void absorbAtom(Atom a1, Atom a2) {
	int		protons;
	String		str,str2,l,l2;
	int		c;

	if (a2 == null || a2 == a1)
	    return;
	// The type is read before line 186 may overwrite it.
	protons = a1.getType();
	a1.posX = a2.posX;
	a1.posY = a2.posY;
	a1.posZ = a2.posZ;
	
	//uniting smarts:
	str = a1.getSmarts();
	str2 = a2.getSmarts();
	// Only one smarts string is re-parsed: a1's if set, otherwise a2's.
	if (str != null) {
	    a1.setFromSmarts(str);
	    str = a1.getSmarts();
	}
	else if (str2 != null) {
	    a2.setFromSmarts(str2);
	    str2 = a2.getSmarts();
	}
	c = a1.getCharge() + a2.getCharge();
		// Charges add up. The specified flag is cleared for a nonzero type when neither atom needs
		// brackets; otherwise it is the OR of both flags.
		a1.setCharge(c,(protons != 0 && !a1.needsBrackets() && !a2.needsBrackets())? false: a1.isChargeSpecified() || a2.isChargeSpecified());
		
	mergeAtomFlags(a1,a2);

	//unify atom labels:
	l = a1.getLabel();
	l2 = a2.getLabel();
	if (l != null && l.length() == 0)	//an empty label counts as none
	    l = null;
	// a1's label wins; a2's is used only when a1 has none.
	if (l2 != null && l2.length() != 0 && l == null)
	    l = l2;
	a1.setLabel(l);

	//a1 of type 0 inherits the type of a2:
	if (protons == 0) {
	    a1.setType(a2.getType());
	    a1.setAtomList(a2.getAtomList());
	}
	
	//a1 of type 0 without charge, attributes and smarts takes the smarts of a2:
	if (protons == 0 && a1.getCharge() == 0 && !a1.hasAttributes() && str == null)
	    str = str2;
	if (str != null)
	    a1.setSmarts(str);

	//uniting bonds:
	Bond	b;
	int   j;
	Vector	v1,v2;
	v1 = a1.getBonds();	//bonds of a1
	int i = a2.getBonds().size();
	// Runs backwards because elements of a2's bond list are removed inside the loop.
	for (i--;i>=0;i--) {
	    b = (Bond)(a2.getBonds().elementAt(i));

	    //changing atom's connection:
	    if (b.getEndA() == a2)
		b.setEndA(a1);
	    if (b.getEndB() == a2)
		b.setEndB(a1);
	    j = v1.indexOf(b);	//same bond already at a1?

	    // After repointing, a bond between the two merged atoms has become a loop at a1 and is
	    // dropped from both lists.
	    if (b.getEndA() == a1 && b.getEndB() == a1) {	//bond between the two merged atoms
		a2.getBonds().removeElementAt(i);
		if (j >= 0)
		    v1.removeElementAt(j);
	    }
	    else
		if (j >= 0) {
		    Bond	old = (Bond)v1.elementAt(j);
		    // When a1 already has an equal bond, b keeps the lower type if the old type is 3 or
		    // less, otherwise it takes the old type. Old 2 and b 1 gives 1; old 1 and b 2 gives 1;
		    // old 4 and b 1 gives 4.
		    if (old.getType() <= 3 && old.getType() >= b.getType()) {
			old.setType(b.getType());
		    }
		    else
			b.setType(old.getType());
		    v1.setElementAt(b,j);	//b replaces the equal bond
		    v2 = b.otherEnd(a1).getBonds();
		    // The replaced bond leaves the other end's list, so that end does not hold both
		    // copies.
		    for (j=v2.size()-1;j>=0;j--) {	//dropping the replaced bond from the other end
			if (v2.elementAt(j) == old) {
			    v2.removeElementAt(j);
			    break;
			}
		    }
		}
		else
		    v1.addElement(b);
	}
    }
    
    //     mergeAtomFlags      
    //------------------------------------------------------------------------------
    private static void mergeAtomFlags(Atom a1, Atom a2) {
	int		c = a2.getBonds().size(),
		protons,a_b;
	int		first,second;
	int		b = a2.sumBondOrders(false,false)/2;
	int		b_ = a2.sumBondOrders(true,false)/2;
	int		l = 4 - b;
	int		r;
	boolean		b1;
	
	int		i,j;
	i = b_-b;
	a_b = computeLimit(false,i,(b_ < 4)? l: i,a2.getIntAttribute("H"),a1.getIntAttribute("H"),0);
	j = (a_b < 0)? b_:b+a_b;
	a1.setAttribute("H",a_b);	//H gets the computed value (computeLimit)
	a1.setAttribute("v",computeLimit(false,j,8,a2.getIntAttribute("v"),a1.getIntAttribute("v"),0));
	a1.setAttribute("X",computeLimit(false,c,4,a2.getIntAttribute("X"),a1.getIntAttribute("X"),0));

	//ring attributes:
	if (a1.getIntAttribute("R") < 255 && a1.getIntAttribute("r") < 255)
	    r = 0x07fffffff;
	else
	    r = a2.getRingSize();
	b1 = (r == 0x07fffffff)? true: false;
	first = a2.getIntAttribute("R");
	second = a1.getIntAttribute("R");
	a1.setAttribute("R",computeLimit(b1,(b1)? 0: 1,6,first,second,0));	
	first = a2.getIntAttribute("r");
	second = a1.getIntAttribute("r");
	a1.setAttribute("r",computeLimit(false,3,(b1)? 30: r,first,second,1));	

	//"a" attribute:
	protons = a1.getType();
	first = a1.getIntAttribute("a");
	second = a2.getIntAttribute("a");
	if (first == -1)	//not set on a1
	    a1.setAttribute("a",second);
	else
	    if (second != -1 && protons != 0 && first != second || protons == 0 && first == second)
		a1.setAttribute("a",null);
    }

    //     computeLimit      
    //------------------------------------------------------------------------------
    private static int computeLimit(boolean hasBound, int min, int max, int a, int b, int flags) {
	int	unspecified = (hasBound)? 256: -1;
	int	minVal		= (hasBound)? 256: min;
	
	// The values 255, 257 and 256 in b are tested before the general b >= 0 case, so they never
	// reach it.
	if (b == 0xff) {
	    if (a > max)
		return -1;
	    else if (a < 0)
		return max;
	    else if (a <= min)
		return unspecified;
	    else
		return a-1;
	}
	else if (b == 0x101) {
	    if (a < 0)
		return minVal;
	    else if (a == max)
		return -1;
	    else if (a > max)
		return min;
	    else
		return a+1;
	}
	else if (b == 256)
	    return 256;
	else if (b >= 0) {
	    // With flags 0, b is added to a (a negative a counts as 0) and capped at max; a=2, b=3,
	    // max=4 gives 4. With flags 1 the larger of a and b is returned. Any other negative b
	    // returns a unchanged.
	    if (flags == 0) {
		if (a < 0)
		    a = 0;
		a += b;
		if (a > max)
		    a = max;
	    }
	    else if (flags == 1)
		if (a < 0 || a < b)
		    a = b;
	}
	return a;
    }
	    //--------------------------------------------------------------------------------
    public Atom[] getAnchorAtoms() {
	return anchorAtoms;
    }
	//--------------------------------------------------------------------------------
    public Bond[] getNewBonds() {
	return newBonds;
    }

    //     findAnchors      
    //------------------------------------------------------------------------------
    /** Find the anchor atoms in the two molecules.
	<br><b>Parameters:</b>
	@param dist   The max distance accuracy between the anchor atoms.
	@param anchor Atom - if this parameter isn't null, it's the specified anchor.
	<br>The result is stored in the anchor atom array: source and target atom, optionally followed by a second source and target pair. */
    protected void findAnchors(double dist, Atom anchor) {
	Atom		a1,a2,a3,a4,trg,src2,trg2;
	Vector		v1;
	Point3D		p1,p2;
	Bond		b0;
	EndPair		b1,b2;
	double		x1,x2,y1,y2,a,b;
	Enumeration	e1,e2;
	boolean		loose;
	double[]	ref = new double[1];

	a3 = trg = null;
	p1 = sourceMol.getOrigin();
	p2 = targetMol.getOrigin();
	// Adding x1 and y1 to target coordinates expresses them relative to the source origin.
	x1 = p2.x-p1.x;
	y1 = p2.y-p1.y;
	ref[0] = dist;
	e1 = sourceMol.getAtoms().elements();

	//atom bounds are also accepted if one of the molecules has at most one atom
	loose = !(sourceMol.getAtomCount() > 1 && targetMol.getAtomCount() > 1);
	while (e1.hasMoreElements()) {
	    a2 = (Atom)e1.nextElement();
	    if (!targetMol.contains(a2)) {
		//find closest atom in target!
		a1 = findNearestAtom(targetMol,p1.x+a2.posX,p1.y+a2.posY,ref,loose);
		// The loose bounds match can raise ref[0] above dist; this caps it again. Because ref
		// otherwise only shrinks, the last pair kept is the closest one.
		if (ref[0] > dist)
		    ref[0] = dist;
		if (a1 == null && loose) {
		    e2 = targetMol.getAtoms().elements();
		    while (e2.hasMoreElements()) {
			a4 = (Atom)e2.nextElement();
			if (a2.isInBounds(a4.posX+x1,a4.posY+y1)) {
			    a1 = a4;
			    break;
			}
		    }
		}

		if (a1 != null) {	//nearest atom was found for a2
		    a3 = a2;
		    trg = a1;
		}
		remainingAtoms.addElement(a2);
	    }
	}
	e1 = sourceMol.getBonds().elements();
	while (e1.hasMoreElements()) {
	    b0 = (Bond)e1.nextElement();
	    if (!targetMol.contains(b0))
		remainingBonds.addElement(b0);
	}

	// A given anchor is used as both the source and the target anchor atom.
	if (anchor != null) {	//delivered from outside
	    trg = anchor;
	    a3 = anchor;
	}
	if (a3 != null) {
	    src2 = null;
	    trg2 = null;
	    e1 = trg.getBonds().elements();
	    // ref restarts at dist and shrinks with each hit, so the second pair is the closest
	    // neighbour match found.
	    ref[0] = dist;
	    while (e1.hasMoreElements()) {
		a4 = (Atom)(((Bond)e1.nextElement()).otherEnd(trg));	//neighbours of the target anchor
		if (targetMol.contains(a4)) {
		    x2 = a4.posX+x1;
		    y2 = a4.posY+y1;
		    e2 = remainingAtoms.elements();
		    while (e2.hasMoreElements()) {
			a2 = (Atom)e2.nextElement();
			if (a2 != a3 && a2 != trg && a2 != a4 && (isAtomWithin(a2,x2,y2,ref) || loose && a2.isInBounds(x2,y2))) {
			    src2 = a2;
			    trg2 = a4;
			}
		    }
		}
	    }
	    // The layout is source anchor, target anchor, then an optional second source and target
	    // pair.
	    anchorAtoms = new Atom[(src2 == null)? 2: 4];
	    anchorAtoms[0] = a3;
	    anchorAtoms[1] = trg;
	    if (src2 != null) {
		anchorAtoms[2] = src2;
		anchorAtoms[3] = trg2;
	    }
	}
	else {
	    // Fallback: a source bond with neither end in the target, nearest to some target atom. Its
	    // end nearer to that atom becomes the source anchor.
	    v1 = new Vector();
	    //putting source bonds with no end in the target into v1:
	    e1 = sourceMol.bondEnumeration();
	    while (e1.hasMoreElements()) {
		b1 = (Bond)e1.nextElement();
		if (!targetMol.contains(b1.getEndA()) &&
		!targetMol.contains(b1.getEndB()))
		    v1.addElement(b1);
	    }
	    //looking for closest bond to any target atom:
	    a2 = null;
	    b2 = null;
	    e1 = targetMol.atomEnumeration();
	    ref[0] = dist;
	    while (e1.hasMoreElements()) {
		a1 = (Atom)e1.nextElement();
		x2 = p2.x+a1.posX;
		y2 = p2.y+a1.posY;
		b1 = findNearestBond(p1,v1,x2,y2,ref);
		if (b1 != null) {
		    a2 = a1;
		    b2 = b1;
		}
	    }
	    if (a2 != null) {
		//the end of the bond closer to the target atom is taken
		a3 = (Atom)b2.getEndA();
		a4 = (Atom)b2.getEndB();
		// Both distances are taken in the source frame by adding x1 and y1 to the target atom.
		a = a3.posX - a2.posX - x1;
		b = a3.posY - a2.posY - y1;
		x2 = a4.posX - a2.posX - x1;
		y2 = a4.posY - a2.posY - y1;
		anchorAtoms = new Atom[2];
		anchorAtoms[0] = (a*a+b*b < x2*x2+y2*y2)? a3: a4;
		anchorAtoms[1] = a2;
	    }
	}
    }

    //     alignMovedAtoms      
    //------------------------------------------------------------------------------
    /** Places a copy of the target molecule onto the source molecule by rotating it around the anchor point.
	<br><b>Return value:</b>Pairs of source atoms and target atoms that overlap after the move.*/
    protected Vector alignMovedAtoms() {
        double		b1,b2,b3,b4,dist2;
        int		i,j,k;
        Point3D		p1,p2;
        Vector		v;
        Atom		trg,trg2,a3;
        
        b1 = Math.cos(angle);
        b2 = Math.sin(angle);
        dist2 = threshold*threshold;
        if (anchorAtoms != null) {
            remainingAtoms.removeElement(anchorAtoms[0]);
            if (anchorAtoms.length == 4) {
                remainingAtoms.removeElement(anchorAtoms[2]);
                // A new Bond is built only to look up an equal one. The source bond between the
                // two anchors is dropped from overlap checks when the target has the matching
                // bond.
                if (targetMol.contains(new Bond(anchorAtoms[1],anchorAtoms[3])))
                    remainingBonds.removeElement(new Bond(anchorAtoms[0],anchorAtoms[2]));
            }
        }
        v = new Vector();
        movedMol = (Molecule)targetMol.clone();
        p1 = sourceMol.getOrigin();
        // The clone is placed in the source origin, so its coordinates are relative to p1.
        movedMol.setOrigin(p1);
        p2 = targetMol.getOrigin();
        movedMol.atomEnumeration();
        // A target that is a simple bond is not rotated, only taken into the source frame; the
        // anchor snapping applies as for any target.
        j = (targetMol.isSimpleBond())? 0: 1;
        for (k=0;k<movedMol.getAtoms().size();k++) {
            a3 = (Atom)movedMol.getAtoms().elementAt(k);
            trg = (Atom)targetMol.getAtoms().elementAt(k);
            if (j != 0) {
                b3 = p2.x+trg.posX+offsetY-anchorPoint.x;
                b4 = p2.y+trg.posY+offsetZ-anchorPoint.y;
                //rotating around the anchor point
                a3.posX = anchorPoint.x+b3*b1-b4*b2-p1.x;
                // Rotation about the anchor point. With angle π/2, b3=1 and b4=0, the atom lands
                // one unit along y from the anchor.
                a3.posY = anchorPoint.y+b3*b2+b4*b1-p1.y;
            }
            else {
                a3.posX = p2.x+trg.posX-p1.x;
                a3.posY = p2.y+trg.posY-p1.y;
            }
            //target anchors are put onto their source anchors
            if (anchorAtoms != null) {
                if (trg == anchorAtoms[1]) {
                    a3.posX = anchorAtoms[0].posX;
                    a3.posY = anchorAtoms[0].posY;
                }
                else if (anchorAtoms.length == 4 && trg == anchorAtoms[3]){
                    a3.posX = anchorAtoms[2].posX;
                    a3.posY = anchorAtoms[2].posY;
                }
            }
            // The overlap search is skipped when the target atom is itself a source anchor.
            if (anchorAtoms == null || anchorAtoms[0] != trg && (anchorAtoms.length < 4 || anchorAtoms[2] != trg)) {
                //collecting remaining source atoms covered by the moved atom
                for (i=remainingAtoms.size()-1;i>=0;i--) {
                    trg2 = (Atom)remainingAtoms.elementAt(i);
                    // An atom shared by both molecules is dropped from the remaining list without
                    // being paired.
                    if (trg2 == trg)
                        remainingAtoms.removeElementAt(i);	
                    else {
                        b3 = a3.posX-trg2.posX;
                        b4 = a3.posY-trg2.posY;
                        // Squared distances are compared with threshold² to avoid a square root;
                        // threshold 0.3 gives 0.09. A covered source atom pulls the moved atom
                        // onto itself and is stored as a pair (source, target).
                        if (b3*b3+b4*b4 < dist2) {		//required distance
                            a3.posX = trg2.posX;
                            a3.posY = trg2.posY;
                            v.addElement(trg2);
                            v.addElement(trg);
                            remainingAtoms.removeElementAt(i);
                        }
                    }
                }
            }
        }
        
        //making space and filling it with the informations:
        i = v.size();
        // movedAnchors stays null when no pairs are found.
        if (i != 0) {
            movedAnchors = new Atom[i];
            v.copyInto(movedAnchors);
        }
        return v;
    }
    
    //     collectBondOverlaps      
    //------------------------------------------------------------------------------
    private void collectBondOverlaps(Vector v1, Vector vb1, double cx, double cy, Vector v2, Vector vb2, Vector v, Vector v4) {
        double[] rf = new double[1];
        Atom	 a1,a2;
        EndPair	 b;
        int	 i,j;
        double	 b1,b2;
        for (j=0;j<v1.size();j++) {
            a1 = (Atom)v1.elementAt(j);
            a2 = (Atom)v2.elementAt(j);
            b1 = a1.posX+cx;
            b2 = a1.posY+cy;
            // v2 and vb2 are read at the same indices as v1 and vb1. A bond is collected from vb2
            // once; bonds at the tested atom and atoms listed in v4 are skipped.
            if (!v4.contains(a2)) {
                for (i=0;i<vb1.size();i++) {
                    b = (Bond)vb2.elementAt(i);
                    if (b.getEndA() != a2 && b.getEndB() != a2) {
                        // The limit is reset for every bond, so each test compares against
                        // threshold.
                        rf[0] = threshold;
                        if (isBondWithin((Bond)vb1.elementAt(i),b1,b2,rf)) {
                            if (!v.contains(b))
                                v.addElement(b);
                        }
                    }
                }
            }
        }
    }

    //     draw      
    //------------------------------------------------------------------------------
    /** Visualize the possible fusion of the two molecules.
		<br><b>Parameters:</b>
		@param painter Provides the colors, the screen coordinates and the drawing of ranges and bonds.
		@param S   The source molecule.
		@param T   The target molecule.
		@param Scaling   The range drawn at the anchor atom pairs.
		@param g   The graphics in which the visualization occurs.*/
    public void draw(MoleculeRenderer painter, Molecule S, Molecule T, double Scaling, Graphics g) {
	Point3D	p1,p2,p;
	Atom	a1,a2;
	Bond	b1;
	Point	q1,q2;
	double	x1,y1,x2,y2,r;
	int	i,n1,n2;

	p1 = S.getOrigin();
	p2 = T.getOrigin();
	g.setColor(painter.getAccentColor());
	n1 = 0;
	n2 = 0;
	if (anchorAtoms != null)
	    n2 = n1 = anchorAtoms.length;
	if (movedAnchors != null)
	    n2 += movedAnchors.length;
	// anchorAtoms pairs are drawn with the Scaling range, and movedAnchors pairs with threshold.
	for (i=0;i<n2;i+=2) {
	    if (i < n1) {
		a1 = anchorAtoms[i];
		a2 = anchorAtoms[i+1];
		r = Scaling;
	    }
	    else {
		a1 = movedAnchors[i-n1];
		a2 = movedAnchors[i+1-n1];
		r = threshold;
	    }
	    x1 = p1.x+a1.posX;
	    y1 = p1.y+a1.posY;
	    x2 = p2.x+a2.posX;
	    y2 = p2.y+a2.posY;
	    painter.drawArc(x1,y1,x2,y2,r,g);
	    q1 = painter.modelToScreen(x1,y1);
	    q2 = painter.modelToScreen(x2,y2);
	    g.drawLine(q1.x,q1.y,q2.x,q2.y);
	}
	//overlapping bonds:
	g.setColor(painter.getHighlightColor());
	n2 = (newBonds != null)? newBonds.length: 0;
	for (i=0;i<n2;i++) {
	    p = p1;
	    b1 = newBonds[i];
	    // Overlap bonds owned by T are drawn from T's origin, all others from S's.
	    if (T.contains(b1))
		p = p2;
	    painter.drawBond(g,b1,p,3);
	}
    }

    //     commitAlignment      
    //------------------------------------------------------------------------------
    /** Executes the merging.
		<br><b>Parameters:</b>
		@param M	The molecule to merge into the source molecule.
		@param F	The molecule whose atoms not contained by the source molecule are dropped.
		<br><b>Return value:</b>
		True if any atoms were merged.*/
    public boolean commitAlignment(Molecule M, Molecule F) {
	Vector		v,v2;
	Bond[]		bonds;
	int		i;

	// Merging the pairs first lets the following steps see the merged atoms.
	v = commitMerge();
	sourceMol.merge(M);
	bonds = getNewBonds();
	if (bonds != null)
	    for (i=0;i<bonds.length;i++) {
		sourceMol.removeBond(bonds[i]);
		M.removeBond(bonds[i]);
	}

	//collecting the not merged atoms having R or r attribute:
	Atom a1;
	Enumeration e;
	v2 = new Vector();
	// Re-adds each atom's bonds to M, then collects the unmerged atoms carrying R or r.
	for (i=M.getAtomCount()-1;i>=0;i--) {
	    a1 = M.getAtom(i);
	    e = a1.getBonds().elements();
	    while (e.hasMoreElements() ) {
		M.addBond((Bond)e.nextElement());
	    }
	    if ((a1.getAttribute("R") != null || a1.getAttribute("r") != null) &&
	      !v.contains(a1)) {
		v2.addElement(a1);
	    }
	}

	sourceMol.flagAtoms(v);
	sourceMol.resetAtoms(v2);
	synchronized (sourceMol.getAtoms()) {
	    v2 = F.getAtoms();
	    // Prunes F's atom list to atoms still in the source molecule, then drops bonds left
	    // without both ends.
	    for (i=v2.size()-1;i>=0;i--) {
		a1 = (Atom)v2.elementAt(i);
		if (!sourceMol.contains(a1))
		    v2.removeElementAt(i);
	    }
	    F.removeDanglingBonds();
	}
	return (v.size() > 0)? true: false;
    }

    //     mergeAtoms      
    //------------------------------------------------------------------------------
    private void mergeAtoms(Atom a1, Atom a2) {
	Enumeration	e;
	EndPair				b1;
	int				i;
	boolean			b;

	if (a2 == null || a2 == a1)
	    return;
	// a2 leaves the atom list before a1 absorbs its bonds.
	sourceMol.getAtoms().removeElement(a2);

	absorbAtom(a1,a2);
	//removing loops and the bonds at a1 that a1 no longer holds:
	for (i=sourceMol.getBonds().size()-1;i>=0;i--) {
	    b1 = (EndPair)(sourceMol.getBonds().elementAt(i));
	    b = false;
	    if (b1.getEndA() == b1.getEndB())
		b = true;
	    else
		if (b1.getEndA() == a1 || b1.getEndB() == a1) {
		    b = true;
		    e = a1.getBonds().elements();
		    while (e.hasMoreElements() ) {
			if (e.nextElement() == b1) {
			    b = false;
			    break;
			}
		    }
	    }

	    if (b) {
		sourceMol.getBonds().removeElementAt(i);
		targetMol.removeBond(b1);
	    }
	}
    }

    //     findNearestAtom      
    //------------------------------------------------------------------------------
    private static Atom findNearestAtom(Molecule M, double x, double y, double[] ref, boolean b) {
	double		minimal;
	Enumeration e;
	double	j,b1;
	Point3D p;
	Atom a,d;
	//p is the origin of M
	p = M.getOrigin();
	minimal = Double.MAX_VALUE;
	e = M.getAtoms().elements();
	a = null;
	x -= p.x;	//relative to the origin of M
	y -= p.y;	//as above
	while (e.hasMoreElements()) {
	    d = (Atom)e.nextElement();
	    synchronized (d) {
	    j = d.posX-x;
	    b1 = d.posY-y;
	    }
	    j = Math.sqrt(j*j+b1*b1);	//euclidean distance
	    if (j < minimal) {	//nearest found yet
		minimal = j;
		a = d;
	    }
	}
	// In loose mode the nearest atom is accepted beyond ref[0] if the point lies in its bounds. An
	// empty molecule returns null.
	if (minimal <= ref[0] || b && a != null && a.isInBounds(x,y)) {
	    ref[0] = minimal;
	    return a;
	}
	else
	    return null;
    }

    //     findAtomNear      
    //------------------------------------------------------------------------------
    /** Search a near atom in the given molecule by means of a given maximum distance.
		<br><b>Parameters:</b>
		@param M	The molecule, where the closest atom is found.
		@param x   The x coordinate.
		@param y   The y coordinate.
		@param mindist   The maximum distance.*/
    public static Atom findAtomNear(Molecule M, double x, double y, double mindist) {
        Atom	a;
        double[]	t = new double[1];

        t[0] = mindist;
        synchronized (M) {
            a = findNearestAtom(M,x,y,t,true);
        }
        return a;
    }
    
    //     findNearestBond      
    //------------------------------------------------------------------------------
    private static Bond findNearestBond(Point3D p, Vector v, double x, double y, double[] ref) {
        Enumeration	e;
        Bond	 b,b0;
        e = v.elements();
        b0 = null;
        x -= p.x;	//relative to the origin p
        y -= p.y;
        while (e.hasMoreElements()) {
            b = (Bond)e.nextElement();
            // ref[0] shrinks with each hit, so the bond kept last is the closest.
            if (isBondWithin(b,x,y,ref))
                b0 = b;
        }
        return b0;
    }

    //     findBondNear      
    //------------------------------------------------------------------------------
    /** Search a near bond in the given molecule by means of a given maximum distance.
		<br><b>Parameters:</b>
		@param M	The molecule, where the closest bond is found.
		@param x   The x coordinate.
		@param y   The y coordinate.
		@param mindist   The maximum distance.*/
    public static Bond findBondNear(Molecule M, double x, double y, double mindist) {
	Bond	b;
	double[]	t = new double[1];

	t[0] = mindist;
	synchronized (M) {
	    b = findNearestBond(M.getOrigin(),M.getBonds(),x,y,t);
	}
	return b;
    }

    //     isAtomWithin      
    //------------------------------------------------------------------------------
    private static boolean isAtomWithin(Atom a, double p, double q, double[] ref) {
	double	j,b;

	synchronized (a) {
	    j = a.posX-p;
	    b = a.posY-q;
	}
	j = Math.sqrt(j*j+b*b);	//distance of the atom from the point
	// Strictly closer than ref[0]; the limit then tightens to this distance.
	if (j < ref[0]) {
	    ref[0] = j;	//ref[0] becomes lower if the atom is closer than
	    return true;
	}
	else
	    return false;
    }

    //     isBondWithin      
    //------------------------------------------------------------------------------
    private static boolean isBondWithin(Bond b1, double p, double q, double[] ref) {
	double	j,b,h,l;
	Atom	a;

	a = (Atom)b1.getEndA();
	h = ((Atom)b1.getEndB()).posX-a.posX;
	b = ((Atom)b1.getEndB()).posY-a.posY;
	j = Math.sqrt(h*h+b*b);
	// A bond shorter than 1E-8 is treated as its end A.
	if (j < 1E-8)
	    return isAtomWithin(a,p,q,ref);
	p -= a.posX;
	q -= a.posY;	//p,q are referred to endA of b1
	l = (h*p+b*q) / j;	//projection of (p,q) onto the bond
	// Only points projecting strictly inside the bond match. For bond (0,0)-(2,0) and point
	// (1,0.5), l=1 and the distance is 0.5.
	if (l > 0 && l < j) {
	    l = (b*p-h*q) / j;	//distance of (p,q) from the bond line
	    if (l < 0)
		l = -l;
	    if (l < ref[0]) {
		ref[0] = l;
		return true;
	    }
	}
	return false;
    }

    //     createBondMolecule      
    //------------------------------------------------------------------------------
    public static Molecule createBondMolecule(int t) {
	Atom a1,a2;
	Bond b1;
	Molecule M;

	// A bond of length 1 centred on the origin.
	a1 = new Atom(-0.5,0.0);
	a2 = new Atom(0.5,0.0);
	b1 = new Bond(a1,a2,t);
	M = new Molecule(null,b1); //molecule of a single horizontal bond
	M.addAtom(a1);
	M.addAtom(a2);
	return M;
    }
}
