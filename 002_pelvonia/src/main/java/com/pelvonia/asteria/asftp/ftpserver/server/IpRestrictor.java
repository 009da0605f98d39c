package com.pelvonia.asteria.asftp.ftpserver.server;

import com.pelvonia.asteria.asftp.ftpserver.io.IoUtils;
import com.pelvonia.asteria.asftp.ftpserver.util.RegularExpr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

/* This IpRestrictor extends java.util.Vector and holds IP address patterns
read from and written to an IP storage file.*/

public class IpRestrictor extends Vector {
    
    // end of line string of the current platform.
    private static final String LINE_SEP = System.getProperty(
        "line.separator", "\n");
    
    // the IP address storage file.
    private File mIpFile; 
    
    // whether the listed IP addresses are allowed (true) or blocked (false)
    private boolean mbAllowIp; 
    
    // create a new IpRestrictor object which corresponds to the parameter IP address storage file handle
/*The second parameter bAllow tells how the listed IP addresses are treated:
bAllow = true  means matching IP addresses are allowed,
bAllow = false means matching IP addresses are blocked
*/
    public IpRestrictor(File ipFile, boolean bAllow) {

        // set the current storage file handle to the parameter.
        mIpFile = ipFile;
        // The file is read at once, so the entries match the file as it was at construction.
        mbAllowIp = bAllow;

        // and read the file.
        readFile();
    }
    
    // create a new IpRestrictor object
    public IpRestrictor() {
        // No file is set, and the list is empty in block mode, so hasPermission permits every
        // address.
        mbAllowIp = false;
    }
    
/* getter function for data member mbAllowIp
*/
    public boolean isAllowIp() {
        return mbAllowIp;
    }
    // read the file
    /*readFile() reads the non-empty trimmed lines of the IP storage file into this vector.
*/
    public synchronized void readFile() {

      // clear the current vector.
      clear();

      // read the file and add to vector.
      BufferedReader br = null;
      // The vector is cleared first, so rereading replaces the entries instead of appending to
      // them.
      try {

          // open input stream.
          br = new BufferedReader(new FileReader(mIpFile));

          // read each line.
          String line = null;
          while((line = br.readLine()) != null) {
            // Lines are trimmed and blank lines are dropped, so the platform line separator
            // written by writeFile reads back cleanly.
            line = line.trim();
            if(!line.equals("")) {
                add(line);
            }
        }
    }
    catch(IOException ex) {
        // On a read error the entries read before the failure are kept and the rest are lost.
        ex.printStackTrace();
    }
    finally {
        IoUtils.close(br);
    }
    }
  
    // getter function for data member mIpFile.     
    public File getFile() {
        return mIpFile;
    }
  
    // write the file.
      /* writeFile() writes the IP addresses to the storage file, one per line.
*/
    public synchronized void writeFile() throws IOException {

      FileWriter fw = null;
      try {

          // open output stream.
          fw = new FileWriter(mIpFile);

          // write each entry.
          Iterator ipIt = iterator();
          while(ipIt.hasNext()) {
            fw.write(ipIt.next().toString());
            fw.write(LINE_SEP);
        }
    }
    finally {
        IoUtils.close(fw);
    }   
    }

    // Checks whether the IP address of the current session is permitted.
/*The function works as follows:
        Each stored entry is used as a regular expression and matched against the address.
        If any entry matches, bMatch is set to true, otherwise it stays false.
        If mbAllowIp is true only matching addresses are permitted, otherwise matching addresses are blocked.
*/
    public boolean hasPermission(InetAddress addr) {

        boolean bMatch = false;
        Iterator ipIt = iterator();
        while(ipIt.hasNext()) {
            // Each entry is used as a pattern, not a literal address. It is matched against the
            // text form from getHostAddress.
            RegularExpr regExp = new RegularExpr(ipIt.next().toString());
            bMatch = regExp.isMatch(addr.getHostAddress());
            // The first matching entry ends the scan.
            if(bMatch) {
                break;
            }
        }

        // With no entries, allow mode denies every address and block mode permits every address.
        if(mbAllowIp) {
            return bMatch;
        }
        else {
            return !bMatch;
        }
    }
}
