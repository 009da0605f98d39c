/*
 * Tracks the run state of one flow execution: which components were initialised and in what order
 * they ran, the loops currently open, the components waiting on parallel branches and the end
 * components reached. add only records components that init or isFirst has already given a status
 * entry. pushLoop and popLoop bracket a loop body, and components added in between are recorded so
 * that popLoop can clear their streams. pushParallel and pushWait queue components, and popNext
 * picks the one to run next, preferring those whose inputs are all set.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowengine2.parallel.LoopParallelComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.EndResponseComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.ExceptionFlowComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Internal Class
 */
@SuppressWarnings("unchecked")
class ExecuteList implements Cloneable {

  /**
   * Status per component: the init flag and the order number given by add.
   */
  private HashMap<Component, ExecuteStatus> _componentMap = null;
  /**
   * Open loop components, innermost last.
   */
  private ArrayList<Component> _loopStack = null;
  /**
   * Components added while a loop is open; popLoop unwinds this back to the loop component.
   */
  private ArrayList<Component> _execStack = null;
  /**
   * Components waiting to run. Each appears at most once, because every insertion removes it
   * first.
   */
  private LinkedList<Component> _waitStack = new LinkedList<Component>();
  /**
   * End components reached, without duplicates.
   */
  private ArrayList<Component> _endStack = new ArrayList<Component>();
  /**
   * Components in the order init and initExceptionFlowComponent saw them; init appends again on
   * repeat calls.
   */
  private ArrayList<Component> _initList = new ArrayList<Component>();
  /**
   * Order counter; the first add gives 1.
   */
  private int _index = 0;
  
  public ExecuteList(Flow flow) {
    _componentMap = new HashMap<Component, ExecuteStatus>(flow.getComponentCount() * 2);
    _loopStack = new ArrayList<Component>(flow.getComponentCount());
    _execStack = new ArrayList<Component>(flow.getComponentCount());
  }
  
  /**
   * Marks the component initialised, creating its status if needed, and appends it to _initList
   * even when it is already there.
   */
  public void init(Component c) {
    ExecuteStatus es = _componentMap.get(c);
    
    if (es == null) {
      _componentMap.put(c, new ExecuteStatus(true));
    } else {
      es.init();
    }
    
    _initList.add(c);
  }
  
  /**
   * Registers the component only the first time; a later call, or one after init, changes nothing.
   */
  public void initExceptionFlowComponent(ExceptionFlowComponent exc) {
    ExecuteStatus es = _componentMap.get(exc);
    
    if (es == null) {
      _componentMap.put(exc, new ExecuteStatus(true));
      _initList.add(exc);
    }
  }
  
  /**
   * Components without a status entry are skipped. Otherwise the next order number is stored, the
   * component is recorded for loop unwinding if a loop is open, and it leaves the wait queue.
   */
  public void add(Component c) {
    ExecuteStatus es = _componentMap.get(c);
    
    if (es == null) {
      return;
    }

    es.set(++_index);
    
    if (_loopStack.size() > 0) {
      _execStack.add(c);
    }
    
    _waitStack.remove(c);
  }

  /**
   * Creates a non-initialised status on first sight, so true means init was never called for this
   * component. That entry also lets add track the component later.
   */
  public boolean isFirst(Component c) {
    ExecuteStatus es = _componentMap.get(c);
    
    if (es == null) {
      es= new ExecuteStatus(false);
      _componentMap.put(c, es);
    }
    
    return !es.isInit();
  }
  
  /**
   * Opening a loop while components are waiting on parallel branches throws 3001, unless
   * ignoreException is set.
   */
  public void pushLoop(Component c, boolean ignoreException) throws ExecuteException {
    if (_waitStack.size() > 0 && !ignoreException) {
      throw new ExecuteException(3001, c.getName());
    }
    _loopStack.add(c);
  }
  
  public boolean inLoop() {
    return _loopStack.size() > 0;
  }

  /**
   * Must follow a matching pushLoop; with no open loop, remove(-1) throws. Pops _execStack down to
   * the loop component, clearing the stream of each component above it, and stops there so entries
   * from outer loops stay. Example: with stack A, L, B, C and L popped, it clears C, then B, and
   * leaves A.
   */
  public Component popLoop() {
    Component ret = _loopStack.remove(_loopStack.size() - 1);
    
    while (_execStack.size() > 0) { 
      Component c = _execStack.remove(_execStack.size() - 1);
      if (c == ret) {
        break;
      }
      c.clearStream();
    }

    ret.clearStream();
    return ret;
  }

