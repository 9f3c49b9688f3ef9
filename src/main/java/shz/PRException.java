package shz;

import shz.core.msg.ServerFailureMsg;
import shz.msg.ServerFailure;

/**
 * Unchecked exception of the library; a throwable that already is one passes through unwrapped.
 */
public class PRException extends RuntimeException {

    private PRException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passing a PRException through keeps one level of wrapping; any other cause gives its own
     * message, which may be null.
     */
    public static PRException of(Throwable cause) {
        return cause instanceof PRException ? (PRException) cause : new PRException(cause.getMessage(), cause);
    }

    public static PRException of(ServerFailure failure) {
        // The constant's name becomes the message, and there is no cause.
        return new PRException(failure.name(), null);
    }

    public static PRException of(ServerFailureMsg failureMsg) {
        return new PRException(failureMsg.getMsg(), null);
    }
}
