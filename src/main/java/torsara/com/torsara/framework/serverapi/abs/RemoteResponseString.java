package torsara.com.torsara.framework.serverapi.abs;

/**
 * A server reply: success for a 2xx status, and the body as the message, on failure too. A request
 * that never got a reply is unsuccessful and carries the error text.
 */
public class RemoteResponseString {

    private final boolean success;
    private final String message;

    public RemoteResponseString(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
