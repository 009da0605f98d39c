package com.pelvonia.asteria.monitor.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

/* 접근 가능한 호스트를 그룹으로 관리한다. */
public class HostGroup {

  /** IP 주소를 저장한다. */
  private Set<String> _hosts;
  
  public HostGroup() {
    _hosts = new HashSet<String>();
  }

  /** 하나의 InetAddress를 추가한다. */
  public void add( InetAddress iadd ) {
    _add( iadd.getHostAddress() );
  }
  
  /** hostname을 IP 주소로 변환하여 추가한다. */
  public void add( String hostname ) {
    try {
      add( InetAddress.getByName( hostname ) );
    } catch ( UnknownHostException e ) {
      _add( hostname );
    }
  }
  
  /** IP 주솟값을 문자열로 추가한다. */
  private synchronized void _add( String s ) {
      _hosts.add( s );
  }
  
  /** 리스트에 InetAddress가 있는지 검사한다. */
  public boolean contains( InetAddress iadd ) {
    return contains( iadd.getHostAddress() );
  }
  
  /** 리스트에 IP address가 있는지 검사한다. 와일드카드 '*' 기호를 사용할 수 있다. */
  public synchronized boolean contains( String ipaddress ) {
    if ( _hosts.contains( ipaddress ) )
      return true;
    
    // '*.*.*.*'가 등록되었다면 무조건 true
    if ( _hosts.contains( "*.*.*.*" ) )
    	return true;

    // 와일드카드가 있는지 검사한다.
    int index = ipaddress.indexOf( '.' );
    if ( index < 1 )
      return false;
    String ip1 = ipaddress.substring( 0, index );
    if ( _hosts.contains( ip1 + ".*.*.*" ) )
      return true;
    
    ipaddress = ipaddress.substring( index + 1 );
    index = ipaddress.indexOf( '.' );
    if ( index < 1 )
      return false;
    String ip2 = ipaddress.substring( 0, index );
    if ( _hosts.contains( new StringBuilder( 15 )
      .append( ip1 ).append( '.' ).append( ip2 ).append( ".*.*" ).toString() ) )
      return true;
    
    ipaddress = ipaddress.substring( index + 1 );
    index = ipaddress.indexOf( '.' );
    if ( index < 1 )
      return false;
    String ip3 = ipaddress.substring( 0, index );
    if ( _hosts.contains( new StringBuilder( 15 )
      .append( ip1 ).append( '.' ).append( ip2 ).append( '.' ).append( ip3 ).append( ".*" ).toString() ) )
      return true;
    
    return false;
  }
  
}
