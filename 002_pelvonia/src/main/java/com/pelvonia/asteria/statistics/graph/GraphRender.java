/*
 * Draws a time-series chart into an ARGB BufferedImage from an ordered list of graph elements.
 * Callers configure the renderer through setters, build elements with the create methods, register
 * them with addElement, and then call rendering(). rendering runs a fixed pipeline: fetch database
 * data, run calculations, format print values, sample each series per pixel column and settle the
 * Y range, apply SI scaling and range expansion, measure fonts on a scratch image to size the
 * final image and place legends, then paint the canvas, series, grid, labels and rulers. The steps
 * pass results through shared instance fields (range, step, scale factors, origins, image size,
 * current Graphics2D), so their order cannot change.
 */
package com.pelvonia.asteria.statistics.graph;

import com.pelvonia.asteria.statistics.ConvertUtil;
import com.pelvonia.asteria.statistics.Database;
import com.pelvonia.asteria.statistics.DatabaseMapper;
import com.pelvonia.asteria.statistics.FetchData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * グラフを描画するクラスです.
 *
 */
public class GraphRender
{

    /**
     * グラフのX軸の長さのデフォルト値
     */
    public static final int DEFAULT_XSIZE = 400;

    /**
     * グラフのY軸の長さのデフォルト値
     */
    public static final int DEFAULT_YSIZE = 100;

    /**
     * 凡例の配置を指定しません.
     */
    public static final int LEGEND_JUSTIFICATION_NONE = 0;
    /**
     * 凡例を左寄せに配置します.
     */
    public static final int LEGEND_JUSTIFICATION_LEFT = 1;
    /**
     * 凡例を中央寄せに配置します.
     */
    public static final int LEGEND_JUSTIFICATION_CENTER = 2;
    /**
     * 凡例を右寄せに配置します.
     */
    public static final int LEGEND_JUSTIFICATION_RIGHT = 3;

    /**
     * X軸とY軸の長さをセットします.
     * 軸の長さは凡例や目盛を書き込むための領域を含まないグラフが描画される部分の長さです.
     *
     * @param xsize X軸の長さ
     * @param ysize Y軸の長さ
     */
    public void setSize(int xsize, int ysize)
    {
        // No validation is done; rendering divides by xsize (for the automatic step and the
        // seconds-per-pixel label choice), so zero makes rendering fail with a wrapped
        // ArithmeticException.
        _xsize = xsize;
        _ysize = ysize;
    }

    /**
     * X軸の長さをセットします.
     * X軸は凡例や目盛を書き込むための領域を含まないグラフが描画される部分の長さです.
     *
     * @param xsize X軸の長さ
     */
    public void setXSize(int xsize)
    {
        _xsize = xsize;
    }

    /**
     * Y軸の長さをセットします.
     * Y軸は凡例や目盛を書き込むための領域を含まないグラフが描画される部分の長さです.
     *
     * @param ysize Y軸の長さ
     */
    public void setYSize(int ysize)
    {
        _ysize = ysize;
    }

    /**
     * X軸の長さを返します.
     *
     * @return X軸の長さ
     * @see #setXSize(int)
     */
    public int getXSize()
    {
        return _xsize;
    }

    /**
     * Y軸の長さを返します.
     *
     * @return Y軸の長さ
     * @see #setYSize(int)
     */
    public int getYSize()
    {
        return _ysize;
    }

    /**
     * 開始時間を取得します.
     * 開始時間は、{@link #setStart(long)}, {@link #setStartEnd(long, long)} によって設定します.
     *
     * @return 開始時間
     */
    public long getStart()
    {
        return _start;
    }

    /**
     * 終了時間を取得します.
     * 終了時間は、{@link #setEnd(long)}, {@link #setStartEnd(long, long)} によって設定します.
     *
     * @return 終了時間
     */
    public long getEnd()
    {
        return _end;
    }

    /**
     * 開始時間と終了時間を設定します.
     *
     * @param s 開始時間
     * @param e 終了時間
     */
    public void setStartEnd(long s, long e)
    {
        // Times are epoch seconds, not milliseconds: the default end is currentTimeMillis()/1000,
        // and the grid code multiplies by 1000 before handing values to Calendar.
        _end = e;
        _start = s;
    }

    /**
     * 終了時間を設定します.
     *
     * @param time 終了時間
     */
    public void setEnd(long time)
    {
        _end = time;
    }

    /**
     * 開始時間を設定します.
     *
     * @param time 開始時間
     */
    public void setStart(long time)
    {
        _start = time;
    }

    /**
     * X軸を分割する時間を設定します.
     * 0 の場合は、開始時間から終了時間までをX軸の長さで分割した時間を使用します.
     * この値はデータベースからデータを取得する際に使用されます.
     *
     * @param v X軸を分割する時間
     */
    public void setStep(long v)
    {
        // Only the setting is stored; rendering copies it into _step on each call. For example,
        // with the default one-day range (86400 s) and xsize 400, a zero setting gives a step of
        // 216 seconds (integer division).
        _setting_step = v;
    }

    /**
     * 描画時に使用したX軸を分割する時間を取得します.
     *
     * @return X軸を分割する時間
     */
    long getStep()
    {
        // Holds the value used by the most recent rendering call; before any rendering it is 0.
        return _step;
    }

    /**
     * グラフで使用する最大の値を設定します.
     * この設定は、{@link #setRigid}の設定に従います.
     *
     * @param v
     */
    public void setUpperLimit(double v)
    {
        // The default is NaN, which makes dataProc take the maximum from the data instead.
        _setting_maxval = v;
    }

    /**
     * グラフで使用される最小の値を設定します.
     * この設定は、{@link #setRigid}の設定に従います.
     *
     * @param v
     */
    public void setLowerLimit(double v)
    {
        _setting_minval = v;
    }

    /**
     * setUpperLimit,setLowerLimitで決められる最大値と最小値がDBから取得した値を
     * 越えている場合でも、グラフをその範囲で表示します.
     *
     * @param b
     */
    public void setRigid(boolean b)
    {
        // When rigid, dataProc keeps the user limits even if the data exceed them, expandRange is
        // skipped, and ytr clamps out-of-range values to 2 pixels outside the plot area.
        _rigid = b;
    }

    /**
     * Y軸の目盛りの間隔と目盛りをつける間隔を設定します.
     * 目盛りの間隔とは指定された度にY軸に目盛りをつけて点線を引くことをいいます.
     * グラフの範囲はこの値に従います.
     * 目盛りをつける間隔とは指定された度にY軸に値をつけることをいいます.
     * この値が2ならば目盛りの間隔の2倍の間隔で値がつけられます.
     *
     * @param gridstep 目盛りの間隔
     * @param labelfact 目盛りをつける間隔
     */
    public void setYGridStep(double gridstep, int labelfact)
    {
        // A non-NaN gridstep both disables automatic grid selection in horizontalGrid and makes
        // expandRange snap the range outward to multiples of gridstep*labelfact. Example: gridstep
        // 10, labelfact 2, data 3..47 give a range of 0..60.
        _ygridstep = gridstep;
        _ylabfact = labelfact;
    }

    /**
     * Y軸を対数にするかどうかを設定します.
     * この設定が true ならばY軸は対数で表示されます.
     *
     * @param b Y軸を対数にするかどうか
     */
    public void setLogArithmic(boolean b)
    {
        // In logarithmic mode rendering skips siUnit and expandRange, and ytr maps log10 of the
        // value instead of the value.
        _logarithmic = b;
    }

    /**
     * Y軸を表示する際に使用するスケールを1000単位にするか1024単位にするか設定します.
     *
     * @param base スケールの単位
     */
    public void setBase(int base)
    {
        // Used as the logarithm base in autoScale and siUnit, so each SI symbol step is one power
        // of this base.
        _base = base;
    }

    /**
     * Y軸のスケールの10の指数を設定します.
     * ここで設定された数値を3で割った値を指数とする、{@link #setBase}で設定したベースのべき乗でY軸の値を表します.
     * たとえば、{@link #setBase}で1000を設定したときに 6 を設定すれば1000×1000すなわち、
     * メガとして表示されます.
     *
     * @param v スケールの指数
     * @see #setBase
     */
    public void setUnitExponent(int v)
    {
        // 9999 is the sentinel meaning "pick the exponent from the data" in siUnit. The value is
        // divided by 3 with integer division before Math.floor, so 6 gives 2, but -4 gives -1
        // because the division truncates toward zero.
        _unitsexponent = v;
    }

    /**
     * X軸、Y軸の範囲、グラフの範囲で表示するキャンバス部分の色を設定します.
     *
     * @param color 色
     * @see #getCanvasColor
     */
    public void setCanvasColor(Color color)
    {
        // Only the plot rectangle (xsize by ysize above the origin) is filled with this color; the
        // rest of the image uses the back color.
        _color_canvas = color;
    }

    /**
     * X軸、Y軸の範囲を表すキャンバス部分の色を取得します.
     *
     * @return キャンバス部分の色
     */
    public Color getCanvasColor()
    {
        return _color_canvas;
    }

    /**
     * Fills the whole image before the canvas is painted over the plot area.
     */
    public void setBackColor(Color color)
    {
        _color_back = color;
    }

    public Color getBackColor()
    {
        return _color_back;
    }

    public void setShadeAColor(Color color)
    {
        _color_shadea = color;
    }

    public Color getShadeAColor()
    {
        return _color_shadea;
    }

    public void setShadeBColor(Color color)
    {
        _color_shadeb = color;
    }

    public Color getShadeBColor()
    {
        return _color_shadeb;
    }

    /**
     * Used for the right and top frame lines, the Y axis, minor tick marks, and (with alpha 128)
     * the dashed minor grid lines.
     */
    public void setMinorGridColor(Color color)
    {
        _color_grid = color;
    }

    public Color getMinorGridColor()
    {
        return _color_grid;
    }

    /**
     * Used for labelled tick marks and time-axis major ticks, and with alpha 128 for the dashed
     * major grid lines.
     */
    public void setMajorGridColor(Color color)
    {
        _color_mgrid = color;
    }

    public Color getMajorGridColor()
    {
        return _color_mgrid;
    }

    /**
     * Used for the X axis line and for all text: title, vertical label, axis labels and legends.
     */
    public void setFontColor(Color color)
    {
        _color_font = color;
    }

    public Color getFontColor()
    {
        return _color_font;
    }

    /**
     * Used only to outline the colored legend boxes.
     */
    public void setFrameColor(Color color)
    {
        _color_frame = color;
    }

    public Color getFrameColor()
    {
        return _color_frame;
    }

    /**
     * Draws the arrowhead at the right end of the X axis.
     */
    public void setArrowColor(Color color)
    {
        _color_arrow = color;
    }

    public Color getArrowColor()
    {
        return _color_arrow;
    }

    public void setTitle(String s)
    {
        // A null or empty title leaves no title row; otherwise rendering moves the Y origin down
        // by the large font height plus 4 pixels.
        _title = s;
    }

    String getTitle()
    {
        return _title;
    }

    public void setVerticalLabel(String s)
    {
        // A non-empty label moves the X origin right by the small font height plus 4 pixels and is
        // drawn rotated 90 degrees by gridPaint.
        _ylegend = s;
    }

    public void setSmallFont(Font font)
    {
        // The small font is used for axis labels, legends and the vertical label; rendering
        // measures its height for layout.
        _font_small = font;
    }

    Font getSmallFont()
    {
        return _font_small;
    }

    public void setLargeFont(Font font)
    {
        // The large font is used only for the title; its height is added to the top margin when a
        // title exists.
        _font_large = font;
    }

    Font getLargeFont()
    {
        return _font_large;
    }

    /**
     * 凡例のデフォルトの配置を設定します.
     *
     * @param justification 配置
     * @see #LEGEND_JUSTIFICATION_NONE
     * @see #LEGEND_JUSTIFICATION_LEFT
     * @see #LEGEND_JUSTIFICATION_CENTER
     * @see #LEGEND_JUSTIFICATION_RIGHT
     */
    public void setLegendJustification(int justification)
    {
        // legendPlace applies this only to legends that do not end in a backslash control
        // character; NONE leaves rows to wrap by width and be justified with glue.
        _legend_default_justification = justification;
    }

