package com.pelvonia.asteria.security.aac;

/**
 * Converts a Role to and from a SOAP-encoded structure with one child, "name".
 */
public class RoleSerializer extends StringStructureSerializer {
    public RoleSerializer() {
        super(Role.class, "name");
    }

    protected String toText(Object src) {
        return ((Role) src).getRolename();
    }

    protected Object fromText(String text) {
        return new Role(text);
    }
}
