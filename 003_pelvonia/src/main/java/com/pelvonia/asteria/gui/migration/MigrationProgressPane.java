package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.foundation.Location;
import com.pelvonia.asteria.gui.foundation.LocationEntry;
import com.pelvonia.asteria.gui.resource.Resource;
import com.pelvonia.asteria.gui.util.SoftwareInfo;
import com.pelvonia.asteria.version.ProductInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Panel of the migration progress.
 */
public class MigrationProgressPane extends JComponent implements ActionListener, PropertyChangeListener, WindowListener, MigrationDialog.MigrationStateProvider {
	protected MigrationTool _tool;
	/**
	 * Outcome read through getMigrationState: 0 until a run completes, then -1 when the final
	 * event has state -1, otherwise 2.
	 */
	protected int _migrationState = 0;

	protected InformationLabel _information;
	protected JProgressBar _bar ;
	/**
	 * Set by runWorker and cleared by onComplete; its being non-null is what lets onComplete act
	 * only once per run.
	 */
	protected MigrationWorker _worker = null;

	public MigrationProgressPane(MigrationTool tool){
		_tool = tool;

		// Falls back to a 12-point dialog font when none is inherited, because every label font
		// below is derived from this one's family.
		Font font = this.getFont();
		if (font == null) {
			font = MigrationDialog.getFont(12);
		}

		this.setFont(font);
		this.setBorder(BorderFactory.createEtchedBorder());

		int margin = 12;
		SpringLayout layout = new SpringLayout();
		this.setLayout(layout);

		// Header pane
		BackgroundPane header = new BackgroundPane(Color.WHITE);
		header.setBorder(BorderFactory.createMatteBorder(0,0,1,0,Color.GRAY));

		JLabel applbl = new JLabel(SoftwareInfo.getDisplayName(tool.getSoftwareKey())
				+ " - " + getTitleString(),
				SoftwareInfo.getIcon(tool.getSoftwareKey()),SwingConstants.LEFT);
		applbl.setFont(new Font(font.getFamily(),Font.BOLD,16));
		applbl.setIconTextGap(margin);

		JLabel lbl = new JLabel(toHtml(getInformationString()));
		lbl.setFont(font);
		lbl.setIconTextGap(margin);

		JButton ok = new JButton("O  K");
		ok.setFont(new Font(font.getFamily(),Font.PLAIN,14));
		ok.addActionListener(this);

		// SpringLayout sizes the button from its preferred size, so setting only the size would
		// not hold.
		Dimension size = new Dimension(90,32);
		ok.setSize(size);
		ok.setPreferredSize(size);

		header.add(applbl);
		header.add(lbl);
		header.add(ok);

		header.putComponent(SpringLayout.WEST, applbl, margin, SpringLayout.WEST,header);

		header.putComponent(SpringLayout.WEST, lbl, margin, SpringLayout.WEST,header);
		header.putComponent(SpringLayout.EAST, ok,-margin, SpringLayout.EAST,header);

		header.putComponent(SpringLayout.NORTH, applbl, margin, SpringLayout.NORTH, header);
		header.putComponent(SpringLayout.NORTH, lbl, margin, SpringLayout.SOUTH, applbl);
		// Ties the button's bottom edge to the instruction label's bottom, so both end at the same
		// height on opposite sides.
		header.putComponent(SpringLayout.SOUTH, ok, 0, SpringLayout.SOUTH, lbl);

		// Header height is fixed here rather than left to the layout: three margins plus the title
		// row plus the taller of label and button. For example, a 22 px title, 16 px label and 32
		// px button give 36 + 22 + 32 = 90 px.
		int headerHeight = 3 * margin
		+ applbl.getPreferredSize().height
		+ Math.max(lbl.getPreferredSize().height,ok.getPreferredSize().height);

		StringBuilder softinfo = new StringBuilder();

		// Lines are joined with \r\n; InformationLabel breaks a line at the \n character.
		softinfo.append("Version: ").append(ProductInfo.getVersion()).append("\r\n");
		softinfo.append(ProductInfo.getCopyright());

		InformationLabel inf = new InformationLabel(softinfo.toString());
		inf.setFont(new Font(font.getFamily(),Font.PLAIN,12));
		_information = inf;

		JProgressBar prg = new JProgressBar();
		prg.setVisible(false);
		_bar = prg;

		prg.setFont(font);

		// Add order matters, because actionPerformed reaches the header as child 0.
		this.add(header);
		this.add(prg);
		this.add(inf);

		layout.putConstraint(SpringLayout.WEST, header, 0, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, header, 0, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.NORTH, header, 0, SpringLayout.NORTH, this);
		// The header's bottom is pinned headerHeight below the top, and the information label then
		// fills everything between the bar and the bottom margin.
		layout.putConstraint(SpringLayout.SOUTH, header, headerHeight, SpringLayout.NORTH, this);

		layout.putConstraint(SpringLayout.WEST, prg, margin, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, prg, -margin, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.NORTH, prg, margin, SpringLayout.SOUTH, header);

		layout.putConstraint(SpringLayout.WEST, inf, margin, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, inf, -margin, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.NORTH, inf, margin, SpringLayout.SOUTH, prg);
		layout.putConstraint(SpringLayout.SOUTH, inf, -margin, SpringLayout.SOUTH, this);
	}

