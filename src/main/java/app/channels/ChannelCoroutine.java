package app.channels;

import app.context.ExecutionContext;
import app.context.Resumption;
import app.coroutines.BaseCoroutine;
import app.coroutines.CoroutineCancelledException;
import app.coroutines.CoroutineExceptions;
import app.db.RawQuery;
import app.selects.SelectRequest;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ChannelCoroutine extends BaseCoroutine implements ChannelApi, ChannelHandle {

	public final BufferedChannel channel;

	public ChannelCoroutine(ExecutionContext context, BufferedChannel channel) {
		super(context, true);
		this.channel = channel;
	}

	@Override
	public final void onCancelled(Throwable cause, boolean handled) {
		// Only a cause the channel did not take, and that nobody handled, goes to the context's
		// exception handler.
		if (!channel.closeOrCancel(cause, false) && !handled) {
			CoroutineExceptions.handle(context, cause);
		}
	}

	@Override
	public final void onCompleted(Object value) {
		// Normal completion closes the channel with no cause.
		channel.close(null);
	}

	/**
	 * Registers the close handler; if the channel is already closed, the handler is invoked at once.
	 */
	public final void registerHandler(SelectHandler handler) {
		BufferedChannel channel = this.channel;
		// Throws NullPointerException at once if the channel field is null.
		channel.getClass();
		AtomicReferenceFieldUpdater updater = BufferedChannel.CLOSE_HANDLER;
		// First try to claim an empty slot; retry only while the slot is still null.
		do {
			if (updater.compareAndSet(channel, null, handler)) {
				return;
			}
		} while (updater.get(channel) == null);
		Object current;
		// A CLOSED marker is swapped for HANDLER_INVOKED, so the handler runs exactly once, with
		// the close cause.
		while (true) {
			current = updater.get(channel);
			RawQuery expected = CircleOutlineProvider.CLOSED;
			if (current != expected) {
				break;
			}
			RawQuery replacement = CircleOutlineProvider.HANDLER_INVOKED;
			do {
				if (updater.compareAndSet(channel, expected, replacement)) {
					handler.handle(channel.closeCause());
					return;
				}
			} while (updater.get(channel) == expected);
		}
		// Any other value means a handler was already registered, and registering a second one is
		// an error.
		if (current == CircleOutlineProvider.HANDLER_INVOKED) {
			throw new IllegalStateException("Another handler was already registered and successfully invoked");
		}
		throw new IllegalStateException(("Another handler is already registered: " + current).toString());
	}

	@Override
	public final void cancel(CancellationException cause) {
		if (isCancelled()) {
			return;
		}
		// A null cause is replaced with a default cancellation exception tied to this coroutine.
		cancelInternal(cause == null ? new CoroutineCancelledException(cancellationMessage(), null, this) : cause);
	}

	@Override
	public final ChannelIterator iterator() {
		BufferedChannel channel = this.channel;
		channel.getClass();
		return new ChannelIterator(channel);
	}

	@Override
	public final Object receive() {
		return channel.receive();
	}

	@Override
	public final Object send(Object element) {
		return channel.send(element);
	}

	@Override
	public final Object selectSend(Resumption select, Object element) {
		return channel.selectSend(select, element);
	}

	@Override
	public final Object selectReceive(SelectRequest select) {
		BufferedChannel channel = this.channel;
		channel.getClass();
		return BufferedChannel.selectReceiveImpl(channel, select);
	}

	@Override
	public final void cancelInternal(CancellationException cause) {
		// The channel is cancelled first, then the coroutine.
		channel.closeOrCancel(cause, true);
		cancelCoroutine(cause);
	}
}
