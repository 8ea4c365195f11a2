/*
 * Pinpad languages, each with a fixed integer code from 0 to 2 returned by getValue.
 */
package br.com.alvonia.ppcomp.enums;

public enum LANGUAGE {
    PORTUGUESE(0), ENGLISH(1), SPANISH(2);

    private final int value;

    LANGUAGE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
