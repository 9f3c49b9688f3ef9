/*
 * Failure kinds; PRException.of uses a constant's name as its message.
 */
package shz.msg;

public enum ServerFailure {
    UnsupportedOperationException,
}
