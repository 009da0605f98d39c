/*
 * Sends FEAT through the interpreter, rejects a 4xx or 5xx reply, and keeps the lines of the
 * multi-line reply that name the server's features.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Assert;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class FeatRequest extends AbstractRequest
{
    private static final String COMMAND = "FEAT";
    private static final String END_LINE = "211 end";

    private String[] features;


    /**
     * Valid only after execute has succeeded, because execute is what sets features.
     */
    public String[] getFeatures()
    {
        return features.clone();
    }

    public boolean isValid()
    {
        return true;
    }

    public void execute(ClientProtocolInterpreter interpreter) throws FtpException
    {
        Assert.notNull(interpreter);
        assertIsValid();

        interpreter.sendCommand(COMMAND);
        String reply = interpreter.receiveReply();
        assertIsPositive(reply);

        BufferedReader reader = new BufferedReader(new StringReader(reply));

        List features = new ArrayList();

        try
        {
            // The first line is the reply header rather than a feature.
            reader.readLine(); // skip first line

            String line;
            // The match is case-insensitive, so "211 End" also stops the loop; e.g.
            // "211-Features", " SIZE", "211 End" yields {" SIZE"} with its leading space kept.
            while((line=reader.readLine()) != null && !line.toLowerCase().startsWith(END_LINE))
            {
                features.add(line);
            }
            this.features=(String[]) features.toArray(new String[features.size()]);
        }
        catch (Exception e)
        {
            throw new FtpException(e.getMessage(), e);
        }
    }
}
