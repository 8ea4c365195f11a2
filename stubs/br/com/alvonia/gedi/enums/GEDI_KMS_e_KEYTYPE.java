/*
 * Stand-in for the GEDI SDK's key types.
 */
package br.com.alvonia.gedi.enums;

public enum GEDI_KMS_e_KEYTYPE {
    DES, TDES, AES, DUKPT_TDES
}
