/*
 * Draws a Swing line chart of one or more series, each backed by a RollingBuffer, with Y-axis
 * labels scaled to K/M/G/T units. Series are registered with the add overloads and kept in
 * `_itemlist`, whose lock is held by every accessor, by the resize listener and by painting. On
 * each resize, ComponentListener sets every buffer to exactly one sample per POINTDIFF pixels of
 * plot width. paintComponent copies each buffer, finds the value range and rounds it when no
 * series has fixed bounds. It then draws the axes, the legend, the scrolling vertical grid, the Y
 * grid and the lines, ending with a marker and a value label at each series' newest point.
 */
package com.pelvonia.asteria.framework.monitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import javax.swing.JComponent;

class JLineGraph extends JComponent {
	private static final long serialVersionUID = -4164029398911143147L;
	private static final String FONTNAME = "Dialog"; //$NON-NLS-1$
	private static final int FONTSIZE = 12;
	private static final Font FONT = new Font(FONTNAME, Font.PLAIN, FONTSIZE);

	private static final int METERSIZE = 35;
	/**
	 * Horizontal pixels between consecutive samples; the resize listener and the x positions in
	 * paintComponent both rely on it.
	 */
	private static final int POINTDIFF = 4;
	private static final int ZEROBASE = 12; // Y軸0の位置

	public static final Color LINECOLOR = Color.green;
	public static final Color LINECOLOR2 = Color.magenta;
	public static final Color LINECOLOR3 = Color.pink;

	public static final Color LINEDARKCOLOR1 = new Color(0, 32, 0);
	public static final Color LINEDARKCOLOR2 = new Color(0, 88, 0);

	public static final int TERMINAL_CIRCLE = 0;
	public static final int TERMINAL_SQUARE = 1;
	public static final int TERMINAL_TRIANGLE = 2;
	public static final int TERMINAL_X = 3;
	public static final int TERMINAL = 4;

	public static final int DEFAULT_TERMINAL_TYPE = TERMINAL_CIRCLE;
	public static final int DEFAULT_TERMINAL_SIZE = 7;

	// 第1列が値 次が格子キザミ幅
	private static final int[][] YLABEL = {
			{ 1, 1, 2, 5, 10 },
			{ 2, 1, 5, 10, 20 },
			{ 5, 1, 2, 4, 10 },
			{ 8, 1, 2, 4, 8 },
			{ 10, 1, 2, 5, 10 },
			{ 16, 1, 2, 4, 8 },
			{ 20, 1, 5, 10, 20 },
			{ 32, 1, 2, 4, 8 },
			{ 50, 1, 2, 4, 10 },
			{ 100, 1, 2, 5, 10 },
			{ 200, 1, 5, 10, 20 },
			{ 500, 1, 2, 4, 10 }
	};

	// 2の倍数用
	private static final int[][] YLABEL2 = {
			{ 1, 1, 2, 5, 10 },
			{ 2, 1, 4, 8, 16 },
			{ 4, 1, 2, 4, 8 },
			{ 8, 1, 2, 4, 8 },
			{ 16, 1, 2, 4, 8 },
			{ 32, 1, 2, 4, 8 },
			{ 64, 1, 2, 4, 8 },
			{ 128, 1, 2, 4, 8 },
			{ 256, 1, 4, 8, 16 },
			{ 512, 1, 2, 4, 8 }

	};

	// 目盛の幅にふさわしい値(降順)
	private static final int[] SENSIBLEVALUES = {
			1000, 900, 800, 750, 700, 600, 500, 400, 300, 250, 200, 125, 100, 90, 80, 75,
			70, 60, 50, 40, 30, 25, 20, 10, 5, 4, 3, 2, 1, 0, -1
	};

	private String _title;
	/**
	 * Also serves as the lock for every list access, so painting, resizing and registration never
	 * interleave.
	 */
	private ArrayList<GraphItem> _itemlist = new ArrayList<GraphItem>(1);
	private DecimalFormat _labformat = new DecimalFormat("0.0"); //$NON-NLS-1$
	/**
	 * Divisor for each unit step in getTani: 1000 gives K = 1000 and M = 1000000, while 1024 gives
	 * binary steps.
	 */
	private long _base = 1000L;

