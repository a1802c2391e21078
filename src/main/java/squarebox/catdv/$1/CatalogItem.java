package squarebox.catdv.$1;

/** Something kept in a catalog's clip list. */
public interface CatalogItem {
	/** The item's name, or null. */
	String getItemName();

	/** The element the item is saved as. */
	squarebox.$0.XmlElement toXml();
}
