package com.pelvonia.asteria.security.aac;

/**
 * Converts a Password to and from a SOAP-encoded structure with one child, "password".
 */
public class PasswordSerializer extends StringStructureSerializer {
    public PasswordSerializer() {
        super(Password.class, "password");
    }

    protected String toText(Object src) {
        return ((Password) src).getPassword();
    }

    protected Object fromText(String text) {
        return new Password(text);
    }
}
