package com.elrorio.inet.ssh.protocol.v2.connection;

/**
 * Signal names sent in a "signal" channel request (RFC 4254, section 6.10), without the "SIG"
 * prefix.
 */
public enum Signal {

    ABRT("ABRT"),
    ALRM("ALRM"),
    FPE("FPE"),
    HUP("HUP"),
    ILL("ILL"),
    INT("INT"),
    KILL("KILL"),
    PIPE("PIPE"),
    QUIT("QUIT"),
    SEGV("SEGV"),
    TERM("TERM"),
    USR1("USR1"),
    USR2("USR2");

    public final String code;

    Signal(String code) {
        this.code = code;
    }
}
