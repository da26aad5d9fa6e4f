package com.daldavel.module.hiveiap.google;

/**
 * The outcome of a Google Play billing call: Play's response code (0 is OK, 7 item already owned)
 * or one of PlayStoreHelper's own negative codes (-1005 user canceled), with a message.
 */
public class PlayStoreResult {
    private final int mResponse;
    private final String mMessage;

    public PlayStoreResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == PlayStoreHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "PlayStoreResult(" + mResponse + ", " + mMessage + ")";
    }
}
