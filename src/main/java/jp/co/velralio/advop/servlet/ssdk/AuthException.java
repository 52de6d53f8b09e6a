/*
 * Checked exception that carries only a message, handed unchanged to Exception.
 */
package jp.co.velralio.advop.servlet.ssdk;

public class AuthException extends Exception {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -2968641733131331375L;

    public AuthException(String msg) {
        super(msg);
    }

}
