package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.event.ParserEvent;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;

/**
 * Records only whether error code 2011 or 2016 was reported. Warnings and other codes are ignored,
 * and the flag is never reset once set.
 */
public class ParserResult implements ParserListener {

    boolean _hasUnknownItem = false;

    public ParserResult() {};

    /**
     * Called when a warning occurred.
     */
    public void onWarning(ParserEvent e) {
    }

    /**
     * Called when an error occurred.
     */
    public void onError(ParserEvent e) {
        e.getMessage();

        int id = e.getExceptionErrorCode();

        // these error codes mark an unknown item in the parsed flow
        switch (id) {
          case 2011:
          case 2016:
            _hasUnknownItem = true;
            return;
        }
    }

}
