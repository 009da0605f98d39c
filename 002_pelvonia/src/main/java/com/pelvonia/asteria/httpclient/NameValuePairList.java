/*
 * Keeps pairs in insertion order in a list and indexes them by name in a map. The list holds every
 * pair, while the map holds the last pair added under each name, and getByName returns that one.
 */
package com.pelvonia.asteria.httpclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 이름과 값의 쌍을 포함하는 목록 <br>
 */

class NameValuePairList {

  public NameValuePairList() {  }

  
  public void addPair(NameValuePair p){
    list.add(p);
    map.put(p.getName(), p);
  }

  
  public void addPairList(NameValuePairList p){
    // putAll lets the incoming pairs replace same-named map entries, while both copies stay in the
    // list.
    list.addAll(p.list);
    map.putAll(p.map);
  }

  
  /**
   * Removes only the first list entry with this name but drops the name from the map entirely,
   * even if later same-named pairs remain in the list.
   */
  public void removeByName(String name){
    NameValuePair p = map.get(name);
    
    if (p != null){
      boolean found = false;
      Iterator<NameValuePair> iter = list.iterator();
      
      while (!found && iter.hasNext()){
        p = iter.next();
        if (p.getName().equals(name)){
          found = true;
          list.remove(p);
        }
      }
      
      if (found)
        map.remove(name);
    }
  }

  
  public NameValuePair getByName(String name){
    NameValuePair ret = map.get(name);

    return ret;
  }

  
  public Iterator<NameValuePair> iterator(){
    return list.iterator();
  }

  private List<NameValuePair> list = new ArrayList<NameValuePair>();
  private Map<String, NameValuePair> map = new HashMap<String, NameValuePair>();
}
