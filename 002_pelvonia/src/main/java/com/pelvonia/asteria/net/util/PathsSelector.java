package com.pelvonia.asteria.net.util;

import java.util.StringTokenizer;

/**
 * 패스 목록을 가지고 있고 패스의 매칭을 제공하는 유틸리티 클래스.
 * 매치 가 정의 된 PathSelector의 배열을 가지고 있습니다
 */

public class PathsSelector {

  private PathSelector[]  _selectors = null;


  /**
   * 기본 생성자. 패턴은 addPattern(String)으로 추가합니다.
   */ 
  
  public PathsSelector() {
    super();
  }

  /**
   * Patterns are comma-separated, and StringTokenizer skips empty tokens, so "a,,b" yields two
   * selectors. The array is sized from countTokens() before any token is read.
   */
  public PathsSelector(String patterns) {
    super();
    StringTokenizer st = new StringTokenizer(patterns, ",");
    _selectors = new PathSelector[st.countTokens()];
    int i=0;
    while(st.hasMoreTokens()) {
      _selectors[i++] = new PathSelector(st.nextToken());
    }
  }

  public void addPattern(String pattern) {
    if(_selectors==null) {
      _selectors = new PathSelector[1];
      _selectors[0] = new PathSelector(pattern);
    } else {
      // The array grows by one slot per call and keeps earlier selectors in the order they were
      // added.
      PathSelector[] tmp = new PathSelector[_selectors.length+1];
			System.arraycopy(_selectors, 0, tmp, 0, _selectors.length);
      tmp[_selectors.length] = new PathSelector(pattern);
      _selectors = tmp;
    }
  }

  /**
   * 내부의 배열 _selectors 값 만큼 루핑하면서 선언된 PathSelector.matchPath(String) 메소드를 호출하고 
   * 결과 값이 true인 경우 바로 true를 리턴합니다.
   *
   * @param path 패스 형식
   * @return 설정값에 따른 결과 값
   */
    
  public boolean matchPath(String path) {
    // With no pattern added, nothing matches and the result is false.
    if(_selectors!=null) {
      for(int i=0;i<_selectors.length;i++)
        if(_selectors[i].matchPath(path))
          return true;
    }
    return false;
  }

}
