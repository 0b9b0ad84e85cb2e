package unnamed;

/**
 * Build-time switches.
 */
final class Build {
	// false puts the bond types straight into the bond popup menu instead of a "Type" submenu.
	static final boolean useTypeSubmenu = false;
}
