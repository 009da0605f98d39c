/*
 * An abstract launcher for URLs and files. getInstance always returns a WindowsBrowser, and the
 * String overload parses its argument into a URL first, throwing MalformedURLException when
 * parsing fails.
 */
package com.pelvonia.gui.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class Browser {

    public static Browser getInstance() {
        return new WindowsBrowser();
    }

    public void run(String url) throws MalformedURLException {
        run(new URL(url));
    }

    public abstract void run(URL url);

    public abstract void run(File url);

}
