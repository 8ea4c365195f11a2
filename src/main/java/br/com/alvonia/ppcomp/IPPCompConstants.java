/*
 * Integer result codes returned by the native pinpad calls. PPCompException.check accepts only
 * PP_OK (zero), so it also raises PP_PROCESSING and PP_NOTIFY.
 */
package br.com.alvonia.ppcomp;

/**
 * Result codes of the pinpad library.
 */
public interface IPPCompConstants {
    int PP_OK = 0;
    int PP_PROCESSING = 1;
    int PP_NOTIFY = 2;
    int PP_BACKSP = 8;
    int PP_INVCALL = 10;
    int PP_INVPARM = 11;
    int PP_TIMEOUT = 12;
    int PP_CANCEL = 13;
    int PP_NOTOPEN = 15;
    int PP_TABERR = 21;
    int PP_NOCARD = 43;
}
