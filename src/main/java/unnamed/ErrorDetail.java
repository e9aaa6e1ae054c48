package unnamed;

/**
 * The outcome of an in-app billing operation: a response code and a message. 0 is success, as the
 * billing service answers; IabHelper's own codes are negative.
 */
public class ErrorDetail {
    private int response;
    private String message;

    public ErrorDetail(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the service's OK code is success; every other service code and every negative helper
     * code is a failure.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Log lines and tests read this exact form, e.g. "Billing service unavailable on device.
        // (response 3)".
        return message + " (response " + response + ")";
    }
}
