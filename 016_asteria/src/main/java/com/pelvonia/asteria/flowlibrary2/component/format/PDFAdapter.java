/*
 * Extends the spreadsheet launch with a PCF document, a field definition, and "Cell" and "Image"
 * categories exchanged through four toolshed files. Timestamps are recorded in the same way and
 * compared after the run. The component's seven security properties are written into the PCF's
 * pdfsetting/security element before the run, and read back from it into those properties
 * afterwards. Unlike the parent, a missing field definition, cell category or image category is
 * skipped. A field file that has been edited can also change the stream type.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.FFTUtil;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.XMLDocumentProperty;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PDFAdapter extends ExcelAdapter
{
	private static final String PCF_FILENAME	= "pdfbuilder.pcf";
	private static final String FIELD_FILENAME	= "pdfbuilder_record.fft";
	private static final String CELL_FILENAME	= "pdfbuilder_cell.fft";
	private static final String IMAGE_FILENAME	= "pdfbuilder_image.fft";
	/**
	 * Parallel to PROP_NAMES: the attribute at index i carries the value of the property at the
	 * same index, and both arrays have seven entries.
	 */
	private static final String[] ATTR_NAMES = {
		"strength",
		"userpass",
		"ownerpass",
		"print",
		"copy",
		"contents",
		"annotations"
	};
	private static final String[] PROP_NAMES = {
		"SecurityLevel", 
		"UserPassword", 
		"OwnerPassword",
		"AllowPrint",
		"AllowCopy",
		"AllowEdit",
		"AllowAnnotate"
	};
	/**
	 * This private field hides the inherited _timestamps, so this class's methods use only this
	 * array. Slots: 0 PCF, 1 field, 2 cell, 3 image.
	 */
	private long[] _timestamps = new long[3]; 
	
	
	public PDFAdapter() 
	{
		// Replaces the three-slot initial array so that slot 3 can hold the image file's time.
		_timestamps = new long[4];
	}
	
	/**
	 * Returns null when either the pdfsetting child of the root or its security child is missing;
	 * both are looked up with a null namespace.
	 */
	private static Element getSecurityElement(Document doc)
	{
		Element elPdf = DOMUtil.getChildNS(doc.getDocumentElement(), null, "pdfsetting");
		if (elPdf == null) return null;
		return DOMUtil.getChildNS(elPdf, null, "security");
	}
	
	protected void preExecute(BaseObjectUndoableEvent e) throws Exception
	{
		Component c = (Component)e.getBaseObject();
		File dir = getToolshedDir();
		
		XMLDocumentProperty pcfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("PCF"));
		File pcfFile = new File(dir, PCF_FILENAME);
		Document doc = pcfProp.getDocument();
		if (doc != null)
		{
			// set the version as 2.0
			doc.getDocumentElement().setAttribute("version", "2.0");
			// The security attributes are written into the property's own document before it is
			// cloned, so the stored document also keeps them.
			Element elSec = getSecurityElement(doc);
			if (elSec != null)
			{
				String value;
				Property prop;
				for (int i = 0; i < ATTR_NAMES.length; i++)
				{
					value = null;
					prop = c.getProperty(PROP_NAMES[i]);
					if (prop != null)
					{
						value = prop.getValueAsString();
					}
					// A missing property or a null value is written as an empty attribute rather
					// than leaving the old one in place.
					if (value == null)
						value = "";
					elSec.setAttribute(ATTR_NAMES[i], value);
				}
			}
			// Only the clone gets confdir, which keeps the local configuration path out of the
			// stored property.
			doc = (Document)doc.cloneNode(true);
			// for confdir
			doc.getDocumentElement().setAttribute("confdir", ClientPathManager.getConfPath());
			
			OutputStreamByFile os = new OutputStreamByFile(pcfFile);
			try {
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				writer.write(doc);
				_timestamps[0] = pcfFile.lastModified();
			} finally {
				os.close();
			}
		}
		// write field definition
		ComponentInputConnector con = (ComponentInputConnector)c.getDefaultInputConnector();
		FieldDefinition fd = con.getStreamDefinition().getFieldDefinition();
		// With no field definition, no file is written and slot 1 keeps its previous value.
		if (fd != null)
		{
			File fieldFile = new File(dir, FIELD_FILENAME);
			FFTUtil.saveToFile(fd, fieldFile);
			_timestamps[1] = fieldFile.lastModified();
		}
		
		CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
		if (cellProp != null)
		{
			File cellFile = new File(dir, CELL_FILENAME);
			FFTUtil.saveToFile(cellProp, cellFile);
			_timestamps[2] = cellFile.lastModified();
		}
		
		CategoryProperty imageProp = (CategoryProperty)c.getAdditionalProperty("Image");
		if (imageProp != null)
		{
			File imageFile = new File(dir, IMAGE_FILENAME);
			FFTUtil.saveToFile(imageProp, imageFile);
			_timestamps[3] = imageFile.lastModified();
		}
	}
	
	protected void postExecute(BaseObjectUndoableEvent e, int exitValue) throws Exception
	{
		Component c = (Component)e.getBaseObject();
		File dir = getToolshedDir();
		
		XMLDocumentProperty pcfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("PCF"));
		File pcfFile = new File(dir, PCF_FILENAME);
		if (pcfFile.exists() && _timestamps[0] < pcfFile.lastModified())
		{
			// The PCF document is stored first; the security attributes are then copied from that
			// same parsed document back into the properties.
			Document doc = DOMUtil.newInstance().parse(pcfFile);
			// remove the version attribute
			doc.getDocumentElement().removeAttribute("version");
			
			UndoableEdit undo = pcfProp.setValue(doc);
			if (undo != null) e.addUndo(undo);
			
			Element elSec = getSecurityElement(doc);
			if (elSec != null)
			{
				String value;
				Property prop;
				for (int i = 0; i < ATTR_NAMES.length; i++)
				{
					prop = c.getProperty(PROP_NAMES[i]);
					// DOM returns an empty string for an absent attribute, so a removed attribute
					// clears the matching property.
					value = elSec.getAttribute(ATTR_NAMES[i]);
					if (prop != null)
					{
						try
						{
							undo = prop.setValueAsString(value);
							if (undo != null) e.addUndo(undo);
						}
						catch (PropertyException ex)
						{
							
						}
					}
				}
			}
		}
		
		ComponentInputConnector con = (ComponentInputConnector)c.getDefaultInputConnector();
		StreamDefinition sd = con.getStreamDefinition();
		
		File fieldFile = new File(dir, FIELD_FILENAME);
		if (sd != null && fieldFile.exists() && _timestamps[1] < fieldFile.lastModified())
		{
			Document doc = DOMUtil.newInstance().parse(fieldFile);
			// A type of 0 skips the field file completely. Otherwise the stream type is updated
			// first, and the field definition is then taken from the stream after that change.
			int st = FFTUtil.getFFTType(doc);
			if (st != 0)
			{
				if (sd.getStreamType() != st)
				{
					e.addUndo(sd.setStreamType(st));
				}
				FieldDefinition fd = sd.getFieldDefinition();
				UndoableEdit undo = FFTUtil.assignTo(fieldFile, fd);
				if (undo != null) e.addUndo(undo);
			}
		}
		
		CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
		File cellFile = new File(dir, CELL_FILENAME);
		if (cellProp != null && cellFile.exists() && _timestamps[2] < cellFile.lastModified())
		{
			UndoableEdit undo = FFTUtil.assignTo(cellFile, cellProp);
			if (undo != null) e.addUndo(undo);
		}
		
		CategoryProperty imageProp = (CategoryProperty)c.getAdditionalProperty("Image");
		File imageFile = new File(dir, IMAGE_FILENAME);
		if (imageProp != null && imageFile.exists() && _timestamps[3] < imageFile.lastModified())
		{
			UndoableEdit undo = FFTUtil.assignTo(imageFile, imageProp);
			if (undo != null) e.addUndo(undo);
		}
		
		// Deletion runs after every read-back, whether or not any file changed.
		pcfFile.delete();
		fieldFile.delete();
		cellFile.delete();
		imageFile.delete();
	}
}
