/*
 * Lets the user edit the palette definitions as text. The current palettes are serialized into a
 * text dialog. Each OK press makes the adapter parse the text into a scratch manager, and any
 * parse error keeps the dialog open. Only after an accepted OK is the scratch content assigned to
 * the live manager and the palette pane reset. The result is also written to the manager's file
 * when it has one.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.TextDialog;
import com.pelvonia.asteria.flowbuilder2.event.ParserEvent;
import com.pelvonia.asteria.flowbuilder2.palette.Palette;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteManager;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteParser;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParserListenerByList;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.OkCancelAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.xml.sax.SAXException;

public class EditPaletteAction extends AbstractAction {
	
	public EditPaletteAction() {
		
		// VK_E has the same code as the character 'E', so the label ends in (E) and the same key
		// serves as the mnemonic.
		int n = KeyEvent.VK_E;
		
		putValue(Action.NAME, UI.LABEL_EDIT_PALETTE + "(" + (char)n + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(n));
	}
	
	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp)Application.getInstance();
		PaletteManager pm = app.getPaletteManager();
		Adapter adapter = new Adapter(pm);
		TextDialog dlg = new TextDialog(app.getMainFrame(), UI.LABEL_EDIT_PALETTE, true, adapter);
		dlg.setEncodingVisible(false);
		dlg.setLinefeedVisible(false);
		
		dlg.setText(new PaletteSerializer(pm).getText());
		
		dlg.setVisible(true);
		
		if (dlg.isOk()) {
			// The scratch manager holds the result of the last canOk call, which was the one that
			// accepted the text.
			pm.assign(adapter.getTempManager());
			app.getPalettePane().reset();
			File f = pm.getFile();
			if (f != null) {
				try {
					new PaletteSerializer(pm).saveToFile(f);
				} catch (IOException ex) {
					// A save failure only prints the stack trace; the palettes in memory stay
					// changed.
					ex.printStackTrace();
				}
			}
		}
	}
	
	private static class Adapter extends OkCancelAdapter {
		/**
		 * Scratch manager that receives parsed palettes, keeping the live manager untouched until
		 * OK is accepted.
		 */
		private PaletteManager _temp = new PaletteManager();
		
		public Adapter(PaletteManager pm) {
			// The object manager of each existing palette, looked up by palette name, is
			// registered on the scratch manager before any parsing.
			Iterator it = pm.getPalettes();
			while (it.hasNext()) {
				Palette p = (Palette)it.next();
				_temp.addObjectManager(pm.getObjectManager(p.getName()));
			}
		}
		
		public PaletteManager getTempManager() {
			return _temp;
		}
		
		/**
		 * Returns false, which keeps the dialog open, on an I/O error, a SAX error or any problem
		 * reported to the listener.
		 */
		public boolean canOk(com.pelvonia.gui.util.TextDialog dlg) {
			// Discards the results of an earlier OK attempt, so a retry does not add to them.
			_temp.clear();
			PaletteParser parser = new PaletteParser(_temp);
			ParserListenerByList pl = new ParserListenerByList();
			parser.addParserListener(pl);
			try {
				parser.parse(new StringReader(dlg.getText()));
			} catch (IOException e) {
				MessageDialog.showError(e);
				return false;
			} catch (SAXException e) {
				MessageDialog.showError(e);
				return false;
			}
			// Listener-reported problems are joined one per line into a single error message, and
			// even one of them rejects the text.
			if (pl.getList().size() > 0) {
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < pl.getList().size(); i++) {
					ParserEvent e = (ParserEvent)pl.getList().get(i);
					buf.append(e.getMessage()).append('\n');
				}
				MessageDialog.showError(buf.toString());
				return false;
			}
			return true;
		}
	}
}
