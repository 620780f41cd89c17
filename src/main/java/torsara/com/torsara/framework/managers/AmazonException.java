package torsara.com.torsara.framework.managers;

/**
 * A picture upload to the picture store failed.
 */
public class AmazonException extends Exception {

    public AmazonException(String message) {
        super(message);
    }

    public AmazonException(String message, Throwable cause) {
        super(message, cause);
    }
}
