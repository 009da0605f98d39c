package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * TelnetOption defines the behaviour of particular Telnet options (flags). The behaviour
 * of an option might have nothing to do with the initial command byte sent (i.e. the option
 * does not have sub-negotiation options). Therefore, to retain some flexibility you can configure
 * it to your liking. 
 * 
 * 
 */
public class TelnetOption implements Cloneable {
    
	/**
	 * The option code.
	 */
    protected int optionCode = -1;

    /**
     * Names of the known option codes.
     */
    private static final String[] OPTION_MAP = new String[256];
    static {
		// Indexed by option code; codes not listed here stay null.
		OPTION_MAP[0] = new String("BINARY");
		OPTION_MAP[1] = new String("ECHO");
		OPTION_MAP[3] = new String("SUPPRESS_GO_AHEAD");
		OPTION_MAP[5] = new String("STATUS");
		OPTION_MAP[6] = new String("TIMING_MARK");
		OPTION_MAP[7] = new String("RCTE");
		OPTION_MAP[17] = new String("EXTEND_ASCII");
		OPTION_MAP[18] = new String("LOGOUT");
		OPTION_MAP[19] = new String("BM[BYTE_MACRO]");
		OPTION_MAP[21] = new String("SUPDUP");
		OPTION_MAP[22] = new String("SUPDUP_OUTPUT");
		OPTION_MAP[23] = new String("SEND_LOCATION");
		OPTION_MAP[24] = new String("TERMINAL_TYPE");
		OPTION_MAP[25] = new String("END_OF_RECORD");
		OPTION_MAP[26] = new String("TUID");
		OPTION_MAP[27] = new String("OUTMARK");
		OPTION_MAP[28] = new String("TTYLOC");
		OPTION_MAP[29] = new String("3270_REGIME");
		OPTION_MAP[30] = new String("X.3_PAD");
		OPTION_MAP[31] = new String("NAWS");
		OPTION_MAP[32] = new String("TERMINAL_SPEED");
		OPTION_MAP[33] = new String("TOGGLE_FLOW_CONTROL");
		OPTION_MAP[34] = new String("LINEMODE");
		OPTION_MAP[35] = new String("X_DISPLAY_LOCATION");
		OPTION_MAP[36] = new String("ENVIRON");
		OPTION_MAP[37] = new String("AUTHENTICATION");
		OPTION_MAP[39] = new String("NEW_ENVIRON");


    }

    /**
     * Constructor for TelnetOption.
     */
    protected TelnetOption() {
    }

    /**
     * Construct the option with the appropriate option code.
     */
    public TelnetOption(int optionCode) {
        // The code is not range checked here; getOptionName accepts only 0 to 255.
        this.optionCode = optionCode;
    }

    /**
     * getOptionCode.
     * @return int
     */
    public int getOptionCode() {
        return optionCode;
    }


    /**
     * Write sub-negotiations for the option to the appropriate output stream.
     */
    public void writeSubnegotiation(OutputStream out) throws IOException {
    }

    /**
     * Read sub-negotiations for the option from the appropriate input stream.
     */
    public void readSubnegotiation(InputStream in) throws IOException {
    }

	/**
	 * getOptionName.
	 * @return String
	 */
	public String getOptionName() {
		// Returns null for unlisted codes. A code outside 0 to 255, including the -1 left by the
		// protected constructor, throws ArrayIndexOutOfBoundsException.
		return OPTION_MAP[optionCode];
	}

}
