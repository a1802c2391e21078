/*
 * Records where and when a batch of clips was imported, and registers each new record with its
 * catalog, which also supplies its XML index. Records come from an IMPORTSOURCE element's FILE and
 * DATE attributes, from a new import stamped with the current time, or from copyTo() when clips
 * move between catalogs.
 */
package squarebox.catdv.$1;

import java.io.File;

import org.xml.sax.AttributeList;

import squarebox.$0.DateTime;

/*
	Where clips were imported from: the file and the time of the import. Each import makes its
	own record, registered with the catalog.
 */

public class ImportSource {
	private static int instances;

	private Catalog catalog;
	private File file;
	private DateTime date;

	public ImportSource(Catalog catalog, AttributeList attrs) {
		// A missing FILE attribute gives a null file, which shows as empty text.
		this(catalog, attrs.getValue("FILE") == null ? null : new File(attrs.getValue("FILE")),
			DateTime.fromString(attrs.getValue("DATE")));
	}

	public ImportSource(Catalog catalog, File file) {
		this(catalog, file, DateTime.now());
	}

	private ImportSource(Catalog catalog, File file, DateTime date) {
		this.catalog = catalog;
		this.file = file;
		this.date = date;
		catalog.addImportSource(this);
		instances++;
	}

	protected void finalize() {
		instances--;
	}

	public static int getInstanceCount() {
		return instances;
	}

	/** The same record in the target catalog, made there if it has none. */
	ImportSource copyTo(Catalog target) {
		ImportSource[] a = target.getImportSources();
		for (int i = 0; i < a.length; i++) {
			// A target record with the same file and date is reused, so copying many clips from
			// one import makes only one record there.
			if (squarebox.$0.Util.equal(a[i].file, file) && squarebox.$0.Util.equal(a[i].date, date))
				return a[i];
		}
		return new ImportSource(target, file, date);
	}

	public String toString() {
		return file == null ? "" : file.getName();
	}

	public squarebox.$0.XmlElement toXml() {
		squarebox.$0.XmlElement e = new squarebox.$0.XmlElement("IMPORTSOURCE", catalog.indexOfImportSource(this));
		e.addAttribute("FILE", file);
		e.addAttribute("DATE", date);
		return e;
	}
}
