/*
 * Holds an ordered list of per-process settings plus an admin port, and answers lookups keyed by
 * the pair of service id and id. setProcess only appends, so lookups scan front to back and, when
 * two entries share a pair, only the first is found, read or updated. The enumeration methods
 * build a fresh Vector on every call.
 */
package com.pelvonia.asteria.config.asmon;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class ASMonProcessesInformation{

	private String _adminport = "";
	
	/**
	 * Kept in insertion order; getProcess(int) indexes into it directly.
	 */
	private ArrayList<ASMonProcessInformation> processesList;
	
	public ASMonProcessesInformation(){
		processesList = new ArrayList<ASMonProcessInformation>();
	}
	
	public String getAdminPort(){
	    return _adminport;
	}

	public void setAdminPort(String adminport){
		this._adminport = adminport;
	}

	public void setProcess(ASMonProcessInformation value) {
		processesList.add(value);
	}
	
	/**
	 * Linear scan returning the first entry whose service id and id both match, or null when none
	 * does.
	 */
	public ASMonProcessInformation getProcess(String serviceid, String id){
		ASMonProcessInformation process = null;
		
		for( int pos=0 ; pos<processesList.size() ; pos++ ){
			process = processesList.get(pos);
			
			if( process.getServiceid().equals(serviceid) && process.getId().equals(id) ) return process;
		}
		
		return null;
	}

	/**
	 * Throws IndexOutOfBoundsException unless 0 <= position < getSize().
	 */
	public ASMonProcessInformation getProcess(int position){
		return processesList.get(position);
	}
	
	public int getSize(){
		return processesList.size();
	}
	/**
	 * 프로세스 목록을 serviceID 단위로 조회한다 (중복 일 경우는 리스트에 하나만 추가한다)
	 * @return Enumeration<String>
	 */
	public Enumeration<String> getProcessServiceidList(){
		Vector<String> list = new Vector<String>();
		Enumeration<String> e = null;
		ASMonProcessInformation process = null;
		String serviceID = null;
		String id  = null;
		boolean found = false;
		
		for( int pos=0 ; pos<processesList.size() ; pos++ ){
			process = processesList.get(pos);
			
			serviceID = process.getServiceid();
			found = false;
			// The inner scan skips service ids already collected, so entries with service ids A,
			// B, A give A, B in first-seen order.
			e = list.elements();
			// 이미 목록에 있는 serviceID인지 확인한다
			while( e.hasMoreElements() && !found ){
				id = e.nextElement();
				if( id.equals(serviceID) ) found = true;
			}
			
			if( !found ) list.add(serviceID);
		}
		
		return list.elements();
	}
	
	/**
	 * 각 serviceID에 대한 ID들의 목록을 조회하는 IDList 함수
	 * @param serviceid
	 * @return Enumeration<String>
	 */
	public Enumeration<String> getProcessIdList(String serviceid){
		Vector<String> list = new Vector<String>();
		ASMonProcessInformation process = null;
		String tempID = null;
		String id = null;
		
		// Ids are added without a duplicate check, in list order.
		for( int pos=0 ; pos<processesList.size() ; pos++ ){
			process = processesList.get(pos);
			
			tempID = process.getServiceid();
			if( tempID.equals(serviceid) ){
			
				id = process.getId();
				list.add(id);
			}
		}
		
		return list.elements();
	}

	/**
	 * 프로세스 목록의 serviceid, id를 문자열로 반환한다
	 * @return String
	 */
	public String toString(){
		String s = "".intern();
		ASMonProcessInformation process = null;
		
		for( int pos=0 ; pos<processesList.size() ; pos++ ){
			process = processesList.get(pos);
			
			String serviceid = process.getServiceid();
			s += ("serviceid[" + serviceid + "] : ");
			
			String id = process.getId();
			s += ("id[" + id + "], ");
		}
		// The newline is appended even for an empty list, which then yields just "\n".
		s += "\n";
		
		return s;
	}
	
	/**
	 * Returns null when no entry matches the pair.
	 */
	public String getProcessEnable(String serviceid, String id) {
		ASMonProcessInformation process = null;
		
		for( int pos=0 ; pos<processesList.size() ; pos++ ){
			process = processesList.get(pos);
			
			if( process.getServiceid().equals(serviceid) && process.getId().equals(id) ){
				return process.getEnable();
			}
		}
		
		return null;
	}

	/**
	 * Changes only the first matching entry and does nothing when none matches.
	 */
	public void setProcessEnable(String serviceid, String id, String enable) {
		ASMonProcessInformation process = null;
		
		for( int pos=0 ; pos<processesList.size() ; pos++ ){
			process = processesList.get(pos);
			
			if( process.getServiceid().equals(serviceid) && process.getId().equals(id) ){
				process.setEnable(enable);
				return;
			}
		}
	}
}
