/*
 * Resolves XML Schema types, elements, attributes and groups by qualified name for one WSDL
 * definition. It asks an ordered array of schema providers in turn and returns the first non-null
 * answer. The constructor builds that array once: either one provider per schema element in the
 * definition's types section, or a single provider backed by an Axis symbol table. Names that
 * Value2Type supports are answered before any provider is asked, and each such name gets one
 * cached BaseType. getParamList uses the same lookup to pair a request element's children with an
 * operation's input parameters, in order.
 */
package com.pelvonia.asteria.webservice.wsdl;

import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.Value2Type;
import com.pelvonia.asteria.webservice.AsteriaFault;
import com.pelvonia.asteria.webservice.rpc.RPCParamElement;
import com.pelvonia.asteria.webservice.schema.BaseType;
import com.pelvonia.asteria.webservice.schema.SchemaProvider;
import com.pelvonia.asteria.webservice.schema.SchemaProviderBySymbolTable;
import com.pelvonia.asteria.webservice.schema.SchemaProviderByWSDL;
import com.pelvonia.asteria.webservice.schema.XSAttribute;
import com.pelvonia.asteria.webservice.schema.XSAttributeGroup;
import com.pelvonia.asteria.webservice.schema.XSComplexType;
import com.pelvonia.asteria.webservice.schema.XSConstants;
import com.pelvonia.asteria.webservice.schema.XSElement;
import com.pelvonia.asteria.webservice.schema.XSGroup;
import com.pelvonia.asteria.webservice.schema.XSSimpleType;
import com.pelvonia.asteria.webservice.schema.XSType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;

