/*
 * Ant task that passes the password attribute through PasswordManager.encrypt and publishes the
 * result as the project property named by the property attribute. It fails the build when the
 * property name is null.
 */
package com.pelvonia.asteria.security.cert.anttask;

import com.pelvonia.asteria.security.cert.PasswordManager;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class PasswordEncrypt extends Task {

  private String _property = "";
  private String _password = null;

  public void setProperty(String v){
    _property = v;
  }
  public void setPassword(String v){
    _password = v;
  }

  public final void execute() throws BuildException {
    if(_property == null){throw new BuildException("property not set");}
    String password = PasswordManager.encrypt(_password);
    getProject().setProperty(_property,  password);
  }
}