	public JLineGraph(String title) {
		_title = title;
		// Without this listener, buffers keep whatever size they were created with and may not
		// fill the plot width.
		addComponentListener(new ComponentListener());
		setDoubleBuffered(true);
	}

	public void setBase(long base) {
		_base = base;
	}

	public long getBase() {
		return _base;
	}

	public void add(String id, String title, RollingBuffer rbuff, Color color) {
		add(id, title, rbuff, color, 0, 0);
	}

	public void add(String id, String title, RollingBuffer rbuff, Color color, int max, int min) {
		add(id, title, rbuff, color, max, min, DEFAULT_TERMINAL_TYPE);
	}

	public void add(String id, String title, RollingBuffer rbuff, Color color, int max, int min, int ttype) {
		add(id, title, rbuff, color, max, min, ttype, DEFAULT_TERMINAL_SIZE);
	}

	/**
	 * Items whose max and min are both 0 let paintComponent round the range automatically; any
	 * nonzero bound turns that rounding off for the whole chart.
	 */
	public void add(String id, String title, RollingBuffer rbuff, Color color, int max, int min, int ttype, int tsize) {
		synchronized (_itemlist) {
			_itemlist.add(new GraphItem(id, title, rbuff, color, max, min, ttype, tsize));
		}
	}

	// 指定IDのアイテムを取得
	private GraphItem get(String id) {
		synchronized (_itemlist) {
			Iterator<GraphItem> it = _itemlist.iterator();
			while (it.hasNext()) {
				GraphItem item = it.next();
				if (item.getID().equals(id)) {
					return item;
				}
			}
		}

		return null;
	}

	// すべてのアイテムに最大値を設定する
	public void setMaxAll(int max) {
		synchronized (_itemlist) {
			Iterator<GraphItem> it = _itemlist.iterator();
			while (it.hasNext()) {
				GraphItem item = it.next();
				item.setMax(max);
			}
		}
	}

	// すべてのアイテムに最小値を設定する
	public void setMinAll(int min) {
		synchronized (_itemlist) {
			Iterator<GraphItem> it = _itemlist.iterator();
			while (it.hasNext()) {
				GraphItem item = it.next();
				item.setMin(min);
			}
		}
	}

	public void remove(String id) {
		synchronized (_itemlist) {
			// get re-acquires the same lock, which Java monitors allow, so lookup and removal act
			// as one step.
			GraphItem item = get(id);
			if (item != null) {
				_itemlist.remove(item);
			}
		}
	}

	public int getRollingBufferSize() {
		synchronized (_itemlist) {
			return _itemlist.size();
		}
	}

	public RollingBuffer getRollingBuffer(String id) {
		synchronized (_itemlist) {
			GraphItem item = get(id);
			return (item == null ? null : item.getRollingBuffer());
		}
	}

	public String[] getRollingBufferList() {
		synchronized (_itemlist) {
			String[] buff = new String[_itemlist.size()];
			int i = 0;
			Iterator<GraphItem> it = _itemlist.iterator();
			while (it.hasNext()) {
				GraphItem item = it.next();
				buff[i] = item.getID();
				i++;
			}

			return buff;
		}
	}

	// 値を表示する単位を取得する
	// tani : 単位 keisu : 表示値計算係数
	private Tani getTani(long v) {
		long msize = (v < 0L ? -v : v);
		char km = '\0';
		long keisu = 1L;
		// Divides by _base until the magnitude drops below it, advancing the unit letter each
		// time; with base 1000 and v = 2500000, the loop runs twice and yields keisu 1000000 and
		// letter 'M'.
		while (msize >= _base) {
			msize /= _base;
			keisu *= _base;
			if (km == 0) {
				km = 'K';
			} else if (km == 'K') {
				km = 'M';
			} else if (km == 'M') {
				km = 'G';
			} else if (km == 'G') {
				km = 'T';
			}
		}

		if (v < 0L) {
			msize = -msize;
		}

		return new Tani(km, msize, keisu);
	}

