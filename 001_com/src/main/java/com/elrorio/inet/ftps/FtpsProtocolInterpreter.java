/*
 * Adapts an FtpsClient to ClientProtocolInterpreter: commands go straight to the client, and each
 * reply is the client's next response converted with toString.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.ClientProtocolInterpreter;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.util.Assert;

final class FtpsProtocolInterpreter implements ClientProtocolInterpreter {

  private FtpsClient client;

  FtpsProtocolInterpreter(FtpsClient client) {
    Assert.notNull(client);
    this.client = client;
  }

  public void sendCommand(String command) throws FtpException {
    client.sendCommand(command);
  }

  public String receiveReply() throws FtpException {
    return client.readResponse().toString();
  }
}
