/*
 * Reads definition XML into named CreatorHolder groups of FlowCreator objects. parse(File) builds
 * a DOM and hands its root to parse(Element, filename), which visits each top-level Wizard child.
 * Each Wizard is merged by name into an existing holder or a new one, and each of its Creator
 * children is processed. A creator's displayName is always collected; in FULL mode the creator's
 * class is also instantiated, given the owning file name, set up from its element and added to the
 * holder. Holders and names accumulate across parse calls on the same parser.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WizardParser extends ParserBase implements DefinitionConstants
{
    /** FULL builds the creators; NAME_ONLY only collects the template (creator display) names. */
    public enum ParseMode { FULL, NAME_ONLY }

    /**
     * Raw list of CreatorHolder, kept in first-seen order and searched by name in
     * getCreatorHolder.
     */
    private List _creatorList = new ArrayList();
    private ParseMode _mode;
    /**
     * Filled in both modes, once per Creator element that has a displayName attribute.
     */
    private List<String> _templateNames = new ArrayList<String>();

    public WizardParser()
    {
        this(ParseMode.FULL);
    }

    public WizardParser(ParseMode mode)
    {
        super("http://www.pelvonia.com/asteria/flowengine/definition");
        _mode = mode;
    }

    /**
     * Returns the display names of the creators parsed so far, in file order.
     */
    public List<String> getTemplateNames()
    {
        return _templateNames;
    }

    /**
     * Returns a new list of the holders in the order their names were first seen.
     */
    public List<CreatorHolder> getCreators()
    {
        return new ArrayList<CreatorHolder>(_creatorList);
    }

    /**
     * The canonical path becomes each creator's owner file name, and a ProcessorException from DOM
     * parsing is rethrown as an IOException carrying its text.
     */
    public int parse(File f) throws IOException
    {
        try {
            Document doc = DOMUtil.newInstance().parse(f);
            return parse(doc.getDocumentElement(),f.getCanonicalPath());
        }catch(ProcessorException e) {
            throw new IOException(e.toString());
        }
    }

    public int parse(Element el, String filename)
    {
        // The result counts new holders, not creators: with 3 holders already present, a file with
        // Wizard "A" (already known) and "B" (new) returns 1.
        int n = _creatorList.size();

        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if(isTarget(node,"Wizard")) {
                processWizard((Element)node,filename);
            }
        }

        return _creatorList.size() - n;
    }

    /**
     * Linear search returning the first holder with an equal name, or null.
     */
    private CreatorHolder getCreatorHolder(String name)
    {
        for (int i = 0; i < _creatorList.size(); i++) {
            CreatorHolder ch = (CreatorHolder) _creatorList.get(i);
            if(ch.getName().equals(name)) {
                return ch;
            }
        }
        return null;
    }

    private void processWizard(Element el, String filename)
    {
        String name = el.getAttribute("name");
        CreatorHolder ch = getCreatorHolder(name);
        // A repeated Wizard name, in the same or another file, adds its creators to the existing
        // holder.
        if(ch==null) {
            ch = new CreatorHolder(name);
            _creatorList.add(ch);
        }

        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if(isTarget(node,"Creator")) {
                processCreator((Element)node,ch,filename);
            }
        }
    }

    private void processCreator(Element el, CreatorHolder ch, String filename)
    {
        // The name is recorded only when the attribute exists, and before the mode check so that
        // NAME_ONLY still collects it.
        if(el.getAttributeNode("displayName") != null) {
            _templateNames.add(el.getAttribute("displayName"));
        }
        if(_mode == ParseMode.NAME_ONLY) {
            return;
        }
        String clazz = el.getAttribute("class");
        FlowCreator creator = (FlowCreator)ClassUtil.newInstance(clazz,FlowCreator.class);
        // If the class cannot be instantiated as a FlowCreator, an error is reported and this
        // creator is skipped; the holder stays in the list even if it ends up with no creators.
        if(creator==null) {
            processError(2278,clazz);
            return;
        }
        // The owner file name is set before setup runs, so setup can already see it.
        creator.setOwnerFilename(filename);
        creator.setup(el);
        ch.addCreator(creator);
    }
}