  public boolean inParallel() {
    return _waitStack.size() > 0;
  }
  
  /**
   * Queues the owners of links from every sub connector, and from the default connector all links
   * except link 0; with three default links, only links 2 and 1 are queued. Remove-then-add moves
   * an already waiting component to the end.
   */
  public void pushParallel(ComponentExit exit) {
    for (Iterator<Connector> it = exit.subConnectors(false); it.hasNext(); ) {
      OutputConnector sub = (OutputConnector)it.next();
      for (int i = sub.getLinkCount() - 1; i >= 0; i--) {
        Component wait = sub.getLink(i).getExitConnector().getOwnerComponent();
        _waitStack.remove(wait);
        _waitStack.add(wait);
      }
    }

    OutputConnector def = exit.getDefaultConnector();
    for (int i = def.getLinkCount() - 1; i > 0; i--) {
      Component wait = def.getLink(i).getExitConnector().getOwnerComponent();
      _waitStack.remove(wait);
      _waitStack.add(wait);
    }
  }
  
  /**
   * Moves c to the end of the queue and then chooses; c itself may come straight back if its
   * inputs are all set.
   */
  public Component pushWait(Component c) throws ExecuteException {
    _waitStack.remove(c);
    _waitStack.add(c);
    
    return popNext();
  }
  
  /**
   * Scans from the end, so the most recently queued component with all input streams set wins. If
   * none is ready, components whose entrance is available are gathered newest first, and one
   * without pending predecessors is chosen; with none available it throws 3003.
   */
  public Component popNext() throws ExecuteException {
    // まずStreamDataが設定されているものがあるかを調べる
    for (int i = _waitStack.size() - 1; i >= 0; i--) {
      Component c = _waitStack.get(i);
      if (c.getComponentEntrance().isAllStreamSet()) {
        _waitStack.remove(i);
        return c;
      }
    }
    
    ArrayList<Component> list = new ArrayList<Component>(_waitStack.size());
    for (int i = _waitStack.size() - 1; i >= 0; i--) {
      Component c = _waitStack.get(i);
      if (c.getComponentEntrance().isAvailable()) {
        list.add(c);
      }
    }

    if (list.size() == 0) {
      throw new ExecuteException(3003);
    }
    
    Component ret = popNext(list);
    _waitStack.remove(ret);
    
    return ret;
  }
  
  /**
   * Returns the first candidate that has no predecessor, direct or indirect, among the candidates.
   * If every candidate has one, it throws IllegalStateException.
   */
  private Component popNext(List<Component> list) {
    if (list.size() == 1) {
      return list.get(0);
    }
    
    for (int i = 0; i < list.size(); i++) {
      Component c = list.get(i);

      if (searchPrevious(c, list) == false) {
        return c;
      }
    }
    
    throw new IllegalStateException();
  }
  