	/**
	 * Wraps the text in html and p tags and turns each \r\n into <br/>, which is how the JLabel
	 * shows several lines; a bare \n is left as it is.
	 */
	private  String toHtml(String str){
		StringBuilder html = new StringBuilder("<html>");
		html.append("<p>").append(str.replaceAll("\r\n", "<br/>")).append("</p>");
		html.append("</html>");

		return html.toString();
	}
	public int getMigrationState(){
		return _migrationState;
	}

	/**
	 * Selects server connection, layout, work directory and backup directory migration and keeps
	 * the source directory. It then resets the list of old directories and adds only the latest
	 * migration target entry, if the tool finds one.
	 */
	public void startMigration(){
		_tool.setServerConnectionMigrate(true);
		_tool.setLayoutMigrate(true);
		_tool.setWorkDirMigrate(true);
		_tool.setBackupDirMigrate(true);
		_tool.setClearSourceDir(false);
		_tool.clearOldDirs();

		Map.Entry<String, File> ent = _tool.getLatestMigrationTargetEntry();
		if (ent != null){
			_tool.addOldDir(ent);
		}
	}

	public void propertyChange(PropertyChangeEvent event){
		if ("migrationProperty".equals(event.getPropertyName())){
			// Any other new value under this property name fails the cast with a
			// ClassCastException.
			MigrationEvent me = (MigrationEvent)event.getNewValue();

			// State 3 events carry text only: each whitespace character becomes a newline, so the
			// label shows one word per line ("Copy failed" becomes two lines), and the bar is not
			// touched.
			if (me.getState() == 3){
				_information.setText(me.getMessage().replaceAll("\\s", "\n"));
			}else{
				_bar.setValue(me.getPercent());

				// Only a 100 percent event ends the run; the complete text replaces any earlier
				// message before onComplete decides the state.
				if (me.getPercent() == 100){
					_information.setText(getCompleteString());
					this.onComplete(me);
				}
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent event){

		// The resize timer starts the worker itself once the dialog reaches 480 by 300, so the
		// migration never begins before the growth finishes.
		Timer timer = new Timer(30,new ResizeAndStartMigration(this,this.getParentDialog(),new Dimension(480,300)));
		timer.start();

		// Children are found by index, relying on the add order in the constructor: header at 0,
		// with its label at 1 and its button at 2. Hiding the button below keeps it from being
		// pressed a second time.
		BackgroundPane bg = (BackgroundPane)this.getComponent(0);

		// information label
		JLabel info = (JLabel) bg.getComponent(1);
		info.setText(toHtml(getProcessString()));
		// confirm button
		bg.getComponent(2).setVisible(false);

		_bar.setVisible(true);
		_information.setText("");
	}

	protected void runWorker(){
		_worker = new MigrationWorker(_tool);
		// The pane registers as listener before execute, so no progress event is missed.
		_worker.addPropertyChangeListener(this);
		_worker.execute();
	}
	protected String getTitleString(){
		return Resource.getString("Migration.TITLE");
	}

	protected String getInformationString(){
		return Resource.getString("Migration.STARTSETUP");
	}

	protected String getProcessString(){
		return Resource.getString("Migration.PROCESS");
	}

	protected String getCompleteString(){
		return Resource.getString("Migration.COMPLETE");
	}

	/**
	 * Resolves the location entry for the JVM default locale on each call.
	 */
	public LocationEntry getLocationEntry() {
		return Location.getLocation().getResolvedEntry(Locale.getDefault());
	}


	protected void onComplete(MigrationEvent event){
		// Acts only while a worker is registered, so a repeated 100 percent event after completion
		// is ignored; detaching the listener also stops further events from this worker.
		if (_worker != null){
			_worker.removePropertyChangeListener(this);
			_worker = null;

			if (event.getState() == -1){
				_migrationState = -1;
			}else{
				_migrationState = 2;
			}

			// Ticks every 500 ms; MessageNotifier hides the dialog on the first tick after more
			// than 2000 ms have passed since it was created.
			Timer timer = new Timer(500, new MessageNotifier());
			timer.start();
		}
	}

	protected JDialog getParentDialog(){
		// Returns null while the pane is not inside a window; a window ancestor that is not a
		// JDialog fails the cast.
		return (JDialog)SwingUtilities.getWindowAncestor(this);
	}

	protected void doClose(){
		// The dialog is only hidden, not disposed; the parent has to be a MigrationDialog or the
		// cast throws.
		MigrationDialog dlg = ( MigrationDialog)this.getParentDialog();
		dlg.setVisible(false);

	}
	/**
	 * Label that paints its text as a hand-laid glyph vector, so plain text wraps at the label
	 * width and breaks on \n, which JLabel does not do without HTML.
	 */
	class InformationLabel extends JLabel {
		/**
		 * Marks the cached layout stale; it is set on resize and in setText, and cleared once the
		 * next paint rebuilds the layout.
		 */
		protected boolean _newGlyphVector = true;
		private GlyphVector _glyphvector = null;

		public InformationLabel(String text){
			super(text);

			this.addComponentListener(new ComponentAdapter(){
				@Override
				public void componentResized(ComponentEvent event){
					_newGlyphVector = true;
					repaint();
				}
			});
		}

		/**
		 * Lays glyphs out left to right, starting a new line when a glyph would cross the wrap
		 * width or when its character is \n; each line sits one logical height of the whole vector
		 * lower. With width 100, a glyph at x 95 with advance 8 spans the edge, so it moves to x 0
		 * on the next line. The \n glyph itself starts the new line, and its advance is still
		 * added.
		 */
		private GlyphVector getGlyphVector(String text, float wrapping,Font font,FontRenderContext fontcontext){
			Point2D gmPos = new Point2D.Double(0,0);
			GlyphVector gv = font.createGlyphVector(fontcontext,text);

			float lineheight = (float)gv.getLogicalBounds().getHeight();
			float xpos = 0;
			float advance = 0;
			int lineCount = 0;
			boolean newLine = false;
			int len = gv.getNumGlyphs();

			for (int i = 0; i < len; i++) {
				GlyphMetrics gm = gv.getGlyphMetrics(i);
				advance = gm.getAdvance();

				newLine = false;

				// Only the glyph that spans the edge breaks; with a width of 0 or less the test
				// never holds, so nothing wraps.
				if (xpos < wrapping && wrapping <= xpos + advance) {//放在这一行是否超出边界
					newLine = true;
				}

				// 是否强制换行
				if (!newLine && '\n' == text.charAt(gv.getGlyphCharIndex(i))){
					newLine = true;
				}

				if (newLine) {
					lineCount++;
					xpos = 0;
				}
				// Positions are relative to the draw origin, so the first line sits at y 0, on the
				// baseline passed in paintComponent.
				gmPos.setLocation(xpos, lineheight * lineCount);
				gv.setGlyphPosition(i, gmPos);

				xpos += advance;
			}

			return gv;
		}
		@Override
		protected void paintComponent(Graphics g){
			Graphics2D g2 = (Graphics2D)g;

			// Metrics are measured with text antialiasing switched on, and the original hint is
			// put back before drawing.
			if (_newGlyphVector){
				// The wrap width is the inner width: label width less the left and right insets.
				int width = this.getWidth() - this.getInsets().left -this.getInsets().right;
				Object value = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				FontRenderContext fctx = g2.getFontRenderContext();

				_glyphvector = this.getGlyphVector(this.getText(),width,this.getFont(),fctx);

				_newGlyphVector = false;

				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, value);
			}

			if (_glyphvector == null){
				super.paintComponent(g);
			}else{

				// The first line's baseline is placed one font size below the top inset.
				g2.drawGlyphVector(_glyphvector,this.getInsets().left,this.getFont().getSize() + this.getInsets().top);
			}
		}

		public void setText(String text){
			// Flags the layout before the text changes, so the next paint wraps the new text.
			_newGlyphVector = true;
			super.setText(text);
		}

	}

	/**
	 * Panel that fills itself with its background colour, or with the Paint given to setPaint when
	 * one is set, under children placed by its own SpringLayout.
	 */
	class BackgroundPane extends JComponent{
		private Paint _paint = null;

		BackgroundPane(Color bgcolor){
			this.setBackground(bgcolor);
			this.setLayout(new SpringLayout());
		}

		public void setPaint(Paint p){
			_paint = p;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Color org = g.getColor();
			g.setColor(this.getBackground());
			Graphics2D g2 = (Graphics2D) g;

			Paint paint = g2.getPaint();
			if (_paint != null){
				g2.setPaint(_paint);
			}
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			// Both Paint and Color are restored after the fill, so it does not leak into the rest
			// of the painting.
			g2.setPaint(paint);
			g.setColor(org);

			super.paintComponent(g);
		}

		/**
		 * Shortcut for putConstraint on this pane's own SpringLayout; if the layout is replaced
		 * with another type, the cast fails.
		 */
		public void putComponent(String e1,Component c1,int pad,
				String e2,Component c2) {
			SpringLayout layout = (SpringLayout) this.getLayout();
			layout.putConstraint(e1,c1,pad,e2,c2);
		}
	}

	/**
	 * Hides the pane's dialog after a delay, checking elapsed wall time on each timer tick instead
	 * of counting ticks.
	 */
	class MessageNotifier implements ActionListener{
		private long _interval;
		private long _startTime;

		public MessageNotifier(){
			this(2000);

			// The two-second interval is counted from this construction.
			_startTime = System.currentTimeMillis();
		}

		public MessageNotifier(long interval){
			_interval = interval;
		}

		public void actionPerformed(ActionEvent event){
			Object source = event.getSource();
			Timer timer = null;

			// Ticks that do not come from a Timer are ignored, since the timer is needed to stop
			// it.
			if (source instanceof Timer){
				timer = (Timer)source;
			}

			if (timer == null){
				return;
			}

			if (System.currentTimeMillis() - _startTime > _interval){
				timer.stop();

				MigrationProgressPane.this.doClose();
			}

		}
	}

	/**
	 * Grows a dialog toward a target size by at most 20 px per dimension per tick, then starts the
	 * worker.
	 */
	class ResizeAndStartMigration implements ActionListener{
		private Dimension _toSize;
		private JDialog _dialog;
		private int _incrementSize = 20;
		private JComponent _component;

		public ResizeAndStartMigration(JComponent cmp, JDialog dlg, Dimension toSize){
			_component = cmp;
			_toSize = toSize;
			_dialog = dlg;
		}
		public void actionPerformed(ActionEvent event){

			Object source = event.getSource();
			Timer timer = null;

			if (source instanceof Timer){
				timer = (Timer)source;
			}

			if (timer == null){
				return;
			}

			// getSize returns a new Dimension, so changing d has no effect until setSize.
			Dimension d = _dialog.getSize();

			// For example, from 400 by 200 toward 480 by 300 the ticks give 420x220, 440x240,
			// 460x260, 480x280, then 480x300.
			if (d.width < _toSize.width){
				d.width = Math.min(d.width + _incrementSize,_toSize.width);
			}

			if (d.height < _toSize.height){
				d.height = Math.min(d.height + _incrementSize,_toSize.height);
			}

			_dialog.setSize(d);

			// The worker starts only when the size equals the target exactly; the timer is stopped
			// on that same tick.
			if (d.equals(_toSize)){
				MigrationProgressPane.this.runWorker();
				timer.stop();
			}
		}
	}
	/**
	 * Window events are accepted and ignored.
	 */
	@Override
	public void windowClosing(WindowEvent e) {}
	@Override
	public void windowActivated(WindowEvent e) {}
	@Override
	public void windowClosed(WindowEvent e) {}
	@Override
	public void windowDeactivated(WindowEvent e) {}
	@Override
	public void windowIconified(WindowEvent e) {}
	@Override
	public void windowDeiconified(WindowEvent e) {}
	@Override
	public void windowOpened(WindowEvent e) {}
}
