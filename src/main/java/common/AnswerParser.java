package common;

import org.json.JSONException;

import relay.WaitAnswer;

/** Reads the relay's answer to a wait. */
public abstract class AnswerParser {

    /** The cursor and the rings of one wait answer; throws on a body that is not one. */
    public static WaitAnswer parse(String body) throws JSONException {
        throw new UnsupportedOperationException("[ring]");
    }
}