  /**
   * True when any component upstream of c, found by following input links backward, is in the
   * list. A component with no inputs ends that branch of the search with false.
   */
  private boolean searchPrevious(Component c, List<Component> list) {
    List<Component> previous = previousComponents(c);
    if (previous.size() == 0) {
      return false;
    }
    
    for (int i = 0; i < previous.size(); i++) {
      if (list.contains(previous.get(i))) {
        return true;
      }
    }
    
    for (int i = 0; i < previous.size(); i++) {
      if (searchPrevious(previous.get(i), list)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Collects the owners at the far end of every input link, default connector first; a component
   * linked twice appears twice.
   */
  private List<Component> previousComponents(Component c) {
    ArrayList<Component> ret = new ArrayList<Component>();
    ComponentEntrance entrance = c.getComponentEntrance();
    
    InputConnector con = entrance.getDefaultConnector();

    for (int i = 0; i < con.getLinkCount(); i++) {
      ret.add(con.getLink(i).getEntryConnector().getOwnerComponent());
    }

    for (Iterator<Connector> it = entrance.subConnectors(); it.hasNext(); ) {
      con = (InputConnector)it.next();
      for (int i = 0; i < con.getLinkCount(); i++) {
        ret.add(con.getLink(i).getEntryConnector().getOwnerComponent());
      }
    }
    
    return ret;
  }
  
  public boolean inWait() {
    return _waitStack.size() > 0;
  }
  
  /**
   * Duplicates are ignored, and a second distinct EndResponseComponent throws 3002.
   */
  public void pushEnd(Component c) throws ExecuteException {
    if (_endStack.contains(c)) {
      return;
    }
    
    if (c instanceof EndResponseComponent) {
      for (int i = 0; i < _endStack.size(); i++) {
        if (_endStack.get(i) instanceof EndResponseComponent) {
          throw new ExecuteException(3002);
        }
      }
    }

    _endStack.add(c);
  }
  
  /**
   * Prefers a LoopParallelComponent if it was pushed last, then the first EndResponseComponent,
   * then the first end pushed. With nothing pushed, get(0) throws.
   */
  public Component getEndComponent() throws ExecuteException {
    // 最後に積まれたものがLoopParallelComponentであれば、それを返す
    if (_endStack.size() > 0) {
      Component lastComponent = _endStack.get(_endStack.size() - 1);
      if (lastComponent instanceof LoopParallelComponent) {
        return lastComponent;
      }
    }
    
    // END-RESPONSEが存在すればそれを優先させる
    for (int i = 0; i < _endStack.size(); i++) {
      if (_endStack.get(i) instanceof EndResponseComponent) {
        return _endStack.get(i);
      }
    }
    
    return _endStack.get(0);
  }
    
  /**
   * With no ends pushed, c is kept. Otherwise a pushed EndResponseComponent other than c replaces
   * it, except that this throws 3002 when c is itself an EndResponseComponent.
   */
  public EndComponent getEndComponent(EndComponent c) throws ExecuteException {
    if (_endStack.size() == 0) {
      return c;
    }
    
    EndComponent ret = null;

    for (int i = 0; i < _endStack.size(); i++) {
      if (_endStack.get(i) instanceof EndResponseComponent) {
        ret = (EndComponent)_endStack.get(i);
        break;
      }
    }
    
    if (ret != null && ret != c) {
      if (c instanceof EndResponseComponent) {
        throw new ExecuteException(3002);
      }
      return ret;
    }
    
    return c;
  }
  
  /**
   * Returns the internal list itself, so changes made by the caller affect this object.
   */
  public List<Component> executeComponents() {
    return _initList;
  }
  
  /**
   * The stacks are copied, but the component map, its statuses and _initList stay shared with the
   * clone. So init, add and isFirst on either copy are seen by both, while each copy keeps its own
   * order counter.
   */
  public ExecuteList cloneEx() {
    try {
      ExecuteList ret = (ExecuteList) super.clone();
      ret._loopStack = (ArrayList<Component>)_loopStack.clone();
      ret._execStack = (ArrayList<Component>)_execStack.clone();
      ret._waitStack = (LinkedList<Component>)_waitStack.clone();
      ret._endStack = (ArrayList<Component>)_endStack.clone();
      return ret;
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    
    return null;
  }

  /*
=======================================================================
   Inner Class
-----------------------------------------------------------------------
   */

  private static class ExecuteStatus implements Comparable<ExecuteStatus>, Cloneable {

    /**
     * _init is true once init has run; _index is the order number from add, 0 until then.
     */
    private boolean _init = false;
    private long _index = 0L;
    
    public boolean isInit() {
      return _init;
    }
    
    public void init() {
      _init = true;
    }
    
    public ExecuteStatus(boolean init) {
      _init = init;
    }
    
    public void set(long value) {
      _index = value;
    }

    /**
     * Initialised entries sort before the rest, then by ascending order number.
     */
    public int compareTo(ExecuteStatus es) {
      if (_init != es._init) {
        return _init ? -1 : 1;
      }
      return _index < es._index ? -1 : _index == es._index ? 0 : 1;
    }
    
    public boolean equals(Object o) {
      ExecuteStatus es = (ExecuteStatus)o;
      return _init == es._init && _index == es._index;
    }
    
    public int hashCode() {
      return (int)_index;
    }
    
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }
}
