/*
 * Declares the base for modules that subclasses implement through execute; createModule finds a
 * module class by its simple name and creates an instance of it by reflection.
 */
package unnamed;

public abstract class ModuleBase {
	protected StringBuffer textBuffer = new StringBuffer();

	public abstract Object execute(Object source);

	private static boolean initialized = false;

	public static void markInitialized() {
		initialized = true;
	}

	/**
	 * The name gets a fixed package prefix, and the class needs a no-argument constructor; if
	 * loading or creating it throws, the name is printed and null is returned.
	 */
	public static Object createModule(String className) {
		try {
			className = new StringBuffer("beldetia.marvin.modules.").
					append(className).
					toString();
			Class clazz = Class.forName(className);
			return clazz.newInstance();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().
							   append(className).
							   append(".class: cannot load").
							   toString());
			return null;
		}
	}

	public Object process(Object input) {
		return null;
	}
}
