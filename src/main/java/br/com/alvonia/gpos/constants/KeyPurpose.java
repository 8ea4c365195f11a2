package br.com.alvonia.gpos.constants;

public enum KeyPurpose {
    DATA, PIN, MAC;

    /**
     * @return the name of the matching GEDI_KMS_e_KEYPURPOSE constant
     */
    public String getValue() {
        return name();
    }
}
