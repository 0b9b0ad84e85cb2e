package beldetia.marvin.modules;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import unnamed.FormatSniffingStream;
import unnamed.Molecule;
import unnamed.MoleculeImporter;
import unnamed.MoleculeLoader;

/**
 * Reads a gzipped file: the unpacked stream is sniffed again and read by the importer of its format.
 */
public class GzImport implements MoleculeImporter {

	private MoleculeImporter importer;

	public void setSource(FormatSniffingStream inputStream) throws IOException {
		importer = MoleculeLoader.createImporter(new FormatSniffingStream(new GZIPInputStream(inputStream)));
	}

	public boolean readMolecule(Molecule molecule) throws IOException {
		return importer.readMolecule(molecule);
	}
}
