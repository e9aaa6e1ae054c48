/*
 * Checked exception that carries only a message, with no cause.
 */
package unnamed;

public class PromoException extends Exception {
    public PromoException(String msg) {
        super(msg);
    }
}
