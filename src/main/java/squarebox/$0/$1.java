package squarebox.$0;

/** Ordering: negative, zero or positive as this sorts before, with or after the other. */
public interface $1 {
	int compareWith(Object o);
}
