/*
 * Command for the login path that sends a username and password as a query string. It reads the
 * login flag and the session id from the Result object of the JSON response.
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONObject;
import com.pelvonia.asteria.security.aac.Password;

public class Login extends Command
{
  public static final String PATH = "/login"; 
  
  /**
   * The fields start empty rather than null, so getQueryString can call toCharArray even when
   * setPassword was never called.
   */
  private String username = "";
  private String password = "";
  
  public Login()
  {
    super(2, PATH, 20);
  }
  
  public void setUsername(String username)
  {
    this.username = username;
  }
  
  public String getUsername()
  {
    return this.username;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  public String getPassword()
  {
    return this.password;
  }
  
  @Override
  public String getQueryString()
  {
    // Only the query carries the output of Password.encode; getPassword still returns the raw
    // value that was set.
    return "username=" + encodeString(username) + "&password=" + encodeString(Password.encode(password.toCharArray()));
  }
  
  public boolean isLogined()
  {
    JSONObject body = getResponseJSON();

    if(body != null)
    {
      JSONObject result = (JSONObject)body.opt("Result");
      
      // Compares the text form of Result.logined with "true", ignoring case, so a boolean true or
      // the string "TRUE" both count as logged in.
      return Boolean.TRUE.toString().equalsIgnoreCase(result.opt("logined").toString());
    }
    
    return false;
  }
  
  public String getSessionId()
  {
    JSONObject body = getResponseJSON();
    
    if(body != null)
    {
      JSONObject result = (JSONObject)body.opt("Result");
      
      // Returns null when there is no response body.
      return(String)result.opt("sessionId");
    }
    
    return null;
  }
}
