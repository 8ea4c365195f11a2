/*
 * Wraps a pinpad result code in an exception whose getResult gives the code back. check raises one
 * for any code except PP_OK, so polling states such as PP_PROCESSING arrive as exceptions too.
 */
package br.com.alvonia.ppcomp;

/**
 * A pinpad result other than PP_OK.
 */
public class PPCompException extends Exception {

    private final int result;

    public PPCompException(int result) {
        this(result, "PPComp result " + result);
    }

    /**
     * Protected so subclasses can supply their own message, such as a notification text, while
     * keeping the result code.
     */
    protected PPCompException(int result, String message) {
        super(message);
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public static void check(int res) throws PPCompException {
        if (res != IPPCompConstants.PP_OK)
            throw new PPCompException(res);
    }
}