    /**
     * ロケールを設定します.
     *
     * @param locale ロケール
     */
    public void setLocale(Locale locale)
    {
        // Selects the resource bundle for time-axis label formats and the locale of the date
        // formatters; language "ja" also changes how weekly labels pick their date.
        _locale = locale;
    }

    /**
     * ロケールを取得します.
     *
     * @return ロケール
     */
    public Locale getLocale()
    {
        return _locale;
    }

    /**
     * 指定したデータベースが見つからなかった場合にエラーと見なすかを設定します.
     * デフォルトではエラーと見なします.
     *
     * @param b この設定が true であればエラーと見なします
     */
    public void setNodataError(boolean b)
    {
        // When false, a database that cannot be opened yields a series of NaN values instead of an
        // IOException.
        _nodata_error = b;
    }

    /**
     * データベースからデータを取得することを表す
     * {@link GraphDefElement} を作成します.
     * 
     * @param filename データベースファイル名
     * @param dsname データソース名
     * @param cf Consolidation Function
     * @return {@link GraphDefElement}
     */
    public GraphDefElement createDefElement(String filename, String dsname, int cf)
    {
        // The element is only created; it takes part in rendering only after it is passed to
        // addElement.
        return new GraphDefElement(filename, dsname, cf);
    }

    /**
     * データベースからデータを取得し、変換することを表す
     * {@link GraphDefElement} を作成します.
     *
     * @param filename データベースファイル名
     * @param dsname データソース名
     * @param cf Consolidation Function
     * @param mul スケール値
     * @return {@link GraphDefElement}
     */
    public GraphDefElement createDefElement(String filename, String dsname, int cf, double mul)
    {
        return new GraphDefElement(filename, dsname, cf, mul);
    }

    /**
     * データをある計算式に基づいて計算することを表す
     * {@link GraphCalcDefElement} を作成します.
     * 
     * @param expr 計算式
     * @return {@link GraphCalcDefElement}
     * @throws ParseException 計算式が不正な場合
     */
    public GraphCalcDefElement createCalcDefElement(String expr) throws ParseException
    {
        // The new element is given this renderer; a ParseException from the expression propagates
        // to the caller.
        return new GraphCalcDefElement(this, expr);
    }

    /**
     * テキストを出力することを表す
     * {@link GraphCommentElement} を作成します.
     *
     * @param comment テキスト
     * @return {@link GraphCommentElement}
     */
    public GraphCommentElement createCommentElement(String comment)
    {
        return new GraphCommentElement(comment);
    }

    /**
     * テキストに書式を指定し、書式つきでテキストを出力することを表す
     * {@link GraphGPrintElement} を作成します.
     *
     * @param velement データを定義する {@link GraphValueElement}
     * @param cf Consolidation Function
     * @param format 書式
     * @return {@link GraphGPrintElement}
     */
    public GraphGPrintElement createGPrintElement(GraphValueElement velement, int cf, String format)
    {
        return new GraphGPrintElement(velement, cf, format);
    }

    /**
     * 線グラフを描くことを表す
     * {@link GraphLineElement} を作成します.
     *
     * @param width 線の太さ
     * @param velement データを定義する {@link GraphValueElement}
     * @param color 線グラフの色
     * @return {@link GraphLineElement}
     */
    public GraphLineElement createLineElement(int width, GraphValueElement velement, Color color)
    {
        return new GraphLineElement(width, velement, color);
    }

    /**
     * 凡例付きの線グラフを描くことを表す
     * {@link GraphLineElement} を作成します.
     * 
     * @param width 線の太さ
     * @param velement データを定義する {@link GraphValueElement}
     * @param color 線グラフの色
     * @param legend 凡例
     * @return {@link GraphLineElement}
     */
    public GraphLineElement createLineElement(int width, GraphValueElement velement, Color color, String legend)
    {
        return new GraphLineElement(width, velement, color, legend);
    }

    /**
     * 領域を色付けすることを表す
     * {@link GraphAreaElement} を作成します.
     *
     * @param velement データを定義する {@link GraphValueElement}
     * @param color 領域を色付けする色
     * @return {@link GraphAreaElement}
     */
    public GraphAreaElement createAreaElement(GraphValueElement velement, Color color)
    {
        return new GraphAreaElement(velement, color);
    }
    
    /**
     * 凡例付きで領域を色付けすることを表す
     * {@link GraphAreaElement} を作成します.
     *
     * @param velement データを定義する {@link GraphValueElement}
     * @param color 領域を色付けする色
     * @param legend 凡例
     * @return {@link GraphAreaElement}
     */
    public GraphAreaElement createAreaElement(GraphValueElement velement, Color color, String legend)
    {
        return new GraphAreaElement(velement, color, legend);
    }

    /**
     * ひとつ前の線のデータに対して積み重ねるグラフを描くことを表す
     * {@link GraphStackElement} を作成します.
     *
     * @param velement データを定義する {@link GraphValueElement}
     * @param color 色
     * @return {@link GraphStackElement}
     */
    public GraphStackElement createStackElement(GraphValueElement velement, Color color)
    {
        return new GraphStackElement(velement, color);
    }

    /**
     * 凡例付きのひとつ前の線のデータに対して積み重ねるグラフを描くことを表す
     * {@link GraphStackElement} を作成します.
     *
     * @param velement データを定義する {@link GraphValueElement}
     * @param color 色
     * @param legend 凡例
     * @return {@link GraphStackElement}
     */
    public GraphStackElement createStackElement(GraphValueElement velement, Color color, String legend)
    {
        return new GraphStackElement(velement, color, legend);
    }

    /**
     * 水平線をひくことをあらわす
     * {@link GraphHRulerElement} を作成します.
     * 水平線は、Y軸の値の地点に引きます.
     * 
     * @param v Y軸の値
     * @param color 線の色
     * @return {@link GraphHRulerElement}
     */
    public GraphHRulerElement createHRulerElement(double v, Color color)
    {
        return new GraphHRulerElement(v, color);
    }

    /**
     * 凡例付きの水平線をひくことをあらわす
     * {@link GraphHRulerElement} を作成します.
     * 水平線は、Y軸の値の地点に引きます.
     * 
     * @param v Y軸の値
     * @param color 線の色
     * @param legend 凡例
     * @return {@link GraphHRulerElement}
     */
    public GraphHRulerElement createHRulerElement(double v, Color color, String legend)
    {
        return new GraphHRulerElement(v, color, legend);
    }

    /**
     * 垂直線をひくことをあらわす
     * {@link GraphVRulerElement} を作成します.
     * 垂直線は、X軸の時間の地点に引きます.
     * 
     * @param time X軸の時間
     * @param color 線の色
     * @return {@link GraphVRulerElement}
     */
    public GraphVRulerElement createVRulerElement(long time, Color color)
    {
        return new GraphVRulerElement(time, color);
    }

    /**
     * 凡例付きの垂直線をひくことをあらわす
     * {@link GraphVRulerElement} を作成します.
     * 垂直線は、X軸の時間の地点に引きます.
     * 
     * @param time X軸の時間
     * @param color 線の色
     * @param legend 凡例
     * @return {@link GraphVRulerElement}
     */
    public GraphVRulerElement createVRulerElement(long time, Color color, String legend)
    {
        return new GraphVRulerElement(time, color, legend);
    }

    /**
     * {@link GraphElement}を追加します.
     * 
     * @param elem {@link GraphElement}
     */
    public void addElement(GraphElement elem)
    {
        // Elements keep insertion order, and that order drives rendering: drawing order, which
        // element a stack builds on, legend order and which duplicate data definition is fetched
        // first. The field starts as an empty array, so normally the else branch runs and copies
        // into an array one slot longer on each call.
        if(_elements == null)
        {
            _elements = new GraphElement[1];
            _elements[0] = elem;
        }
        else
        {
            GraphElement[] newelements = new GraphElement[_elements.length + 1];
            System.arraycopy(_elements, 0, newelements, 0, _elements.length);
            newelements[_elements.length] = elem;
            _elements = newelements;
        }
    }

    /**
     * タイムゾーンを設定します.
     *
     * @param timezone タイムゾーン
     */
    public void setTimeZone(TimeZone timezone)
    {
        // Used for aligning time grid lines, formatting time labels, and by convertTime.
        _timezone = timezone;
    }

    /**
     * タイムゾーンを取得します
     *
     * @return タイムゾーン
     */
    public TimeZone getTimeZone()
    {
        return _timezone;
    }

