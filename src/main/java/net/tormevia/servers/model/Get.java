/*
 * Endpoint base class whose run stores the result of get() as the response and whose commit does
 * nothing.
 */
package net.tormevia.servers.model;

public abstract class Get extends Post {

    abstract public Response get();

    public void run() {
        responseObj = get();
    }
    public void commit() { }

    public static class Response {
        public final Boolean success = true;
    }

}
