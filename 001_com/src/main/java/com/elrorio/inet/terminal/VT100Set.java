package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.commands.BSCommand;
import com.elrorio.inet.terminal.commands.CANCommand;
import com.elrorio.inet.terminal.commands.CPRCommand;
import com.elrorio.inet.terminal.commands.CRCommand;
import com.elrorio.inet.terminal.commands.CUBCommand;
import com.elrorio.inet.terminal.commands.CUDCommand;
import com.elrorio.inet.terminal.commands.CUFCommand;
import com.elrorio.inet.terminal.commands.CUPCommand;
import com.elrorio.inet.terminal.commands.CUUCommand;
import com.elrorio.inet.terminal.commands.DACommand;
import com.elrorio.inet.terminal.commands.DECIDCommand;
import com.elrorio.inet.terminal.commands.DECSTBMCommand;
import com.elrorio.inet.terminal.commands.DECTSTCommand;
import com.elrorio.inet.terminal.commands.DSRCommand;
import com.elrorio.inet.terminal.commands.EDCommand;
import com.elrorio.inet.terminal.commands.ELCommand;
import com.elrorio.inet.terminal.commands.ESCCommand;
import com.elrorio.inet.terminal.commands.HTCommand;
import com.elrorio.inet.terminal.commands.HTSCommand;
import com.elrorio.inet.terminal.commands.INDCommand;
import com.elrorio.inet.terminal.commands.LFCommand;
import com.elrorio.inet.terminal.commands.NELCommand;
import com.elrorio.inet.terminal.commands.RICommand;
import com.elrorio.inet.terminal.commands.RMCommand;
import com.elrorio.inet.terminal.commands.SCSG00Command;
import com.elrorio.inet.terminal.commands.SCSG0BCommand;
import com.elrorio.inet.terminal.commands.SCSG10Command;
import com.elrorio.inet.terminal.commands.SCSG1BCommand;
import com.elrorio.inet.terminal.commands.SGRCommand;
import com.elrorio.inet.terminal.commands.SICommand;
import com.elrorio.inet.terminal.commands.SMCommand;
import com.elrorio.inet.terminal.commands.SOCommand;
import com.elrorio.inet.terminal.commands.TBCCommand;

/**
 * The VT100 (ANSI) command set: C0 controls, ESC sequences and CSI sequences.
 */
public class VT100Set extends CommandSet {

    private static final String NAME = "VT100";

    private static final VT100Set INSTANCE = new VT100Set();

    public static VT100Set getInstance() {
        return INSTANCE;
    }

    private VT100Set() {
        super(NAME);
        // C0 controls; VT and FF act as line feed, SUB as cancel
        addCommand("\b", BSCommand.getInstance());
        addCommand("\t", HTCommand.getInstance());
        addCommand("\n", LFCommand.getInstance());
        addCommand("\u000B", LFCommand.getInstance());
        addCommand("\u000C", LFCommand.getInstance());
        addCommand("\r", CRCommand.getInstance());
        addCommand("\u000E", SOCommand.getInstance());
        addCommand("\u000F", SICommand.getInstance());
        addCommand("\u0018", CANCommand.getInstance());
        addCommand("\u001A", CANCommand.getInstance());
        addCommand("\u001B", ESCCommand.getInstance());
        // ESC sequences
        addCommand("\u001BD", INDCommand.getInstance());
        addCommand("\u001BE", NELCommand.getInstance());
        addCommand("\u001BH", HTSCommand.getInstance());
        addCommand("\u001BM", RICommand.getInstance());
        addCommand("\u001BZ", DECIDCommand.getInstance());
        addCommand("\u001B(0", SCSG00Command.getInstance());
        addCommand("\u001B(B", SCSG0BCommand.getInstance());
        addCommand("\u001B)0", SCSG10Command.getInstance());
        addCommand("\u001B)B", SCSG1BCommand.getInstance());
        // CSI sequences
        addCommand("\u001B[A", CUUCommand.getInstance());
        addCommand("\u001B[B", CUDCommand.getInstance());
        addCommand("\u001B[C", CUFCommand.getInstance());
        addCommand("\u001B[D", CUBCommand.getInstance());
        addCommand("\u001B[H", CUPCommand.getInstance());
        addCommand("\u001B[f", CUPCommand.getInstance());
        addCommand("\u001B[J", EDCommand.getInstance());
        addCommand("\u001B[K", ELCommand.getInstance());
        addCommand("\u001B[m", SGRCommand.getInstance());
        addCommand("\u001B[r", DECSTBMCommand.getInstance());
        addCommand("\u001B[h", SMCommand.getInstance());
        addCommand("\u001B[l", RMCommand.getInstance());
        addCommand("\u001B[n", DSRCommand.getInstance());
        addCommand("\u001B[c", DACommand.getInstance());
        addCommand("\u001B[g", TBCCommand.getInstance());
        addCommand("\u001B[y", DECTSTCommand.getInstance());
        addCommand("\u001B[R", CPRCommand.getInstance());
    }
}
