/*
 * Command for the logout path that sends no query string. It reports success when the Status value
 * in the Result object reads as "true" in any case.
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

public class Logout extends Command
{ 
  public static final String PATH = "/logout";
  
  public Logout()
  {
    super(2, PATH, 20);
  }

  @Override
  public String getQueryString()
  {
    return null;
  }

  public boolean isSuccessful()
  {
    JSONObject body = getResponseJSON();

    if(body != null)
    {
      JSONObject result = (JSONObject)body.opt("Result");
      
      return Boolean.TRUE.toString().equalsIgnoreCase(result.opt("Status").toString());
    }
    
    return false;
  }
}
