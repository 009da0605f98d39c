/*
 * Base of all transfer events: the source is the FileTransfer, and each subclass's accept calls
 * its own listener method.
 */
package com.elrorio.filetransfer;

import java.util.EventObject;

public abstract class FileTransferEvent extends EventObject {

    protected FileTransferEvent(FileTransfer source) { super(source); }

    public abstract void accept(FileTransferListener listener);

}
