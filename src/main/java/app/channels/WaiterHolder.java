package app.channels;

import app.coroutines.Waiter;

/**
 * Immutable box around a single waiter.
 */
public final class WaiterHolder {

	public final Waiter waiter;

	public WaiterHolder(Waiter waiter) {
		this.waiter = waiter;
	}

	@Override
	public final String toString() {
		return "WaiterEB(" + waiter + ")";
	}
}
