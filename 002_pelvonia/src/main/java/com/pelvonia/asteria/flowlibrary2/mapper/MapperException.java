/*
 * Mapping error whose message comes either as text or from a numeric code formatted with up to
 * three arguments through ExecuteInfo. It can carry the item being processed and keeps that item's
 * name separately, because the item field is transient. getMessageWithComponentName prefixes the
 * message with the component and item names.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.util.resource.MessageFormat;

/**
 * マッピングに関する例外クラスです.<br>
 */
public class MapperException extends FlowException {

	private static final long serialVersionUID = -4176760823411261090L;

	private static final MessageFormat mf = ExecuteInfo.getInstance();

	/**
	 * Transient, so after deserialization getCurrentItem returns null while getItemName still
	 * answers.
	 */
	private transient MappingItem _item = null;
	/** 直列化でアイテムの実体は失われるため、名前も保持します.*/
	private String _itemName = null;
	/**
	 * 指定されたメッセージを持つ MapperException を構築します.<br>
	 * 
	 * @param message 詳細メッセージ
	 */
	public MapperException(String message) { super(message); }

	/**
	 * 指定されたコードに対応するメッセージを持つ MapperException を構築します.<br>
	 * 
	 * @param code メッセージコード
	 */
	public MapperException(int code) { super(mf.getMessage(code)); }
	public MapperException(int code, Object o1) { super(mf.getMessage(code, o1)); }
	public MapperException(int code, Object o1, Object o2) { super(mf.getMessage(code, o1, o2)); }
	public MapperException(int code, Object o1, Object o2, Object o3) { super(mf.getMessage(code, o1, o2, o3)); }

	public MapperException(Exception e) { super(e); }

	/**
	 * item must not be null, since its name is read at once.
	 */
	void setCurrentItem(MappingItem item) {
		_item = item;
		_itemName = item.getName();
	}
	MappingItem getCurrentItem() { return _item; }
	/**
	 * 指定されたマッピングアイテムの名前を取得します.<br>
	 * 
	 * @return マッピングアイテム名
	 */
	public String getItemName() {
		return _itemName;
	}

	/**
	 * "[Mapperコンポーネント名][マッピングアイテム名]メッセージ"の形式で返します.<br>
	 * 
	 * @return メッセージ
	 */
	public String getMessageWithComponentName() {
		// Component "M1", item "out" and message "bad" give "[M1][out]bad"; with no component name
		// "Mapper" is used, and with no item name that bracket is left out.
		String cname = (getComponentName() == null)? "Mapper" : getComponentName();
		String iname = _itemName;
		StringBuilder buf = new StringBuilder(128);
		buf.append('[').append(cname).append(']');
		if (iname != null) buf.append('[').append(iname).append(']');
		buf.append(getMessage());

		return buf.toString();
	}
}
