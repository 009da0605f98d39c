/*
 * Serializes an editor selection into one XML document in its own clipboard namespace. The object
 * and link serializers must both be set before serialize is called. Each setter also declares that
 * serializer's namespace prefix on the root element, so the elements it produces resolve in the
 * document. serialize then appends the selected objects, their links and any descriptions under
 * that root.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectSerializer;
import com.pelvonia.asteria.flowbuilder2.base.LinkSerializer;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.gui.description.DescriptionSerializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A ClipboardSerializer class.
 */
class ClipboardSerializer extends SerializerBase
{
	public static final String PREFIX = "cp";
	public static final String NSURI = "http://www.pelvonia.com/asteria/flowbuilder/clipboard";

	/*_ ----------------------------------------------------------
	 * Member Variables
	 *-----------------------------------------------------------*/
	private BaseObjectSerializer _objectSer = null;
	private LinkSerializer _linkSer = null;

	/*_ ----------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------*/
	/** constructs a new ClipboardSerializer object. */
	public ClipboardSerializer()
	{
		// The base class receives the prefix, namespace and root element name "Clipboard" used for
		// the document.
		super(PREFIX, NSURI, "Clipboard");
	}

	/*_ ----------------------------------------------------------
	 * Getters/Setters
	 *-----------------------------------------------------------*/
	/** Document を取得します。 */
	public Document getDocument()
	{
		return super.getDocument();
	}

	/** オブジェクトのシリアライザを取得します。 */
	public BaseObjectSerializer getObjectSerializer()
	{
		return _objectSer;
	}

	/** オブジェクトのシリアライザを設定します。 */
	public void setObjectSerializer(BaseObjectSerializer ser)
	{
		_objectSer = ser;

		String prefix = ser.getPrefix();
		String nsuri = ser.getNamespaceURI();
		// Declaring the prefix on the root element lets every element this serializer produces use
		// it; a later serializer with the same prefix overwrites the declaration.
		getDocument().getDocumentElement().setAttribute("xmlns:" + prefix, nsuri);
	}

	/** 線のシリアライザを取得します。 */
	public LinkSerializer getLinkSerializer()
	{
		return _linkSer;
	}

	/** 線のシリアライザを設定します。 */
	public void setLinkSerializer(LinkSerializer ser)
	{
		_linkSer = ser;

		String prefix = ser.getPrefix();
		String nsuri = ser.getNamespaceURI();
		// Same declaration step as for the object serializer, so link elements resolve too.
		getDocument().getDocumentElement().setAttribute("xmlns:" + prefix, nsuri);
	}

	/*_ ----------------------------------------------------------
	 * Public Methods
	 *-----------------------------------------------------------*/
	/** SelectionTransferable をシリアライズします。 */
	public Document serialize(SelectionTransferable transferable)
	{
		// Checked only when assertions are enabled; otherwise a missing serializer fails with
		// NullPointerException in the loops below.
		assert (_objectSer != null) && (_linkSer != null);

		Document ret = getDocument();
		Element root = ret.getDocumentElement();
		// Records the flavor's MIME subtype, so a reader can tell what kind of selection was
		// copied.
		root.setAttribute("type", transferable.getDataFlavor().getSubType());

		Selection sel = transferable.getSelection();

		// Objects are written before links, and descriptions come last.
		for (int i = 0; i < sel.getObjectCount(); ++i) {
			root.appendChild(_objectSer.serialize(sel.getObject(i)));
		}
		for (int i = 0; i < sel.getLinkCount(); ++i) {
			root.appendChild(_linkSer.serialize(sel.getLink(i)));
		}
		if (sel.getDescriptionCount() > 0) {
			// Descriptions use the flowbuilder namespace with prefix "fb"; their serializer is
			// created only when the selection has at least one description.
			DescriptionSerializer descSer = new DescriptionSerializer(ret, "fb",
				"http://www.pelvonia.com/asteria/flowbuilder");
			for (int i = 0; i < sel.getDescriptionCount(); ++i) {
				root.appendChild(descSer.serialize(sel.getDescription(i)));
			}
		}
		return ret;
	}
}
