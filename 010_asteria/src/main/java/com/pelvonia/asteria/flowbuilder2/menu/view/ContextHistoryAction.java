/*
 * Keeps a bounded back/forward history of contexts that have frame content and exposes previous
 * and next actions whose enabled state follows the history. Context switches reported as
 * application events are recorded. The navigation actions switch the application back to a
 * recorded context. Binder events prune entries whose context was released, belonged to a closed
 * binder or was removed as a child, and pruning drops the history's cursor.
 */
package com.pelvonia.asteria.flowbuilder2.menu.view;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.BinderChildEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderListener;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener;
import com.pelvonia.asteria.flowbuilder2.execute.StartPanel;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ContextHistoryAction implements ApplicationListener, BinderManagerListener, BinderListener {

  /**
   * Created with ignore-ends on, so the newest entry, the context already shown, is skipped when
   * stepping back.
   */
  private History _history;
  private Action _nextAction;
  private Action _previousAction;
  /**
   * True while a navigation action sets the current context; switchContext ignores events in that
   * window, so the target is not recorded again, which would also cut off the forward entries.
   */
  private boolean _bProcess = false;

  public ContextHistoryAction(int size) {
    _history = new History(size, true);
    _nextAction = new NextAction();
    _previousAction = new PreviousAction();

  }

  public Action getNextAction() {
    return _nextAction;
  }

  public Action getPreviousAction() {
    return _previousAction;
  }

  private abstract class HistoryAction extends AbstractAction {

    public void actionPerformed(ActionEvent e) {

      Context c = getContext();
      if (c != null) {
        _bProcess = true;
        Application app = Application.getInstance();
        app.setCurrentContext(c);
        _bProcess = false;
      }

      // Recomputed here because switchContext returns early during navigation and would not update
      // the buttons.
      calcEnabled();
    }

    protected abstract Context getContext();
  }

  private class NextAction extends HistoryAction {

    public NextAction() {
      putValue(Action.SMALL_ICON, IconConstants.getImageIcon("nav_right.png"));
      setEnabled(false);
    }

    public Context getContext() {
      // Returns null instead of throwing when nothing lies ahead, so the action then only
      // refreshes the enabled state.
      return (_history.hasNext()) ? (Context) _history.next() : null;
    }
  }

  private class PreviousAction extends HistoryAction {

    public PreviousAction() {
      putValue(Action.SMALL_ICON, IconConstants.getImageIcon("nav_left.png"));
      setEnabled(false);
    }

    public Context getContext() {
      return (_history.hasPrevious()) ? (Context) _history.previous() : null;
    }

  }


  /*
   * @see com.pelvonia.asteria.flowbuilder2.event.ApplicationListener#stateChanged(com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent)
   */
  public void stateChanged(ApplicationEvent e) {
  }

  /*
   * @see com.pelvonia.asteria.flowbuilder2.event.ApplicationListener#switchContext(com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent)
   */
  public void switchContext(ApplicationEvent e) {
    if (_bProcess) {
      return;
    }

    Context context = (Context) e.getNewValue();
    // Only contexts with frame content enter the history; childRemoved relies on this to skip the
    // rest.
    if ((context != null) && context.hasFrameContent()) {
      _history.add(context);
    }

    calcEnabled();
  }

  private void calcEnabled() {
    _nextAction.setEnabled(_history.hasNext());
    _previousAction.setEnabled(_history.hasPrevious());
  }

  public void binderOpened(BinderManagerEvent e) {
    Binder binder = e.getBinder();
    binder.addBinderListener(this);
  }

  public void binderClosed(BinderManagerEvent e) {
    Binder binder = e.getBinder();
    binder.removeBinderListener(this);

    for (Iterator it = _history.iterator(); it.hasNext(); ) {
      Context c = (Context) it.next();

      // Released contexts are dropped without looking up their binder.
      if (c.isReleased()) {
        it.remove();
      } else {
        BinderContext bc = ContextUtil.getBinderContext(c);
        if ((bc != null) && (bc.getBinder() == e.getBinder())) {
          it.remove();
        }
      }
    }
    // The cursor was built over the list before these removals, so it is discarded; the next step
    // back starts again from the newest entry.
    _history.reset();

    // Closing a project binder also tells the start panel to close that project.
    if (binder instanceof Project) {
      StartPanel.closeProject((Project) binder);
    }

  }

  public void childAdded(BinderChildEvent e) {
  }

  public void childSwaped(BinderEvent e) {
  }

  public void childRemoved(BinderChildEvent e) {
    Context c = e.getChild().getContext();

    // Such a context was never added by switchContext, so there is nothing to remove.
    if (!c.hasFrameContent()) {
      return;
    }

    for (Iterator it = _history.iterator(); it.hasNext(); ) {
      Context c2 = (Context) it.next();
      // Compared by identity, so every occurrence of that same context object is removed.
      if (c == c2) {
        it.remove();
      }
    }
    _history.reset();
  }


}
