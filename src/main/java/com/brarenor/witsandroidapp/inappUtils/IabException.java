package com.brarenor.witsandroidapp.inappUtils;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * Every other constructor ends here. The superclass message is taken from r, so r must not be
     * null; cause may be null.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult (and therefore the error code) from this exception. */
    public IabResult getResult() { return mResult; }
}
