/*
 * Builds an XML DOM element tree for a BaseHolder, delegating each contained object to a
 * BaseObjectSerializer supplied by the subclass, each link to a LinkSerializer and each
 * description to a DescriptionSerializer. processBaseHolder drives the work on a caller-supplied
 * element. It writes the name and id attributes, frame geometry and properties, then descriptions,
 * then child object elements and finally link elements, so children appear in the output in that
 * order. The object and link serializers are created once in the constructor and reused for every
 * holder serialized with this instance, while the description serializer is created on first use.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.constants.BaseConstants;
import com.pelvonia.asteria.flowbuilder2.constants.BuilderConstants;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionSerializer;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * BaseHolderからXMLデータの作成を行います。
 */
public abstract class BaseHolderSerializer
  extends SerializerBase
  implements BaseConstants, BuilderConstants {

  private BaseObjectSerializer _objectSerializer;
  private LinkSerializer _linkSerializer;
  /**
   * Stays null until getDescriptionSerializer first needs it, so serializing holders without
   * descriptions never builds one.
   */
  private DescriptionSerializer _descSerializer = null;

  /**
   * コンストラクタ
   * 
   * @param doc 作成するドキュメント
   */
  public BaseHolderSerializer(Document doc) {
    super(doc);
    // These factory calls run inside this constructor, before a subclass's own field initializers
    // and constructor body, so overrides of them must not rely on subclass instance fields.
    _objectSerializer = createObjectSerializer();
    _linkSerializer = createLinkSerializer();
  }

  /**
   * コンストラクタ
   * 
   * @param doc 作成するドキュメント
   * @param prefix ネームスペースのプレフィックス
   * @param nsuri ネームスペースのURI
   */
  public BaseHolderSerializer(Document doc, String prefix, String nsuri) {
    super(doc, prefix, nsuri);
    _objectSerializer = createObjectSerializer();
    _linkSerializer = createLinkSerializer();
  }

  /**
   * BaseObjectSerializerを作成します。
   * 
   * @return 生成したBaseObjectSerializer
   */
  protected abstract BaseObjectSerializer createObjectSerializer();

  /**
   * LinkSerializer作成します。
   * 
   * @return 作成したLinkSerializer
   */
  protected LinkSerializer createLinkSerializer() {
    // Uses this serializer's own document, so the link elements it creates can be appended to the
    // elements built here.
    return new LinkSerializer(getDocument());
  }

  /**
   * BaseObjectSerializerを取得します。
   * 
   * @return BaseObjectSerializer
   */
  protected BaseObjectSerializer getObjectSerializer() {
    return _objectSerializer;
  }

  /**
   * LinkSerializerを取得します。
   * 
   * @return LinkSerializer
   */
  protected LinkSerializer getLinkSerializer() {
    return _linkSerializer;
  }

  /**
   * descriptionSerializerを取得します。
   * 
   * @return descriptionSerializer
   */
  protected DescriptionSerializer getDescriptionSerializer() {
    if (_descSerializer == null) {
      // The prefix and namespace used here are fixed and do not follow the prefix and URI passed
      // to the three-argument constructor.
      _descSerializer = new DescriptionSerializer(getDocument(), "fb",
          "http://www.pelvonia.com/asteria/flowbuilder");
    }
    return _descSerializer;
  }

  /**
   * BaseHolderからXMLデータの作成を行います。
   * 
   * @param holder BaseHolder
   * @param el BaseHolderに関する情報のField
   * 
   */
  protected void processBaseHolder(BaseHolder holder, Element el) {

    // Attributes
    el.setAttribute("name", holder.getName());
    el.setAttribute("id", holder.getId());

    // Frame Info
    processFrameInfo(holder, el);

    // Property
    processProperties(el, holder);

    // Description
    Description desc = holder.getDescription();
    // The holder's main description is written first and marked invisible; the descriptions from
    // holder.descriptions() follow it, with ignorable ones filtered out.
    if (desc != null) {
      Element elDesc = getDescriptionSerializer().serialize(desc);
      elDesc.setAttribute("visible", Boolean.FALSE.toString());
      el.appendChild(elDesc);
    }
    processDescriptions(holder, el);

    // Objects & Links
    processObjects(holder, el);
    processLinks(holder, el);
  }

  /**
   * フレーム情報の設定を行います。
   * BaseHolder上のフレームステータス、xy座標、 幅、高さを情報として設定します。
   * 
   * @param holder BaseHolder
   * @param el BaseHolderに関する情報のField
   */
  protected void processFrameInfo(BaseHolder holder, Element el) {
    FrameInfo fi = holder.getFrameInfo();
    // With no frame info none of the five geometry attributes is written, rather than writing
    // zeros.
    if (fi != null) {
      setBuilderAttribute(el, "frameState", fi.getStateStr());
      setBuilderAttribute(el, "x", Integer.toString(fi.getX()));
      setBuilderAttribute(el, "y", Integer.toString(fi.getY()));
      setBuilderAttribute(el, "width", Integer.toString(fi.getWidth()));
      setBuilderAttribute(el, "height", Integer.toString(fi.getHeight()));
    }
  }

  /**
   * ディスクリプションの設定を行います。
   * BaseHolder上の Iteratorを取得しIgnoreableDescritionのチェックを行い、 レイヤーの確認をします。
   * 
   * @param holder BaseHolder
   * @param el BaseHolderに関する情報のField
   */
  protected void processDescriptions(BaseHolder holder, Element el) {
    Iterator<Description> it = holder.descriptions();
    while (it.hasNext()) {
      Description desc = it.next();
      if (BaseUtil.isIgnorableDescription(desc)) {
        continue;
      }
      Element elDesc = getDescriptionSerializer().serialize(desc);

      // Layer
      String defaultLayer = _objectSerializer.getDefaultLayer();
      // A description on the object serializer's default layer loses its layer attribute, leaving
      // the default implied; with default "main", a description on "main" is written without layer
      // while one on "notes" keeps it, and a null default keeps every layer.
      if (defaultLayer != null && defaultLayer.equals(desc.getLayer())) {
        elDesc.removeAttribute("layer");
      }
      el.appendChild(elDesc);
    }
  }

  /**
   * 作成したデータからオブジェクトの追加を行います。
   * 
   * @param holder BaseHolder
   * @param el BaseHolderに関する情報のField
   */
  protected void processObjects(BaseHolder holder, Element el) {
    Iterator it = holder.objects();
    while (it.hasNext()) {
      BaseObject obj = (BaseObject)it.next();
      Element elObj = _objectSerializer.serialize(obj);
      el.appendChild(elObj);
    }
  }

  /**
   * Linkデータの追加を行います。
   * 
   * @param holder BaseHolder
   * @param el BaseHolderに関する情報のField
   */
  protected void processLinks(BaseHolder holder, Element el) {
    Iterator it = holder.links();
    while (it.hasNext()) {
      Link link = (Link)it.next();
      Element elLink = _linkSerializer.serialize(link);
      el.appendChild(elLink);
    }
  }

}
