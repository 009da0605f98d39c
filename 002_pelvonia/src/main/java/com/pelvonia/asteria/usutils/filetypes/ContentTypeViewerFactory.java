package com.pelvonia.asteria.usutils.filetypes;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTextArea;

public class ContentTypeViewerFactory
{
   /**
    * creates and returns viewer for given content type and content
    *
    * @param contentFile temporary file with message content
    * @param  contentType message content type
    * @return  viewer for given content type and content
    */
   public static JComponent getViewer(File contentFile, String contentType)
   {
      // image (gif/jpeg)
      if (contentType.equals("image/gif") || contentType.equals("image/jpeg"))
         return new ImageViewer(contentFile.getPath());

      // text
      StringBuilder text = new StringBuilder();
      // Every other content type, unknown ones included, is shown as text decoded with the
      // platform default charset.
      try
      {
         FileReader reader = new FileReader(contentFile);
         char[] buf = new char[1024];
         int read;
         // Only the count actually read is appended.
         while ((read = reader.read(buf)) != -1)
            text.append(buf, 0, read);
         reader.close();
      }
      catch (IOException e)
      {
         // show whatever could be read
      }
      // An empty or unreadable file gives an empty read-only area rather than an error.
      JTextArea textArea = new JTextArea(text.toString());
      textArea.setEditable(false);
      return textArea;
   }
}
