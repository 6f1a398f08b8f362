/*
 * Pairs a billing call's numeric response with a message, filling a null message from
 * IabHelper.getResponseDesc; success means exactly response 0, so every other code, negative ones
 * included, is a failure.
 */
package se.drarefen.iab;

/**
 * Outcome of a billing operation: the response code (0 is success) and a message.
 */
public class IabResult {
    public final int response;
    public final String message;

    /**
     * A null message is taken from the response's description.
     */
    public IabResult(final int response, final String message) {
        this.response = response;
        this.message = (message == null) ? IabHelper.getResponseDesc(response) : message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