	@Override
	public void paintComponent(Graphics gr) {
		Graphics2D g = (Graphics2D) gr;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

		Dimension dim = this.getSize();

		synchronized (_itemlist) {
			// buffer cache
			long[][] buff = new long[_itemlist.size()][];

			// find min and max
			long maxsize = 0;	// Y軸最大値
			long minsize = 0;	// Y軸最小値
			long storenum = 0;
			// Only the first item's store count is read; it drives the scrolling of the vertical
			// grid, so all series are assumed to be fed together.
			boolean bfirst = true;
			Iterator<GraphItem> it = _itemlist.iterator();
			int i = 0;
			while (it.hasNext()) {
				GraphItem item = it.next();
				RollingBuffer rbuff = item.getRollingBuffer();
				// getBuffer returns an oldest-first copy, so later producer writes cannot change
				// what this paint draws.
				buff[i] = rbuff.getBuffer();
				if (bfirst) {
					storenum = rbuff.getStoreNum();
					bfirst = false;
				}
				i++;
			}

			g.setFont(FONT);
			it = _itemlist.iterator();
			i = 0;
			while (it.hasNext()) {
				GraphItem item = it.next();
				// Because maxsize and minsize start at 0 and only widen, the range always contains
				// zero: maxsize is never negative and minsize is never positive.
				if (item.getMax() > maxsize) {
					maxsize = item.getMax();
				}
				if (item.getMin() < minsize) {
					minsize = item.getMin();
				}

				long[] tbuff = buff[i];
				for (int j = 0; j < tbuff.length; j++) {
					if (tbuff[j] == RollingBuffer.UNDEFVALUE) {
						continue;
					}
					if (tbuff[j] > maxsize) {
						maxsize = tbuff[j];
					}
					if (tbuff[j] < minsize) {
						minsize = tbuff[j];
					}
				}
				i++;
			}

			// Happens when every value is 0 or no data is defined yet; a range of 10 keeps the
			// divisions by rangesize below from dividing by zero.
			if (maxsize == minsize) {
				// くっついてると表現できないので、、、 max++
				maxsize = minsize + 10;
			}

			// 適切な表示単位を選択
			long absmax = (maxsize >= 0L ? maxsize : -maxsize);
			long absmin = (minsize >= 0L ? minsize : -minsize);

			// One unit is chosen from the larger magnitude, so labels and values on both sides of
			// zero share the same letter and divisor.
			Tani maxtani = getTani(absmax > absmin ? absmax : absmin);

			// 格子の大きさをきめる
			int[][] ylabel = YLABEL;
			boolean bneedsensible = true;
			it = _itemlist.iterator();
			while (it.hasNext()) {
				GraphItem item = it.next();
				// The scan stops at the first item with a fixed bound, so only items up to that
				// one can switch to the power-of-two table.
				if (item.getMax() != 0 && (item.getMax() % 8) == 0) {
					ylabel = YLABEL2;
				}
				// Automatic rounding applies only when every item has both bounds at 0.
				if (item.getMax() != 0 || item.getMin() != 0) {
					bneedsensible = false;
					break;
				}
			}

			// 適切な表示にする
			if (bneedsensible) {
				// Rounds away from zero in scaled units: maxsize 2500000 with keisu 1000000 gives
				// 2, plus 1 for the remainder, so 3.
				int scaledmax = (int) (maxsize / maxtani.keisu);
				if (maxsize % maxtani.keisu != 0) {
					scaledmax = scaledmax + (maxsize >= 0L ? 1 : -1);
				}

				int scaledmin = (int) (minsize / maxtani.keisu);
				if (minsize % maxtani.keisu != 0) {
					scaledmin = scaledmin + (minsize >= 0L ? 1 : -1);
				}

				// Walks adjacent pairs of the descending table until the first non-positive entry;
				// later matches overwrite earlier ones. For scaledmax 3, the pair (4,3) sets 4,
				// then (3,2) sets 3, so maxsize becomes 3*keisu. A negative scaledmin of -3
				// likewise ends at -3*keisu.
				for (int k = 1; SENSIBLEVALUES[k] > 0; k++) {
					if (SENSIBLEVALUES[k - 1] >= scaledmin && SENSIBLEVALUES[k] <= scaledmin) {
						minsize = SENSIBLEVALUES[k] * maxtani.keisu;
					}
					if (-SENSIBLEVALUES[k - 1] <= scaledmin && -SENSIBLEVALUES[k] >= scaledmin) {
						minsize = -SENSIBLEVALUES[k - 1] * maxtani.keisu;
					}
					if (SENSIBLEVALUES[k - 1] >= scaledmax && SENSIBLEVALUES[k] <= scaledmax) {
						maxsize = SENSIBLEVALUES[k - 1] * maxtani.keisu;
					}
					if (-SENSIBLEVALUES[k - 1] <= scaledmax && -SENSIBLEVALUES[k] >= scaledmax) {
						maxsize = -SENSIBLEVALUES[k] * maxtani.keisu;
					}
				}
			}

			long rangesize = maxsize - minsize;	// 表示範囲

			g.setColor(Color.black);
			g.fillRect(0, 0, dim.width, dim.height);

			// グラフ縦軸
			int vlength = dim.height - ZEROBASE - 10;
			// Pixel height of the zero line above the bottom strip. For example, vlength 190,
			// minsize -50 and rangesize 150 give 63.
			int zerop = (int) ((long) vlength * (-minsize) / rangesize);

			// Y軸縦軸
			g.setColor(LINECOLOR);
			g.drawLine(10 + METERSIZE, 10, 10 + METERSIZE, dim.height - ZEROBASE);
			// X軸0
			g.drawLine(10 + METERSIZE, dim.height - ZEROBASE - zerop, dim.width - 5, dim.height - ZEROBASE - zerop);
			// The "0" label is right-aligned against the Y axis, 5 px left of it, with the same
			// alignment as the grid labels below.
			g.drawString("0", 10 + METERSIZE - 5 - getStringWidth(g, "0"), //$NON-NLS-1$ //$NON-NLS-2$
					dim.height - ZEROBASE - zerop + 5);
			// タイトル表示
			g.drawString(_title, 20 + METERSIZE, 10);

			// 複数の線があるときは平行してタイトルと線を表示する
			if (_itemlist.size() > 1) {
				// The legend sits in the bottom ZEROBASE strip, with each marker drawn at size 7
				// followed by its title. The next entry starts 30 px past the end of that title.
				int xpos = 20 + METERSIZE;
				it = _itemlist.iterator();
				i = 0;
				while (it.hasNext()) {
					GraphItem item = it.next();
					g.setColor(item.getColor());
					drawTerminal(item, g, xpos + POINTDIFF, dim.height - ZEROBASE + (ZEROBASE / 2), 7);
					g.setColor(LINECOLOR);
					g.drawString(item.getTitle(), xpos + 12, dim.height - ZEROBASE + (ZEROBASE / 2)
							+ 5);

					xpos += getStringWidth(g, item.getTitle()) + 30;

					i++;
				}
			}

			// X軸傍線
			int xind = (int) (storenum % 30) / 5;
			g.setColor(LINEDARKCOLOR1);
			// Lines start at the right edge and step left 20 px, which is 5 samples. Shifting the
			// start by storenum % 5 samples makes the grid move with the data. xind counts down
			// modulo 6, so every sixth line, one per 30 samples, is drawn brighter.
			for (int j = dim.width - 5 - ((int) (storenum % 5) * POINTDIFF); j > 10 + 35; j -= POINTDIFF * 5) {
				if (xind == 0) {
					g.setColor(LINEDARKCOLOR2);
				}
				g.drawLine(j, 10, j, dim.height - ZEROBASE - 1);
				if (xind == 0) {
					g.setColor(LINEDARKCOLOR1);
				}

				xind--;
				if (xind < 0) {
					xind = 5;
				}
			}

			// Y軸目盛作成
			int ypixsize = dim.height - ZEROBASE - 10;
			int pixel = 0;
			int gridind = -1; // 1cmに2マス
			int labfact = 2; // 数値間引き比率 1,2,4,5

			// Picks the first table row whose step spans at least 10 px. With ypixsize 190 and
			// scaledrange 100, steps 1, 2 and 5 give 1, 3 and 9 px, and step 8 gives 15 px, so
			// that row is chosen. If a step exceeds the whole range, the scan stops and no
			// horizontal grid is drawn.
			int scaledrange = (int) (rangesize / maxtani.keisu);
			for (int k = 0; k < ylabel.length; k++) {
				int yind = scaledrange / ylabel[k][0];
				if (yind == 0) {
					break;
				}
				pixel = ypixsize / yind;
				if (gridind == -1) {
					if (pixel >= 10) {
						gridind = k;
						break;
					}
				}
			}

			// 格子を刻む
			if (gridind >= 0) {
				// 数字の飛ばし率
				for (int k = 0; k < 4; k++) {
					// Takes the first thinning factor whose label spacing exceeds 20 px; with 15
					// px per line, factor 1 gives 15 and factor 2 gives 30, so every second line
					// is labelled.
					if (pixel * ylabel[gridind][k + 1] > 20) {
						labfact = ylabel[gridind][k + 1];
						break;
					}
				}

				// 刻め!
				if (maxsize != 0L) {
					int labind = 1;
					// Grid lines run only from the first step above zero up to maxsize, so the
					// area below zero gets no horizontal grid or labels. Labels are in scaled
					// units followed by the unit letter, as in "16" or "4M".
					for (int k = ylabel[gridind][0]; k * maxtani.keisu <= maxsize; k += ylabel[gridind][0]) {
						long mvalue = k * maxtani.keisu;
						int y = (int) ((long) vlength * (mvalue - minsize) / rangesize);
						y = dim.height - ZEROBASE - y;
						if ((labind % labfact) == 0) {
							g.setColor(LINECOLOR);
							StringBuilder sbuff = new StringBuilder(5);
							sbuff.append(Integer.toString(k));
							if (maxtani.tani != 0) {
								sbuff.append(maxtani.tani);
							}
							String m = sbuff.toString();
							g.drawString(m, 10 + METERSIZE - 5 - getStringWidth(g, m), y + 5);
							g.setColor(LINEDARKCOLOR2);
						} else {
							g.setColor(LINEDARKCOLOR1);
						}
						g.drawLine(10 + METERSIZE + 1, y, dim.width - 5, y);

						labind++;
					}
				}
			}

			// 点と線を表示する
			ListIterator<GraphItem> lit = _itemlist.listIterator(_itemlist.size());
			// Items are drawn in reverse so the first-added series is painted last and ends up on
			// top.
			i = buff.length - 1;
			while (lit.hasPrevious()) {
				GraphItem item = lit.previous();
				g.setColor(item.getColor());
				long[] tbuff = buff[i];
				int j;
				for (j = 0; j < tbuff.length - 1; j++) {
					// 無効値判定
					if (tbuff[j] == RollingBuffer.UNDEFVALUE || tbuff[j + 1] == RollingBuffer.UNDEFVALUE) {
						continue;
					}

					int y1 = (int) ((long) vlength * (tbuff[j] - minsize) / rangesize);
					int y2 = (int) ((long) vlength * (tbuff[j + 1] - minsize) / rangesize);
					g.drawLine(j * POINTDIFF + METERSIZE + 10, dim.height - ZEROBASE - y1, (j + 1) * POINTDIFF
							+ METERSIZE + 10, dim.height - ZEROBASE - y2);
				}
				// After the loop, j indexes the newest sample. That point gets a marker and its
				// value, drawn to the left of it above a short leader line.
				if (tbuff[j] != RollingBuffer.UNDEFVALUE) {
					int x = j * POINTDIFF + METERSIZE + 10;
					int y = dim.height - ZEROBASE - (int) ((long) vlength * (tbuff[j] - minsize) / rangesize);
					drawTerminal(item, g, x, y);

					String s = null;
					// Without a unit the raw value is shown; otherwise it is divided by keisu and
					// given one decimal, so 2500000 with 'M' becomes "2.5M".
					if (maxtani.tani == 0) {
						s = Long.toString(tbuff[j]);
					} else {
						s = _labformat.format(((double) tbuff[j]) / maxtani.keisu) + maxtani.tani;
					}

					int w = getStringWidth(g, s);
					g.drawLine(x - w - 2, y, x, y);
					g.drawString(s, x - w - 2, y - 1);
				}

				i--;
			}
		}
	}

