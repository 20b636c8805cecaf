package model;

/** One HTTP answer: its body (or, for a transport error, the error text) and its status code. */
public final class HttpResponse {

    public final String body;
    public final int status;

    public HttpResponse(String body, int status) {
        this.body = body;
        this.status = status;
    }
}
