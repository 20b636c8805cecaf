package app.channels;

import app.context.Resumption;

/**
 * Send side of a channel; selectSend serves select clauses.
 */
public interface SendChannel {

	public Object send(Object value);

	public Object selectSend(Resumption select, Object element);
}
