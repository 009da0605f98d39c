/*
 * Editable combo box that keeps a most-recent-first list of distinct strings, capped by a count
 * that defaults to 8. updateHistory passes the current editor text to addHistory. addHistory moves
 * an existing entry to the top, or inserts a new entry there and trims the oldest. saveToFile
 * writes the entries one per line in display order, and loadFromFile replays them bottom-up
 * through addHistory so the saved order comes back.
 */
package com.pelvonia.swing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * <p>ヒストリーを保存可能なコンボボックスです。<br/>
 * ヒストリーはデフォルトで8個まで保存されます。</p>
 */
public class HistoryComboBox extends JComboBox {
	private int _historyCnt = 8;

	public HistoryComboBox() {
		super(new DefaultComboBoxModel());
		setEditable(true);
	}

	public int getHistoryCount() {
		return _historyCnt;
	}

	public void setHistoryCount(int count) {
		_historyCnt = count;
	}

	public void addHistory(String item) {
		DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
		int idx = model.getIndexOf(item);
		if (idx == -1) {
			insertItemAt(item, 0);
			// Only one item is dropped per call, so lowering the count with setHistoryCount does
			// not shrink a longer list that is already there.
			if (getItemCount() > _historyCnt) {
				removeItemAt(getItemCount() - 1);
			}
		} else {
			removeItemAt(idx);
			insertItemAt(item, 0);
		}
	}

	public void updateHistory() {
		String text = (String) getSelectedItem();
		if (text != null && text.length() > 0) {
			addHistory(text);
		}
	}

	public void saveToFile(File file) throws IOException {
		PrintStream os = new PrintStream(file);
		try {
			for (int i=0; i < getItemCount(); i++) {
				os.println(getItemAt(i));
			}
			os.flush();
		} finally {
			os.close();
		}
	}

	public void loadFromFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			removeAllItems();
			List<String> lines = new ArrayList<String>();
			String line = reader.readLine();
			while (line != null) {
				lines.add(line);
				line = reader.readLine();
			}
			for (int i = lines.size() - 1; i >= 0; i--) {
				addHistory(lines.get(i));
			}
		} finally {
			reader.close();
		}
	}
}
