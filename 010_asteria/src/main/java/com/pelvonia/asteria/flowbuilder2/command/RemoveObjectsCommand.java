/*
 * Records the objects, links and descriptions taken out of a BaseHolder, each with the indices it
 * held, so that the removal can be undone and redone as one edit. Callers fill the three lists
 * through the add methods. Undo puts objects back first, then links, then descriptions, and walks
 * each list backwards. Redo removes descriptions, then links, then objects, and walks each list
 * forwards. A list stays null until its first entry, and a null list is skipped.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.gui.description.Description;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class RemoveObjectsCommand extends AbstractUndoableEdit {

  private BaseHolder	_holder = null;

  /**
   * Entries keep the order in which the add methods were called, and both undo and redo depend on
   * that order.
   */
  private List		_objectList = null;
  private List		_linkList   = null;
  private List		_descList   = null;

  public RemoveObjectsCommand(BaseHolder holder) {
    _holder = holder;
  }

  public void addObject(BaseObject obj, int idx) {
    if (_objectList == null) _objectList = new ArrayList();
    _objectList.add(new ObjectInfo(obj, idx));
  }

  public void addLink(Link link, int idx, int scIdx, int ecIdx, int helperIdx) {
    if (_linkList == null) _linkList = new ArrayList();
    _linkList.add(new LinkInfo(link, idx, scIdx, ecIdx, helperIdx));
  }

  public void addDescription(Description desc, int idx) {
    if (_descList == null) _descList = new ArrayList();
    _descList.add(new DescInfo(desc, idx));
  }

  /**
   * Walking backwards restores positions when each index was taken at the moment of its removal.
   * From [A,B,C], removing B at 1 gives [A,C], and then removing C at 1 gives [A]. Reinserting C
   * at 1 and then B at 1 rebuilds [A,B,C]. super.undo() throws if the edit cannot be undone at
   * this point.
   */
  public void undo() throws CannotUndoException {
    super.undo();

    if (_objectList != null) {
      ObjectInfo info;
      for (int i = _objectList.size() - 1; i >= 0; i--) {
        info = (ObjectInfo)_objectList.get(i);
        _holder.insertObject(info.obj, info.idx);
      }
    }

    if (_linkList != null) {
      LinkInfo info;
      for (int i = _linkList.size() - 1; i >= 0; i--) {
        info = (LinkInfo)_linkList.get(i);
        // Each link is validated before it goes back into the holder, and links go back only after
        // every recorded object has been reinserted.
        info.link.validate();
        _holder.insertLink(info.link, info.idx, info.scIdx, info.ecIdx, info.helperIdx);
      }
    }

    if (_descList != null) {
      DescInfo info;
      for (int i = _descList.size() - 1; i >= 0; i--) {
        info = (DescInfo)_descList.get(i);
        _holder.insertDescription(info.desc, info.idx);
      }
    }
  }

  /**
   * Groups are removed in the reverse of undo's group order, so descriptions and links leave the
   * holder before the objects do.
   */
  public void redo() throws CannotRedoException {
    super.redo();

    if (_descList != null) {
      DescInfo info;
      for (int i = 0; i < _descList.size(); i++) {
        info = (DescInfo)_descList.get(i);
        _holder.removeDescription(info.desc);
      }
    }

    if (_linkList != null) {
      LinkInfo info;
      for (int i = 0; i < _linkList.size(); i++) {
        info = (LinkInfo)_linkList.get(i);
        _holder.removeLink(info.link);
      }
    }

    if (_objectList != null) {
      ObjectInfo info;
      for (int i = 0; i < _objectList.size(); i++) {
        info = (ObjectInfo)_objectList.get(i);
        _holder.removeObject(info.obj);
      }
    }
  }

  private static class ObjectInfo {
    public BaseObject obj;
    public int idx;
    public ObjectInfo(BaseObject obj, int idx) {
      this.obj = obj;
      this.idx = idx;
    }
  }

  private static class DescInfo {
    public Description desc;
    public int idx;
    public DescInfo(Description desc, int idx) {
      this.desc = desc;
      this.idx = idx;
    }
  }

  /**
   * Besides its own index, a link carries three more indices from the caller, which are passed
   * unchanged to insertLink on undo.
   */
  private static class LinkInfo {
    public Link link;
    public int idx;
    public int scIdx;
    public int ecIdx;
    public int helperIdx;
    public LinkInfo(Link link, int idx, int scIdx, int ecIdx, int helperIdx) {
      this.link = link;
      this.idx = idx;
      this.scIdx = scIdx;
      this.ecIdx = ecIdx;
      this.helperIdx = helperIdx;
    }
  }
}
