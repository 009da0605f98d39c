/*
 * Maps a rectangle plus one of its four corners to a Point; menus switch the selected corner in
 * init() and then read that corner back through getCurrentCandidate().
 */
package com.pelvonia.asteria.flowbuilder2.quickicon.menu;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * BasePointCandidate はメニューの基準点候補を担うクラス。<br>
 */
public class BasePointCandidate {
    
    // ----------------------------------------------------------------------
    // Enum Direction

	/**
	 * Direction はメニューの四隅を表す列挙子。<br>
	 */
    public enum Direction {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    // ----------------------------------------------------------------------
    // Field

    /**
     * 四隅を算出するベースとなる矩形領域。<br>
     */
    private Rectangle _rectangle;

    /**
     * 現在選択されている方向。<br>
     */
    private Direction _direction;

    // ----------------------------------------------------------------------
    // Section construction

    /**
     * デフォルトコンストラクタ。<br>
     * 既定値は <code>BasePointCandidate.Direction.TOP_RIGHT</code> です。<br>
     * 
     * @param candidateRectangle
     *            基準となる矩形領域
     */
    public BasePointCandidate(Rectangle candidateRectangle) {
        // Starts on the top-right corner unless a direction is passed.
        this(candidateRectangle, Direction.TOP_RIGHT);
    }

    /**
     * コンストラクタ。<br>
     * 
     * @param candidateRectangle
     *            基準となる矩形領域
     * @param firstCandidate
     *            初期値
     */
    public BasePointCandidate(Rectangle candidateRectangle, Direction firstCandidate) {
        // The rectangle reference is stored as given, so later changes to that Rectangle object
        // move every corner returned.
        this._rectangle = candidateRectangle;
        this._direction = firstCandidate;
    }

    // ----------------------------------------------------------------------
    // Section accessing property

    /**
     * 基準点候補となる方向を設定します。<br>
     * 
     * @param direction 基準点候補となる方向
     */
    public void setDirection(Direction direction) {
    	// No null check; a null set here surfaces as a NullPointerException on the next corner
    	// lookup.
    	this._direction = direction;
    }

    /**
     * 現在選択されている方向での基準点を取得します。<br>
     * 
     * @return 現在の候補(方向)の基準点
     */
    public Point getCurrentCandidate() {
        return getCandidate(this._direction);
    }

    /**
     * メニューの四隅を取得します。<br>
     * 
     * @param direction
     *            選択された方向
     * @return 選択された方向に合ったメニュー位置(基準点)
     */
    private Point getCandidate(Direction direction) {
    	
        // The switch reads the selected field; the only caller passes that same field. Example:
        // rectangle (10, 20, 30, 40) gives TOP_LEFT (10, 20), TOP_RIGHT (40, 20), BOTTOM_LEFT (10,
        // 60), BOTTOM_RIGHT (40, 60).
        switch (this._direction) {
        
            case TOP_LEFT: {
                return new Point(
                		_rectangle.x,
                		_rectangle.y);
            }
            case TOP_RIGHT: {
                return new Point(
                		(_rectangle.x + _rectangle.width),
                		_rectangle.y);
            }
            case BOTTOM_LEFT: {
                return new Point(
                		_rectangle.x,
                		(_rectangle.y + _rectangle.height));
            }
            case BOTTOM_RIGHT: {
                return new Point(
                		(_rectangle.x + _rectangle.width),
                		(_rectangle.y  + _rectangle.height));
            }
        }
        
        // Reached only if the direction matches none of the four cases, which the current enum
        // values cannot do.
        throw new IllegalStateException();
    }

    /**
     * a ValueOf Factory method.
     * 
     * @param rectangle
     * @return a new BaseCandidate
     */
    public static BasePointCandidate valueOf(Rectangle rectangle) {
        // Same as the one-argument constructor, so the result starts on TOP_RIGHT.
        return new BasePointCandidate(rectangle);
    }

}
