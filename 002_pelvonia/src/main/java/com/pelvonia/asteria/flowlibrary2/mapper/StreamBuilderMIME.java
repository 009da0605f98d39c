/*
 * Writes the raw bytes of every field value into an in-memory stream, in list order and with
 * nothing between them, and hands those bytes to a MIME stream. clear() resets the bytes for the
 * next round.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * MIMEパーサ用ストリームビルダー
 *
 */
class StreamBuilderMIME extends StreamBuilderBinary 
{
	/**
	 * 本文を生成するバッファ
	 */
	protected ByteArrayOutputStream os = new ByteArrayOutputStream();
	
	/**
	 * コンストラクタ
	 */
	public StreamBuilderMIME(StreamFactory factory){
		super(factory);
    }
	
	
	/**
	 * 各フィールドの値の追加
	 * @param list 各フィールドの値が格納されたリスト
	 */
	@Override
	public void addRecordList(List<? extends FieldValue> list) {
		// フィールドを指定しないレコード追加を行う
		int size = list.size();
    	try {
			for (int i = 0; i < size; i++) {
				FieldValue item = list.get(i);
				// The catch below is needed because write(byte[]) is inherited from OutputStream,
				// which declares IOException.
				os.write(item.getFinalValue().byteValue());
			}
		}
		catch (IOException e) {}
	}
	
	/**
	 * ストリームの生成
	 * @return 構造化したストリーム
	 */
	@Override
	protected StreamDataObject doGetStream() {
		// toByteArray copies, so a later reset does not change a stream already returned.
		return new StreamDataMIME(os.toByteArray());
	}
	
	/**
	 * 構造化したデータのクリア。
	 * <p>
	 * ループ構造のストリーム構造化を行う場合、
	 * ストリーム生成後にクリアを行い、次の処理に備える
	 */
	@Override
	public void clear() {
		os.reset();
	}
}
