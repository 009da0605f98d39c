/*
 * Gives each pty terminal mode its opcode number through the public code field, for encoding the
 * mode list of a pty request.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

/**
 * Terminal mode opcodes of a pty request (RFC 4254, section 8).
 */
public enum Opcode {

    /**
     * Opcode 0 ends the encoded list of modes.
     */
    TTY_OP_END(0),
    /**
     * Opcodes 1 to 18 set special characters.
     */
    VINTR(1),
    VQUIT(2),
    VERASE(3),
    VKILL(4),
    VEOF(5),
    VEOL(6),
    VEOL2(7),
    VSTART(8),
    VSTOP(9),
    VSUSP(10),
    VDSUSP(11),
    VREPRINT(12),
    VWERASE(13),
    VLNEXT(14),
    VFLUSH(15),
    VSWTCH(16),
    VSTATUS(17),
    VDISCARD(18),
    /**
     * Opcodes 30 to 41 are input flags; from here on the codes have gaps, so they no longer follow
     * the ordinals.
     */
    IGNPAR(30),
    PARMRK(31),
    INPCK(32),
    ISTRIP(33),
    INLCR(34),
    IGNCR(35),
    ICRNL(36),
    IUCLC(37),
    IXON(38),
    IXANY(39),
    IXOFF(40),
    IMAXBEL(41),
    /**
     * Opcodes 50 to 62 are local flags.
     */
    ISIG(50),
    ICANON(51),
    XCASE(52),
    ECHO(53),
    ECHOE(54),
    ECHOK(55),
    ECHONL(56),
    NOFLSH(57),
    TOSTOP(58),
    IEXTEN(59),
    ECHOCTL(60),
    ECHOKE(61),
    PENDIN(62),
    /**
     * Opcodes 70 to 75 are output flags.
     */
    OPOST(70),
    OLCUC(71),
    ONLCR(72),
    OCRNL(73),
    ONOCR(74),
    ONLRET(75),
    /**
     * Opcodes 90 to 93 are control flags.
     */
    CS7(90),
    CS8(91),
    PARENB(92),
    PARODD(93),
    /**
     * Opcodes 128 and 129 carry the input and output baud rates.
     */
    TTY_OP_ISPEED(128),
    TTY_OP_OSPEED(129);

    public final int code;

    Opcode(int code) {
        this.code = code;
    }
}
