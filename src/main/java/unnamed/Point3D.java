package unnamed;

/**
 * Represents a 3D point.
 */
public class Point3D implements Cloneable {
	public double x;
	public double y;
	public double z;

	/**
	 * Initializes the point to the supplied values.
	 */
	public Point3D(double x, double y, double z) {
		this.x=x;
		this.y=y;
		this.z=z;
	}

	/**
	 * Answers true if the two points are identical, false otherwise.
	 */
	public synchronized boolean equals(Object object) {
		if(object instanceof Point3D) {
			Point3D point=(Point3D)object;
			// Exact double comparison: 0.0 equals -0.0, and a NaN coordinate never matches, not
			// even on itself.
			if(x==point.x && y==point.y && z==point.z)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Equal points give equal hash codes. Adding 0.0 turns -0.0 into 0.0, which equals takes for
	 * the same coordinate.
	 */
	public synchronized int hashCode() {
		return java.util.Arrays.hashCode(new double[] {x + 0.0, y + 0.0, z + 0.0});
	}

	/**
	 * Returns a copy of the point.
	 */
	public synchronized Object clone() {
		// Builds a new Point3D rather than calling super.clone(), so a subclass clones to the
		// base type.
		return new Point3D(x,y,z);
	}

	/**
	 * Converts the point to a string representation.
	 */
	public synchronized String toString() {
		return
			new StringBuffer().
				append("DPoint3(").append(this.x).append(", ").append(this.y).
				append(", ").append(this.z).append(")").
				toString();
	}
}
