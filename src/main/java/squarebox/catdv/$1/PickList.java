package squarebox.catdv.$1;

/** A pick list read from a catalog file. Catalog files keep none now: PICKLIST elements are skipped. */
public class PickList {
}
