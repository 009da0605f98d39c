/*
 * Immutable command holding a non-null path and a preserveAttributes flag. accept sends it to the
 * nested Handler, so a class implementing several command Handler interfaces receives it as
 * ReadFileCommand, with no instanceof checks.
 */
package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.SyncRawConnection;

public class ReadFileCommand extends Command<ReadFileCommand.Handler> {

    public final String path;
    public final boolean preserveAttributes;

    public ReadFileCommand(String path, boolean preserveAttributes) {
        Parameters.assertNotNull(path);
        this.path = path;
        this.preserveAttributes = preserveAttributes;
    }

    /**
     * Calls the handler's only method with this command and the same connection it was given;
     * nothing else is done here.
     */
    @Override
    public void accept(Handler handler, SyncRawConnection connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "ReadFileCommand {" +
                "path='" + path + '\'' +
                ", preserveAttributes=" + preserveAttributes +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(ReadFileCommand readCommand, SyncRawConnection connection);
    }

}
