/*
 * Exception that carries an IabResult, so a billing failure keeps both its response code and
 * message; every constructor ends in the (IabResult, Exception) one, which uses the result's
 * message as the exception message.
 */
package com.soltalio.disposablenumbers.billing;

@SuppressWarnings({"SameParameterValue", "WeakerAccess", "unused"})
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IABResult associated with this exception. */
    public IabResult getResult() { return mResult; }
}
