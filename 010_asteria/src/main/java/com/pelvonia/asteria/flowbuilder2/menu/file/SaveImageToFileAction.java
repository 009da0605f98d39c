/*
 * Exports a frame content's images as one JPEG file. The user picks a target through the shared
 * file chooser with a JPEG filter. A single image is written as is, while several images are
 * stacked vertically with a one-pixel black line after each, and the result goes through
 * saveToFile.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SaveImageToFileAction extends AbstractAction {

	private FrameContent _fc;

	public SaveImageToFileAction(FrameContent fc) {
		putValue(Action.NAME, UI.LABEL_SAVE_IMAGE);
		_fc = fc;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		JFileChooser chooser = FileChooserUtil.getInstance();
		FileFilterImpl filter = new FileFilterImpl("JPEG files", "jpg;jpeg");
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);

		String filename = _fc.getShortTitle() + ".jpg";
		// The title-based name is suggested only when it is a valid file name.
		if (FileUtil.isValidFileName(filename)) {
			chooser.setSelectedFile(new File(filename));
		}

		if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());

		File f = chooser.getSelectedFile();
		filename = f.getAbsolutePath();
		// The check looks at the whole path, so .jpg is added only when no dot appears anywhere in
		// it.
		if (filename.lastIndexOf('.') == -1) {
			f = new File(filename + ".jpg");
		}

		// For an existing file, any answer but Yes cancels the export.
		if (f.exists() && MessageDialog.showConfirm(1001, f.getName(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}

		Rectangle minRect = new Rectangle(320, 200);

		BufferedImage img = null;

		if (_fc.getImageCount() == 1) {
			img = _fc.createImage(minRect, 0);
		} else {
			try {
				Graphics g = null;
				int y = 0;

				for (int i = 0; i < _fc.getImageCount(); i++) {
					BufferedImage curImg = _fc.createImage(minRect, i);
					if (i == 0) {
						int w = curImg.getWidth();
						// Sized from the first image, with one extra row per separator between
						// images: three images 200 pixels high give 3*200+2 = 602 rows.
						int h = curImg.getHeight() * _fc.getImageCount() + (_fc.getImageCount() - 1);
						img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
						g = img.createGraphics();
					}
					g.drawImage(curImg, 0, y, null);
					y += curImg.getHeight();

					g.setColor(Color.black);
					g.drawLine(0, y, curImg.getWidth(), y);
					y++;
				}
			} catch (OutOfMemoryError ex) {
				MessageDialog.showError(ex.toString());
				return;
			}
		}

		try {
			saveToFile(img, f);
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}

	public static void saveToFile(BufferedImage image, File f) throws IOException {
		ImageIO.write(image, "jpg", f);
	}
}
