package squarebox.$0;

/** Marker interface (Thumbnail implements it). */
public interface Marker {
}
