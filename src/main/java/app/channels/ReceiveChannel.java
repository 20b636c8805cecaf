package app.channels;

import app.selects.SelectRequest;

import java.util.concurrent.CancellationException;

/**
 * Receive side of a channel; selectReceive serves select clauses.
 */
public interface ReceiveChannel {

	public void cancel(CancellationException cause);

	public ChannelIterator iterator();

	public Object receive();

	public Object selectReceive(SelectRequest select);
}