import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.message.RPCParam;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WSDLTypes
{
  private Definition _definition;
  /**
   * Every lookup searches this array in order, so an earlier schema shadows a later one that
   * defines the same name. When the array is empty, every lookup except base types returns null.
   */
  private SchemaProvider _providers[] = null;

  /**
   * Filled lazily by getType, so repeated calls for the same base type name return the same
   * BaseType instance.
   */
  private Map _map = new HashMap();

  public WSDLTypes(Definition def)
  {
    _definition = def;
    Types types = def.getTypes();
    // A definition with no types section gets no providers, and the namespace getters then return
    // their fixed defaults.
    if (types == null)
    {
      _providers = new SchemaProvider[0];
    }
    else
    {
      List temp = new ArrayList();

      List elements = types.getExtensibilityElements();
      if (elements != null)
      {
        for (int i = 0; i < elements.size(); i++)
        {
          Object obj = elements.get(i);
          if (obj instanceof UnknownExtensibilityElement)
          {
            UnknownExtensibilityElement uee = (UnknownExtensibilityElement) obj;
            Element el = uee.getElement();
            // Only raw DOM elements in the schema namespace whose local name is schema become
            // providers, one each, in document order; this fixes the lookup order.
            if (XSConstants.isSchemaNode(el))
            {
              String name = el.getLocalName();
              if (name.equals("schema"))
                temp.add(new SchemaProviderByWSDL(el));
            }
          }
        }
      }
      _providers = new SchemaProvider[temp.size()];
      _providers = (SchemaProvider[]) temp.toArray(_providers);
    }
  }

  public WSDLTypes(Definition def, SymbolTable symbols)
  {
    _definition = def;
    // In the symbol-table variant, one provider built from the definition and the symbol table
    // takes the place of the per-schema providers.
    _providers = new SchemaProvider[1];
    _providers[0] = new SchemaProviderBySymbolTable(def, symbols);
  }

  public String getSchemaNamespaceURI()
  {
    // Only the first provider decides the namespace, even if later providers report a different
    // one.
    if (_providers.length == 0)
      return "http://www.w3.org/2001/XMLSchema";
    return _providers[0].getSchemaNamespaceURI();
  }

  public String getWSDLNamespaceURI()
  {
    if (_providers.length == 0)
      return "http://schemas.xmlsoap.org/wsdl/";
    return _providers[0].getWSDLNamespaceURI();
  }

  public boolean isBaseType(QName qname)
  {
    return Value2Type.isSupported(qname);
  }

  public XSType getType(QName qname)
  {
    // For a name Value2Type supports, the first call creates a BaseType and stores it in _map.
    // Later calls return that same object and never reach the providers.
    if (isBaseType(qname))
    {
      BaseType ret = (BaseType) _map.get(qname);
      if (ret == null)
      {
        ret = new BaseType(qname);
        _map.put(qname, ret);
      }
      return ret;
    }

    for (int i = 0; i < _providers.length; i++)
    {
      SchemaProvider provider = _providers[i];
      XSType ret = provider.getType(qname);
      if (ret != null)
        return ret;
    }

    return null;
  }

  public XSAttribute getAttribute(QName qname)
  {
    // Same first-match search as getType, but without the base-type shortcut; the lookups that
    // follow all work this way.
    for (int i = 0; i < _providers.length; i++)
    {
      SchemaProvider provider = _providers[i];
      XSAttribute ret = provider.getAttribute(qname);
      if (ret != null)
        return ret;
    }

    return null;
  }

  public XSAttributeGroup getAttributeGroup(QName qname)
  {
    for (int i = 0; i < _providers.length; i++)
    {
      SchemaProvider provider = _providers[i];
      XSAttributeGroup ret = provider.getAttributeGroup(qname);
      if (ret != null)
        return ret;
    }

    return null;
  }

  public XSElement getElement(QName qname)
  {
    for (int i = 0; i < _providers.length; i++)
    {
      SchemaProvider provider = _providers[i];
      XSElement ret = provider.getElement(qname);
      if (ret != null)
        return ret;
    }

    return null;
  }

  public XSGroup getGroup(QName qname)
  {
    for (int i = 0; i < _providers.length; i++)
    {
      SchemaProvider provider = _providers[i];
      XSGroup ret = provider.getGroup(qname);
      if (ret != null)
        return ret;
    }

    return null;
  }

  public XSSimpleType getSimpleType(QName qname)
  {
    for (int i = 0; i < _providers.length; i++)
    {
      SchemaProvider provider = _providers[i];
      XSSimpleType ret = provider.getSimpleType(qname);
      if (ret != null)
        return ret;
    }

    return null;
  }

  public XSComplexType getComplexType(QName qname)
  {
    for (int i = 0; i < _providers.length; i++)
    {
      SchemaProvider provider = _providers[i];
      XSComplexType ret = provider.getComplexType(qname);
      if (ret != null)
        return ret;
    }

    return null;
  }

  public XSType getDefinedType(QName qname)
  {
    XSType ret = getType(qname);
    // Built-in base types are treated as not found here, so only types that a schema defines are
    // returned.
    if ((ret != null) && (!(ret instanceof BaseType)))
      return ret;

    // not found - return null
    return null;
  }

  public List getDerivedTypes(QName qname)
  {
    List ret = new ArrayList();

    // Unlike the other lookups, this one merges the lists from every provider instead of stopping
    // at the first match. The result is never null and is empty when no provider reports a derived
    // type.
    for (int i = 0; i < _providers.length; i++)
    {
      SchemaProvider provider = _providers[i];
      List list = provider.getDerivedTypes(qname);
      if (list != null)
        ret.addAll(list);
    }

    return ret;
  }

  /**
   * Children are matched to the operation's input parameters by position, and non-element children
   * are ignored. Example: with in-params a and b, the children <a/><b/> yield two RPCParams, while
   * <b/><a/> fails at the first position with "Invalid param name". A different element count
   * fails before any names are checked.
   */
  public Object[] getParamList(Element el, OperationDesc op) throws AsteriaFault
  {
    ArrayList params = op.getAllInParams();
    int len = params.size();
    ArrayList list = new ArrayList(len);

    for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        list.add(node);
      }

    if (list.size() != len)
      throw new AsteriaFault("Invalid param count");

    new Value(Value.TYPE_STRING);
    for (int i = 0; i < len; i++)
    {
      ParameterDesc pd = (ParameterDesc) params.get(i);
      QName name = pd.getQName();
      Element param = (Element) list.get(i);
      if (!isNameEquals(name, param))
        throw new AsteriaFault("Invalid param name");

      QName type = pd.getTypeQName();
      // getType may return null when no provider defines the parameter type, and that null is
      // passed to RPCParamElement unchanged.
      Object obj = new RPCParamElement(param, getType(type));

      RPCParam item = new RPCParam(name, obj);
      item.setXSITypeGeneration(Boolean.TRUE);
      item.setParamDesc(pd);

      // The DOM node is replaced in place, so the returned array follows the operation's parameter
      // order.
      list.set(i, item);
    }

    return list.toArray();
  }

  private static boolean isNameEquals(QName qname, Node node)
  {
    String nsuri = node.getNamespaceURI();
    // A node without a namespace matches only a QName whose namespace URI is the empty string.
    if (nsuri == null)
      nsuri = "";
    return (qname.getNamespaceURI().equals(nsuri) && qname.getLocalPart().equals(node.getLocalName()));
  }
}
