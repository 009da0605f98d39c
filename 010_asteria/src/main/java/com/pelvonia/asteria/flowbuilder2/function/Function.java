/*
 * Represents a function placed in a flow, built from FunctionMetaData, whose input connectors are
 * set up in init after loading from DOM or creating new. The connector length is read once from
 * the UI profile key Function.connectorLength, falling back to 8. Link-name properties are created
 * lazily under the "Link" category. getReplaceTargetProperty lets the serializer find which
 * property a replace link points at.
 */
package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.LinkNamePropertiesHolder;
import com.pelvonia.asteria.flowbuilder2.base.Properties;
import com.pelvonia.asteria.flowbuilder2.base.SimpleObject;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.description.Description;

import java.awt.Rectangle;
import java.util.Iterator;

/**
 * ファンクションを表すクラスです。
 *
 */
public class Function extends SimpleObject implements LinkNamePropertiesHolder {
	/**
	 * コネクタの長さです。
	 */
	private static int CONNECTOR_LENGTH = 8;

	/**
	 * リンク名のプロパティです。
	 */
	private Properties _linkNameProps = null;
	
	static {
		//#UC START# *40BE36070138*
		UserProfile profile = UIProfile.getInstance();
		// Read only in the static initializer, so the profile value is not read again while the
		// class stays loaded.
		CONNECTOR_LENGTH = profile.getInt("Function.connectorLength", 8);
		//#UC END# *40BE36070138*
	}

	/**
	 * ファンクションオブジェクトを構築します。
	 * @param meta ファンクションのメタ情報
	 */
	public Function(FunctionMetaData meta) {
		super(meta);
	}

	/**
	 * DOMから読み込み、または新規生成した後、Connectorの状態をセットアップします。
	 */
	protected void init() {
		//#UC START# *40AFE96A0232*
		super.init();
		// Every connector in the input set is cast to FunctionInputConnector, so the set must hold
		// only that type; a function defined with inputCount 0 has no input set and is skipped
		// here.
		ConnectorSet cs = getInputConnectorSet();
		if (cs != null) {
			Connector[] cons = cs.getConnectors();
			for (int i = 0; i < cons.length; i++) {
				((FunctionInputConnector)cons[i]).setup();
			}
		}
		//#UC END# *40AFE96A0232*
	}

	/**
	 * このフローオブジェクトのConnectorの長さを取得します。
	 * @return コネクタの長さ
	 */
	protected final int getConnectorLength() {
		//#UC START# *40BFC10200ED*
		return CONNECTOR_LENGTH;
		//#UC END# *40BFC10200ED*
	}
	
	/**
	 * 複製先のオブジェクトを初期化します。
	 * @param obj 複製先のFunctionオブジェクト
	 */
	protected void doClone(BaseObject obj) {
		//#UC START# *449B8FE20329*
		Function ret= (Function)obj;
		// Clearing the field before the base copy means the copy's getLinkNameProperties builds a
		// new Properties bound to the copy rather than reusing the source's.
		ret._linkNameProps = null;
		super.doClone(ret);
		//#UC END# *449B8FE20329*
	}
	
	/**
	 * ロード処理の後処理を行います。
	 * <P>
	 * Projectに対する場合は、そこに対して、このオブジェクトが必要とするロード情報をアサートします。
	 * @param ownerObject 親オブジェクト
	 * @param ownerHolder 親オブジェクトのホルダ
	 */
	protected void loaded(Object ownerObject, BaseHolder ownerHolder) {
		super.loaded(ownerObject, ownerHolder);
		if (ownerObject instanceof Project) {
			// projectに対してチェック情報を追加
			((Project)ownerObject).getLoadHelper().check(this);
		}
	}

	/**
	 * @see com.pelvonia.gui.property.PropertyEditable#getDisplayCategoryName(String)
	 */
	public String getDisplayCategoryName(String name) {
		// Only the "Link" category has a display label; every other name gets an empty string.
		if ("Link".equals(name)) {
			return UI.LABEL_LINK;
		}
		return "";
	}
	
	/**
	 * LinkNamePropertyのlistingになります。
	 * @see com.pelvonia.asteria.flowbuilder2.base.LinkNamePropertiesHolder
	 * @return LinkNamePropertyのlisting
	 */
	public Properties getLinkNameProperties() {
		// Created on first request and registered as the "Link" category, so hasLinkNameProperties
		// stays false until this has been called once.
		if (_linkNameProps == null) {
			_linkNameProps = new Properties(this);
			addCategory("Link", _linkNameProps);
		}
		return _linkNameProps;
	}
	
	/**
	 * LinkNamePropertiesの有無をチェック
	 * @return LinkNamePropertiesを持つ場合true
	 */
	public boolean hasLinkNameProperties() {
		return _linkNameProps != null;
	}

	/**
	 * 説明の表示位置をこのオブジェクトの下に移動させます。
	 */
	public void setDescriptionLocationToDefault() {
		Description desc = getDescription();
		if (desc != null) {
			Rectangle r = getBounds();
			int x = r.x;
			// Places the description at the bottom-left corner: bounds x=10, y=20, height=30 give
			// location (10, 50). Listeners are notified only when a description exists.
			int y = r.y + r.height;
			desc.setLocation(x, y);
			fireStateChanged();
		}
	}
	
	/**
	 * 指定したリンクインデックスを置換対象とするプロパティを取得します。
	 * @param idx リンクのインデックス
	 * @return 該当するプロパティ。そのようなプロパティが存在しない場合はnull
	 */
	public FlowProperty getReplaceTargetProperty(int idx) {
		// Returns the first FlowProperty in iteration order whose 0-based replace link index
		// equals idx, skipping other property types, and null when none match.
		Iterator it = getProperties(true);
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof FlowProperty) {
				FlowProperty prop = (FlowProperty)o;
				if (prop.getReplaceLinkIndex() == idx) {
					return prop;
				}
			}
		}
		return null;
	}
}
