/*
 * Stand-in for the GEDI SDK's exception.
 */
package br.com.alvonia.gedi.exceptions;

public class GediException extends Exception {

    public GediException(String message) {
        super(message);
    }
}
