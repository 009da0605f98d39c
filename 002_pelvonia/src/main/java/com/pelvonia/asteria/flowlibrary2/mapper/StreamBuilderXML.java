/*
 * Builds an XML document by appending each record's field values to a RecordTree, created from the
 * XML field definition on the first add. doGetStream returns the tree's document. When nothing was
 * added, it returns a new document holding only the root element named by the definition's root
 * field, or an empty StreamDataXML when there is no root field. clear() re-arms the first-add flag
 * and empties the tree, which is then reused.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLパーサ用ストリームビルダー
 *
 */
class StreamBuilderXML extends StreamBuilder {
	/**
	 * 初回の追加処理判断
	 */
	private boolean bFirst = true;

	/**
	 * 木構造
	 */
	private RecordTree _tree = null;

	/**
	 * コンストラクタ
	 * @param factory XMLストリーム生成。<br>
	 *               XMLストリーム生成の機能に基づき、各フィールドの値を木構造に構築する。<br>
	 */
	public StreamBuilderXML(StreamFactory factory){
		super(factory);
    }

	/**
	 * 初期化
	 */
	private void init() {
		bFirst = false;
		if (_tree==null) _tree = new RecordTree((XMLFieldDefinition)_fieldDef);
	}

	/**
	 * 各フィールドの値の追加
	 * @param list 各フィールドの値が格納されたリスト
	 */
	@Override
	public void addRecordList(List<? extends FieldValue> list) {
		if (bFirst) init();
		// 木構造への追加処理
		_tree.append(list);
	}

	/**
	 * ストリームの生成
	 * @return 構造化したストリーム
	 */
	@Override
	public StreamDataObject doGetStream() {
		// XMLストリーム生成
		if (_tree==null) {
			// 木が未設定の場合はダミーのオブジェクトを作成する
			XMLFieldDefinition xdef = (XMLFieldDefinition)_fieldDef;
			FieldXML rf = xdef.getRootField();
			if (rf == null) return new StreamDataXML();
			Document doc = DOMUtil.newInstance().createDocument();
			Element root = doc.createElementNS(rf.getNamespaceURI(),rf.getNodeName());
			// The definition adds its namespace declarations to the bare root element.
			xdef.setNamespaceDeclaration(root);
			doc.appendChild(root);
			return new StreamDataXML(doc);
		}
		// 木からXMLストリームを作成する
		return new StreamDataXML(_tree.getDocument());
	}

	/**
	 * 構造化したデータのクリア。
	 * <p>
	 * ループ構造のストリーム構造化を行う場合、
	 * ストリーム生成後にクリアを行い、次の処理に備える
	 */
	@Override
	public void clear() {
		bFirst = true;
		// Guarded because clear() may run before any record was added.
		if (_tree != null) _tree.clear();
	}
}