    /**
     * グラフを描画します.
     * 描画の結果は、{@link GraphResult}に格納されます.
     *
     * @return {@link GraphResult}
     * @throws RenderingException 何らかのエラーが発生した場合
     */
    public GraphResult rendering() throws RenderingException
    {
        try
        {

            // グラフの最大値と最小値の設定を保存しておく
            _maxval = _setting_maxval;
            // Working copies are reset from the settings at every call so a range widened by a
            // previous rendering does not carry over.
            _minval = _setting_minval;

            // X軸のラベル
            _xlabel = _setting_xlabel;

            // 時間の間隔を保存しておく
            _step = _setting_step;
            // Zero means automatic: the time span divided by the plot width, e.g. 86400 s / 400 px
            // = 216 s per step.
            if(_step == 0)
                _step = (_end - _start) / _xsize;

            // Fetching must come first because calc, print and graph elements all read the
            // FetchData attached to value elements.
            dataFetch(); // データベースからの値取得

            dataCalc(); // 表示するデータを計算

            // Print values aggregate the full fetched data, not the per-pixel samples, so this
            // runs before dataProc.
            printCalc();// PRINTに関する処理

            // Fills each graph element's per-pixel buffer and sets _minval/_maxval, which siUnit,
            // expandRange and ytr depend on.
            dataProc(); // データの個数から行うべき処理の決定

            // SIUNITの処理
            if(_logarithmic == false)
                siUnit();

            // y軸の範囲自動調整
            //rigid(固定)：true なら取得データ配列外についての計算をしない.
            //logarithmic(対数)：trueなら対数スケール.
            if((_rigid == false) && (_logarithmic == false))
                expandRange();

            // グラフイメージ作成準備
            _image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);// サイズ算出用の仮イメージ
            // Font metrics need a FontRenderContext, so a 1x1 scratch image supplies a Graphics2D
            // before the real image size is known; legendPlace also measures text with it.
            _graphics = _image.createGraphics();

            // 各サイズの算出
            _graphics.setFont(_font_large);
            // Measuring "0" gives the line height of the large font, used only for the title row.
            FontMetrics metrics = getFontMetrics("0");
            _font_large_height = metrics.getHeight();

            // 文字の縦サイズを算出
            _graphics.setFont(_font_small);
            // The width of this sample string reserves room for Y-axis labels left of the plot,
            // and the same metrics supply the X origin below.
            metrics = getFontMetrics("0000 w");
            _font_small_height = metrics.getHeight();

            // グラフ開始点x1
            _xorigin = (int)(20 + metrics.getWidth());
            // Called with 0 only to set the time-to-pixel scale; its return value is ignored, and
            // later changes to _xorigin do not affect the scale.
            xtr(0);
            // グラフ開始点x2
            if(_ylegend != null && _ylegend.length() > 0)
                _xorigin += (int)(_font_small_height + 4);

            // グラフ開始点y1
            _yorigin = 14 + _ysize;
            // NaN initializes the value-to-pixel scale from the final _minval/_maxval, e.g. ysize
            // 100 and range 0..50 give 2 pixels per unit; shifting _yorigin afterwards changes
            // only the offset.
            ytr(Double.NaN);
            if((_title != null) && (_title.length() > 0))
                _yorigin += (int)(_font_large_height + 4);

            // イメージ大きさの算出
            _image_xsize = _xsize + _xorigin + 20;
            // The image gets a 20-pixel right margin and 2.5 small-font lines below the X axis for
            // time labels; legendPlace then grows _image_ysize for each legend row.
            _image_ysize = _yorigin + (int)(_font_small_height * 2.5f);
            // legendPlace reads _image_xsize and the current _image_ysize, so it must run after
            // both are set and before the final image is created.
            legendPlace();// y_image_sizeの算出はlegendPlace内で行う

            //グラフイメージ再作成
            _image = new BufferedImage(_image_xsize, _image_ysize, BufferedImage.TYPE_INT_ARGB);
            // The final image replaces the scratch one, so rendering hints are set on this new
            // Graphics2D.
            _graphics = _image.createGraphics();

            _graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            _graphics.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
            _graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            //backの色で塗りつぶす
            _graphics.setColor(_color_back);
            _graphics.fillRect(0, 0, _image_xsize, _image_ysize);
            //canvasの色で塗りつぶし
            _graphics.setColor(_color_canvas);
            // The plot area spans from _yorigin - _ysize down to _yorigin, since Y grows downward
            // in image coordinates.
            _graphics.fillRect(_xorigin, _yorigin - _ysize, _xsize, _ysize);

            // 面グラフの基準値(表示範囲が0を含まない場合は範囲の端)
            double areazero = 0;
            // Areas and a first stack fill from zero, or from the nearest range edge when the
            // range excludes zero: range 10..50 fills from 10, range -40..-5 fills from -5.
            if(_minval > 0)
                areazero = _minval;
            if(_maxval < 0)
                areazero = _maxval;

            // 右と上の枠を書く
            _graphics.setColor(_color_grid);
            // The right and top edges of the plot frame, drawn in the minor grid color.
            _graphics.drawLine(_xorigin + _xsize, _yorigin, _xorigin + _xsize, _yorigin - _ysize);
            _graphics.drawLine(_xorigin, _yorigin - _ysize, _xorigin + _xsize, _yorigin - _ysize);
            //X軸を書く
            _graphics.setColor(_color_font);
            // The X axis overhangs the plot by 4 pixels on each side; the arrowhead below starts
            // at the right overhang and points 5 pixels further.
            _graphics.drawLine(_xorigin - 4, _yorigin, _xorigin + _xsize + 4, _yorigin);
            //Y軸を書く
            _graphics.setColor(_color_grid);
            _graphics.drawLine(_xorigin, _yorigin, _xorigin, _yorigin - _ysize);
            //X軸の矢印を書く
            _graphics.setColor(_color_arrow);
            _graphics.drawLine(_xorigin + _xsize + 4, _yorigin - 3, _xorigin + _xsize + 4, _yorigin + 3);
            _graphics.drawLine(_xorigin + _xsize + 4, _yorigin - 3, _xorigin + _xsize + 9, _yorigin);
            _graphics.drawLine(_xorigin + _xsize + 4, _yorigin + 3, _xorigin + _xsize + 9, _yorigin);

            // draw graph
            GraphGraphElement lastelem = null;
            // Graph elements are drawn in list order, and lastelem tracks the previous graph
            // element of any kind so a stack can build on it.
            for(int i = 0;i < _elements.length;i++)
            {
                if(_elements[i] instanceof GraphGraphElement)
                {
                    GraphGraphElement elem = (GraphGraphElement)_elements[i];

                    for(int j = 0;j < _xsize;j++)
                    {
                        // Infinite samples are written back into the element's buffer as the range
                        // limits, so later stacks and areas also see the clamped values.
                        double v = elem.getValue(j);
                        //無限大の値は表示範囲の上限・下限に置き換える
                        if(Double.isInfinite(v))
                        {
                            // Positive infinity becomes the top of the range and negative infinity
                            // the bottom.
                            if(v == Double.POSITIVE_INFINITY)
                                elem.setValue(j,_maxval);
                            else
                                elem.setValue(j,_minval);
                        }
                    }

                    // A null color means the element is not drawn, but its buffer still serves as
                    // the base for a following stack.
                    if(elem instanceof GraphLineElement)
                    {
                        // 線の色を設定
                        // 線のサイズを設定
                        if(elem.getColor() != null)
                        {
                            _graphics.setColor(elem.getColor());
                            _graphics.setStroke(((GraphLineElement)elem).getStroke());

                            // Each segment joins column j-1 to column j, so the loop starts at 1;
                            // a NaN at either end leaves a gap.
                            for(int j = 1;j < _xsize;j++)
                            {
                                double v1 = elem.getValue(j-1);
                                double v2 = elem.getValue(j);
                                // NaN値は描画しない
                                if(!(Double.isNaN(v1) || Double.isNaN(v2)))
                                {
                                    _graphics.drawLine(_xorigin + j - 1,ytr(v1),_xorigin + j ,ytr(v2));
                                }
                            }
                        }
                    }
                    else if(elem instanceof GraphStackElement)
                    {
                        // 色を設定
                        // 線のサイズを設定(1)
                        if(elem.getColor() != null)
                        {
                            _graphics.setColor(elem.getColor());
                            _graphics.setStroke(STROKE_WIDTH1);
                        }

                        // dataProc already stored running totals for stacks, so the value here is
                        // the top of the stack and lastelem's value is its base.
                        for(int j = 0;j < _xsize;j++)
                        {
                            double v1 = elem.getValue(j);
                            // lastelemが無いときは0、あるときは[j]のときの値を基準面とする
                            double v2 = lastelem == null ? 0.0 : lastelem.getValue(j);
                            // A missing value takes the base value, so a stack placed on top of
                            // this one continues from the same height instead of dropping.
                            if(Double.isNaN(v1))
                            {
                                // Stackedの線に値が無いときは基準面の値とする
                                elem.setValue(j,v2);
                            }
                            else
                            {
                                // 基準面と値が異なるときだけ描画する
                                if(v2 != v1)
                                {
                                    // Each column is a 1-pixel vertical line from the base
                                    // (areazero when nothing precedes) to the stacked value; equal
                                    // values draw nothing.
                                    if(elem.getColor() != null)
                                        _graphics.drawLine(_xorigin + j,ytr(lastelem == null ? areazero : v2),_xorigin + j ,ytr(v1));
                                }
                            }
                        }
                    }
                    else if(elem instanceof GraphAreaElement)
                    {
                        // 色を設定
                        // 線のサイズを設定(1)
                        if(elem.getColor() != null)
                        {
                            _graphics.setColor(elem.getColor());
                            _graphics.setStroke(STROKE_WIDTH1);
                        }
                        // Areas fill each column with a vertical line from areazero to the value.
                        for(int j = 0;j < _xsize;j++)
                        {
                            double v = elem.getValue(j);
                            // A NaN column is stored as 0 and not drawn, so a stack on this area
                            // builds from zero there.
                            if(Double.isNaN(v))
                            {
                                elem.setValue(j,0);
                            }
                            else
                            {
                                if(elem.getColor() != null)
                                    _graphics.drawLine(_xorigin + j,ytr(areazero),_xorigin + j ,ytr(v));
                            }
                        }
                    }
                    // Updated for lines as well as areas and stacks, so a stack always builds on
                    // the immediately preceding graph element.
                    lastelem = elem;
                }
            }

            // Grid, labels, title and legends are painted after the series, so they appear on top
            // of the data.
            gridPaint();

            //Ruler fill
            for(int i = 0;i < _elements.length;i++)
            {
                if(_elements[i] instanceof GraphHRulerElement)
                {
                    double v = ((GraphHRulerElement)_elements[i]).getValue();
                    // Horizontal rulers outside the final Y range are skipped; legendPlace hides
                    // their legends by the same test.
                    if(v >= _minval && v <= _maxval)
                    {
                        _graphics.setColor(((GraphRulerElement)_elements[i]).getColor());
                        _graphics.setStroke(STROKE_WIDTH1);
                        int y = ytr(v);
                        _graphics.drawLine(_xorigin,y,_xorigin + _image_xsize,y);
                    }
                }
                else if(_elements[i] instanceof GraphVRulerElement)
                {
                    long time = ((GraphVRulerElement)_elements[i]).getTime();
                    // Vertical rulers are drawn only when their time falls within start..end
                    // inclusive.
                    if(time >= _start && time <= _end)
                    {
                        _graphics.setColor(((GraphRulerElement)_elements[i]).getColor());
                        _graphics.setStroke(STROKE_WIDTH1);
                        int x = xtr(time);
                        _graphics.drawLine(x,_yorigin - _image_ysize,x,_yorigin);
                    }
                }
            }

            // The result carries the plot origin with the image so callers can relate image pixels
            // to the plot area.
            return new GraphResult(_image, _image_xsize, _image_ysize, _xorigin, _yorigin);
        }
        catch(Exception e)
        {
            // Every exception from the pipeline, checked or unchecked, reaches the caller as a
            // RenderingException.
            throw new RenderingException(e);
        }
        finally
        {
            // Runs on success and failure; the returned GraphResult already holds the image, so
            // clearing the fields only drops the renderer's own references and frees each graph
            // element's per-pixel buffer.
            _image = null;
            _graphics = null;
            for(int i = 0;i < _elements.length;i++)
                if(_elements[i] instanceof GraphGraphElement)
                    ((GraphGraphElement)_elements[i]).free();
        }
    }

    /**
     * グリッド、縦軸ラベル、タイトル、凡例を描画します.
     */
    private void gridPaint()
    {
        //paint graph
        if(_draw_x_grid)
            verticalGrid();
        // Vertical (time) grid lines are painted before horizontal ones; both read _graphics set
        // by rendering.
        if(_draw_y_grid)
            horizontalGrid();

        //paint labels
        if(_ylegend != null && _ylegend.length() > 0)
        {
            _graphics.setColor(_color_font);
            _graphics.setFont(_font_small);

            // Metrics are taken with the small font already selected, so the rotation point below
            // matches the drawn text.
            FontMetrics metrics = getFontMetrics(_ylegend);

            // The current transform is saved so the rotation applies only to the vertical label.
            AffineTransform saveaf = _graphics.getTransform();
            // Rotating -90 degrees about the text origin makes the label read bottom to top; the
            // pivot sits one font height from the left edge and half the text width below the
            // plot's vertical middle, which centers the label on the plot.
            AffineTransform af = new AffineTransform();
            //軸の回転
            af.rotate(-Math.PI / 2.,
                      (int)(2 + metrics.getHeight()),
                      (int)(_yorigin - _ysize / 2 + metrics.getWidth() / 2));
            _graphics.setTransform(af);
            _graphics.drawString(_ylegend,
                                 (int)(2 + metrics.getHeight()),
                                 (int)(_yorigin - _ysize / 2 + metrics.getWidth() / 2));
            // Restoring the transform keeps all later drawing unrotated.
            _graphics.setTransform(saveaf);
        }

        //タイトルの書き込み
        if(_title != null && _title.length() > 0)
        {
            _graphics.setColor(_color_font);
            _graphics.setFont(_font_large);

            FontMetrics metrics = getFontMetrics(_title);

            // The title is centered on the full image width with its top about 2 pixels below the
            // image edge.
            _graphics.drawString(_title,
                                 (int)(_image_xsize / 2 - metrics.getWidth() / 2),
                                 (int)(metrics.getBaseline() + 2));
        }

        //凡例の書き込み
        if(!_extra_nolegend)
        {
            FontMetrics metrics = null;
            // Positions come from legendPlace; an element whose work legend is null was hidden
            // there and is skipped here.
            for(int i = 0;i < _elements.length;i++)
            {
                if((_elements[i] instanceof GraphLegendElement)
                    && !(_elements[i] instanceof GraphPrintElement))
                {
                    GraphLegendElement elem = (GraphLegendElement)_elements[i];
                    String legend = elem.getWorkLegend();

                    //描画すべきなにかがある?
                    if(legend != null)
                    {
                        _graphics.setFont(_font_small);
                        metrics = getFontMetrics(legend);

                        int x = elem.getX();
                        int y = elem.getY();

                        // GPrint and comment elements print text only; other legend elements get a
                        // colored square in front of the text.
                        if(elem instanceof GraphGPrintElement || elem instanceof GraphCommentElement)
                        {
                            //文字列だけを描く
                            _graphics.setColor(_color_font);
                            _graphics.drawString(legend,x,y + metrics.getBaseline());
                        }
                        else
                        {
                            //凡例の色付きボックスを塗る
                            _graphics.setStroke(STROKE_WIDTH1);
                            _graphics.setColor(elem.getColor());
                            // The box side is the small-font baseline minus 2 pixels, and the text
                            // starts one small-font height to the right, the same box width
                            // legendPlace reserved.
                            int width = (int)(metrics.getBaseline() - 2);
                            int height = width;
                            _graphics.fillRect(x + 1,y + 2,width,height);
                            // 枠
                            _graphics.setColor(_color_frame);
                            _graphics.drawRect(x + 1,y + 2,width,height);

                            //文字色で凡例を描く
                            _graphics.setColor(_color_font);
                            _graphics.drawString(legend,x + _font_small_height,y + metrics.getBaseline());
                        }
                    }
                }
            }
        }
    }

    /**
     * 水平方向のグリッド
     * ちょっとわかりにくいけど、Y方向なので「横」グリッド
     */
    private void horizontalGrid()
    {
        // labfact 2 and gridstep 1.0 are fallbacks; each branch below replaces them.
        int labfact = 2;
        int pixel = 0;
        double range = _maxval - _minval;
        // The range is divided by the SI factor from siUnit so the grid table works in displayed
        // units.
        double scaledrange = range/_magfact;
        double gridstep = 1.0;
        String labfmt = null;

        // A NaN _ygridstep means automatic: either the YLABEL table or the power-of-ten method
        // under _extra_alt_ygrid.
        if(Double.isNaN(_ygridstep))
        {
            if(!_extra_alt_ygrid)
            {
                int gridind = -1;
                for(int i = 0;i < YLABEL.length;i++)
                {
                    // YLABEL holds grid spacings in displayed units from 0.1 to 500; the first
                    // spacing whose lines lie more than 5 pixels apart is chosen. Example: ysize
                    // 100 and scaled range 50 give 2 px at spacing 1, 4 px at 2, and 10 px at 5,
                    // so 5 is chosen.
                    pixel = (int)(_ysize / (scaledrange / YLABEL[i].grid));
                    if(gridind == -1 && pixel > 5)
                    {
                        gridind = i;
                        break;
                    }
                }
                // The smallest of the row's four label factors that puts labels at least two
                // small-font heights apart is used; with 10 px lines and a 14 px font, factors 1
                // and 2 fail and 4 (40 px) wins.
                for(int i = 0;i < 4;i++)
                {
                    if(pixel * YLABEL[gridind].lfac[i] >= _font_small_height * 2.)
                    {
                        labfact = YLABEL[gridind].lfac[i];
                        break;
                    }
                }
                // The chosen spacing is converted back to raw data units by multiplying by the SI
                // factor.
                gridstep = YLABEL[gridind].grid * _magfact;
            }
            else
            {
                // calculate the number of decimal places required
                int decimals = (int)Math.ceil(log10(Math.max(Math.abs(_maxval),Math.abs(_minval))));
                if(decimals <= 0)
                    decimals = 1;

                // auto-select the y grid size
                int fractionals = (int)Math.floor(log10(range));
                // A negative power of ten gives a label pattern with one more fractional zero than
                // the range needs: range 0.03 has power -2 and yields the pattern "0.000".
                if(fractionals < 0)
                {
                    // get the number of digits after the dot
                    StringBuffer buff = new StringBuffer(32);
                    buff.append("0.");
                    for(int i = 0;i < -fractionals + 1;i++)
                        buff.append( '0');
                    labfmt = buff.toString();
                }
                else
                    labfmt = "0.0";

                //範囲の桁に合わせた10の累乗をグリッドの間隔とする
                gridstep = Math.pow(10.0,fractionals);
                // The spacing starts as 10 to the power of the range's magnitude and is then
                // adjusted toward 5..15 lines. For range 0.03: 0.01 gives 3 lines, so it becomes
                // 0.001 (30 lines), then 0.01 again, and with no more than 5 lines it is divided
                // by 5 to 0.002 with every fifth line labelled.
                if(gridstep == 0)
                    // range is one -> 0.1 is reasonable scale
                    gridstep = 0.1;
                //範囲内のグリッド数が適当になるように補正する
                if((range / gridstep) < 5)
                    gridstep /= 10;
                if((range / gridstep) > 15)
                    gridstep *= 10;
                // Between 5 and 8 lines every line is labelled; above 8 every second line is
                // labelled.
                if((range / gridstep) > 5)
                {
                    labfact = 1;
                    if((range / gridstep) > 8)
                        labfact = 2;
                }
                else
                {
                    gridstep /= 5;
                    labfact = 5;
                }

            }
        }
        else
        {
            // Explicit settings from setYGridStep bypass all automatic selection.
            gridstep = _ygridstep;
            labfact = _ylabfact;
        }

        // x1 and x2 are the left and right edges of the plot, where tick marks are drawn.
        int x1 = _xorigin;
        int x2 = _xorigin + _xsize;

        // Round 0 is up to 1 before the min so the graph
        // doesn't begin right at the bottom.
        int sgrid = (int)(_minval / gridstep - 1);
        // Grid indices run one step beyond each end of the range and are filtered by pixel
        // position below; range 0..50 with spacing 5 gives indices -1 through 11.
        int egrid = (int)(_maxval / gridstep + 1);

        // Draw minor and major gridlines
        double scaledstep = gridstep / _magfact;
        // scaledstep is the spacing in displayed (SI-scaled) units and is used to build label
        // text.
        String graphlabel = null;
        // Dashed grid lines use half-transparent versions of the grid colors, while tick marks use
        // the opaque colors.
        Color color = new Color(_color_grid.getRed(),_color_grid.getGreen(),_color_grid.getBlue(),128);
        Color mcolor = new Color(_color_mgrid.getRed(),_color_mgrid.getGreen(),_color_mgrid.getBlue(),128);

        for(int i = sgrid;i <= egrid;i++)
        {
            //pixel scale
            int y = ytr(gridstep*(double)i);
            // Only lines whose pixel row lies inside the plot rectangle are drawn.
            if(y >= _yorigin - _ysize && y <= _yorigin)
            {
                // Every labfact-th grid index, counting from zero, gets a label, longer ticks and
                // the major color.
                if(i % labfact == 0)
                {
                    // The zero line and graphs without an SI symbol get a bare number; one decimal
                    // is used when the displayed spacing is below 1, except that the alternate
                    // grid applies its computed pattern to non-zero lines.
                    if(i == 0 || _symbol==' ')
                    {
                        DecimalFormat format = null;
                        if(scaledstep < 1)
                            if((i != 0) && _extra_alt_ygrid)
                                format = new DecimalFormat(labfmt);
                            else
                                format = new DecimalFormat("0.0");
                        else
                            format = new DecimalFormat("0");
                        graphlabel = format.format(scaledstep*(double)i);
                    }
                    else
                    {
                        DecimalFormat format = null;
                        if(scaledstep < 1)
                            format = new DecimalFormat("0.0");
                        else
                            format = new DecimalFormat("0");
                        // Other labels append a space and the SI symbol, e.g. spacing 5000 with
                        // factor 1000 gives scaledstep 5 and the label "10 K" at index 2.
                        graphlabel = new StringBuffer(16).append(format.format(scaledstep*(double)i)).append(' ').append(_symbol).toString();
                    }

                    // 目盛りをつける
                    // ラベルは軸の左側に右寄せで描く
                    _graphics.setColor(_color_font);
                    _graphics.setFont(_font_small);
                    FontMetrics metrics = getFontMetrics(graphlabel);
                    // Labels are right-aligned 7 pixels left of the Y axis and shifted down by
                    // half the baseline so the text sits roughly centered on its line.
                    _graphics.drawString(graphlabel, (int)(_xorigin - metrics.getWidth() - 7), (int)(y + metrics.getBaseline() / 2));
                    _graphics.setColor(_color_mgrid);
                    _graphics.setStroke(STROKE_WIDTH1);
                    // Labelled lines get 2-pixel ticks on both sides of the left and right plot
                    // borders.
                    _graphics.drawLine(x1 - 2,y,x1 + 2 ,y);
                    _graphics.drawLine(x2 - 2,y,x2 + 2 ,y);
                    _graphics.setColor(mcolor);
                    _graphics.setStroke(STROKE_WIDTH1DASH);
                    _graphics.drawLine(x1,y,x2 ,y);
                }
                else
                {
                    // Unlabelled lines get 1-pixel ticks and a dashed line unless minor grid lines
                    // are turned off.
                    if(!_extra_nominor)
                    {
                        _graphics.setColor(_color_grid);
                        _graphics.setStroke(STROKE_WIDTH1);
                        _graphics.drawLine(x1 - 1,y,x1 + 1 ,y);
                        _graphics.drawLine(x2 - 1,y,x2 + 1 ,y);
                        _graphics.setColor(color);
                        _graphics.setStroke(STROKE_WIDTH1DASH);
                        _graphics.drawLine(x1,y,x2 ,y);
                    }
                }
            }
        }
    }

    /**
     * <PRE>
     * 表示範囲に移らないグリッドとラベルは表示しない
     * </PRE>
     * ちょっとわかりにくいけど、X方向なので「縦」グリッド
     */
    private void verticalGrid()
    {
        // With no label setting, the XLABEL row is picked by seconds per pixel: the last row whose
        // minimum does not exceed it. The default day over 400 px is 216 s per pixel, which picks
        // the 180 row (hourly minor lines, 6-hourly major lines and labels). rendering resets
        // _xlabel each call, so the choice is redone every time.
        if(_xlabel == null)
        {
            // 自動調整
            long factor = (_end - _start) / _xsize;

            for(int i = 0;i < XLABEL.length;i++)
            {
                // The last row is taken whenever no later row's minimum exceeds the factor, so
                // very long spans still get a row.
                if((i == XLABEL.length-1) || XLABEL[i + 1].minsec > factor)
                {
                    _xlabel = XLABEL[i];
                    break;
                }
            }
        }

        // Grid lines span from the X axis (y1) up to the top of the plot (y2).
        int y1 = _yorigin;       // グリッドを書き込むY軸の始点
        int y2 = _yorigin - _ysize;// グリッドを書き込むY軸の終点

        Color color;
        if(!_extra_nominor)
        {
            // Draw minor grid
            color = new Color(_color_grid.getRed(),_color_grid.getGreen(),_color_grid.getBlue(),128);
            // Grid times start at the unit boundary at or before the start time and advance by
            // calendar units, so lines fall on clock or calendar boundaries in the renderer's time
            // zone; times before the start are skipped by the check below.
            for(long ti = findFirstTime(_start,_xlabel.gridtm,_xlabel.gridst);
                ti < _end;ti = findNextTime(ti,_xlabel.gridtm,_xlabel.gridst))
            {
                if(ti >= _start && ti <= _end)
                {
                    int x = xtr(ti);
                    _graphics.setColor(color);
                    _graphics.setStroke(STROKE_WIDTH1DASH);
                    _graphics.drawLine(x,y1,x ,y2);
                    _graphics.setColor(_color_grid);
                    _graphics.setStroke(STROKE_WIDTH1);
                    _graphics.drawLine(x,y1 - 1,x ,y1 + 1);
                    _graphics.drawLine(x,y2 - 1,x ,y2 + 1);
                }
            }
        }

        // Draw major grid
        color = new Color(_color_mgrid.getRed(),_color_mgrid.getGreen(),_color_mgrid.getBlue(),128);
        // Major lines use the row's major unit and step, and their ticks reach 2 pixels past the
        // axis on each side.
        for(long ti = findFirstTime(_start,_xlabel.mgridtm,_xlabel.mgridst);
            ti < _end;ti = findNextTime(ti,_xlabel.mgridtm,_xlabel.mgridst))
        {
            if(ti >= _start && ti <= _end)
            {
                int x = xtr(ti);
                _graphics.setColor(color);
                _graphics.setStroke(STROKE_WIDTH1DASH);
                _graphics.drawLine(x,y1,x ,y2);
                _graphics.setColor(_color_mgrid);
                _graphics.setStroke(STROKE_WIDTH1);
                _graphics.drawLine(x,y1 - 2,x ,y1 + 2);
                _graphics.drawLine(x,y2 - 2,x ,y2 + 2);
            }
        }
        // Draw extra grid
        if(_xlabel.egridst > 0)
        {
            // The 10-argument XLabel constructor sets the extra step to -1, so only rows built
            // with the 12-argument form draw these additional lines.
            for(long ti = findFirstTime(_start,_xlabel.egridtm,_xlabel.egridst);
                ti < _end;ti = findNextTime(ti,_xlabel.egridtm,_xlabel.egridst))
            {
                if(ti >= _start && ti <= _end)
                {
                    int x = xtr(ti);
                    _graphics.setColor(color);
                    _graphics.setStroke(STROKE_WIDTH1DASH);
                    _graphics.drawLine(x,y1,x ,y2);
                    _graphics.setColor(_color_mgrid);
                    _graphics.setStroke(STROKE_WIDTH1);
                    // Extra-grid ticks reach one pixel further than major ticks on the outer side.
                    _graphics.drawLine(x,y1 - 2,x ,y1 + 3);
                    _graphics.drawLine(x,y2 - 3,x ,y2 + 2);
                }
            }
        }

        // draw labels
        ResourceBundle resource = ResourceBundle.getBundle("com.pelvonia.asteria.statistics.graph.resources.GraphString",_locale);
        SimpleDateFormat format = null;
        // A format beginning with "__@" is used as a key into the locale's resource bundle; any
        // other string is used directly as a SimpleDateFormat pattern. A missing key throws
        // MissingResourceException, which rendering wraps.
        if(_xlabel.labelformat.startsWith("__@"))
        {
            format = new SimpleDateFormat(resource.getString(_xlabel.labelformat),_locale);
        }
        else
        {
            format = new SimpleDateFormat(_xlabel.labelformat,_locale);
        }
        format.setTimeZone(_timezone);

        SimpleDateFormat format2 = null;
        if(_xlabel.labelformat2 != null)
        {
            if(_xlabel.labelformat.startsWith("__@"))
            {
                format2 = new SimpleDateFormat(resource.getString(_xlabel.labelformat2),_locale);
            }
            else
            {
                format2 = new SimpleDateFormat(_xlabel.labelformat2,_locale);
            }
            format2.setTimeZone(_timezone);
        }

        String prevformat2 = null;

        // The language check drives the special handling of weekly labels below.
        boolean isJapanese = _locale.getLanguage().equals("ja");
        // draw label for major grid line
        for(long ti = findFirstTime(_start,_xlabel.labtm,_xlabel.labst);
            ti < _end;ti = findNextTime(ti,_xlabel.labtm,_xlabel.labst))
        {
            // Labels are centered on ti plus half of precis, so a row with precis 86400 places
            // each day's label at noon of that day; with precis 0 the label is centered on the
            // grid time itself.
            long tilab = ti + _xlabel.precis / 2; // pos for centered label
            Calendar cal = Calendar.getInstance(_timezone);
            // Calendar works in milliseconds, so the seconds value is multiplied by 1000 as a
            // long.
            cal.setTimeInMillis(ti*1000l);
            // 週単位のラベルは、日本語の場合は週が変わるまで日付を進める(最大5日)
            if(_xlabel.labtm == Calendar.DAY_OF_WEEK && isJapanese)
            {
                // For Japanese weekly labels the date is advanced up to five days until the
                // week-of-month number changes, which changes only the label text, not its
                // position.
                int w = cal.get(Calendar.WEEK_OF_MONTH);
                int i;
                for(i = 0;i < 5;i++)
                {
                    cal.add(Calendar.DATE,1);
                    if(cal.get(Calendar.WEEK_OF_MONTH) != w)
                        break;
                }
            }
            String s = format.format(cal.getTime());

            _graphics.setColor(_color_font);
            _graphics.setFont(_font_small);
            FontMetrics metrics = getFontMetrics(s);

            int width = (int)metrics.getWidth();
            int x = xtr(tilab) - width / 2;
            // A label is dropped if it would start left of the plot or run past the right edge of
            // the image.
            if(x >= _xorigin && (x + width) <= _image_xsize)
            {
                int y = (int)(_yorigin + metrics.getBaseline() + 2);

                // With a second format, the first line moves down one text height and the second
                // line takes the top position, printed only when its text differs from the
                // previous label's, e.g. a date that repeats across several time labels.
                if(format2 != null)
                {
                    y += metrics.getHeight();
                }
                _graphics.drawString(s,x,y);
                if(format2 != null)
                {
                    // Dont draw redundantly labels
                    s = format2.format(cal.getTime());
                    if(prevformat2 == null || !prevformat2.equals(s))
                    {
                        prevformat2 = s;
                        _graphics.drawString(s,x,_yorigin + metrics.getBaseline() + 2);
                    }
                }
            }
        }
    }

    /**
     * ベースとなる現在の時間からグリッドを引く最初の時間を割り出す
     * findNextTimeと内容つながってる
     */
    private long findFirstTime(long start,int base,int basestep)
    {
        // Calculate first point for grid lines.  Most of this is timezone
        // dependent.
        Calendar cal = Calendar.getInstance(_timezone);
        // Reset millis
        cal.setTimeInMillis(start*1000l);
        // Milliseconds are cleared in every case so the returned second count is exact.
        cal.set(Calendar.MILLISECOND,0);

        // Each case floors the time to its unit boundary aligned to basestep, and the result may
        // precede start. Minute step 5 turns 10:07:42 into 10:05:00; hour step 6 turns 14:20 into
        // 12:00. Bases not listed only lose their milliseconds.
        switch(base)
        {
        case Calendar.MINUTE:
            // Floor to a minute
            cal.set(Calendar.SECOND,0);
            int minute = cal.get(Calendar.MINUTE);
            cal.set(Calendar.MINUTE,minute - minute % basestep);
            break;

        case Calendar.HOUR_OF_DAY:
            // Floor to an hour
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MINUTE,0);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            cal.set(Calendar.HOUR_OF_DAY,hour - hour % basestep);

            break;

        case Calendar.DAY_OF_MONTH:
            // Floor to a day
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.HOUR_OF_DAY,0);
            break;

        // Weeks are aligned by stepping back one day at a time to Monday; basestep is not applied
        // here.
        case Calendar.DAY_OF_WEEK:
            // Floor to a week (mondays)
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.HOUR_OF_DAY,0);
            while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
            {
                cal.add(Calendar.DATE, (-1));
            }
            break;

        case Calendar.MONTH:
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.HOUR_OF_DAY,0);
            cal.set(Calendar.DAY_OF_MONTH,1);
            int month = cal.get(Calendar.MONTH);
            cal.set(Calendar.MONTH,month - month % basestep);
            break;

        case Calendar.YEAR:
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.HOUR_OF_DAY,0);
            cal.set(Calendar.DAY_OF_MONTH,1);
            cal.set(Calendar.MONTH,0);
            int year = cal.get(Calendar.YEAR);
            cal.set(Calendar.YEAR, year-year%basestep);
            break;

        // Seconds are floored to a multiple of basestep, e.g. 42 s with step 30 becomes 30 s.
        case Calendar.SECOND:
            int second = cal.get(Calendar.SECOND);
            cal.set(Calendar.SECOND,second-second%basestep);
            break;
        } // switch

        return cal.getTimeInMillis()/1000l; // Returns seconds

    } // findFirstTime()

    /**
     * 現在のグリッドの時間から次のグリッドの時間を割り出す
     */
    private long findNextTime(long current,int base,int basestep)
    {
        // Advancing through Calendar.add keeps steps on calendar boundaries across months of
        // different lengths and time-zone offset changes; the week unit is stored as DAY_OF_WEEK
        // but advanced as 7*basestep days.
        Calendar cal = Calendar.getInstance(_timezone);
        cal.setTimeInMillis(current*1000l);
        // 週単位はCalendar.DAY_OF_WEEKの値で表す
        if(base == Calendar.DAY_OF_WEEK)
            cal.add(Calendar.DATE,7*basestep);
        else
            cal.add(base,basestep);
        return (cal.getTimeInMillis()/1000l);
    }

    /**
     * データベースからデータを取得します.
     */
    private void dataFetch() throws IOException
    {
        // One mapper serves all fetches in this call and is closed in the finally block even if a
        // fetch throws.
        DatabaseMapper mapper = new DatabaseMapper();
        try
        {
            for(int i = 0;i < _elements.length;i++)
            {
                if(_elements[i] instanceof GraphDefElement)
                {
                    GraphDefElement elem = (GraphDefElement)_elements[i];
                    // A definition equal to an earlier one reuses that element's FetchData instead
                    // of reading the database again, so repeated definitions cost one fetch.
                    boolean skip = false;
                    for(int j = 0;j < i;j++)
                    {
                        if(_elements[j] instanceof GraphDefElement)
                        {
                            GraphDefElement other = (GraphDefElement)_elements[j];
                            if(other.equals(elem))
                            {
                                elem.setFetchData(other.getFetchData());
                                skip = true;
                                break;
                            }
                        }
                    }
                    if(!skip)
                    {
                        // A null database means it could not be opened; depending on _nodata_error
                        // this either fails the render or yields all-NaN data.
                        Database database = mapper.openDatabase(elem.getFilename(),true);
                        if(database == null)
                        {
                            if(_nodata_error)
                                throw new IOException("Can not open database: " + elem.getFilename());
                            // すべてのレコードをNaNとする
                            FetchData fetchdata = new FetchData(_start,_end,_step);
                            // The placeholder holds one slot per step plus one: 86400 s at 216 s
                            // per step gives 401 NaN values.
                            double[] values = new double[(int)((_end - _start) / _step) + 1];
                            for(int k = 0;k < values.length;k++)
                                values[k] = Double.NaN;
                            fetchdata.setValues(values);
                            elem.initFetchData(fetchdata);
                            continue;
                        }
                        // Data are fetched for the renderer's start, end and step, so the step
                        // chosen in rendering also sets the fetch resolution.
                        FetchData fetchdata = database.fetchReduce(elem.getDataSourceName(),elem.getCF(),_start,_end,_step);
                        elem.initFetchData(fetchdata);
                    }
                }
            }

        }
        finally
        {
            mapper.close();
        }
    }

    /**
     * データ計算
     */
    private void dataCalc() throws GraphCalcDefElement.OPException
    {
        // Calculations run in list order after every fetch has finished, so they can read any
        // fetched data.
        for(int i = 0;i < _elements.length;i++)
        {
            if(_elements[i] instanceof GraphCalcDefElement)
            {
                ((GraphCalcDefElement)_elements[i]).run();
            }
        }
    }

    /**
     * PRINT関連処理
     */
    private void printCalc()
    {
        // magfact and symbol are shared across all print elements in this call; -1 marks that no
        // "\S" element has fixed the scale yet.
        double magfact = -1.0;
        char symbol = ' ';
        for(int i = 0;i < _elements.length;i++)
        {
            if(_elements[i] instanceof GraphGPrintElement)
            {
                double printval = Double.NaN;
                long validsteps = 0;
                // The codes follow the existing comments: 1 average, 2 minimum, 3 maximum, 4 last;
                // any other code keeps the first valid value.
                int cf = ((GraphGPrintElement)_elements[i]).getCF();// Consolidation function
                FetchData fetchdata = ((GraphGPrintElement)_elements[i]).getValueElement().getFetchData();
                // NaN and infinite samples are ignored; the first valid sample seeds the value.
                // Example with average: samples NaN, 2, 4, 9 give (2+4+9)/3 = 5.
                for(int j = 0;j < fetchdata.size();j++)
                {
                    double v = fetchdata.getValue(j);
                    if((Double.isNaN(v) || Double.isInfinite(v)))
                        continue;
                    if(Double.isNaN(printval))
                    {
                        printval = v;
                        validsteps++;
                    }
                    else
                    {
                        switch(cf)
                        {
                        case 1: // 平均
                            printval += v;
                            validsteps++;
                            break;

                        case 2: // 最小
                            if(v < printval)
                                printval = v;
                            break;

                        case 3: // 最大
                            if(v > printval)
                                printval = v;
                            break;

                        case 4: // 最後
                            printval = v;
                            break;
                        }
                    }
                }
                // Only the average needs this division, by the count of valid samples.
                if(cf == 1 && validsteps >= 1)
                    printval /= (double)validsteps;

                // A series with no valid sample prints 0.
                if(Double.isNaN(printval))
                    printval = 0;

                String format = ((GraphGPrintElement)_elements[i]).getFormat();
                // The first "\S" element picks the scale with autoScale and later "\S" elements
                // divide by the same factor, so they all share one unit; a zero value leaves the
                // scale unset so the next "\S" element picks it.
                if(format.indexOf("\\S") >= 0)
                {
                    if(magfact < 0.0)
                    {
                        // 最初の"\S"はマジックナンバー(負の値)で区別してスケールを決める
                        ScaleInfo sinfo = autoScale(printval);
                        // autoScale returns the value already divided by its factor, e.g. 2500000
                        // with base 1000 becomes 2.5 with factor 1e6 and symbol 'M'.
                        printval = sinfo.value;
                        magfact = sinfo.magfact;
                        symbol = sinfo.symbol;
                        if(printval == 0.0)
                            magfact = -1.0;
                    }
                    else
                        printval /= magfact;
                }
                else if(format.indexOf("\\s") >= 0)
                {
                    // "\s" scales each element on its own and also overwrites the shared factor
                    // and symbol used by later elements.
                    ScaleInfo sinfo = autoScale(printval);
                    printval = sinfo.value;
                    magfact = sinfo.magfact;
                    symbol = sinfo.symbol;
                }

                //double -> string
                DecimalFormat dformat = new DecimalFormat(format);
                // The number is formatted with the element's pattern; the escapes are then
                // replaced in the resulting string.
                String s = dformat.format(printval);

                //メタ文字をSI記号に置き換える
                while(true)
                {
                    //SI記号
                    int index = s.indexOf("\\S");
                    // Each two-character escape is replaced by the single SI symbol until none is
                    // left; the symbol stays ' ' if no element has set a scale.
                    if(index < 0)
                        break;
                    s = new StringBuffer(s.length()).append(s.substring(0,index)).append(symbol)
                        .append(s.substring(index + 2)).toString();
                }

                while(true)
                {
                    int index = s.indexOf("\\s");
                    if(index < 0)
                        break;
                    s = new StringBuffer(s.length()).append(s.substring(0,index)).append(symbol)
                        .append(s.substring(index + 2)).toString();
                }

                ((GraphGPrintElement)_elements[i]).setLegend(s);
            }
        }
    }

    /**
     * 各グラフ要素の描画用の値を求め、Y軸の範囲を決めます.
     */
    private void dataProc()
    {
        // Seconds per pixel as a double, so columns map to times without accumulating integer
        // rounding.
        double pixstep = (_end - _start) / (double)_xsize;
        double minval = Double.NaN;
        double maxval = Double.NaN;

        for(int i = 0;i < _elements.length;i++)
            if(_elements[i] instanceof GraphGraphElement)
                ((GraphGraphElement)_elements[i]).alloc(_xsize + 1);

        // Each element gets xsize+1 slots, and columns 0..xsize-1 are filled here.
        for(int i = 0;i < _xsize;i++)
        {
            // The column's time is truncated to whole seconds before being looked up in the
            // fetched data.
            long grtime = (long)(_start + pixstep * i);
            double paintval = 0.0;
            for(int j = 0;j < _elements.length;j++)
            {
                if(_elements[j] instanceof GraphGraphElement)
                {
                    // Stack以外は積み重ねない
                    if(!(_elements[j] instanceof GraphStackElement))
                    {
                        // paintval carries across elements within a column; resetting it for
                        // non-stack elements means a stack adds onto the running total left by the
                        // preceding elements.
                        paintval = 0;
                    }
                    FetchData fetchdata = ((GraphGraphElement)_elements[j]).getValueElement().getFetchData();
                    // The slot index is the floor of the offset from the data start divided by the
                    // data step, plus one: start 1000, step 300 and column time 1650 give
                    // floor(2.17)+1 = 3.
                    double value = fetchdata.getValue((int)Math.floor((double)(grtime - fetchdata.getStart()) / fetchdata.getStep()) + 1);
                    if(!Double.isNaN(value))
                    {
                        paintval += value;
                        ((GraphGraphElement)_elements[j]).setValue(i,paintval);
                        if(!Double.isNaN(paintval) && !Double.isInfinite(paintval))
                        {
                            if(Double.isNaN(minval) || paintval < minval)
                                minval = paintval;
                            if(Double.isNaN(maxval) || paintval > maxval)
                                maxval = paintval;
                        }
                    }
                    else
                        ((GraphGraphElement)_elements[j]).setValue(i,Double.NaN);
                }
            }
        }

        // With no finite sample at all, the data range defaults to 0..1.
        if(Double.isNaN(minval))
            minval = 0.0;
        if(Double.isNaN(maxval))
            maxval = 1.0;
        // A NaN lower limit always takes the data minimum; a set limit is lowered to the data
        // minimum only in linear, non-rigid mode.
        if(Double.isNaN(_minval) || (!_logarithmic && !_rigid && _minval > minval))
            _minval = minval;
        // An upper limit is raised to the data maximum unless rigid; in logarithmic mode the data
        // maximum gets 10% headroom.
        if(Double.isNaN(_maxval) || (!_rigid && _maxval < maxval))
            _maxval = _logarithmic ? maxval * 1.1 : maxval; // Headroom
        // An inverted range collapses the minimum to just below the maximum.
        if(_minval > _maxval)
            _minval = _maxval * 0.99;
        // A flat range is widened by 1% each way (only upward in logarithmic mode): all values 5
        // give 4.95..5.05; an all-zero range becomes 0..1.
        if(_minval == _maxval)
        {
            _maxval *= 1.01;
            if(!_logarithmic)
                _minval *= 0.99;
            // Make sure we're not just adding noise
            if(_maxval == 0.0)
                _maxval = 1.0;
        }
    }

    /**
     * 値のスケール値とSI単位を算出します.
     * SI単位は a(1E-18)～E(1E18) の範囲で、範囲外は「?」とします.
     *
     * @param v 元になる値
     * @return {@link ScaleInfo}
     */
    private ScaleInfo autoScale(double v)
    {
        int sindex = 0;
        double magfact = 0.0;

        if(Double.isNaN(v) || v == 0.0)
        {
            sindex = 0;
            magfact = 1.0;
        }
        else
        {
            // The exponent is the floor of the logarithm in _base. Example with base 1000: 0.004
            // gives exponent -1, factor 0.001, value 4 and symbol 'm'.
            sindex = (int)(Math.floor(Math.log(Math.abs(v)) / Math.log(_base)));
            magfact = Math.pow(_base,sindex);
            v /= magfact;
        }

        char symbol;
        // The symbol table is indexed with exponent 0 at SYMCENTER; exponents beyond six steps
        // either way get '?'.
        if(sindex <= SYMCENTER && sindex >= -SYMCENTER)
        {
            symbol = SYMBOL[sindex + SYMCENTER];
        }
        else
        {
            // 範囲外は「?」表示とする
            symbol = UNKNOWNSYMBOL;
        }

        return new ScaleInfo(v,symbol,magfact);
    }

    /**
     * SIUNIT処理
     */
    private void siUnit()
    {
        double digits = 0.0;
        // Use the value set by the user
        if(_unitsexponent != 9999)
            digits = Math.floor(_unitsexponent / 3);
        else
            digits = Math.floor(Math.log(Math.max(Math.abs(_minval),Math.abs(_maxval))) / Math.log(_base));
        // Without a user exponent the factor comes from the larger magnitude of the range ends: a
        // maximum of 2500000 with base 1000 gives digits 2, factor 1e6 and symbol 'M'.
        _magfact = Math.pow(_base,digits);
        if((digits + SYMCENTER < SYMBOL.length && digits + SYMCENTER >= 0.0))
            _symbol = SYMBOL[(int)(digits + SYMCENTER)];
        else
            _symbol = UNKNOWNSYMBOL;
    }

    /**
     * y軸の範囲自動調整
     */
    private void expandRange()
    {
        // Each branch rewrites _minval/_maxval; they are chosen in a fixed order, so only the
        // first enabled alternate mode applies.
        if(Double.isNaN(_ygridstep))
        {
            if(_extra_alt_ymrtg)
            {
                // decimals is the number of digits of the larger magnitude, used to build a step
                // that is a whole number at two-digit precision.
                int decimals = (int)Math.ceil(log10(Math.max(Math.abs(_maxval),Math.abs(_minval))));
                // The maximum is rounded up to four equal steps starting at zero: 73 gives
                // decimals 2, ceil(0.73*25) = 19, step 19 and range 0..76.
                double scaledstep = Math.ceil(Math.pow(10.0,-decimals) * _maxval * 25) * Math.pow(10.0,decimals - 2);
                _minval = 0.;
                _maxval = scaledstep * 4;
            }
            else if(_extra_alt_autoscale)
            {
                // The range is widened by 10% on each side.
                double delt = _maxval - _minval;
                double adj = delt * 0.1;
                double fact = Math.pow(10.0,Math.floor(log10(Math.max(Math.abs(_minval),Math.abs(_maxval)))) - 2.);
                // A range narrower than 1% of the larger magnitude's power of ten is widened to
                // about that size: 100..100.5 has fact 1, so adj becomes 0.275 and the range
                // 99.725..100.775.
                if(delt < fact)
                {
                    // defeat data glitches
                    adj = (fact - delt) * 0.55;
                }
                _minval -= adj;
                _maxval += adj;
            }
            else if(_extra_alt_autoscale_max)
            {
                // Only the maximum is raised, by 10% of the range.
                double adj = (_maxval - _minval) * 0.1;
                _maxval += adj;
            }
            else
            {
                // Limits are snapped in displayed units so the table values apply at any SI scale.
                double scaled_min = _minval / _magfact;
                double scaled_max = _maxval / _magfact;
                // SENSIBLEVALUES descends and ends at 0 and -1; each adjacent pair brackets a
                // scaled limit, which moves outward to the pair's edge. A maximum of 47 becomes
                // 50, a minimum of 3.2 becomes 3, and a minimum of -47 becomes -50; limits above
                // 1000 or below 0.1 in magnitude are left unchanged.
                for(int i = 1;SENSIBLEVALUES[i] > 0;i++)
                {
                    if(SENSIBLEVALUES[i - 1] >= scaled_min && SENSIBLEVALUES[i] <= scaled_min)
                        _minval = SENSIBLEVALUES[i] * _magfact;
                    if(-SENSIBLEVALUES[i - 1] <= scaled_min && -SENSIBLEVALUES[i] >= scaled_min)
                        _minval = -SENSIBLEVALUES[i - 1] * _magfact;
                    if(SENSIBLEVALUES[i - 1] >= scaled_max && SENSIBLEVALUES[i] <= scaled_max)
                        _maxval = SENSIBLEVALUES[i - 1] * _magfact;
                    if(-SENSIBLEVALUES[i - 1] <= scaled_max && -SENSIBLEVALUES[i] >= scaled_max)
                        _maxval = -SENSIBLEVALUES[i] * _magfact;
                }
            }
        }
        else
        {
            // With an explicit grid step the range is snapped outward to whole label intervals so
            // labelled lines sit on both edges.
            _minval = Math.floor(_minval / (_ygridstep * _ylabfact)) * _ygridstep * _ylabfact;
            _maxval = Math.ceil(_maxval / (_ygridstep * _ylabfact)) * _ygridstep * _ylabfact;
        }
    }
    /**
     * Scale factors set by ytr(NaN) and xtr(0) in rendering and used by every later coordinate
     * conversion.
     */
    private double _pixie_y;
    private double _pixie_x;

    /**
     * 時間をX座標に変換します.
     * 0 を渡すと変換の倍率を初期化して原点を返します.
     */
    private int xtr(long mytime)
    {
        // a bit of numerology to create a mapping
        // from graph x pixel (xorig to xorig+width)
        // to a time range of (start to end seconds).
        if(mytime == 0)
        {
            // Pixels per second, e.g. 400 px over 86400 s is about 0.00463, so a time halfway
            // through the range maps to _xorigin + 200.
            _pixie_x = (double)_xsize / (double)(_end - _start);
            return _xorigin;
        }
        // The conversion truncates toward zero and does not clamp, so times outside start..end map
        // outside the plot.
        return (int)(_xorigin + _pixie_x * ((double)(mytime - _start)));
    }

    /**
     * 値をY座標に変換します.
     * NaN を渡すと変換の倍率を初期化して原点を返します.
     * rigid の場合、範囲外の値はグラフ領域の少し外側に丸めます.
     */
    private int ytr(double value)
    {
        // Because of the NaN branch, a NaN value can never be mapped to a coordinate; it always
        // resets the scale.
        double yval = 0.0; //変換後の座標
        if(Double.isNaN(value))
        {
            if(!_logarithmic)
                _pixie_y = _ysize / (_maxval - _minval);
            else
                _pixie_y = _ysize / (log10(_maxval) - log10(_minval));
            yval = _yorigin;
        }
        else if(!_logarithmic)
        {
            // Pixel rows grow downward, so the value offset is subtracted from the origin; adding
            // 0.5 before truncation rounds to the nearest row. Range 0..50 over 100 px puts value
            // 20 40 pixels above the origin.
            yval = (_yorigin - _pixie_y * (value - _minval) + 0.5);
        }
        else
        {
            // In logarithmic mode values below the minimum are pinned to the X axis.
            if(value < _minval)
                yval = _yorigin;
            else
                yval = (_yorigin - _pixie_y * (log10(value) - log10(_minval)) + 0.5);
        }
        // When rigid, rows outside the plot are clamped to 2 pixels beyond the top or bottom edge
        // so out-of-range lines stay just outside the plot.
        if(!_rigid)
            return (int)yval;
        else
        {
            if((int)yval > _yorigin)
                return _yorigin + 2;
            else if((int)yval < _yorigin - _ysize)
                return _yorigin - _ysize - 2;
            else
                return (int)yval;
        }
    }

    /**
     * 凡例の配置決定に関する処理(凡例が収まる位置を考えたりとか)
     */
    private void legendPlace()
    {
        // With legends disabled, no work legends are set or positioned and the image gets no
        // legend rows.
        if(_extra_nolegend)
            return;

        // legspace[i] is the gap reserved before element i, so the positioning pass can repeat the
        // width calculation.
        int[] legspace = new int[_elements.length];
        int fill = 0;
        int fill_last = 0;
        int leg_c = 0;
        char prt_fctn = 0;
        boolean useglue = true;

        // 文字を書く準備
        _graphics.setFont(_font_small);
        FontMetrics metrics = getFontMetrics("  ");

        // The gap between entries and the left and right border are both the width of two spaces
        // in the small font; box is the width reserved for a color square.
        int interleg    = (int)metrics.getWidth();        //文字の幅を得る.
        int border      = interleg;
        int box         = (int)_font_small_height;        //矩形サイズを得る
        int mark        = 0;
        int leg_x       = 0;
        int glue        = 0;

        boolean gexistlegend = false;

        // Entries are gathered into rows: fill is the current row width, leg_c its entry count,
        // and mark the first element index of the row.
        for(int i = 0;i < _elements.length;i++)
        {
            // Justifies the graph elements within the available horizontal space.
            // A legend ending with \\J is justified without glue.
            legspace[i] = 0;
            // fill_last keeps the width before this element so the row can be ended before it if
            // it overflows.
            fill_last = fill;
            String legend = null;
            prt_fctn = 0;
            // Work legends are cleared first, so elements hidden in this pass are not drawn by
            // gridPaint.
            if((_elements[i] instanceof GraphLegendElement)
                && !((_elements[i] instanceof GraphGPrintElement) && (_elements[i] instanceof GraphPrintElement)))
            {
                ((GraphLegendElement)_elements[i]).setWorkLegend(null);

                //凡例を取得しているだけ
                legend = ((GraphLegendElement)_elements[i]).getLegend();
            }

            //表示範囲を超えるラインの凡例は表示しない
            if(_elements[i] instanceof GraphHRulerElement)
            {
                // Ruler legends are hidden when the ruler itself is outside the drawn range.
                double v = ((GraphHRulerElement)_elements[i]).getValue();
                if((v < _minval) || (v > _maxval))
                    legend = null;
            }
            if(_elements[i] instanceof GraphVRulerElement)
            {
                long time = ((GraphVRulerElement)_elements[i]).getTime();
                if((time < _start) || (time > _end))
                    legend = null;
            }

            // A legend ending in a backslash plus one character uses that character as a row
            // control: l, c and r end the row left, centered or right; j ends it justified; s also
            // ends the row; J turns off glue for this and later rows.
            if(legend != null)
            {
                // 文字列の最後が\charのとき,制御文字としての処理が行う.
                if(legend.length() >= 2 && legend.charAt(legend.length() - 2) == '\\')
                {
                    //パターンの設定
                    prt_fctn = legend.charAt(legend.length() - 1);//最後の一字だけ残す
                    //凡例の設定
                    legend = legend.substring(0,legend.length() - 2);//後ろから2文字を除く
                }

                ((GraphLegendElement)_elements[i]).setWorkLegend(legend);

                // The gap is counted only between entries, since fill is still 0 for the first
                // entry of a row.
                legspace[i] = interleg;

                //既に文字が描かれてるとしたらlegspace分だけ進める
                if(fill > 0)
                {
                    // Advance past the gap because an earlier entry is already on this row.
                    fill += legspace[i];
                }

                //色付きボックスの分の幅を加える
                if(!(_elements[i] instanceof GraphGPrintElement)
                    && !(_elements[i] instanceof GraphCommentElement))
                {
                    // Entries other than GPrint and comment text reserve room for the color
                    // square.
                    fill += box;
                }

                //文字列情報を取得
                metrics = getFontMetrics(legend);
                // width計算
                fill += (int)metrics.getWidth();
                //現在処理中の凡例数
                leg_c++;

                // Without an explicit control, the default justification can end the row after
                // this entry.
                if(prt_fctn == 0)
                {
                    switch(_legend_default_justification)
                    {
                    case LEGEND_JUSTIFICATION_LEFT:
                        prt_fctn = 'l';
                        break;
                    case LEGEND_JUSTIFICATION_CENTER:
                        prt_fctn = 'c';
                        break;
                    case LEGEND_JUSTIFICATION_RIGHT:
                        prt_fctn = 'r';
                        break;
                    }
                }
            }

            // 'J' only disables glue; the row itself continues as if no control were given.
            if(prt_fctn == 'J')
            {
                useglue = false;
                prt_fctn = 0;
            }
            // Rows without a control end at the last element, or when the width exceeds the image
            // minus both borders.
            if(prt_fctn == 0)
            {
                if(i == _elements.length - 1)
                    prt_fctn = 'l';

                //幅を超えた場合は直前の凡例までで改行する
                if(fill > (_image_xsize - (border * 2)))
                {
                    // On overflow with several entries the row is closed before this element: i
                    // steps back so the element starts the next row, and the row is justified.
                    if(leg_c > 1)
                    {
                        // The loop's i++ then brings the same element back as the first entry of
                        // the next row.
                        i--;
                        fill = fill_last;
                        leg_c--;
                        prt_fctn = 'j';
                    }
                    else
                        prt_fctn = 'l';
                }
            }

            if(prt_fctn != 0)
            {
                // Left alignment starts at the border; centered and right rows are placed from the
                // total row width.
                leg_x = border;

                if(leg_c >= 2 && prt_fctn == 'j' && useglue)
                {
                    // Justified rows spread the spare width evenly between entries: image 600,
                    // fill 400, border 14 and three entries give glue (600-400-28)/2 = 86.
                    glue = (_image_xsize - fill - (border * 2)) / (leg_c - 1);
                }
                else
                {
                    glue = 0;
                }

                if(prt_fctn == 'c')
                    leg_x = (_image_xsize - fill) / 2;
                if(prt_fctn == 'r')
                    leg_x = _image_xsize - fill - border;

                boolean existlegend = false;
                // Each visible entry in the row gets its position, with y set to the current image
                // height, which becomes the top of this legend row before the height grows below.
                for(int j = mark;j <= i;j++)
                {
                    if((_elements[j] instanceof GraphLegendElement)
                        && !(_elements[j] instanceof GraphPrintElement))
                    {
                        if(((GraphLegendElement)_elements[j]).getWorkLegend() != null)
                        {
                            ((GraphLegendElement)_elements[j]).setXY(leg_x,_image_ysize);
                            metrics = getFontMetrics(((GraphLegendElement)_elements[j]).getWorkLegend());

                            // The next position advances by text width, gap and glue, plus the box
                            // for entries that show one.
                            leg_x += (metrics.getWidth() + legspace[j] + glue);
                            //矩形サイズを足す
                            if(!(_elements[j] instanceof GraphGPrintElement)
                                && !(_elements[j] instanceof GraphCommentElement))
                            {
                                leg_x += box;
                            }

                            gexistlegend = true;
                            existlegend = true;
                        }
                    }
                }

                // 出力する凡例がない行ではイメージサイズを大きくしない
                if(existlegend)
                {
                    // Each row with visible entries adds 1.2 small-font lines to the image height;
                    // an 's' row adds 0.5 lines less.
                    _image_ysize += (_font_small_height * 1.2);
                    if(prt_fctn == 's')
                        _image_ysize -= (_font_small_height * 0.5);
                }
                // Resetting the counters and moving mark starts a new row after element i; once
                // the loop ends, half a line of space is added below the legends if any were
                // shown.
                fill = 0;
                leg_c = 0;
                mark = i + 1;
            }
        }

        //凡例の下に余白を加える
        if(gexistlegend)
            _image_ysize += (_font_small_height * 0.5);
    }

    /**
     *
     * <PRE>
     * 与えられた名前(name)に対応づけられたGraphElementを返します.
     * もしなければnullを返します.
     *
     * </PRE>
     */
    public GraphElement findElement(String name)
    {
        // Linear search in insertion order; the first element whose name equals the argument wins,
        // and elements without a name are skipped.
        for(int i = 0;i < _elements.length;i++)
        {
            String s = _elements[i].getName();
            if(s != null && s.equals(name) == true)
            {
                return _elements[i];
            }
        }
        return null;
    }

    /**
     *
     * <PRE>
     * 与えられた名前(name)に対応づけられたGraphValueElementを返します.
     * もしなければnullを返します.
     *
     * </PRE>
     */
    public GraphValueElement findValueElement(String name)
    {
        // Like findElement, but only value elements are considered, so a non-value element with
        // the same name earlier in the list does not hide a value element.
        for(int i = 0;i < _elements.length;i++)
        {
            if(_elements[i] instanceof GraphValueElement)
            {
                String s = _elements[i].getName();
                if(s != null && s.equals(name) == true)
                {
                    return (GraphValueElement)_elements[i];
                }
            }
        }
        return null;
    }

    static double log10(double v)
    {
        // Computed from natural logarithms; zero gives negative infinity and negative input gives
        // NaN.
        return Math.log(v) / LOG10;
    }

    /**
     * convert time to second
     */
    public long convertTime(String s) throws NumberFormatException
    {
        // Parsing uses the renderer's current time zone, so setTimeZone should be called first for
        // zone-dependent input.
        return ConvertUtil.convertTime(s,_timezone);
    }

    private FontMetrics getFontMetrics(String s)
    {
        // Measures with the font currently set on _graphics, so it only works while rendering
        // holds a Graphics2D and after the wanted font has been selected.
        FontRenderContext frc = _graphics.getFontRenderContext();
        Font font = _graphics.getFont();
        return new FontMetrics(font.getStringBounds(s,frc),
                               font.getLineMetrics(s,frc));
    }

    /**
     * Wraps the string bounds and line metrics of one measured string under the few names the
     * layout code uses.
     */
    private class FontMetrics
    {
        private Rectangle2D  _bounds;
        private LineMetrics _metrics;

        private FontMetrics(Rectangle2D bounds,LineMetrics metrics)
        {
            _bounds = bounds;
            _metrics = metrics;
        }

        public double getWidth()
        {
            return _bounds.getWidth();
        }

        public float getHeight()
        {
            // Height is ascent plus descent, without leading.
            return _metrics.getAscent() + _metrics.getDescent();
        }

        public float getBaseline()
        {
            // The distance from the text top to its baseline, adjusted by the offset of the font's
            // own baseline.
            return _metrics.getAscent() + _metrics.getBaselineOffsets()[_metrics.getBaselineIndex()];
        }
    }

    /**
     * SI単位の記号
     */
    private static final char[] SYMBOL =
    {
        'a','f','p','n','u','m',' ','K','M','G','T','P','E',
    };

    /**
     * Index 6, the blank symbol, stands for no prefix, so exponents -6..6 map onto the 13 symbols.
     */
    private static final int SYMCENTER = (SYMBOL.length - 1) / 2;

    private static final char UNKNOWNSYMBOL = '?';

    /**
     * Snap points for expandRange in descending order; 0 stops the scan and -1 follows it.
     */
    private static final double[] SENSIBLEVALUES =
    {
        1000,900,800,750,700,600,500,400,300,250,200,125,100,90,80,
        75,70,60,50,40,30,25,20,10,9,8,7,6,5,4,3.5,3,2.5,
        2,1.8,1.5,1.2,1,0.8,0.7,0.6,0.5,0.4,0.3,0.2,0.1,0,-1,
    };

    /**
     * X方向のグリッドとラベルの間隔
     * 週単位はCalendar.DAY_OF_WEEKの値で表す
     */
    private static final XLabel[] XLABEL =
    {
        // first the minimum seconds per pixel for which each line is valid
        new XLabel(0,Calendar.SECOND,30,Calendar.MINUTE,5,Calendar.MINUTE,5, 0,"__@Hmm","__@MMM d"),
        new XLabel(2,Calendar.MINUTE,1,Calendar.MINUTE,5,Calendar.MINUTE,5, 0,"__@Hmm","__@MMM d"),
        new XLabel(5,Calendar.MINUTE,2,Calendar.MINUTE,10,Calendar.MINUTE,10, 0,"__@Hmm","__@MMM d"),
        new XLabel(10,Calendar.MINUTE,5,Calendar.MINUTE,30,Calendar.MINUTE,30, 0,"__@Hmm","__@MMM d"),
        new XLabel(30,Calendar.MINUTE,10,Calendar.HOUR_OF_DAY,1,Calendar.HOUR_OF_DAY,1, 0,"__@Hmm","__@MMM d"),
        new XLabel(60,Calendar.MINUTE,30,Calendar.HOUR_OF_DAY,2,Calendar.HOUR_OF_DAY,2, 0,"__@Hmm","__@MMM d"),
        // empirical values... different people have different opinions ...
        new XLabel(180,Calendar.HOUR_OF_DAY,1,Calendar.HOUR_OF_DAY,6,Calendar.HOUR_OF_DAY,6, 0,"__@Hmm","__@MMM d"),
        new XLabel(600,Calendar.HOUR_OF_DAY,6,Calendar.DAY_OF_MONTH,1,Calendar.DAY_OF_MONTH,1, 86400,"__@EEE","__@MMM d"),
        new XLabel(1800,Calendar.HOUR_OF_DAY,12,Calendar.DAY_OF_MONTH,1,Calendar.DAY_OF_MONTH,2, 86400,"__@EEE","__@MMM d"),
        new XLabel(3600,Calendar.DAY_OF_MONTH,1,Calendar.DAY_OF_WEEK,1,Calendar.MONTH,1,Calendar.DAY_OF_WEEK,1, 604800,"__@weekww","__@weekyy"),
        new XLabel(10800,Calendar.DAY_OF_WEEK,1,Calendar.MONTH,1,Calendar.MONTH,1, 2592000,"__@MMM","__@yyyy"),
        new XLabel(21600,Calendar.MONTH,1,Calendar.MONTH,1,Calendar.MONTH,1, 2592000,"__@MMM","__@yyyy"),
        new XLabel(172800,Calendar.MONTH,1,Calendar.MONTH,3,Calendar.MONTH,3, 2592000,"__@MMM","__@yyyy"),
        new XLabel(864000,Calendar.YEAR,1,Calendar.YEAR,1,Calendar.YEAR,1, 31536000,"__@yyyy",null),
    };

    /**
     * Y方向のグリッドの間隔とラベルをつける倍率
     */
    private static final YLabel[] YLABEL =
    {
        new YLabel(0.1,1,2,5,10),
        new YLabel(0.2,1,5,10,20),
        new YLabel(0.5,1,2,4,10),
        new YLabel(1.0,1,2,5,10),
        new YLabel(2.0,1,5,10,20),
        new YLabel(5.0,1,2,4,10),
        new YLabel(10.0,1,2,5,10),
        new YLabel(20.0,1,5,10,20),
        new YLabel(50.0,1,2,4,10),
        new YLabel(100.0,1,2,5,10),
        new YLabel(200.0,1,5,10,20),
        new YLabel(500.0,1,2,4,10),
    };

    /**
     * Natural logarithm of 10, the divisor used by log10.
     */
    private static final double LOG10 = Math.log(10);

    /**
     * One row of the time-axis table: grid units are Calendar field constants with a step count,
     * precis shifts labels by half its seconds, and formats are date patterns or "__@" resource
     * keys.
     */
    public static class XLabel
    {
        /** 1ピクセルあたりの秒数の最小値  */
        public long minsec;
        /** 縦点線を引く時間の単位  */
        public int gridtm;
        /** 縦点線を引く時間の間隔  */
        public int gridst;
        /** 主点線を引く時間の単位  */
        public int mgridtm;
        /** 主点線を引く時間の間隔  */
        public int mgridst;
        /** 追加の主点線を引く時間の単位  */
        public int egridtm;
        /** 追加の主点線を引く時間の間隔  */
        public int egridst;
        /** 表記時間の単位  */
        public int labtm;
        /** 表記時間の間隔  */
        public int labst;
        /** ラベル位置調整  */
        public long precis;
        /** ラベルフォーマット  */
        public String labelformat;
        /** ラベルフォーマット2  */
        public String labelformat2;

        /**
         * This form sets the extra grid unit and step to -1, which verticalGrid treats as no extra
         * grid.
         */
        public XLabel(long minsec,
                      int gridtm,
                      int gridst,
                      int mgridtm,
                      int mgridst,
                      int labtm,
                      int labst,
                      long precis,
                      String labelformat,
                      String labelformat2)
        {
            this(minsec,gridtm,gridst,mgridtm,mgridst,-1,-1,labtm,labst,precis,labelformat,labelformat2);
        }

        public XLabel(long minsec,
                      int gridtm,
                      int gridst,
                      int mgridtm,
                      int mgridst,
                      int egridtm,
                      int egridst,
                      int labtm,
                      int labst,
                      long precis,
                      String labelformat,
                      String labelformat2)
        {
            super();
            this.minsec = minsec;
            this.gridtm = gridtm;
            this.gridst = gridst;
            this.mgridtm = mgridtm;
            this.mgridst = mgridst;
            this.egridtm = egridtm;
            this.egridst = egridst;
            this.labtm = labtm;
            this.labst = labst;
            this.precis = precis;
            this.labelformat = labelformat;
            this.labelformat2 = labelformat2;
        }

        /** 1ピクセルあたりの秒数の最小値取得  */
        public long getMinimumSec()
        {
            return minsec;
        }

        /** 縦点線を引く時間の単位取得  */
        public int getMinorTM()
        {
            return gridtm;
        }

        /** 縦点線を引く時間の間隔取得  */
        public long getMinorStep()
        {
            // Returns the int step widened to long.
            return gridst;
        }

        /** 主点線を引く時間の単位取得  */
        public int getMajorTM()
        {
            return mgridtm;
        }

        /** 主点線を引く時間の間隔取得  */
        public long getMajorStep()
        {
            return mgridst;
        }

        /** 表記時間の単位取得  */
        public int getLabelTM()
        {
            return labtm;
        }

        /** 表記時間の間隔  */
        public long getLabelStep()
        {
            return labst;
        }

        /** ラベルフォーマット  */
        public String getLabelFormat()
        {
            return labelformat;
        }

        /** ラベルフォーマット2  */
        public String getLabelFormat2()
        {
            return labelformat2;
        }
    }

    /**
     * One row of the Y grid table: a spacing in displayed units and four label factors tried in
     * order by horizontalGrid.
     */
    private static class YLabel
    {
        public double grid;
        public int[] lfac = new int[4];// factor this * grid = label

        public YLabel(double grid,int lfac1,int lfac2,int lfac3,int lfac4)
        {
            this.grid = grid;
            this.lfac[0] = lfac1;
            this.lfac[1] = lfac2;
            this.lfac[2] = lfac3;
            this.lfac[3] = lfac4;
        }
    }
    /**
     * Result of autoScale: the value divided by its factor, the SI symbol, and the factor itself.
     */
    private static class ScaleInfo
    {
        public double value;
        public char symbol;
        public double magfact;

        public ScaleInfo(double v,char s,double m)
        {
            value = v;
            symbol = s;
            magfact = m;
        }
    }

    /**
     * Plot size in pixels excluding margins, labels and legends; the image is larger.
     */
    private int _xsize = DEFAULT_XSIZE;
    private int _ysize = DEFAULT_YSIZE;
    private Color _color_canvas = new Color(0xFF,0xFF,0xFF);
    private Color _color_back = new Color(0xF5,0xF5,0xF5);
    private Color _color_shadea = new Color(0xC8,0xC8,0xC8);
    private Color _color_shadeb = new Color(0x96,0x96,0x96);
    private Color _color_grid = new Color(0x8c,0x8c,0x8c);
    private Color _color_mgrid = new Color(0x82,0x1E,0x1E);
    private Color _color_font = new Color(0,0,0);
    private Color _color_frame = new Color(0,0,0);
    private Color _color_arrow = new Color(0xFF,0,0);
    private String _ylegend = null;
    private String _title = null;
    private boolean _draw_x_grid = true;
    private boolean _draw_y_grid = true;
    /**
     * NaN selects automatic Y grid spacing; _ylabfact only matters once a spacing is set.
     */
    private double _ygridstep = Double.NaN;
    private int _ylabfact = 2;
    /**
     * Evaluated when the renderer is created, so a renderer kept around still shows the day ending
     * at its creation time unless the times are set again.
     */
    private long _end = System.currentTimeMillis() / 1000; // now
    private long _start = _end - 86400; // now - 1day
    /**
     * User settings live in _setting_* fields; rendering copies them into working fields that the
     * pipeline then changes.
     */
    private long _setting_step = 0;
    private double _setting_minval = Double.NaN;
    private double _setting_maxval = Double.NaN;
    private boolean _rigid = false;
    private boolean _logarithmic = false;
    private int _base = 1000;
    /**
     * 9999 is the sentinel for an automatic unit exponent in siUnit.
     */
    private int _unitsexponent = 9999;
    /**
     * No setter for this field appears here; while it is null, verticalGrid picks a row by time
     * span.
     */
    private XLabel _setting_xlabel = null;
    private boolean _extra_alt_ygrid = false;
    private boolean _extra_alt_autoscale = false;
    private boolean _extra_alt_autoscale_max = false;
    private boolean _extra_nolegend = false;
    private boolean _extra_alt_ymrtg = false;
    private boolean _extra_nominor = false;
    /**
     * The SI factor from siUnit; it is only set in linear mode.
     */
    private double _magfact;
    /**
     * Starts as an empty array so every loop over elements works before any element is added.
     */
    private GraphElement[] _elements = new GraphElement[0];
    private Font _font_small = new Font("DialogInput",Font.PLAIN,12);
    private Font _font_large = new Font("DialogInput",Font.PLAIN,14);
    private Locale _locale = Locale.getDefault();
    private TimeZone _timezone = TimeZone.getDefault();
    /**
     * Working step, range and label row for the current render, derived from the settings at the
     * start of rendering.
     */
    private long _step = 0;
    private double _minval = Double.NaN;
    private double _maxval = Double.NaN;
    private GraphRender.XLabel _xlabel = null;
    private int _legend_default_justification = LEGEND_JUSTIFICATION_NONE;
    private boolean _nodata_error = true;
    /**
     * Appended to Y-axis labels when not blank; set by siUnit.
     */
    private char _symbol = ' '; // Y軸のSI単位の記号

    /**
     * Plot origin and final image size, recomputed on each rendering call.
     */
    private int _xorigin;
    private int _yorigin;
    private int _image_xsize;
    private int _image_ysize;

    /**
     * Font heights measured during rendering and used by layout and legend placement.
     */
    private float _font_small_height;
    private float _font_large_height;
    /**
     * Valid only during a rendering call; the finally block clears both.
     */
    private BufferedImage _image;
    private Graphics2D _graphics;
    private static final BasicStroke STROKE_WIDTH1 = new BasicStroke(1.0f);
    /**
     * One pixel on, one pixel off dashes are used for all grid lines.
     */
    private static final BasicStroke STROKE_WIDTH1DASH = new BasicStroke(1.0f,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER,1.0f,new float[]{2.0f},0.0f);
}
