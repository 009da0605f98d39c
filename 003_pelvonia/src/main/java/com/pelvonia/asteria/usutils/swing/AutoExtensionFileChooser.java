/*
 * JFileChooser subclass that appends the current filter's extension to a chosen file name lacking
 * a period. A filter joins in by extending AbstractExtensionFileFilter and reporting its
 * extension; SimpleExtensionFileFilter does this for one fixed extension and shows directories
 * plus files ending in it. The adjustment happens in showDialog after approval, so getSelectedFile
 * returns the extended file; cancelled dialogs, directory selections and names that already
 * contain a period are left alone.
 */
package com.pelvonia.asteria.usutils.swing;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * 拡張子指定を自動で付加するファイルチョーサ
 */
public class AutoExtensionFileChooser extends JFileChooser {
	/**
	 * 拡張子指定付加機能つきの FileFilter を表す抽象クラスです。
	 * 
	 * 一般的に FileFilter は FileFilter#accept(File f) をオーバライドして getDescription() メソッドで説明を返します。
	 * 
	 * このクラスでは AutoExtensionFileChooser に拡張子を知らせるために getExtension() メソッドを提供しています。
	 */
	public abstract static class AbstractExtensionFileFilter extends FileFilter {
		/**
		 * Returns the extension without its period; showDialog puts "." in front of it.
		 */
		public abstract String getExtension();
	}
	
	/**
	 * ピリオドなしの拡張子で簡単に拡張子で絞ることができる FileFilter 実装クラス。
	 */
	public static class SimpleExtensionFileFilter extends AbstractExtensionFileFilter {
		private String extension;
		/**
		 * Built once in the constructor so accept does not concatenate on every call.
		 */
		private String extensionWithPeriod;
		private String description;

		/**
		 * @param extension ピリオド抜きの拡張子
		 * @param description 説明
		 */
		public SimpleExtensionFileFilter(String extension, String description) {
			this.extension = extension;
			extensionWithPeriod = "." + extension;
			this.description = description;
		}

		/**
		 * Directories always pass so the user can browse into them. Only the file name is
		 * lower-cased, so matching is case-insensitive only when the extension was given in lower
		 * case.
		 */
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			if (f.getName().toLowerCase().endsWith(extensionWithPeriod)) {
				return true;
			}
			return false;
		}
		
		public String getDescription() {
			return description;
		}

		/**
		 * (non-Javadoc)
		 * @see AutoExtensionFileChooser.AbstractExtensionFileFilter#getExtension()
		 */
		public String getExtension() {
			return extension;
		}
	}
	
	public AutoExtensionFileChooser() {
		super();
	}
	
	public AutoExtensionFileChooser(File currentDirectory) {
		super(currentDirectory);
	}
	
	public AutoExtensionFileChooser(File currentDirectory, FileSystemView fsv) {
		super(currentDirectory, fsv);
	}

	public AutoExtensionFileChooser(String currentDirectoryPath) {
		super(currentDirectoryPath);
	}

	public AutoExtensionFileChooser(String currentDirectoryPath, FileSystemView fsv) {
		super(currentDirectoryPath, fsv);
	}
	
	public AutoExtensionFileChooser(FileSystemView fsv) {
		super(fsv);
	}
	
	/**
	 * (non-Javadoc) 拡張子自動付加機能を実現するため showXXX メソッドをオーバライドします。
	 * 
	 * @see JFileChooser#showDialog(Component, String)
	 */
	public int showDialog(Component parent, String approveButtonText) {
		// JFileChooser's open and save dialogs go through showDialog, so this one override covers
		// them.
		int ret = super.showDialog(parent, approveButtonText);
		if (ret == APPROVE_OPTION) {
			File selectedFile = getSelectedFile();
			
			// Any period anywhere in the name counts as an extension, e.g. "data.v2" is returned
			// unchanged.
			if ((getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY)
					|| selectedFile.isDirectory() || selectedFile.getName().indexOf('.') != -1) {
				return ret;
			}
			
			// ピリオドはなかった。設定された FileFilter が AbstractExtensionFileFilter ならばフィルタ拡張子
			// を付加してファイルを設定する。
			
			FileFilter filter = getFileFilter();
			// With any other filter, such as the accept-all filter, the name stays as typed.
			if (filter instanceof AbstractExtensionFileFilter) {
				// Appends to the absolute path, e.g. "report" with extension "xml" becomes
				// "<absolute dir>/report.xml".
				File newFile = new File(selectedFile.getAbsolutePath() + "." + ((AbstractExtensionFileFilter)filter).getExtension());
				setSelectedFile(newFile);
			}
		}
		return ret;
	}
}
