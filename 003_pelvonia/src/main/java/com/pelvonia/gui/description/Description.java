/*
 * Holds a text box that draws itself onto a Graphics and tracks its text, font, colours, bounds
 * and a layer name. Changing the text or font first grows the size in calcSize, so the text fits
 * when wrapped to the larger of the current width and the width limit. calcWrappedText then splits
 * the text into the lines that paint draws. setSize and setBounds only rewrap the text. The
 * setters for text, font, colours, location and size notify ChangeListeners when the value
 * actually changes. Eight handle points around the bounds are hit-tested against the icon's size,
 * and a Handle moves one edge or corner.
 */
package com.pelvonia.gui.description;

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
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class Description implements Cloneable
{
  /**
   * The icon's width and height set both the hit area and the drawing offset of every resize
   * handle.
   */
  private static final ImageIcon ICON = new ImageIcon(Description.class.getClassLoader().getResource("com/pelvonia/gui/img/blue_square8.png"));
  /**
   * Dashed stroke used only for the selection outline in paint.
   */
  private static final Stroke DASH_STROKE;

  public static final int DEFAULT_WIDTH_LIMIT = 200;
  public static final Font DEFAULT_FONT;
  /**
   * The default background is white with alpha 64 of 255, so it is mostly see-through.
   */
  public static final Color DEFAULT_FOREGROUND = Color.black,
                            DEFAULT_BACKGROUND = new Color(255,255,255,64);

  /**
   * Handle codes 1 to 8 run in row order, and the loops in getResizePointType and paint cover
   * exactly this range. -1 means that no handle was hit.
   */
  private static final int P_TOP_LEFT     = 1;
  private static final int P_TOP_MIDDLE   = 2;
  private static final int P_TOP_RIGHT    = 3;

  private static final int P_MIDDLE_LEFT  = 4;
  private static final int P_MIDDLE_RIGHT = 5;

  private static final int P_BOTTOM_LEFT  = 6;
  private static final int P_BOTTOM_MIDDLE= 7;
  private static final int P_BOTTOM_RIGHT = 8;
  
  static
  {
    // Takes the look-and-feel label font that is current when the class loads.
    DEFAULT_FONT = new JLabel().getFont();

    float[] pattern = new float[]{4};
    // Line width is 2, and the single pattern value gives dashes and gaps of 4 each.
    BasicStroke bs = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2, pattern, 0);
    DASH_STROKE = bs;
  }

  /**
   * Insets of 2 pixels on each side sit between the bounds and the text in sizing, wrapping and
   * painting.
   */
  private Insets             _insets = new Insets(2,2,2,2);
  private int                _tabSize = 4;
  /**
   * Never null, because setText maps null to the empty string.
   */
  private String             _text = "";
  /**
   * The lines paint draws, rebuilt as a new array by calcWrappedText.
   */
  private String[]           _wrappedText;
  private Font               _font = DEFAULT_FONT;
  private Color              _foreground = DEFAULT_FOREGROUND,
                             _background = DEFAULT_BACKGROUND;
  private Point              _location = new Point();
  private Dimension          _size = new Dimension();
  private boolean            _bDrawHandles = false;
  private boolean            _bSelected = false;
  /**
   * Scratch point overwritten by each getResizePoint call, so a returned point must be used before
   * the next call. clone gives each copy its own point.
   */
  private Point              _pTemp = new Point();
  private String             _layer = null;
  /** Whether the description may be brought to front or sent to back among its siblings. */
  private boolean            _bOrderable = false;

  /**
   * Created on the first addChangeListener, so null here just means there are no listeners.
   */
  private EventListenerList  _listenerList = null;

  /**
   * Read only by calcSize.
   */
  private int                _widthLimit;

  public Description()
  { this(""); }

  public Description(String message)
  { this(message,DEFAULT_WIDTH_LIMIT); }

  /**
   * _text starts as "", so setText("") counts as no change and skips calcWrappedText. The null
   * check below is what then gives an empty line array.
   */
  public Description(String message, int wl)
  {
    super();
    _widthLimit = wl;
    setText(message);
    if (_wrappedText == null)
    { _wrappedText = new String[0]; }
  }

  public Font getFont()
  { return _font; }

  public void setFont(Font font)
  {
    // calcSize runs before calcWrappedText so that the wrapping uses the grown size.
    if (!_font.equals(font))
    {
      _font = font;
      calcSize();
      calcWrappedText();
      fireStateChanged();
    }
  }

  public int getTabSize()
  { return _tabSize; }

  /**
   * Takes effect at the next size or wrap calculation, because nothing is recomputed here.
   */
  public void setTabSize(int n)
  { _tabSize = n; }

  public int getWidthLimit()
  { return _widthLimit; }

  /**
   * Nothing is resized until the next setText or setFont call triggers calcSize.
   */
  public void setWidthLimit(int n)
  { _widthLimit = n; }
  
  public String getText()
  { return _text; }

  public void setText(String msg)
  {
    if (msg == null)
    { msg = ""; }

    // An unchanged text recomputes nothing and fires no event.
    if (!_text.equals(msg))
    {
      _text = msg;
      calcSize();
      calcWrappedText();
      fireStateChanged();
    }
  }

  public String getLayer()
  { return _layer; }

  public boolean isOrderable()
  {
    return _bOrderable;
  }

  public void setOrderable(boolean b)
  {
    _bOrderable = b;
  }

  public void setLayer(String layer)
  { _layer = layer; }

  public Color getForeground()
  { return _foreground; }

  public void setForeground(Color color)
  {
    if (!_foreground.equals(color))
    {
      _foreground = color;
      fireStateChanged();
    }
  }

  public Color getBackground()
  { return _background; }

  public void setBackground(Color color)
  {
    if (!_background.equals(color))
    {
      _background = color;
      fireStateChanged();
    }
  }

  /**
   * Returns a copy, so callers cannot move the box without going through setLocation and its
   * event.
   */
  public Point getLocation()
  { return new Point(_location); }

  public void setLocation(Point p)
  { setLocation(p.x, p.y); }

  public void setLocation(int x, int y)
  {
    if (x != _location.x || y != _location.y)
    {
      _location.setLocation(x,y);
      fireStateChanged();
    }
  }

  public Dimension getSize()
  { return new Dimension(_size); }

  public void setSize(Dimension d)
  { setSize(d.width,d.height); }

  /**
   * Only rewraps and does not call calcSize, so text that no longer fits is cut and marked with
   * "..." instead of enlarging the box.
   */
  public void setSize(int w, int h)
  {
    if (w != _size.width || h != _size.height)
    {
      _size.setSize(w,h);
      calcWrappedText();
      fireStateChanged();
    }
  }

  public Rectangle getBounds()
  { return new Rectangle(_location,_size); }

  public void setBounds(Rectangle rect)
  { setBounds(rect.x,rect.y,rect.width,rect.height); }

  public void setBounds(int x, int y, int w, int h)
  {
    if (x != _location.x || y != _location.y ||
        w != _size.width || h != _size.height)
    {
      _location.setLocation(x,y);
      _size.setSize(w,h);
      calcWrappedText();
      fireStateChanged();
    }
  }

  public boolean contains(Point p)
  {
    // Both edges are inclusive. With x 10 and width 50, the x values 10 to 60 all match.
    return (p.x >= _location.x && p.x <= _location.x + _size.width &&
            p.y >= _location.y && p.y <= _location.y + _size.height);
  }

  public int getX()
  { return _location.x; }

  public int getY()
  { return _location.y; }

  public int getWidth()
  { return _size.width; }

  public int getHeight()
  { return _size.height; }

  public boolean isDrawHandles()
  { return _bDrawHandles; }

  public void setDrawHandles(boolean b)
  { _bDrawHandles = b; }

  public boolean isResizePoint(Point p)
  { return (getResizePointType(p) != -1); }
  
  /**
   * Checks handles from 1 to 8 and returns the first whose icon rectangle, with inclusive edges,
   * contains p. When the box is tiny and handles overlap, the lower code wins.
   */
  private int getResizePointType(Point p)
  {
    int h = ICON.getIconHeight(),
        w = ICON.getIconWidth();

    for (int i = 1; i <= 8; i++)
    {
      Point p2 = getResizePoint(i);

      if (p.x >= p2.x && p.x <= p2.x + w &&
          p.y >= p2.y && p.y <= p2.y + h)
      { return i; }
    }
    return -1;
  }

  private Point getResizePoint(int n)
  {
    // Half the icon size, so each handle is centred on its edge point. For an 8-pixel icon at
    // location x 100, the top-left handle starts at x 96.
    int ih = ICON.getIconHeight() / 2,
        iw = ICON.getIconWidth() / 2;

    switch (n)
    {
      case P_TOP_LEFT:
        _pTemp.setLocation(_location.x - iw,
                           _location.y - ih);
        break;

      case P_TOP_MIDDLE:
        _pTemp.setLocation(_location.x + _size.width / 2 - iw,
                           _location.y - ih);
        break;

      case P_TOP_RIGHT:
        _pTemp.setLocation(_location.x + _size.width - iw,
                           _location.y - ih);
        break;

      case P_MIDDLE_LEFT:
        _pTemp.setLocation(_location.x - iw,
                           _location.y + _size.height / 2 - ih);
        break;

      case P_MIDDLE_RIGHT:
        _pTemp.setLocation(_location.x + _size.width - iw,
                           _location.y + _size.height / 2 - ih);
        break;

      case P_BOTTOM_LEFT:
        _pTemp.setLocation(_location.x - iw,
                           _location.y + _size.height - ih);
        break;

      case P_BOTTOM_MIDDLE:
        _pTemp.setLocation(_location.x + _size.width / 2 - iw,
                           _location.y + _size.height - ih);
        break;

      case P_BOTTOM_RIGHT:
        _pTemp.setLocation(_location.x + _size.width - iw,
                           _location.y + _size.height - ih);
        break;

      default:
        // Any code outside 1 to 8 throws here.
        throw new IllegalStateException();
    }

    return _pTemp;
  }

  public Cursor getResizeCursor(Point p)
  {
    // The -1 case falls to default and returns null, meaning no resize cursor.
    int n = getResizePointType(p);
    switch (n)
    {
      case P_TOP_LEFT:      return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
      case P_TOP_MIDDLE:    return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
      case P_TOP_RIGHT:     return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
      case P_MIDDLE_LEFT:   return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
      case P_MIDDLE_RIGHT:  return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
      case P_BOTTOM_LEFT:   return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
      case P_BOTTOM_MIDDLE: return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
      case P_BOTTOM_RIGHT:  return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
      default:              return null;
    }
  }

  /**
   * The Handle is bound to this instance and edits its bounds directly.
   */
  public Handle getResizeHandle(Point p)
  {
    int n = getResizePointType(p);
    if (n == -1)
    { return null; }
    else
    { return new Handle(n); }
  }
  
  public boolean isSelected()
  { return _bSelected; }

  public void setSelected(boolean b)
  { _bSelected = b; }
  
  /**
   * Saves the colour, font and stroke and restores them at the end, so the caller's Graphics is
   * left as it was.
   */
  public void paint(Graphics g)
  {
    Graphics2D g2 = (Graphics2D)g;
    Color oc = g2.getColor();
    Font  of = g2.getFont();
    Stroke os = g2.getStroke();

    g2.setColor(_background);
    g2.fillRect(_location.x,_location.y,_size.width,_size.height);

    g2.setFont(_font);
    g2.setColor(_foreground);
    
    FontMetrics metrics = g2.getFontMetrics(_font);
    int x = _location.x + _insets.left;
    // The first baseline lies one ascent plus the top inset below the top edge, and each later
    // line adds one line height.
    int y = _location.y + metrics.getAscent() + _insets.top;
    
    for (int i = 0; i < _wrappedText.length; i++)
    {
      // Lines are drawn without clipping to the bounds.
      g2.drawString(_wrappedText[i],x,y);
      y += metrics.getHeight();
    }

    if (_bSelected)
    {
      g2.setStroke(DASH_STROKE);
      g2.setColor(Color.black);
      g2.drawRect(_location.x,_location.y,_size.width,_size.height);
    }

    if (_bDrawHandles)
    {
      // Handles are drawn last so they sit above the text and the outline.
      for (int i = 1; i <= 8; i++)
      { paintHandle(g2,getResizePoint(i)); }
    }
    
    g2.setColor(oc);
    g2.setFont(of);
    g2.setStroke(os);
  }

  public void paintHandle(Graphics g, Point p)
  { g.drawImage(ICON.getImage(),p.x,p.y,null); }
  
  /**
   * Увеличить размер так, чтобы вместить текст с переносами
   * по ширине не больше max(текущая ширина, _widthLimit).
   */
  private void calcSize()
  {
    String str = _text;
    
    // Font metrics come from a throwaway JTextArea because there is no Graphics here.
    FontMetrics metrics = new JTextArea().getFontMetrics(_font);
    // maxWidth compares raw line width without the insets, which are added to the result
    // afterwards. row starts at 1 for the first line.
    int maxWidth = Math.max(_size.width,_widthLimit),
        col = 0,
        row = 1;
    int w = 0, cw = 0, len = str.length();
    
    for (int i = 0; i < len; i++)
    {
      char c = str.charAt(i);

      // CR and CRLF each count as a single line break.
      if (c == '\r')
      {
        c = '\n';
        if (i + 1 < len && str.charAt(i + 1) == '\n')
        { i++; }
      }

      if (c == '\n')
      {
        col = Math.max(col,w);
        row++;
        w = 0;
      }
      else
      {
        cw = 0;
        if (c == '\t')
        { cw = metrics.charWidth(' ') * _tabSize; }
        else
        { cw = metrics.charWidth(c); }
        
        // Wraps per character. With maxWidth 200, w 195 and cw 8, a new row starts with w = 8. A
        // character wider than maxWidth still takes a row of its own.
        if (w + cw > maxWidth)
        {
          col = Math.max(col,w);
          row++;
          w = cw;
        }
        else
        { w += cw; }
      }
    }

    col = Math.max(col,w);
    // A trailing newline adds no empty row. "a\n" counts 2 rows and drops back to 1.
    if (len > 0 && str.charAt(len - 1) == '\n')
    { row--; }

    int nw = col + _insets.left + _insets.right;
    if (_size.width > nw)
    { nw = _size.width; }
    
    // For example, 3 rows at a line height of 16 give 48 + 2 + 2 = 52.
    int nh = row * metrics.getHeight() + _insets.top + _insets.bottom;
    if (_size.height > nh)
    { nh = _size.height; }

    // Both dimensions are at least their old values, so calcSize only ever grows the box.
    _size.setSize(nw,nh);
  }

  /**
   * Разбить текст на строки по текущему размеру; если текст
   * не помещается по высоте, последняя строка заканчивается "...".
   */
  private void calcWrappedText()
  {
    FontMetrics metrics = new JTextArea().getFontMetrics(_font);
    // Measures the space inside the insets. h starts at one line height to count the first line.
    int maxWidth = _size.width - _insets.left - _insets.right,
        maxHeight = _size.height - _insets.top - _insets.bottom,
        h = metrics.getHeight();
    
    int w = 0;
    ArrayList list = new ArrayList();
    StringBuffer buf = new StringBuffer();
    
    int len = _text.length();
    
    for (int i = 0; i < len; i++)
    {
      boolean bBreak = false;
      char c = _text.charAt(i);

      if (c == '\r')
      {
        c = '\n';
        if (i + 1 < len && _text.charAt(i + 1) == '\n')
        { i++; }
      }

      if (c == '\n')
      { bBreak = true; }
      else if (c == '\t')
      {
        // The tab's width is added before the check. A tab that overflows ends the line and is not
        // carried to the next one.
        w += metrics.charWidth(' ') * _tabSize;
        if (w > maxWidth)
        { bBreak = true; }
        else
        {
          for (int j = 0; j < _tabSize; j++)
          { buf.append(' '); }
        }
      }
      else
      {
        w += metrics.charWidth(c);
        if (w > maxWidth)
        { bBreak = true; }
        else
        { buf.append(c); }
      }

      // Emits the buffered line, resets the width, and adds one line height to h for the line that
      // would come next.
      if (bBreak)
      {
        String s = buf.toString();
        buf.setLength(0);
        w = 0;
        h += metrics.getHeight();

        // If the next line would not fit, this line is kept, gets "..." when characters remain
        // after i, and wrapping stops. At height 36 with a line height of 16, h goes 16, 32, 48,
        // so the second line ends with "...".
        if (h > maxHeight)
        {
          if (i + 1 < len)
          { s += "..."; }
          list.add(s);
          break;
        }

        list.add(s);

        // The character that overflowed opens the next line. Newlines and tabs are not carried
        // over.
        if (c != '\n' && c != '\t')
        {
          w += metrics.charWidth(c);
          buf.append(c);
        }
      }
    }

    // The last partial line is added. An empty line after a trailing newline is not.
    if (buf.length() > 0)
    { list.add(buf.toString()); }
    
    _wrappedText = new String[list.size()];
    _wrappedText = (String[])list.toArray(_wrappedText);
  }
  
  public void addChangeListener(ChangeListener l)
  {
    if (_listenerList == null)
    { _listenerList = new EventListenerList(); }
    _listenerList.add(ChangeListener.class,l);
  }

  public void removeChangeListener(ChangeListener l)
  {
    if (_listenerList != null)
    { _listenerList.remove(ChangeListener.class,l); }
  }
  
  private void fireStateChanged()
  {
    if (_listenerList == null)
    { return; }

    ChangeEvent e = null;
    // The array is a snapshot of the listeners. One ChangeEvent is built only when there is a
    // listener, and it is shared by all of them.
    ChangeListener[] ls = _listenerList.getListeners(ChangeListener.class); 

    if (ls.length > 0)
    {
      e = new ChangeEvent(this);
      for (int i = 0; i < ls.length; i++)
      {
        ChangeListener l = ls[i];
        l.stateChanged(e);
      }
    }
  }
  
  /**
   * Copies the mutable insets, location and size so that the clone moves on its own. It gets a
   * fresh scratch point and no listeners, while the wrapped-line array is shared.
   */
  public Object clone()
  {
    try
    {
      Description ret = (Description)super.clone();
      ret._insets = (Insets)_insets.clone();
      ret._location = new Point(_location);
      ret._size = new Dimension(_size);
      ret._pTemp = new Point();
      ret._listenerList = null;
      return ret;
    }
    catch (CloneNotSupportedException e)
    { throw new IllegalStateException(); }
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
    { return true; }

    if (obj instanceof Description)
    {
      Description that = (Description)obj;

      // Compares content, style, placement and layer only. Wrapped lines, selection, handles,
      // orderability and width limit are ignored.
      return (_insets.equals(that._insets) &&
              _tabSize == that._tabSize &&
              _text.equals(that._text) &&
              _font.equals(that._font) &&
              _foreground.equals(that._foreground) &&
              _background.equals(that._background) &&
              _location.equals(that._location) &&
              _size.equals(that._size) &&
              (_layer == null && that._layer == null || _layer != null && _layer.equals(that._layer)));
    }
    else
    { return false; }
  }
  
  /**
   * Copies the state, sharing the wrapped-line array, without recomputing size or wrapping. It
   * does not copy _bOrderable or _widthLimit and fires one event even when nothing differs.
   */
  public void assign(Description desc)
  {
    _insets = (Insets)desc._insets.clone();
    _tabSize = desc._tabSize;
    _text = desc._text;
    _wrappedText = desc._wrappedText;
    _font = desc._font;
    _foreground = desc._foreground;
    _background = desc._background;
    _location.setLocation(desc._location);
    _size.setSize(desc._size);
    _bDrawHandles = desc._bDrawHandles;
    _bSelected = desc._bSelected;
    _layer = desc._layer;
    fireStateChanged();
  }
  
  public class Handle
  {
    private int _pointType;

    /**
     * Private, so only getResizeHandle creates Handles, and always with a code from 1 to 8.
     */
    private Handle(int n)
    { _pointType = n; }

    public int getPointType()
    { return _pointType; }

    public void setPoint(Point p)
    { setPoint(p.x,p.y); }

    public Description getOwner()
    { return Description.this; }

    /**
     * The dragged point becomes the new position of the handle's edges while the opposite edges
     * stay fixed. Each clamp keeps the width or height at least MIN = 20. With ox 100 and ow 80, a
     * top-left drag to x 170 is clamped to 160, giving x 160 and width 20.
     */
    public void setPoint(int x, int y)
    {
      final int MIN = 20;
      int ox = _location.x, oy = _location.y,
          oh = _size.height, ow = _size.width;
        
      switch (_pointType)
      {
        case P_TOP_LEFT:
          if (x >= ox + ow - MIN)
          { x = ox + ow - MIN; }
          if (y >= oy + oh - MIN)
          { y = oy + oh - MIN; }
          // setBounds applies both changes with a single rewrap and a single event.
          setBounds(x,y,ow+(ox-x),oh+(oy-y));
          break;

        case P_TOP_MIDDLE:
          if (y >= oy + oh - MIN)
          { y = oy + oh - MIN; }
          setBounds(ox,y,ow,oh+(oy-y));
          break;

        case P_TOP_RIGHT:
          if (x <= ox + MIN)
          { x = ox + MIN; }
          if (y >= oy + oh - MIN)
          { y = oy + oh - MIN; }
          // ow - (ox + ow - x) reduces to x - ox, the new width measured from the fixed left edge.
          setBounds(ox,y,ow-(ox+ow-x),oh+(oy-y));
          break;

        case P_MIDDLE_LEFT:
          if (x >= ox + ow - MIN)
          { x = ox + ow - MIN; }
          setBounds(x,oy,ow+(ox-x),oh);
          break;

        case P_MIDDLE_RIGHT:
          if (x <= ox + MIN)
          { x = ox + MIN; }
          // Moving only the right edge leaves the location alone, so setSize is enough.
          setSize(ow-(ox+ow-x),oh);
          break;

        case P_BOTTOM_LEFT:
          if (x >= ox + ow - MIN)
          { x = ox + ow - MIN; }
          if (y <= oy + MIN)
          { y = oy + MIN; }
          setBounds(x,oy,ow+(ox-x),oh-(oy+oh-y));
          break;

        case P_BOTTOM_MIDDLE:
          if (y <= oy + MIN)
          { y = oy + MIN; }
          setSize(ow,oh-(oy+oh-y));
          break;

        case P_BOTTOM_RIGHT:
          if (x <= ox + MIN)
          { x = ox + MIN; }
          if (y <= oy + MIN)
          { y = oy + MIN; }
          setSize(ow-(ox+ow-x),oh-(oy+oh-y));
          break;

        default:
          throw new IllegalStateException();
      }
    }
  }
}
