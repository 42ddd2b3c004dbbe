/*
 * Callback for a list click that passes the position and an associated object.
 */
package net.taltania.imifi.inter;

public interface ListOnClickListener {
	public void listOnClic(int position, Object obje);
}
