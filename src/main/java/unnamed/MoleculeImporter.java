/*
 * Importer contract: setSource binds the stream, then the loader calls readMolecule repeatedly
 * until it returns false.
 */
package unnamed;

import java.io.IOException;

public interface MoleculeImporter
{
	public void setSource (FormatSniffingStream inputStream) throws IOException;

	public boolean readMolecule (Molecule molecule) throws IOException;
}