	private static void drawTerminal(GraphItem gitem, Graphics2D g, int x, int y) {
		drawTerminal(gitem, g, x, y, gitem.getTerminalSize());
	}

	private static void drawTerminal(GraphItem gitem, Graphics2D g, int x, int y, int tsize) {
		// Offsets of tsize / 2 centre each shape on (x, y). Other type values draw nothing.
		switch (gitem.getTerminalType()) {
		case TERMINAL_CIRCLE:
			g.fillArc(x - tsize / 2, y - tsize / 2, tsize, tsize, 0, 360); // 中心を合わせる
			break;
		case TERMINAL_SQUARE:
			g.fillRect(x - tsize / 2, y - tsize / 2, tsize, tsize);
			break;
		case TERMINAL_X:
			g.drawLine(x - tsize / 2, y - tsize / 2, x + tsize / 2, y + tsize / 2);
			g.drawLine(x + tsize / 2, y - tsize / 2, x - tsize / 2, y + tsize / 2);
			break;
		// Draws a full horizontal stroke and a half-length stroke going down from the centre,
		// since screen Y grows downward.
		case TERMINAL:
			// cross
			g.drawLine(x, y, x, y + tsize / 2); // Y軸下向きが正
			g.drawLine(x - tsize / 2, y, x + tsize / 2, y);
			break;
		default:
			break;
		}
	}

