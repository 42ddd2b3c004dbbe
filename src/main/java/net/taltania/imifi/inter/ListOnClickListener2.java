/*
 * Callback for a list click carrying a flag, a boolean and a position.
 */
package net.taltania.imifi.inter;

public interface ListOnClickListener2 {
	public void listOnClic(int flag, boolean version,int position);
}
