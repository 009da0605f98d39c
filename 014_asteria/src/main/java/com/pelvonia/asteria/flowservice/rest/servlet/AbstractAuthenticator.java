/*
 * Base for key authenticators: keeps a map from user ID to Key and offers lookups by key, by key
 * string and by user name, plus password checks against the flow engine's AAC client. Every access
 * to the map locks on the map itself, and entries() hands out a snapshot so callers can iterate
 * without holding the lock. init and destroy are empty hooks here, and validate reports zero
 * resources.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractAuthenticator implements KeyAuthenticator {
	/**
	 * Keyed by user ID as given to putEntry; lookups by key or key string scan all values
	 * linearly.
	 */
	protected HashMap<String, Key> _keyMap = new HashMap<String, Key>();
	
	/**
	 * 초기화한다.
	 */
	public void init() {
	}
	
	/**
	 * 인증관리기를 종료한다.
	 */
	public void destroy() {
	}
	
	/**
	 * 시스템 자원을 확보하거나 해제한다.
	 * @return 확보하거나 해제한 자원 키의 갯수
	 */
	public int validate() {
		return 0;
	}
	
	/**
	 * 키값이 유효한지 체크한다. 
	 * @param akey 키값
	 * @return 키값이 유효하면 true
	 */
	public boolean isValid(String akey) {
		// Returns true as soon as any stored Key contains the string; with no entries the result
		// is false.
		synchronized(_keyMap) {
			Iterator<Key> i = _keyMap.values().iterator();
			while( i.hasNext() ) {
				Key key = i.next();
				if( key.contains(akey) ) return true;
			}
			return false;
		}		
	}
	
	//이하 abstract 메서드 구현
	public boolean isValid( Key akey ) {
		synchronized(_keyMap) {
			Iterator<Key> i = _keyMap.values().iterator();
			while( i.hasNext() ) {
				Key key = i.next();
				if( key.contains(akey) ) return true;
			}
			return false;
		}
	}
	
	/**
	 * Matches on the Key's user name, not on the map key, and returns the first hit; HashMap order
	 * is unspecified, so with several matching entries any one of them may be returned.
	 */
	public Map.Entry<String, Key> getEntry( String user ) {
		if( user == null ) return null;
		
		synchronized(_keyMap) {
			Iterator<Map.Entry<String, Key>> i = _keyMap.entrySet().iterator();
			while( i.hasNext() ) {
				Map.Entry<String, Key> ent = i.next();
				if( user.equals(ent.getValue().getUserName()) ) return ent;
			}
			return null;
		}
	}
	
	public Map.Entry<String, Key> findEntry( Key key ) {
		synchronized(_keyMap) {
			Iterator<Map.Entry<String, Key>> i = _keyMap.entrySet().iterator();
			while( i.hasNext() ) {
				Map.Entry<String, Key> ent = i.next();
				if( ent.getValue().contains(key) ) return ent;
			}
			return null;
		}
	}
	
	public Map.Entry<String, Key> findEntry( String akey ) {
		synchronized(_keyMap) {
			Iterator<Map.Entry<String, Key>> i = _keyMap.entrySet().iterator();
			while( i.hasNext() ) {
				Map.Entry<String,Key> ent = i.next();
				if( ent.getValue().contains(akey) ) return ent;
			}
			return null;
		}
	}
	
	public Key getKey( String user ) {
		synchronized(_keyMap) {
			return _keyMap.get(user);
		}
	}
	
	public Iterator<Map.Entry<String, Key>> entries() {
		synchronized(_keyMap) {
			// Copies the entries under the lock so the returned iterator does not fail on later
			// changes to the map.
			return new ArrayList<Map.Entry<String, Key>>(_keyMap.entrySet()).iterator();
		}
	}
	
	/**
	 * An AACException from the client is returned as null, the same as an unknown user.
	 */
	public User authenticate( String username, String pass ) {
		Password pwd = new Password(pass.toCharArray());
		try {
			return FlowEngine.getAACClient().getUser(username, pwd);	
		} catch( AACException ex ) {
			return null;
		}		
	}
	
	public User getUser( String user ) throws AACException {
		return FlowEngine.getUser(user);
	}
	
	/**
	 * 모든 연결정보를 삭제한다. 사용자 정보도 삭제된다.
	 */
	public void clearEntries() {
		synchronized(_keyMap) {
			_keyMap.clear();
		}
	}
	
	/**
	 * 기존 연결정보를 삭제한다. 사용자 정보도 삭제된다.
	 * @param user 사용자 ID
	 */
	public boolean removeEntry( String user ) {
		synchronized(_keyMap) {
			return _keyMap.remove(user) != null;
		}
	}
	
	/**
	 * 사용자 정보를 추가한다.
	 * @param user 사용자 ID
	 * @param key 키 클래스
	 */
	public void putEntry( String user, Key key ) {
		synchronized(_keyMap) {
			_keyMap.put(user, key);
		}		
	}
	
	protected String createKey(String str) {
		return new UUID().toString(str, true);
	}	
}
