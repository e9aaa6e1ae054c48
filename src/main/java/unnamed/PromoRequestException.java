/*
 * Checked exception that wraps an ErrorDetail, taking its message from that detail and,
 * optionally, a cause. The code-and-message constructors build the ErrorDetail first, and getError
 * returns the stored detail for handlers.
 */
package unnamed;

public class PromoRequestException extends Exception {
    ErrorDetail error;

    public PromoRequestException(ErrorDetail errorDetail) {
        this(errorDetail, null);
    }

    public PromoRequestException(int code, String message) {
        this(new ErrorDetail(code, message));
    }

    public PromoRequestException(ErrorDetail errorDetail, Exception e) {
        super(errorDetail.getMessage(), e);
        error = errorDetail;
    }

    public PromoRequestException(int code, String message, Exception e) {
        this(new ErrorDetail(code, message), e);
    }

    public ErrorDetail getError() {
        return error;
    }

}
