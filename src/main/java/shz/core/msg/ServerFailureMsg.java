/*
 * Immutable failure text, formatted once at creation; PRException.of copies it into the
 * exception's message.
 */
package shz.core.msg;

public final class ServerFailureMsg {
    private final String msg;

    private ServerFailureMsg(String msg) {
        this.msg = msg;
    }

    public static ServerFailureMsg fail(String format, Object... args) {
        return new ServerFailureMsg(String.format(format, args));
    }

    public String getMsg() {
        return msg;
    }
}
