/*
 * Opens URLs and files on Windows by starting an outside process that applies the system's file
 * association. Launch errors are printed rather than thrown, so callers never learn of a failure.
 */
package com.pelvonia.gui.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

class WindowsBrowser extends Browser {
    @Override
    public void run(URL url) {
        String strUrl = url.toString();
        String[] commandArray = new String[]{
                "rundll32"
                , "url.dll,FileProtocolHandler"
                , strUrl
                };
        try {
            Runtime.getRuntime().exec(commandArray);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void run(File file) {
        String[] commandArray = null;
        
        String name = file.getName();
        
        if(isUseCmd(name)){
            // cmdコマンドの場合は引用符「"」を付加してはいけない
            commandArray = new String[4];

            commandArray[0] = "cmd";
            commandArray[1] = "/c";
            commandArray[2] = "start";
            commandArray[3] = file.getName();
        }
        else{
            commandArray = new String[3];

            commandArray[0] = "rundll32";
            commandArray[1] = "url.dll,FileProtocolHandler";
            commandArray[2] = file.getName();
        }
        
        try { 
            // Runs in the file's parent folder and passes only the bare file name, so the full
            // path never appears on the command line.
            Runtime.getRuntime().exec(commandArray, null, file.getParentFile());
        } catch (IOException e) { 
            e.printStackTrace(); 
        }
    }

    /**
     * Uses cmd /c start unless the extension is .txt, .log or .csv (in any case) or the name
     * contains a space. For example, "report.pdf" and "readme" use cmd, while "notes.TXT" and "my
     * file.pdf" use rundll32.
     */
    private boolean isUseCmd(String name){
        int idx = name.lastIndexOf('.');
        if(idx != -1){
            String ext = name.substring(idx).toLowerCase();
            
            if(".txt".equals(ext)){
                return false;
            }

            if(".log".equals(ext)){
                return false;
            }

            if(".csv".equals(ext)){
                return false;
            }
        }
        
        return (name.indexOf(" ") == -1);
    }
}
