/*
 * Makes dragged server files available to native drop targets by downloading them into a new,
 * uniquely named temporary subdirectory. getJavaFileList downloads on first use and caches the
 * list, so later calls reuse the same local copies. downloadFile copies directories recursively.
 * resolveChild rejects any name whose canonical path would fall outside its parent directory. The
 * subdirectory and every downloaded file or directory are marked for deletion when the JVM exits.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.util.uuid.UUID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ServerFileTransferable 
  extends FileTransferable {
  
  List<File> _fileList;

  public ServerFileTransferable(ServerHomeNode home, FileInfo[] files) {
    super(home, files);
  }

  /* (non-Javadoc)
   * @see com.pelvonia.asteria.flowbuilder2.dnd.ExtendTransferable#getJavaFileList()
   */
  protected List getJavaFileList() throws IOException {
    if (_fileList != null) return _fileList;
    File parent = getTempDirectory();
    // The UUID subdirectory keeps separate drags, and same-named files from different drags,
    // apart.
    parent = new File(parent, new UUID().toString(""));
    parent.mkdirs();
    parent.deleteOnExit();
    ServerHomeNode shn = (ServerHomeNode)getHomeNode();
    FileClient client = new ExternalFileClient(shn.getClient());
    FileInfo[] files = getFiles();
    _fileList = new ArrayList<File>(files.length);
    for (int i = 0; i < files.length; i++) {
      FileInfo info = files[i];
      File f = downloadFile(client, parent, info);
      _fileList.add(f);
    }
    return _fileList;
  }

  // Copies a server file, or a directory recursively, into the local parent directory.
  private File downloadFile(FileClient client, File parent, FileInfo info) throws IOException {
    File f = resolveChild(parent, info.getName());
    if (info.isDirectory()) {
      f.mkdirs();
      // Directory contents are listed on the server by relative path, and each entry is downloaded
      // into the newly created local directory.
      FileInfo[] files = client.list(info.getRelativePath());
      for (int i = 0; i < files.length; i++) {
        downloadFile(client, f, files[i]);
      }
    } else {
      InputStream is = client.download(info.getRelativePath());
      try {
        FileOutputStream os = new FileOutputStream(f);
        try {
          byte[] buf = new byte[4096];
          // Copies the stream in 4096-byte chunks until read returns -1. The nested finally blocks
          // close both streams even when a write fails.
          int n = is.read(buf);
          while (n != -1) {
            os.write(buf, 0, n);
            n = is.read(buf);
          }
        } finally {
          os.close();
        }
      } finally {
        is.close();
      }
    }
    f.deleteOnExit();
    return f;
  }

  // Resolves a file name against the parent directory, keeping the result inside it.
  private static File resolveChild(File parent, String name) throws IOException {
    File f = new File(parent, name);
    String base = parent.getCanonicalPath();
    // The trailing separator keeps a sibling such as "/tmp/ab" from matching base "/tmp/a". A name
    // like "../x" resolves outside the parent and is rejected.
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    if (!f.getCanonicalPath().startsWith(base)) {
      throw new IOException("Invalid file name: " + name);
    }
    return f;
  }

}
