/*
 * Stand-in for the GEDI SDK's key purposes.
 */
package br.com.alvonia.gedi.enums;

public enum GEDI_KMS_e_KEYPURPOSE {
    DATA, PIN, MAC
}
