package common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import relay.RingEvent;
import relay.WaitAnswer;

/** Reads the relay's answer to a wait. */
public abstract class AnswerParser {

    /**
     * The cursor and the rings of one wait answer; throws on a body that is not one. The body is
     * {"cursor": n, "rings": [{"room_id", "call_id", "caller", "ended"}]}.
     */
    public static WaitAnswer parse(String body) throws JSONException {
        JSONObject answer = new JSONObject(body);
        JSONArray list = answer.getJSONArray("rings");
        List<RingEvent> rings = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject ring = list.getJSONObject(i);
            rings.add(new RingEvent(ring.getString("room_id"), ring.getString("call_id"),
                    ring.optString("caller"), ring.optBoolean("ended")));
        }
        return new WaitAnswer(answer.getLong("cursor"), rings);
    }
}
