/*
 * Collects pages, each a Paper with its drawing items and image data map, and renders them through
 * PDFCreate into one PDF byte array. addPage and addPages fill the page list. getPDFData3 reads
 * the watermark only while preparing the first page, so setWatermark must come before it. Each
 * page's items are sorted by layer and dispatched by type.
 */
package com.pelvonia.asteria.flowlibrary3.component.document;

import com.pelvonia.asteria.flowlibrary3.component.LayeredComparator;
import com.pelvonia.asteria.flowlibrary3.component.document.object.ImageItem;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Item;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Paper;
import com.pelvonia.asteria.flowlibrary3.component.document.object.SlantItem;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Watermark;
import com.pelvonia.asteria.flowlibrary3.component.engine.PDFCreate;
import com.lowagie.text.DocumentException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * PDF 出力処理を行うクラス。<br>
 * PDF作成データを保持します。
 */
public class PDFData {
	/**
     * コンストラクタ。
     */
	public PDFData() {
	}

	/**
     * コンストラクタ。
     * @param p　基となるPaper。
     */
	public PDFData(Paper p) {
		defaultpaper = p;
	}

	private Paper defaultpaper = null;
	private ArrayList paperlist = new ArrayList();

	/**
	 * リスト登録されたページ一覧を返します。
     * @return　ページ情報を表すリスト。
	 */
	public ArrayList getPaperList() {
		return paperlist;
	}

	/**
     * ページ追加します。
     * @param p ページ情報を表すPaper。
     * @param obj コンポーネントを表すアイテム。
     * @param imgdata イメージ情報を表すバイナリデータ。
	 */
	public void addPage(Paper p, Object[] obj, HashMap imgdata) {
		Paper paper = p;
		// A null paper falls back to the constructor's paper, which is null after the no-argument
		// constructor.
		if (paper == null) paper = defaultpaper;
		paperlist.add(new PDFPaper(paper, obj, imgdata));
	}

	/**
     * ページを追加します。
     *
 	 */
 	public void addPages(ArrayList list) {
 		for (int i = 0; i < list.size(); i++) {
 			// Elements are added as given; getPDFData3 casts each one to PDFPaper, so the list
 			// must hold only PDFPaper objects.
 			paperlist.add(list.get(i));
 		}
 	}

	/**
     * ページリストに登録された PDF データを作成します。
	 * @return　PDF データのバイト配列。
	 */
	public byte[] getPDFData3() throws IOException, DocumentException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PDFCreate tester = new PDFCreate();
		tester.setPageSize(paperlist.size(), 0);

		for (int i = 0; i < paperlist.size(); i++) {
			PDFPaper pp = (PDFPaper) paperlist.get(i);

			// 初回は設定を行う
			if (i == 0) {
				tester.setWatermark(watermark);
				// The output stream and document settings are bound once, from the first page's
				// paper.
				tester.setPaperData(pp.getPaper(), bos);
			}
			// ページの作成
			tester.newPage(pp.getPaper());
			// ページアイテム生成
			Object[] items = pp.getItems();
			// レイヤーでソートをする
			Arrays.sort(items, new LayeredComparator());
			// The sort reorders the page's stored array in place, and equal layers keep their
			// order, so higher layers are drawn over lower ones; items of other types are skipped.
			for (int j = 0; j < items.length; j++) {
				if (items[j] instanceof Item) {
					tester.addItem((Item) items[j]);
				} else if (items[j] instanceof ImageItem) {
					// イメージ処理
					String data =
						(String) pp.getImageData().get(((ImageItem) items[j]).getName());
					// An image whose name has no entry in the page's map is not drawn.
					if (data != null)
						tester.addItemImage((ImageItem) items[j], data);
				} else if (items[j] instanceof SlantItem) {
					// 斜線
					tester.addSlantItem((SlantItem) items[j]);
				}
			}
		}
		tester.close();
		// The bytes are read only after close, so the stream holds the finished document.
		return bos.toByteArray();
	}

	private Watermark watermark = null;
	/**
     * 透かし文字列を設定します。
     * @param wmark 透かし文字を表す Watermark。
	 */
	public void setWatermark(Watermark wmark) {
		watermark = wmark;
	}


	/**
	 * PDF 処理で利用する、Paper と Paper に含まれるコンポーネントの情報を保持するクラス。
	 */
	class PDFPaper {
		public PDFPaper(Paper pd, Object[] objs, HashMap imgdatas) {
			paper = pd;
			items = objs;
			imgdata = imgdatas;
 		}

 		public Paper getPaper() {
			return paper;
		}
		public Object[] getItems() {
			return items;
		}
		public HashMap getImageData() {
			return imgdata;
		}

		private Paper paper = null;
		private Object[] items = null;
		private HashMap imgdata = null;
	}
}
