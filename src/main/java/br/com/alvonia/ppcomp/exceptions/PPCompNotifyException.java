package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.IPPCompConstants;
import br.com.alvonia.ppcomp.PPCompException;

/**
 * PP_NOTIFY: the device has a message for the user.
 */
public class PPCompNotifyException extends PPCompException {

    public PPCompNotifyException(String message) {
        super(IPPCompConstants.PP_NOTIFY, message);
    }
}
