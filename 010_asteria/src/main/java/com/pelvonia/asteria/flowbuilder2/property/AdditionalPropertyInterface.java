package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Component;
import java.awt.Font;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * Contract for an extra property attached to a base object: it supplies its own editor component,
 * loads and saves its state through a DOM element, and can be compared with or copied from another
 * instance.
 */
public interface AdditionalPropertyInterface
{
  /**
   * Returns name of the entry object.
   */
  public String getName();

  /**
   * Text shown to the user, as distinct from the entry name returned by getName().
   */
  public String getDisplayName();

  /**
   * Creates a GUI component for a property value editor.<br>
   * Implementation class may take proper action like assigning listener to the component.<br>
   */
  public Component createEditorComponent();

  /**
   * Release object which is created by {@link #createEditorComponent() createEditorComponent()} method.
   */
  public void releaseEditorComponent(Component comp);

  /**
   * Controls editability of this property.
   */
  public void setEditable(Component comp, boolean bEditable);

  public boolean isVisible();

  public void setVisible(boolean bVisible);

  /**
   * Sets the UndoManager which is used to undo the manipulations of the entry on the GUI component.
   * @param undoManager UndoManager
   */
  public void setUndoManager(UndoManager undoManager);

  /**
   * Gets the currently assigned UndoManager.
   * @return the currently assigned UndoManager
   */
  public UndoManager getUndoManager();
  
  //-------------------------------------
  // Initialization methods
  //-------------------------------------
  public void setup(BaseObject baseObject);

  /**
   * Counterpart of setup(BaseObject) for the same base object.
   */
  public void cleanup(BaseObject baseObject);

  /**
   * Overload that configures the property from a metadata definition element instead of a live
   * object.
   */
  public void setup(BaseObjectMetaData metaData, BaseObjectMetaDataParser parser, Element definition);
  
  //-------------------------------------
  // Save/Load
  //-------------------------------------
  public boolean isSaveRequired();

  /**
   * Reads this property's state from the element; assignTo(Element) writes it back.
   */
  public void assign(Element el);

  public void assignTo(Element el);

  //-------------------------------------
  // Context methods for FlowBuilder user
  //-------------------------------------
  public Font getPropertyFont();

  public void setPropertyFont(Font font);

  /**
   * Declared here so copies can be made through the interface type.
   */
  public Object clone();
  
  //-------------------------------------
  // Misc
  //-------------------------------------
  /**
   * other と比較し、その差分を示す Difference インスタンスを返します。
   * @param other 比較対象
   * @return 比較結果
   */
  public Difference getDifference(AdditionalPropertyInterface other);
  
  /**
   * other の情報をこのインスタンスにコピーします。
   * @param other コピー元
   * @return 変更を Undo するための UndoableEdit
   */
  public UndoableEdit assign(AdditionalPropertyInterface other);
}
