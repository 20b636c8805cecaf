package app.channels;

import app.coroutines.CancellableTask;
import app.coroutines.Waiter;
import app.segments.SlotSegment;

public final class SelectDelegate implements Waiter {

	public final CancellableTask delegate;

	public SelectDelegate(CancellableTask delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSelect(SlotSegment handler, int selectResult) {
		delegate.registerSegment(handler, selectResult);
	}
}
