package com.pelvonia.asteria.flowbuilder2.util;

import com.pelvonia.gui.description.Description;

/**
 * 説明を保持するオブジェクト
 */
public interface DescriptionHolder {
  /**
   * 説明を取得します
   * @return 説明
   */
  public Description getDescription();

  /**
   * 説明を設定します
   * @param description 説明
   */
  public void setDescription(Description description);

  /**
   * 説明を表示するかどうかを取得します
   * @return 説明を表示する場合は true
   */
  public boolean isDescriptionVisible();

  /**
   * 説明を表示するかどうかを設定します
   * @param visible 説明を表示する場合は true
   */
  public void setDescriptionVisible(boolean visible);

  /**
   * 説明を表示することができるかどうかを取得します
   * @return 説明を表示することができる場合は true
   */
  public boolean canDescriptionVisible();

  /**
   * 説明の位置をデフォルトの位置に設定します
   */
  public void setDescriptionLocationToDefault();

  /**
   * 説明を重なり順の対象とするかどうかを取得します
   * @return 説明を重なり順の対象とする場合は true（デフォルト）
   */
  public default boolean isDescriptionOrderable() {
    // Defaults to true. An implementation whose description should stay out of stacking-order
    // changes overrides this to return false.
    return true;
  }
}
