/*
 * Holds one terminal mode as an integer opcode and value.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

public class TerminalMode {

    public final int opcode;
    public final int value;

    public TerminalMode(int opcode, int value) {

        this.opcode = opcode;
        this.value = value;
    }

    /**
     * Takes the opcode from the code field of an Opcode, so both constructors store a plain int.
     */
    public TerminalMode(Opcode opcode, int value) {
        this(opcode.code, value);
    }

    @Override
    public String toString() {
        return "TerminalMode {" +
                "opcode=" + opcode +
                ", value=" + value +
                '}';
    }
}
