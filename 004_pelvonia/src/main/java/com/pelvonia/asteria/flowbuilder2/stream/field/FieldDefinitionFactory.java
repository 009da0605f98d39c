/*
 * Builds empty field definitions for a stream format named by a type string, and converts an
 * existing definition's fields into another format. convert picks a path by the source's runtime
 * class. Each path first creates the target through getInstance and then copies fields. Any type
 * the target rejects is forced to its first accepted type, and clashing names get a suffix. Nested
 * XML and JSON sources are reduced to leaf fields for flat targets, while flat sources are wrapped
 * under synthetic root and record nodes.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldDefinitionFactory
{
  public static FieldDefinition getInstance(StreamMetaData meta)
  {
    return getInstance(meta.getFieldDefinitionType(), meta.getAcceptFieldTypes());
  }

  /**
   * Unknown type names throw IllegalStateException; "Single" reads only acceptTypes[0], so it
   * needs a non-empty array.
   */
  public static FieldDefinition getInstance(String type, FieldType[] acceptTypes)
  {
    if(type.equals("Record"))
      return new FieldDefinition(acceptTypes);
    else if(type.equals("Single"))
      return new SingleFieldDefinition(acceptTypes[0]);
    else if(type.equals("FixedLength"))
      return new FixedLengthFieldDefinition(acceptTypes);
    else if(type.equals("XML"))
      return new XMLFieldDefinition(acceptTypes);
    else if(type.equals("JSON"))
      return new JSONFieldDefinition(acceptTypes);
    else if(type.equals("Variable"))
      return new VariableDefinition();
    else
      throw new IllegalStateException();    
  }
  
  /**
   * A null source also takes the single-field path, so converting nothing yields a fresh target,
   * and a JSON target still gets its default root. XML and JSON sources get their own paths
   * because their fields carry depth; any other source is treated as a flat list.
   */
  public static FieldDefinition convert(FieldDefinition fd, String type, FieldType[] acceptTypes)
  {
    if(fd == null || fd instanceof SingleFieldDefinition)
      return convertSingle((SingleFieldDefinition)fd, type, acceptTypes);
    else if(fd instanceof XMLFieldDefinition)
      return convertXML((XMLFieldDefinition)fd, type, acceptTypes);
    else if(fd instanceof JSONFieldDefinition)
      return convertJSON((JSONFieldDefinition)fd, type, acceptTypes);
    else
      return convertDefault(fd, type, acceptTypes);
  }
  
  /**
   * Handles flat sources. A target type with no branch below, such as "Single", comes back as the
   * empty instance from getInstance.
   */
  private static FieldDefinition convertDefault(FieldDefinition fd, String type, FieldType[] acceptTypes)
  {
    FieldDefinition ret = getInstance(type, acceptTypes);
    
    if(type.equals("Record") || type.equals("FixedLength")) {
      for(int i = 0; i < fd.size(); i++) {
        Field f;
        if(type.equals("Record"))
          f = new Field(fd.getField(i));
        else
          f = new FieldFixedLength(fd.getField(i));
        
        // Coercing to getAcceptTypes()[0] keeps every copied field valid for the target; it relies
        // on the target accepting at least one type.
        if(!ret.isAcceptType(f.getType()))
          f.setType(ret.getAcceptTypes()[0]);
        
        // Clashing names get _1, _2 and so on appended to the original name until unique, so three
        // fields named id become id, id_1 and id_2.
        String name = f.getName();
        int idx = 1;
        while(ret.containsName(name))
          name = f.getName() + "_" + idx++;
        if(!name.equals(f.getName()))
          f.setName(name);
        ret.add(f);
      }
    } else if(type.equals("XML")) {
      // An empty source gives an empty XML definition. Otherwise the flat fields go under a root
      // element at depth 0 and a repeating record element at depth 1, and each field becomes a
      // depth 2 element.
      if(fd.size() > 0) {
        // node type 1 = element
        ret.add(new FieldXML("root", FieldType.STRING, false, 1, 0));
        ret.add(new FieldXML("record", FieldType.STRING, true, 1, 1));
        for(int i = 0; i < fd.size(); i++) {
          FieldXML f = new FieldXML(fd.getField(i));
          f.setDepth(2);
          if(!ret.isAcceptType(f.getType()))
            f.setType(ret.getAcceptTypes()[0]);
  
          // Names that are not valid XML qualified names are replaced before deduplication, so
          // several invalid names become InvalidElementName, InvalidElementName_1 and so on. A
          // source field named root or record also gets a suffix, because those names are already
          // taken.
          if(!NameCharacter.validQName(f.getName()))
            f.setName("InvalidElementName");
          String name = f.getName();
          int idx = 1;
          while(ret.containsName(name))
            name = f.getName() + "_" + idx++;
          if(!name.equals(f.getName()))
            f.setName(name);
          ret.add(f);
        }
      }
    } else if(type.equals("JSON")) {
      // Zero fields get the default root, and a single field becomes the root itself. Two or more
      // fields go under a new non-array root at depth 0 as depth 1 children.
      if(fd.size() == 0)
        ((JSONFieldDefinition)ret).addDefaultRootField();
      else if(fd.size() == 1) {
        FieldJSON f = new FieldJSON(fd.getField(0));
        if(!ret.isAcceptType(f.getType()))
          f.setType(ret.getAcceptTypes()[0]);

        f.setName("root");
        ret.add(f);
      } else {
        ret.add(new FieldJSON("root", FieldType.STRING, false, 0));
        for(int i = 0; i < fd.size(); i++) {
          FieldJSON f = new FieldJSON(fd.getField(i));
          f.setDepth(1);
          if(!ret.isAcceptType(f.getType()))
            f.setType(ret.getAcceptTypes()[0]);
          
          String name = f.getName();
          int idx = 1;
          while(ret.containsName(name))
            name = f.getName() + "_" + idx++;
          if(!name.equals(f.getName()))
            f.setName(name);
          ret.add(f);
        }
      }
    } else if(type.equals("Variable")) {
      // Variables are built by the target's createField from name and type only rather than
      // copied, so no other property of the source field is carried over.
      for(int i = 0; i < fd.size(); i++) {
        Field f = fd.getField(i);
        String name = f.getName();
        FieldType ft = f.getType();
        if(!ret.isAcceptType(ft))
          ft = ret.getAcceptTypes()[0];
        
        int idx = 1;
        while(ret.containsName(name))
          name = f.getName() + "_" + idx++;
        
        ret.add(ret.createField(name, ft));
      }
    }
    
    return ret;
  }

  /**
   * A single-field source has no structure to carry over, so the target starts empty apart from
   * the default JSON root.
   */
  private static FieldDefinition convertSingle(SingleFieldDefinition fd, String type, FieldType[] acceptTypes)
  {
    if(type.equals("JSON")) {
      JSONFieldDefinition ret = new JSONFieldDefinition(acceptTypes);
      ret.addDefaultRootField();
      return ret;
    }
    return getInstance(type, acceptTypes);
  }
  
  /**
   * XML to JSON keeps the tree shape, while XML to a flat format keeps only leaves.
   */
  private static FieldDefinition convertXML(XMLFieldDefinition fd, String type, FieldType[] acceptTypes)
  {
    FieldDefinition ret = getInstance(type, acceptTypes);
    
    if(type.equals("Single"))
      return ret;
    
    if(type.equals("JSON")) {
      if(fd.size() == 0)
        ((JSONFieldDefinition)ret).addDefaultRootField();
      else {
        // namesList holds the names used at each depth under the current ancestor chain, so
        // duplicates are only renamed among siblings. When the depth drops, the lists for deeper
        // levels are discarded. For a(0), x(1), b(1), x(2), x(1), the last x becomes x_1, while
        // the depth 2 x keeps its name.
        int prevDepth = 0;
        Map<Integer, List<String>> namesList = new HashMap<>();
        for(int i = 0; i < fd.size(); i++) {
          FieldJSON f = new FieldJSON((NestedField)fd.getField(i));
          
          if(!ret.isAcceptType(f.getType()))
            f.setType(ret.getAcceptTypes()[0]);

          while(prevDepth > f.getDepth()) {
            namesList.remove(prevDepth);
            prevDepth--;
          }
          List<String> names = namesList.computeIfAbsent(f.getDepth(), v -> new ArrayList<String>());
          String name = f.getName();
          int idx = 1;
          while(names.contains(name))
            name = f.getName() + "_" + idx++;
          if(!name.equals(f.getName()))
            f.setName(name);
          ret.add(f);
          
          names.add(name);
          prevDepth = f.getDepth();
        }
        // Whatever name the top XML field had, the top JSON field is named root.
        ret.getField(0).setName("root");
      }
      
      return ret;
    }
    
    ArrayList<Field> list = new ArrayList<Field>(fd.size());
    for(int i = 0; i < fd.size(); i++) {
      FieldXML f = (FieldXML)fd.getField(i);
      
      // only fields without child elements become flat fields
      boolean bTarget = true;
      // A field is kept when no later field inside its subtree is an element; the subtree is the
      // run of following fields deeper than it, and attribute children do not exclude it. For
      // root(0), record(1), name(2) and attribute id(2), only name and id are kept.
      for(int idx = i + 1; idx < fd.size(); ) {
        FieldXML next = (FieldXML)fd.getField(idx++);
        if(next.getDepth() <= f.getDepth())
          break;
        
        if(next.getNodeType() == 1) {
          bTarget = false;
          break;
        }
      }
      
      if(bTarget)
        list.add(f);
    }
    
    // Record targets get plain Field copies and every other target gets FieldFixedLength copies.
    // Types are then coerced and names deduplicated as for flat sources.
    for(int i = 0; i < list.size(); i++) {
      Field f;
      if(type.equals("Record"))
        f = new Field(list.get(i));
      else
        f = new FieldFixedLength(list.get(i));
      
      if(!ret.isAcceptType(f.getType()))
        f.setType(ret.getAcceptTypes()[0]);
      
      String name = f.getName();
      int idx = 1;
      while(ret.containsName(name))
        name = f.getName() + "_" + idx++;
      if(!name.equals(f.getName()))
        f.setName(name);
      ret.add(f);
    }
    
    return ret;
  }
  
  private static FieldDefinition convertJSON(JSONFieldDefinition fd, String type, FieldType[] acceptTypes)
  {
    FieldDefinition ret = getInstance(type, acceptTypes);

    // Single targets and empty sources return the fresh target unchanged.
    if(type.equals("Single") || fd.size() == 0)
      return ret;

    if(type.equals("XML")) {
      boolean increaseDepth = false;
      int idx = 0;
      
      // A repeating top-level JSON field becomes a record element under a new root element, and
      // every later field is pushed one level deeper to stay under it; otherwise depths are copied
      // unchanged. All copies are elements, since FieldXML(NestedField) leaves the node type at
      // its initial value of 1.
      if(((NestedField)fd.getField(0)).isRepeat()) {
        ret.add(new FieldXML("root", FieldType.STRING, false, 1, 0));
        FieldXML f = new FieldXML((NestedField)fd.getField(0));
        if(!ret.isAcceptType(f.getType()))
          f.setType(ret.getAcceptTypes()[0]);
        
        f.setDepth(f.getDepth() + 1);
        f.setName("record");
        ret.add(f);
        increaseDepth = true;
        idx = 1;
      }
      
      for(int i = idx; i < fd.size(); i++) {
        FieldXML f = new FieldXML((NestedField)fd.getField(i));
        if(!ret.isAcceptType(f.getType()))
          f.setType(ret.getAcceptTypes()[0]);
        
        if(increaseDepth)
          f.setDepth(f.getDepth() + 1);
        ret.add(f);
      }
      return ret;
    }

    ArrayList<Field> list = new ArrayList<Field>(fd.size());
    for(int i = 0; i < fd.size(); i++) {
      FieldJSON f = (FieldJSON)fd.getField(i);
      
      // A field is a leaf when the next field is not deeper, and a null next field is treated as
      // the end. For root(0), id(1), tags(1), tag(2), the leaves are id and tag.
      FieldJSON next = (FieldJSON)fd.getField(i + 1);
      if(next == null || next.getDepth() <= f.getDepth())
        list.add(f);
    }
    
    for(int i = 0; i < list.size(); i++) {
      Field f;
      if(type.equals("Record"))
        f = new Field(list.get(i));
      else
        f = new FieldFixedLength(list.get(i));

      if(!ret.isAcceptType(f.getType()))
        f.setType(ret.getAcceptTypes()[0]);
      
      String name = f.getName();
      int idx = 1;
      while(ret.containsName(name))
        name = f.getName() + "_" + idx++;
      if(!name.equals(f.getName()))
        f.setName(name);
      ret.add(f);
    }
    
    return ret;
  }
}