	private static int getStringWidth(Graphics g, String s) {
		// Returns the pixel width of the string in the current font, which is used to right-align
		// labels against the axis and the newest point.
		return (int) g.getFontMetrics().getStringBounds(s, g).getWidth();
	}

	/*
	 * COMPONENT LISTENER
	 */
	class ComponentListener extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent ev) {
			Dimension dim = JLineGraph.this.getSize();
			// One sample per POINTDIFF pixels right of the axis margin; for example, width 445
			// gives (445 - 45) / 4 = 100 samples. Items added after the last resize keep their own
			// size until the next one.
			int buffsize = (dim.width - METERSIZE - 10) / POINTDIFF;
			synchronized (_itemlist) {
				Iterator<GraphItem> it = _itemlist.iterator();
				while (it.hasNext()) {
					GraphItem item = it.next();
					item.getRollingBuffer().setMaxSize(buffsize);
				}
			}
		}
	}

	/*
	 * GRAPH ITEM
	 */
	class GraphItem {
		private String _id;
		private String _title;
		private RollingBuffer _rbuff;
		private Color _color;
		/**
		 * A nonzero bound is folded into the Y range even if no sample reaches it, and it disables
		 * automatic rounding.
		 */
		private int _max;
		private int _min;

		public static final int TERMINAL_CIRCLE = 0;
		public static final int TERMINAL_SQUARE = 1;
		public static final int TERMINAL_TRIANGLE = 2;
		public static final int TERMINAL_X = 3;
		public static final int TERMINAL_CROSS = 4;
		private int _terminaltype;
		private int _terminalsize;

		public GraphItem(String id, String title, RollingBuffer rbuff, Color color, int max, int min, int ttype, int tsize) {
			_id = id;
			_title = title;
			_rbuff = rbuff;
			_color = color;
			_max = max;
			_min = min;
			_terminaltype = ttype;
			_terminalsize = tsize;
		}

		public String getID() {
			return _id;
		}

		public String getTitle() {
			return _title;
		}

		public RollingBuffer getRollingBuffer() {
			return _rbuff;
		}

		public Color getColor() {
			return _color;
		}

		public int getMax() {
			return _max;
		}

		public int getMin() {
			return _min;
		}

		public void setMax(int max) {
			_max = max;
		}

		public void setMin(int min) {
			_min = min;
		}

		public int getTerminalType() {
			return _terminaltype;
		}

		public void setTerminalType(int terminaltype) {
			_terminaltype = terminaltype;
		}

		public int getTerminalSize() {
			return _terminalsize;
		}

		public void setTerminalSize(int terminalsize) {
			_terminalsize = terminalsize;
		}
	}

	// 数字と単位を混合したもの
	private static class Tani {
		/**
		 * '\0' means no unit letter, and paintComponent then prints raw values.
		 */
		public char tani;
		/**
		 * The divisor that turns raw values into the units the letter names, as in 1000000 for 'M'
		 * with base 1000.
		 */
		public long keisu;

		public Tani(char tani, long value, long keisu) {
			this.tani = tani;
			this.keisu = keisu;
		}
	}
}
