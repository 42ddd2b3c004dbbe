/*
 * Declares a single no-argument show() callback for implementers to supply.
 */
package net.taltania.imifi.inter;

public interface ServiceInterface {

	public abstract void show();
}
