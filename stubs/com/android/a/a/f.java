// Stand-in for the in-app billing sample's IabResult (Play billing helper, not served; obfuscated name kept as the code calls it): a response code and message.
package com.android.a.a;

public class f {

    private final int response;
    private final String message;

    public f(int response, String message) {
        this.response = response;
        // The message is kept as given; the real class adds a description of the response to it.
        this.message = message;
    }

    /** getResponse() */
    public int a() {
        return response;
    }

    /** isSuccess() */
    public boolean c() {
        return response == e.BILLING_RESPONSE_RESULT_OK;
    }

    /** isFailure() */
    public boolean d() {
        return !c();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
