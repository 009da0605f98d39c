package com.pelvonia.asteria.usutils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

/**
 * Подсказка.
 * Отображается после некоторой задержки. Отображение может сопровождаться блокировкой
 * родительского диалога.
 */

public class UserNotice extends JWindow
{
  private JDialog         owner;
  private boolean         disableOwner;
  private Cursor          oldCursor;
  private Timer           timer;
  private JProgressBar    progressBar;

  /**
   * Конструктор.
   * @param owner Родитель. Позиционирование и возможная блокировка по нему.
   * @param notice Текст подсказки
   * @param icon Иконка
   * @param disableOwner Блокировать родителя?
   * @param delay Задержка в милисекундах
   * @param showProgressBar Отображать Progress Bar?
   */
  public UserNotice(JDialog owner, String notice, Icon icon, boolean disableOwner,
                    int delay, boolean showProgressBar)
  {
    super(owner);

    this.owner = owner;
    this.disableOwner = disableOwner;

    layoutComponents(notice, icon, showProgressBar);

    timer = new Timer(delay,new ActionListener() {
              public void actionPerformed(ActionEvent e)
              { showMe(); }
            });
  }

  /**
   * Сокращённый конструктор. ProgressBar не отображается.
   */
  public UserNotice(JDialog owner, String notice, Icon icon, boolean disableOwner, int delay)
  { this(owner,notice,icon,disableOwner,delay,false); }

  /**
   * Компоновка компонентов. ProgressBar можно получить методом getProgressBar.
   * @param notice Текст
   * @param icon Иконка
   * @param showProgressBar Показывать JPB?
   */
  private void layoutComponents(String notice, Icon icon, boolean showProgressBar)
  {
    Container cp = getContentPane();

    JPanel outerPanel = new JPanel();
    outerPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

    JPanel innerPanel = new JPanel();
    innerPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    innerPanel.setLayout(new BoxLayout(innerPanel,BoxLayout.Y_AXIS));

    JLabel label = new JLabel(notice,icon,JLabel.LEFT);
    label.setAlignmentX(0);
    innerPanel.add(label);
    if (showProgressBar)
    {
      // Range 0..0 with value 0. The caller sets the real range through getProgressBar, which
      // returns null when no bar was requested.
      progressBar = new JProgressBar(0,0,0);
      progressBar.setAlignmentX(0);
      innerPanel.add(progressBar);
    }

    outerPanel.add(innerPanel);
    cp.add(outerPanel);

    // Sizes the window to its content here, because centerInOwner reads getSize before the window
    // is shown.
    pack();
  }

  /**
   * ProgressBar
   * @return Progress bar
   */
  public JProgressBar getProgressBar()
  { return progressBar; }

  /**
   * Заменить курсор на ждущий,
   * заблокировать стеклянную GlassPane
   * @param root Root Pane
   * @return the old cursor
   */
  private Cursor setWaitCursor(JRootPane root)
  {
    Component glassPane = null;
    if (root != null)
    { glassPane = root.getGlassPane(); }

    if (glassPane != null)
    {
      // The empty listeners make the visible glass pane take mouse events, so they do not reach
      // the owner's components beneath it.
      glassPane.addMouseListener(new MouseAdapter() {});
      glassPane.addKeyListener(new KeyAdapter() {});
      // Returned so restoreCursor can put it back. It is null when there is no root pane or glass
      // pane, and restoreCursor then sets a null cursor.
      Cursor ret = glassPane.getCursor();
      glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      glassPane.setVisible(true);
      return ret;
    }
    return null;
  }

  /**
   * Вернуть правильно курсор,
   * вернуть возможность пользователю хвататься за мышку
   * @param root Root Pane
   * @param cur Старый курсор
   */
  private void restoreCursor(JRootPane root, Cursor cur)
  {
    Component glassPane = null;
    if (root != null)
    { glassPane = root.getGlassPane(); }

    if (glassPane != null)
    {
      glassPane.setCursor(cur);
      glassPane.setVisible(false);
    }
  }

  /**
   * Показать окно по срабатыванию таймера.
   */
  private void showMe()
  {
    // Stop at once: a Swing Timer repeats by default, so without this the window would be shown
    // again after every further delay.
    timer.stop();
    centerInOwner();
    setWaitCursor(getRootPane());
    super.show();
  }
/**
   * @see java.awt.Window#show
   */
  public void show()
  {
    // When disableOwner is set, owner must not be null. The owner is blocked at once, before the
    // delay, not when the notice appears.
    if (disableOwner)
    { oldCursor = setWaitCursor(owner.getRootPane()); }
    // The window is not shown here. It appears only when the timer fires after delay milliseconds,
    // so a dispose within that time means it never appears.
    timer.start();
  }

  /**
   * @see java.awt.Window#dispose
   */
  public void dispose()
  {
    // Stopped first so a pending timer cannot show the window after it has been disposed.
    timer.stop();
    if (disableOwner)
    { restoreCursor(owner.getRootPane(), oldCursor); }
    super.dispose();
  }

  /**
   * Отцентрировать окно относительно Owner-а,
   * если он отображается, иначе по центру
   * экрана.
   */
  private void centerInOwner()
  {
    // With a null owner the location is left unchanged.
    if (owner != null)
    {
      Dimension ownerSize;
      Point loc;

      if (owner.isShowing())
      {
        ownerSize = owner.getSize();
        loc = owner.getLocationOnScreen();
      }
      else
      {
        // An owner that is not on screen cannot give a location, so the screen size and origin 0,0
        // are used instead.
        ownerSize = Toolkit.getDefaultToolkit().getScreenSize();
        loc = new Point();
      }
      Dimension mySize = getSize();

      // Half the spare space, by a right shift. For example, an owner 400 wide and a window 100
      // wide give an offset of 150. The offset is negative when the window is larger.
      int x = (ownerSize.width-mySize.width)>>1;
      int y = (ownerSize.height-mySize.height)>>1;

      loc.translate(x,y);
      setLocation(loc);
    }
  }

  public static void main(String[] args)
  {
    try
    {
      JOptionPane pane = new JOptionPane("Hello there");
      JDialog dlg = pane.createDialog(null,"Big Dialog");
      dlg.setModal(false);
      dlg.show();

      UserNotice notice = new UserNotice(dlg,"Hi there", null,true,1000,true);
      notice.show();

      // The notice appears after 1 s and is disposed after 10 s. The dialog stays blocked for that
      // whole time.
      Thread.sleep(10000);
      notice.dispose();

      Thread.sleep(10000);
      System.exit(0);
    }
    catch(InterruptedException e)
    {
      e.printStackTrace();
    }
  }
}
