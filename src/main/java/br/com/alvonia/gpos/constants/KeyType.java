package br.com.alvonia.gpos.constants;

public enum KeyType {
    DES, TDES, AES, DUKPT_TDES;

    /**
     * @return the name of the matching GEDI_KMS_e_KEYTYPE constant
     */
    public String getValue() {
        return name();
    }
}
