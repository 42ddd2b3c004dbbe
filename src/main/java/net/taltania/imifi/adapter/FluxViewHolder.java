package net.taltania.imifi.adapter;

/**
 * Row holder of AdapterFlux; its rows show nothing yet, so it holds no views.
 */
class FluxViewHolder {
	final AdapterFlux adapter;

	FluxViewHolder(AdapterFlux adapter) {
		this.adapter = adapter;
	}
}
