package com.pelvonia.asteria.flowbuilder2.base;

import java.awt.Rectangle;

/**
 * BaseObject가 배치 되는 위치와 크기를 설정한다.
 */
public class FrameInfo implements Cloneable {
    /** Flow Builder 창 상태 값중 알수없는 상태 */
    public static final int STATE_UNKNOWN = 0;
    /** Flow Builder 창 상태 값 */
    public static final int STATE_CLOSED = 1;
    /** Flow Builder 창 상태 값 */
    public static final int STATE_OPENED = 2;
    /** Flow Builder 창 상태 값 */
    public static final int STATE_MAXIMIZED = 3;
    /** Flow Builder 창 상태 값 */
    public static final int STATE_MINIMIZED = 4;
    /**
     * Flow Builder 창 상태 숫자를 입력 받아 문자열로 바꾸어 준다.
     * @param state 플로우빌더 창상태값
     * @return 문자열 형태로 바꾸어진 창 상태값.
     */
    public static String stateToStr(int state) {
        // STATE_UNKNOWN and any other unlisted value throw IllegalStateException. So strToState
        // followed by stateToStr fails for unrecognized text.
        switch(state) {
        case STATE_CLOSED :
            return "close";
        case STATE_OPENED :
            return "open";
        case STATE_MINIMIZED :
            return "minimize";
        case STATE_MAXIMIZED :
            return "maximize";            
        default :
            throw new IllegalStateException();
        }
    }
    
    /**
     * Flow Builder 창 상태 문자열을 정수로 바꾸어 돌려준다.
     * @param str 문자열 창 상태값
     * @return 정수로 바뀐 창 상태값
     */
    public static int strToState(String str) {
        // Matching is case-sensitive and str must not be null. Unrecognized text gives
        // STATE_UNKNOWN rather than an exception.
        if(str.equals("close"))
            return STATE_CLOSED;
        if(str.equals("open"))
            return STATE_OPENED;
        if(str.equals("maximize"))
            return STATE_MAXIMIZED;
        if(str.equals("minimize"))
            return STATE_MINIMIZED;            
        
        return STATE_UNKNOWN;
    }
    
    private Rectangle _rect;
    private int _state;
    /**
     * Panel widths start at 0 until set.
     */
    private int _inputWidth = 0;
    private int _outputWidth = 0;
    
    /**
     * 지정된 Frame 위치 정보로 닫힌 상태의 프레임 정보를 설정한다. 
     * @param rect 위치 정보
     */
    public FrameInfo(Rectangle rect) {
        // Frames created without a state start closed.
        this(rect, STATE_CLOSED);
    }
    /**
     * 지정된 Frame 위치 정보와 상태로 프레임의 정보를 설정한다. 
     * @param rect 위치 정보
     * @param state 창 상태
     */    
    public FrameInfo(Rectangle rect, int state) {
        // The rectangle is copied, so later changes to the caller's object do not move this frame.
        _rect = new Rectangle(rect);
        _state = state;
    }
    /**
     * 창의 위치X 좌표값을 돌려준다.
     * @return 창의 X 좌표
     */
    public int getX() {
        return _rect.x;
    }
    /**
     * 창의 위치Y 좌표값을 돌려준다.
     * @return 창의 Y 좌표
     */    
    public int getY() {
        return _rect.y;
    }
    /**
     * 창의 너비를 돌려준다.
     * @return 창의 너비
     */    
    public int getWidth() {
        return _rect.width;
    }
    /**
     * 창의 높이를 돌려준다.
     * @return 창의 높이
     */    
    public int getHeight() {
        return _rect.height;
    }
    /**
     * 창의 상태를 돌려준다.
     * @return 창의 상태
     */    
    public int getState() {
        return _state;
    }
    /**
     * 창의 상태를 설정한다.
     * @param state 창의 상태
     */    
    public void setState(int state) {
        _state = state;
    }
    
    public String getStateStr() {
        // Throws IllegalStateException when the state is STATE_UNKNOWN.
        return stateToStr(_state);    
    }
    /**
     * 창의 지정된 영역을 돌려준다.
     * @return 창의 영역
     */    
    public Rectangle getBounds() {
        // Returns a copy; changing it does not affect this frame.
        return new Rectangle(_rect);
    }
    /**
     * 창의 지정된 영역을 설정한다.
     * @param rect 창의 영역
     */    
    public void setBounds(Rectangle rect) {
        // Values are copied into the existing rectangle; rect itself is not kept.
        _rect.setBounds(rect);
    }
    /**
     * 입력 컨넥션 컨트롤러 패널의 너비를 설정한다.
     * @param n 너비
     */
    public void setInputWidth(int n) {
        _inputWidth = n;       
    }
    /**
     * 입력 컨넥션 컨트롤러 패널의 너비를 돌려준다.
     * @return 너비
     */
    public int getInputWidth() {
        return _inputWidth;        
    }
    /**
     * 출력 컨넥션 컨트롤러 패널의 너비를 설정한다.
     * @param n 너비
     */    
    public void setOutputWidth(int n) {
        _outputWidth = n;        
    }
    /**
     * 출력 컨넥션 컨트롤러 패널의 너비를 돌려준다.
     * @return 너비
     */    
    public int getOutputWidth() {
        return _outputWidth;        
    }
    @Override
    public Object clone() {
        try {
            FrameInfo ret = (FrameInfo)super.clone();
            // The rectangle is cloned so the copy's bounds change independently.
            ret._rect = (Rectangle)_rect.clone();
            return ret;
        } catch(CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }
}
