/*
 * Models a movable, resizable text box painted onto a Graphics2D, with optional dashed selection
 * outline and eight resize handles. Setting text or font runs calcSize, which only grows the box
 * to fit the text within the width limit, and clears the cached wrapped lines. Setting size or
 * bounds also clears that cache, and paint rebuilds it lazily from the current font metrics. Mouse
 * code maps a point to one of the eight handle positions to get a resize cursor or a Handle, whose
 * setPoint moves that edge or corner. The setters for text, font, colours, location, size and
 * bounds notify ChangeListeners only when the value actually changes.
 */
package com.pelvonia.gui.description;

import com.pelvonia.asteria.flowbuilder2.Application;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class Description implements Cloneable {

    /**
     * The icon's width and height set both the hit area and the drawing offset of every resize
     * handle.
     */
    private static final ImageIcon ICON = new ImageIcon( Description.class.getClassLoader().getResource( "com/pelvonia/gui/img/blue_square8.png" ) );
    private static final Stroke DASH_STROKE;
    static {
        float[] dash = new float[] { 4 };
        // A 2-pixel butt-capped stroke; a one-element dash array means 4 pixels drawn, then 4
        // skipped.
        BasicStroke bs = new BasicStroke( 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2, dash, 0 );
        DASH_STROKE = bs;
    }
    public static final int DEFAULT_WIDTH_LIMIT = 200;
    /**
     * The default font is read from a fresh JLabel, so it follows the current look and feel's
     * label font.
     */
    public static final Font DEFAULT_FONT = new JLabel().getFont();
    public static final Color DEFAULT_FOREGROUND = Color.black;
    /**
     * An alpha of 64 out of 255 gives a mostly transparent white fill.
     */
    public static final Color DEFAULT_BACKGROUND = new Color( 255, 255, 255, 64 );

    /**
     * Handle codes run from 1 to 8, and the loops step from P_TOP_LEFT to P_BOTTOM_RIGHT, so the
     * values must stay contiguous; -1 means no handle.
     */
    private static final int P_TOP_LEFT = 1;
    private static final int P_TOP_MIDDLE = 2;
    private static final int P_TOP_RIGHT = 3;
    private static final int P_MIDDLE_LEFT = 4;
    private static final int P_MIDDLE_RIGHT = 5;
    private static final int P_BOTTOM_LEFT = 6;
    private static final int P_BOTTOM_MIDDLE = 7;
    private static final int P_BOTTOM_RIGHT = 8;

    /**
     * Bound to its owning Description, a Handle remembers which of the eight positions was
     * grabbed, and setPoint edits the owner's bounds through the owner's setters, so listeners are
     * notified.
     */
    public class Handle {
        private int _pointType;
        private Handle( int n ) {
            _pointType = n;
        }
        public int getPointType() {
            return _pointType;
        }
        public void setPoint( Point p ) {
            setPoint( p.x, p.y );
        }
        public Description getOwner() {
            return Description.this;
        }
        // Moves the dragged handle, keeping the box at least MIN pixels wide and high
        public void setPoint( int x, int y ) {
            // The old bounds are read before any setter runs, because setBounds and setSize change
            // _location and _size in place.
            int ox = _location.x;
            int oy = _location.y;
            int oh = _size.height;
            int ow = _size.width;
            final int MIN = 20;
            switch (_pointType) {
                case P_TOP_LEFT:
                    // Example: for a box at x=100 with width 80, dragging the top-left handle to
                    // x=170 is clamped to 160 (100+80-20). That gives dx=-60 and a width of 20.
                    if( x >= ox + ow - MIN )
                        x = ox + ow - MIN;
                    if( y >= oy + oh - MIN )
                        y = oy + oh - MIN;
                    int dx = ox - x;
                    int dy = oy - y;
                    // Adding dx to the width keeps the opposite right and bottom edges fixed at
                    // ox+ow and oy+oh.
                    setBounds( x, y, ow + dx, oh + dy );
                    break;
                case P_TOP_MIDDLE:
                    if( y >= oy + oh - MIN )
                        y = oy + oh - MIN;
                    dy = oy - y;
                    setBounds( ox, y, ow, oh + dy );
                    break;
                case P_TOP_RIGHT:
                    if( x <= ox + MIN )
                        x = ox + MIN;
                    if( y >= oy + oh - MIN )
                        y = oy + oh - MIN;
                    // For a right edge, dx is how far that edge moved inward, so the width ow-dx
                    // equals x-ox. For example, ox=100, ow=80, x=150 gives dx=30 and a width of
                    // 50.
                    dx = ox + ow - x;
                    dy = oy - y;
                    setBounds( ox, y, ow - dx, oh + dy );
                    break;
                case P_MIDDLE_LEFT:
                    if( x >= ox + ow - MIN )
                        x = ox + ow - MIN;
                    dx = ox - x;
                    setBounds( x, oy, ow + dx, oh );
                    break;
                case P_MIDDLE_RIGHT:
                    if( x <= ox + MIN )
                        x = ox + MIN;
                    dx = ox + ow - x;
                    // Right and bottom handles only change the size, because the top-left corner
                    // does not move.
                    setSize( ow - dx, oh );
                    break;
                case P_BOTTOM_LEFT:
                    if( x >= ox + ow - MIN )
                        x = ox + ow - MIN;
                    if( y <= oy + MIN )
                        y = oy + MIN;
                    dx = ox - x;
                    dy = oy + oh - y;
                    setBounds( x, oy, ow + dx, oh - dy );
                    break;
                case P_BOTTOM_MIDDLE:
                    if( y <= oy + MIN )
                        y = oy + MIN;
                    dy = oy + oh - y;
                    setSize( ow, oh - dy );
                    break;
                case P_BOTTOM_RIGHT:
                    if( x <= ox + MIN )
                        x = ox + MIN;
                    if( y <= oy + MIN )
                        y = oy + MIN;
                    dx = ox + ow - x;
                    dy = oy + oh - y;
                    setSize( ow - dx, oh - dy );
                    break;
                default:
                    // getResizeHandle only creates handles with codes 1 to 8, so this branch is
                    // not reached through it.
                    throw new IllegalStateException();
            }
        }
    }





    /**
     * Two pixels of padding on each side, used by calcSize, calcWrappedText and paint.
     */
    private Insets _insets = new Insets(2, 2, 2, 2);
    /**
     * A tab is measured as this many space widths and is drawn as that many spaces.
     */
    private int _tabSize = 4;
    private String _text = "";
    /**
     * Cache of the lines drawn by paint. Null means it must be rebuilt; setText, setFont, setSize,
     * setBounds and a change of font metrics in paint all reset it.
     */
    private String[] _wrappedText;

    private Font _font = DEFAULT_FONT;
    private Color _foreground = DEFAULT_FOREGROUND;
    private Color _background = DEFAULT_BACKGROUND;
    private Point _location = new Point();
    private Dimension _size = new Dimension();

    private boolean _bDrawHandles = false;
    private boolean _bSelected = false;

    /**
     * Scratch point reused by getResizePoint to avoid an allocation per handle.
     */
    private Point _pTemp = new Point();
    private String _layer = null;

    /**
     * Created on the first addChangeListener; while null, fireStateChanged returns at once.
     */
    private EventListenerList _listenerList = null;

    private int _widthLimit;

    private boolean _isOrderable = true;

    /**
     * The metrics used by the last paint, kept so that a change in rendering metrics forces a
     * re-wrap.
     */
    private FontMetrics _fontMetrics = null;

    public Description() {
        this( "", DEFAULT_WIDTH_LIMIT );
    }

    public Description( String text ) {
        this( text, DEFAULT_WIDTH_LIMIT );
    }

    public Description( String text, int widthLimit ) {
        _widthLimit = widthLimit;
        // An empty or null text matches the initial "", so setText sees no change, skips calcSize,
        // and the size stays 0 by 0.
        setText( text );
    }

    public Font getFont() {
        return _font;
    }

    public void setFont( Font font ) {
        if( !_font.equals( font ) ) {
            _font = font;
            // The size is recomputed before the cache is cleared. The box can grow to fit the new
            // font but never shrinks.
            calcSize();
            _wrappedText = null;
            fireStateChanged();
        }
    }

    public int getTabSize() {
        return _tabSize;
    }

    public void setTabSize( int n ) {
        _tabSize = n;
    }

    public int getWidthLimit() {
        return _widthLimit;
    }

    public void setWidthLimit( int n ) {
        // The new limit is not applied at once; it takes effect at the next calcSize, triggered by
        // setText or setFont.
        _widthLimit = n;
    }

    public String getText() {
        return _text;
    }

    public void setText( String text ) {
        if( text == null )
            text = "";
        if( !_text.equals( text ) ) {
            _text = text;
            calcSize();
            _wrappedText = null;
            fireStateChanged();
        }
    }

    public String getLayer() {
        return _layer;
    }

    public void setLayer( String layer ) {
        _layer = layer;
    }

    public Color getForeground() {
        return _foreground;
    }

    public void setForeground( Color c ) {
        if( !_foreground.equals( c ) ) {
            _foreground = c;
            fireStateChanged();
        }
    }

    public Color getBackground() {
        return _background;
    }

    public void setBackground( Color c ) {
        if( !_background.equals( c ) ) {
            _background = c;
            fireStateChanged();
        }
    }

    public Point getLocation() {
        // Copies are returned, so callers can only move or resize the box through the setters that
        // fire events.
        return new Point( _location );
    }

    public void setLocation( Point p ) {
        setLocation( p.x, p.y );
    }

    public void setLocation( int x, int y ) {
        if( x != _location.x || y != _location.y ) {
            _location.setLocation( x, y );
            fireStateChanged();
        }
    }

    public Dimension getSize() {
        return new Dimension( _size );
    }

    public void setSize( Dimension d ) {
        this.setSize( d.width, d.height );
    }

    public void setSize( int w, int h ) {
        if( w != _size.width || h != _size.height ) {
            // calcSize is not called here, so the box may end up smaller than its text;
            // calcWrappedText then truncates the lines.
            _size.setSize( w, h );
            _wrappedText = null;
            fireStateChanged();
        }
    }

    public Rectangle getBounds() {
        return new Rectangle( _location, _size );
    }

    public void setBounds( Rectangle r ) {
        this.setBounds( r.x, r.y, r.width, r.height );
    }

    public void setBounds( int x, int y, int w, int h ) {
        if( x != _location.x || y != _location.y || w != _size.width || h != _size.height ) {
            _location.setLocation( x, y );
            _size.setSize( w, h );
            _wrappedText = null;
            fireStateChanged();
        }
    }

    public boolean contains( Point p ) {
        // The right and bottom edges are inclusive: a box at (0,0) of size 10x10 contains (10,10).
        return p.x >= _location.x && p.x <= _location.x + _size.width &&
               p.y >= _location.y && p.y <= _location.y + _size.height;
    }

    public int getX() {
        return _location.x;
    }

    public int getY() {
        return _location.y;
    }

    public int getWidth() {
        return _size.width;
    }

    public int getHeight() {
        return _size.height;
    }

    public boolean isDrawHandles() {
        return _bDrawHandles;
    }

    public void setDrawHandles( boolean b ) {
        _bDrawHandles = b;
    }

    public boolean isResizePoint( Point p ) {
        return getResizePointType( p ) != -1;
    }

    private int getResizePointType( Point p ) {
        int h = ICON.getIconHeight();
        int w = ICON.getIconWidth();
        // Codes are tested in order and the first hit wins, so on a tiny box with overlapping
        // handles the lower code is chosen.
        for( int i=P_TOP_LEFT; i<=P_BOTTOM_RIGHT; i++ ) {
            Point p2 = getResizePoint( i );
            if( p.x >= p2.x && p.x <= p2.x + w &&
                p.y >= p2.y && p.y <= p2.y + h ) {
                return i;
            }
        }
        return -1;
    }

    // Returns a shared Point; callers must not keep it
    private Point getResizePoint( int n ) {
        // Halving the icon size centres each handle on its corner or edge midpoint; an icon 8
        // pixels wide gives an offset of 4.
        int ih = ICON.getIconHeight() / 2;
        int iw = ICON.getIconWidth() / 2;
        switch (n) {
            case P_TOP_LEFT:
                _pTemp.setLocation( _location.x - iw, _location.y - ih );
                break;
            case P_TOP_MIDDLE:
                _pTemp.setLocation( _location.x + _size.width / 2 - iw, _location.y - ih );
                break;
            case P_TOP_RIGHT:
                _pTemp.setLocation( _location.x + _size.width - iw, _location.y - ih );
                break;
            case P_MIDDLE_LEFT:
                _pTemp.setLocation( _location.x - iw, _location.y + _size.height / 2 - ih );
                break;
            case P_MIDDLE_RIGHT:
                _pTemp.setLocation( _location.x + _size.width - iw, _location.y + _size.height / 2 - ih );
                break;
            case P_BOTTOM_LEFT:
                _pTemp.setLocation( _location.x - iw, _location.y + _size.height - ih );
                break;
            case P_BOTTOM_MIDDLE:
                _pTemp.setLocation( _location.x + _size.width / 2 - iw, _location.y + _size.height - ih );
                break;
            case P_BOTTOM_RIGHT:
                _pTemp.setLocation( _location.x + _size.width - iw, _location.y + _size.height - ih );
                break;
            default:
                throw new IllegalStateException();
        }
        return _pTemp;
    }

    public Cursor getResizeCursor( Point p ) {
        int n = getResizePointType( p );
        switch (n) {
            case P_TOP_LEFT:
                return Cursor.getPredefinedCursor( Cursor.NW_RESIZE_CURSOR );
            case P_TOP_MIDDLE:
                return Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR );
            case P_TOP_RIGHT:
                return Cursor.getPredefinedCursor( Cursor.NE_RESIZE_CURSOR );
            case P_MIDDLE_LEFT:
                return Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR );
            case P_MIDDLE_RIGHT:
                return Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR );
            case P_BOTTOM_LEFT:
                return Cursor.getPredefinedCursor( Cursor.SW_RESIZE_CURSOR );
            case P_BOTTOM_MIDDLE:
                return Cursor.getPredefinedCursor( Cursor.S_RESIZE_CURSOR );
            case P_BOTTOM_RIGHT:
                return Cursor.getPredefinedCursor( Cursor.SE_RESIZE_CURSOR );
            default:
                return null;
        }
    }

    public Handle getResizeHandle( Point p ) {
        int n = getResizePointType( p );
        // Each call returns a new Handle, or null when p misses every handle.
        return( n == -1 ? null : new Handle( n ) );
    }

    public boolean isSelected() {
        return _bSelected;
    }

    public void setSelected( boolean b ) {
        _bSelected = b;
    }

    public boolean isOrderable() {
        return _isOrderable;
    }

    public void setOrderable( boolean b ) {
        _isOrderable = b;
    }

    public void paint( Graphics g ) {
        // The graphics must be a Graphics2D. The caller's colour, font and stroke are saved here
        // and restored at the end.
        Graphics2D g2 = (Graphics2D) g;
        Color oc = g2.getColor();
        Font of = g2.getFont();
        Stroke os = g2.getStroke();

        g2.setColor( _background );
        g2.fillRect( _location.x, _location.y, _size.width, _size.height );

        g2.setFont( _font );
        g2.setColor( _foreground );
        FontMetrics m = g2.getFontMetrics( _font );
        // re-wrap the text when the font metrics change
        if( _fontMetrics == null )
            _fontMetrics = m;
        else if( !_fontMetrics.equals( m ) ) {
            _fontMetrics = m;
            _wrappedText = null;
        }
        int x = _location.x + _insets.left;
        // The first baseline sits at the top inset plus the ascent, and each later line moves down
        // by the full font height.
        int y = _location.y + m.getAscent() + _insets.top;
        if( _wrappedText == null )
            calcWrappedText( m );
        for( int i = 0; i < _wrappedText.length; i++ ) {
            g2.drawString( _wrappedText[i], x, y );
            y += m.getHeight();
        }

        if( _bSelected ) {
            // The outline is drawn after the text so that it lies over it.
            g2.setStroke( DASH_STROKE );
            g2.setColor( Color.black );
            g2.drawRect( _location.x, _location.y, _size.width, _size.height );
        }

        if( _bDrawHandles ) {
            for( int i=P_TOP_LEFT; i<=P_BOTTOM_RIGHT; i++ ) {
                // getResizePoint reuses _pTemp, which works here only because paintHandle draws
                // with it before the next call.
                paintHandle( g2, getResizePoint( i ) );
            }
        }

        g2.setColor( oc );
        g2.setFont( of );
        g2.setStroke( os );
    }

    public void paintHandle( Graphics g, Point p ) {
        g.drawImage( ICON.getImage(), p.x, p.y, null );
    }

    // Grows the size so the text fits, wrapping lines at the width limit
    private void calcSize() {
        String text = _text;


        // Measures with the main frame's font metrics from Application, so calcSize depends on
        // that frame being available. paint measures with the Graphics metrics instead, which can
        // differ.
        FontMetrics m = Application.getInstance().getMainFrame().getFontMetrics( _font );

        // The wrap width is the larger of the current width and the limit, so a box already wider
        // than the limit wraps at its own width.
        int maxW = Math.max( _size.width, _widthLimit );
        int w1 = 0;
        int w2 = 0;
        int h = 1;

        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);

            // A lone CR and a CRLF pair each count as a single line break.
            if (c == 0x0d) {
                c = '\n';
                if (i + 1 < len && text.charAt(i + 1) == '\n')
                    i++;
            }

            if (c == '\n') {
                w1 = Math.max( w1, w2 );
                h++;
                w2 = 0;
            } else {
                int cw = 0;
                if (c == '\t')
                    cw = m.charWidth(' ') * _tabSize;
                else
                    cw = m.charWidth(c);

                // Example: with maxW=200, a line already 190 wide and a character 15 wide gives
                // 205 > 200, so that character starts a new line with w2=15.
                if (w2 + cw > maxW) {
                    w1 = Math.max(w1, w2);
                    h++;
                    w2 = cw;
                } else
                    w2 += cw;
            }
        }
        w1 = Math.max( w1, w2 );

        // A trailing newline does not add an empty line.
        if( len > 0 && text.charAt( len - 1 ) == '\n' )
            h--;

        int nw = w1 + _insets.left + _insets.right;
        // The size only grows: a current size of 300x40 with text needing 150x60 becomes 300x60.
        if( _size.width > nw )
            nw = _size.width;
        int nh = h * m.getHeight() + _insets.top + _insets.bottom;
        if( _size.height > nh )
            nh = _size.height;
        // The size is set directly without an event; setText and setFont fire afterwards.
        _size.setSize( nw, nh );
    }


    // Splits the text into lines fitting the current size; truncated text ends with "..."
    private void calcWrappedText( FontMetrics m ) {
        // Wrapping uses the area inside the insets, unlike calcSize.
        int maxW = _size.width - _insets.left - _insets.right;
        int maxH = _size.height - _insets.top - _insets.bottom;
        // h counts the height used so far, including the line being built, so it starts at one
        // line height.
        int h = m.getHeight();
        int w = 0;
        ArrayList<String> v = new ArrayList<>();
        StringBuilder buf = new StringBuilder();

        int len = _text.length();
        for( int i=0; i < len; i++ ) {
            boolean bBreak = false;
            char c = _text.charAt(i);

            if (c == 0x0d) {
                c = '\n';
                if (i + 1 < len && _text.charAt(i + 1) == '\n')
                    i++;
            }

            if( c == '\n' )
                bBreak = true;
            else if( c == '\t' ) {
                // A tab that overflows ends the line and is dropped; it is not carried to the next
                // line.
                w += m.charWidth( ' ' ) * _tabSize;
                if( w > maxW )
                    bBreak = true;
                else
                    for( int j=0; j<_tabSize; j++ )
                        buf.append( ' ' );
            }
            else {
                w += m.charWidth( c );
                if( w > maxW )
                    bBreak = true;
                else
                    buf.append( c );
            }

            if( bBreak ) {
                String s = buf.toString();
                buf.setLength( 0 );
                w = 0;
                h += m.getHeight();
                // When the next line would not fit, this line is the last. Example: maxH=30 and
                // line height 14: the first break gives h=28 and is kept; the second gives 42 > 30
                // and stops, adding "..." if characters remain.
                if( h > maxH ) {
                    if( i + 1 < len )
                        s += "...";
                    v.add( s );
                    break;
                }
                v.add( s );
                // The character that overflowed starts the next line; newlines and tabs are never
                // carried over.
                if( c != '\n' && c != '\t' ) {
                    w += m.charWidth( c );
                    buf.append( c );
                }
            }
        }
        // Any text still in the buffer after the loop becomes the final line.
        if( buf.length() > 0 )
            v.add( buf.toString() );

        _wrappedText = new String[v.size()];
        _wrappedText = (String[]) v.toArray( _wrappedText );
    }

    public void addChangeListener( ChangeListener l ) {
        if( _listenerList == null )
            _listenerList = new EventListenerList();
        _listenerList.add( ChangeListener.class, l );
    }

    public void removeChangeListener( ChangeListener l ) {
        if( _listenerList != null )
            _listenerList.remove( ChangeListener.class, l );
    }

    private void fireStateChanged() {
        if( _listenerList == null )
            return;
        // getListeners returns an array copy, so a listener removed during notification still
        // receives this event.
        ChangeListener[] ls = (ChangeListener[]) _listenerList.getListeners( ChangeListener.class );
        if( ls.length > 0 ) {
            ChangeEvent e = new ChangeEvent( this );
            for( int i=0; i<ls.length; i++ ) {
                ChangeListener l = ls[i];
                l.stateChanged( e );
            }
        }
    }

    /**
     * The clone gets its own insets, location, size and scratch point, and no listeners. Text,
     * font, colours and the wrapped-line array are shared, and the shown code only replaces that
     * array and never writes into it.
     */
    public Object clone() {
        try {
            Description ret = (Description) super.clone();
            ret._insets = (Insets) _insets.clone();
            ret._location = new Point( _location );
            ret._size = new Dimension( _size );
            ret._pTemp = new Point();
            ret._listenerList = null;
            return ret;
        } catch( CloneNotSupportedException e ) {
            // Description implements Cloneable, so super.clone does not throw here.
            throw new IllegalStateException();
        }
    }

    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        if( obj instanceof Description ) {
            Description that = (Description) obj;
            // Content and geometry are compared. Selection, handle drawing, width limit and the
            // wrapped cache are ignored.
            return _insets.equals( that._insets ) &&
                   _tabSize == that._tabSize &&
                   _text.equals( that._text ) &&
                   _font.equals( that._font ) &&
                   _foreground.equals( that._foreground ) &&
                   _background.equals( that._background ) &&
                   _location.equals( that._location ) &&
                   _size.equals( that._size ) &&
                   _isOrderable == that._isOrderable &&
                   ((_layer == null && that._layer == null) || (_layer != null && _layer.equals( that._layer)));
        }
        return false;
    }

    public void assign( Description desc ) {
        // Copies the fields compared by equals plus selection, handle drawing and the wrapped
        // cache. The width limit, stored metrics and listeners are not copied. Location and size
        // are copied into this object's own instances, and one event is fired at the end.
        _insets = (Insets) desc._insets.clone();
        _tabSize = desc._tabSize;
        _text = desc._text;
        _wrappedText = desc._wrappedText;
        _font = desc._font;
        _foreground = desc._foreground;
        _background = desc._background;
        _location.setLocation( desc._location );
        _size.setSize( desc._size );
        _bDrawHandles = desc._bDrawHandles;
        _bSelected = desc._bSelected;
        _isOrderable = desc._isOrderable;
        _layer = desc._layer;
        fireStateChanged();
    }

}
