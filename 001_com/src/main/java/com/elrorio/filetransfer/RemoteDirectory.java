/*
 * Ways of choosing the remote working directory, each applied as an operation that moves the
 * transfer there. CurrentDirectory leaves the transfer where it is, and PathDirectory makes one
 * setDir call with the whole path. PathElementsDirectory calls setDir once per element in list
 * order, so each element is taken relative to the one before.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Parameters;
import com.elrorio.util.SuppressObfuscation;

import java.util.List;

@SuppressObfuscation
public interface RemoteDirectory extends FileTransferOperation {

    @SuppressObfuscation
    class CurrentDirectory implements RemoteDirectory {

        @Override
        public FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException {
            return this;
        }
    }

    @SuppressObfuscation
    class PathDirectory implements RemoteDirectory {

        private final String path;

        public PathDirectory(String path) {
            this.path = path;
        }

        @Override
        public FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException {
            transfer.setDir(path);
            return this;
        }

        @Override
        public String toString() {
            return "PathDirectory {path='" + path + '\'' + '}';
        }
    }

    @SuppressObfuscation
    class PathElementsDirectory implements RemoteDirectory {

        private final List<String> pathElements;

        public PathElementsDirectory(List<String> pathElements) {
            Parameters.assertNotNull(pathElements);
            this.pathElements = pathElements;
        }

        @Override
        public FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException {
            // Example: the elements [/in, data, x] end in /in/data/x when each name resolves
            // against the current directory; an empty list changes nothing.
            for (String element : pathElements) {
                transfer.setDir(element);
            }
            return this;
        }

        @Override
        public String toString() {
            return "PathElementsDirectory {pathElements=" + pathElements + '}';
        }
    }
}
