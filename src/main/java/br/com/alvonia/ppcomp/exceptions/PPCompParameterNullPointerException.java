/*
 * Signals a null required input: a PPCompException whose getResult is PP_INVPARM and whose message
 * is fixed.
 */
package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.IPPCompConstants;
import br.com.alvonia.ppcomp.PPCompException;

/**
 * A required input was null (PP_INVPARM).
 */
public class PPCompParameterNullPointerException extends PPCompException {

    public PPCompParameterNullPointerException() {
        super(IPPCompConstants.PP_INVPARM, "Null parameter");
    }
}
