/*
 * Compiles one Component element of a flow XML document into the Component object given to the
 * constructor. compile checks that the element is a flow "Component" node whose name matches the
 * component, then processComponent walks its child elements and hands Property, Input, Output and
 * Log children to their handlers. Most problems are recorded through the CompilerBase
 * onError/onWarning methods instead of being thrown, and compile turns any counted error into one
 * CompileException at the end. setFlow must be called before compile, because output and log
 * handling read _flow, and a connection property in use reads the owner of the project set by
 * setProject. checkRequiredProperty is a separate pass that reads the input links and warns on
 * required properties that are neither set nor fed by an upstream mapper.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.CompilerBase;
import com.pelvonia.asteria.flowengine2.compile.ErrorInfo;
import com.pelvonia.asteria.flowengine2.log.CategoryName;
import com.pelvonia.asteria.flowengine2.log.LogConnectionManager;
import com.pelvonia.asteria.flowengine2.log.LogInfo;
import com.pelvonia.asteria.flowengine2.log.LogInfoByInherit;
import com.pelvonia.asteria.flowengine2.log.LogInfoBySetting;
import com.pelvonia.asteria.flowengine2.log.LogSetting;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowlibrary2.component.UnmappableComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacro;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacroByVelocity;
import com.pelvonia.asteria.flowlibrary2.stream.FieldCompiler;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyFB;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.QName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Component XML 의 컴파일 작업을 수행하는 클래스
 */

public class ComponentCompiler extends CompilerBase {

    ////////////////////////
    // [ member variables ]

    private Project _project = null;
    /**
     * Read by processOutput, to choose the stream strategy, and by processLog, for category names;
     * it stays null, and getFlowName returns null, until setFlow is called.
     */
    private Flow    _flow    = null;

    /**
     * Compile 대상이 될 Component
     */
    protected Component _component;

    ////////////////////
    // [ constructors ]

    /**
     * 기본 Logger를 사용하는 생성자
     */

    public ComponentCompiler(Component component) {
        // The default logger is named after this class and bound to the shared CompileInfo
        // instance.
        this(component, new Logger("com.pelvonia.asteria."
                                       + "flow.ComponentCompiler",
                                   CompileInfo.getInstance()));
    }

    @Override
    public String getProjectName() {
        // Null until setProject is called.
        return _project == null ? null : _project.getName();
    }
    @Override
    public String getFlowName() {
        // Null until setFlow is called.
        return _flow == null ? null : _flow.getName();
    }
    @Override
    public String getComponentName() {
        // Falls back to "unknown" instead of null when no component is held.
        return _component == null ? "unknown" : _component.getName();
    }

    @Override
    public Logger getLogger() {
        // Returns the inherited log field, which the constructors assign.
        return log;
    }

    /**
     * 생성자
     */
    public ComponentCompiler(Component component, Logger log) {
        // compile calls log.isDebugEnabled without a null check, so the logger passed here must
        // not be null.
        this.log   = log;
        _component = component;
    }

    public void setProject(Project project) { _project = project; }
    public void setFlow   (Flow    flow   ) { _flow    = flow;    }

    Component getComponent() { return _component; }

    //////////////////////////////////////////////////////////////////////
    // [ 컴파일 작업 : compile - processComponent - process*** ]

    /**
     * Compile 작업을 시작하는 public Method
     *
     * @param el DOM Mode로 읽혀진 한 Flow Element
     *
     * @return 수행된 Component 객체 리턴
     *
     * @throws CompileException element가 component가 아니거나 컴파일 에러가 있는 경우
     */
    public Component compile(Element el) throws CompileException {

        // 클래스를 식별하기 위해 가장 먼저 URI를 체크한다.
        if (!isFlowNode(el, "Component"))
            throw new CompileException(2026, new QName(el));

        el.getAttribute("parts");
        // A missing name attribute comes back from the DOM as an empty string and is then compared
        // like any other name.
        String name    = el.getAttribute("name");

        // element의 명칭과 Component 명칭이 다르면 에러
        if (!name.equals(_component.getName()))
            throw new CompileException(2028, name,
                                       _component.getName());
        // 컴파일 시작
        long t = System.currentTimeMillis();

        // Debug messages 31 and 32 bracket the compile; the closing one carries the elapsed
        // milliseconds.
        if (log.isDebugEnabled())
            log.debug(31, name);

        try {
            // The process methods record errors instead of throwing, so the error count is checked
            // afterwards to turn any recorded error into a single CompileException 2008.
            processComponent(el);

            if (getErrorCount() > 0)
                throw new CompileException(2008, _component.getName());

            return _component;
        }
        catch (ResourceNotFoundException e) {
            // A ResourceNotFoundException can come out of connection property processing; it is
            // rewrapped as code 2008 with its message.
            throw new CompileException(2008, e.getMessage());
        }
        finally {
            // Runs on success and on every exception, so each start debug line gets its matching
            // end line.
            if (log.isDebugEnabled())
                log.debug(32, name
                           , Long.toString(System.currentTimeMillis() - t));
        }
    }

    /**
     * 컴파일 전에 호출되는 hook method. 기본 구현은 아무것도 하지 않는다.
     *
     * @param el DOM Mode로 읽혀진 한 Flow Element
     */
    public void preCompile(Element el) {
    }

    /**
     * 임의의 method 실행을 위한 hook method.<br/>
     * Component 를 구성할 때 Property 들의 설정은 compile 과정에서 이루어지지만
     * 외부 Component 자료나 무결성 검증 등의 이유에서 compile 과정에 영향을 받는
     * 변수 설정시 override 해서 사용한다.
     *
     * @param resultMap component compile 결과 map
     */
    protected void postCompile(Map<String, Component> resultMap) {
        // The map overload delegates to the no-argument hook, so a subclass may override either
        // one; overriding this one without calling super skips postCompile().
        postCompile();
    }

    /**
     * 임의의 method 실행을 위한 hook method.<br/>
     * Component 를 구성할 때 Property 들의 설정은 compile 과정에서 이루어지지만
     * 외부 Component 자료나 무결성 검증 등의 이유에서 compile 과정에 영향을 받는
     * 변수 설정시 override 해서 사용한다.
     */
    protected void postCompile() {
    }

    //================================================================
    // [ private Methods ]

    /**
     * Component Element를 processing함.
     *
     * @param el 컨테이너가 로딩한 XML element
     */
    private void processComponent(Element el) throws ResourceNotFoundException {
        logElement(el);

        // breakPoint attribute 설정
        String breakPoint = el.getAttribute("breakPoint");

        // Boolean.valueOf gives true only for "true" in any letter case; a missing attribute gives
        // false, and the flag is only ever set here, never cleared.
        if (Boolean.valueOf(breakPoint))
            _component.setBreakPoint(true);

        Element child;

        // Children are visited in document order; text, comment and other non-element nodes are
        // skipped.
        for (Node node = el.getFirstChild(); node != null
                 ; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            child = (Element)node;

            // Unknown elements that isIgnoreNode does not accept produce warning 1001 at level 0
            // and are skipped, so the compile goes on.
            if (isFlowNode(child, "Property"))
                processProperty(child);

            else if (isFlowNode(child, "Input"))
                processInput(child);

            else if (isFlowNode(child, "Output"))
                processOutput(child);

            else if (isFlowNode(child, "Log"))
                processLog(child);
            else if (!isIgnoreNode(child))
                onWarning(1001, 0, new QName(child));
        }
    }

    //------------------------------
    // [ Property 관련 Methods ]

    /**
     * Property processing 위한 shortcut method.
     *
     * @param el Compiler가 로딩한 XML element
     */
    private void processProperty(Element el) throws ResourceNotFoundException {
        logElement(el);

        String name = el.getAttribute("name");

        // A missing or empty name attribute is error 2011, and the element is dropped.
        if (name.length() == 0) {
            onError(2011, new QName(el), "name");
            return;
        }

        // Only properties the component already declares can be set; the XML cannot add new ones.
        Property property = _component.getProperty(name);

        if (property == null) {
            // An unknown property name is only a level 1 warning, so it does not stop the compile
            // from succeeding.
            onWarning(1031, 1, _component.getComponentName(), name);
            return;
        }

        PropertyType type = property.getType();

        // The casts in this chain rely on each property's class matching its reported type;
        // SUBFLOW and EXCEPTION share one handler.
        if (type == PropertyType.VALUE)
            processValueProperty((ValueProperty)property, el);

        else if (type == PropertyType.SUBFLOW
                 || type == PropertyType.EXCEPTION)
            processSubFlowProperty((SubFlowProperty)property, el);

        else if (property.getType() == PropertyType.CATEGORY)
            processCategoryProperty((CategoryProperty)property, el);

        else if (property.getType() == PropertyType.CONNECTION)
            processConnectionProperty((ConnectionProperty) property, el);

        else {
            // Any other type goes to the subclass hook, and becomes error 2029 when the hook
            // returns false.
            if (!processOtherProperty(property, el))
                onError(2029, name, property.getType());
        }
    }

    /**
     * 개체 성격에 따른 고유한 컴파일 작업을 수행하도록 할 hook method
     *
     * @param property processing 대상
     * @param el       Compiler가 로딩한 XML element
     *
     * @return 처리한 경우 true. default can't process
     */
    protected boolean processOtherProperty(Property property, Element el) {
        // The default handles nothing, so every type outside the four above is an error unless a
        // subclass overrides this.
        return false;
    }

    private void processValueProperty(ValueProperty property, Element el) {
        String value = DOMUtil.getChildText(el);

        // When getChildText returns null, the property is left as it was.
        if (value == null)
            return;

        // Macro Node 인식 지원
        boolean bMacro = Boolean.valueOf(el.getAttribute("macro"));

        // With macro="true" the text is kept as a Velocity template for run time; a parse failure
        // is only warning 1051 and leaves the property unset.
        if (bMacro) {
            try {
                PropertyMacro macro
                    = new PropertyMacroByVelocity(value);
                property.setMacro(macro);
            }
            catch (PropertyException e) {
                onWarning(1051, 0, _component.getName()
                          , el.getAttribute("name"), e.getMessage());
            }
        }
        else {
            // Macro 사용 가능성 체크
            try {
                // Otherwise the text is probed for macro use: if it uses a macro and the property
                // allows macros, the macro is stored and setString is skipped; if the property
                // does not allow them, warning 1052 is raised and the literal text is stored
                // below. A PropertyException from the probe is ignored, and the literal text is
                // stored.
                PropertyMacro macro = new PropertyMacro(value);

                if (macro.isUseMacro()) {
                    if (property.canUseMacro()) {
                        property.setMacro(macro);
                        return;
                    }
                    else
                        onWarning(1052, 0, _component.getName()
                                  , el.getAttribute("name"));
                }
            }
            catch (PropertyException e) { }

            // Macro 사용 불가능하면 그냥 처리
            try {
                // setString parses the text into the property's own type; a failure is error 2013
                // with the parser's message.
                property.setString(value);
            }
            catch (PropertyException e) {
                onError(2013, _component.getName()
                        , el.getAttribute("name"), e.getMessage());
            }
        }
    }

    private void processSubFlowProperty(SubFlowProperty property, Element el) {
        String value = DOMUtil.getChildText(el);

        if (value == null)
            return;

        // 빈 값이거나 '.'으로 끝나는 값은 에러
        if (value.length() == 0
                || value.charAt(value.length() - 1) == '.') {
            // For example "a.b" passes, while "" and "a." fail with 2044, and the property keeps
            // its previous value.
            onError(2044, property.getName(), value);
            return;
        }

        boolean bMacro = Boolean.valueOf(el.getAttribute("macro"));

        // The macro handling matches value properties, but without the macro attribute the raw
        // text is stored with setValue and never probed for macros.
        if (bMacro) {
            try {
                PropertyMacro macro = new PropertyMacroByVelocity(value);
                property.setMacro(macro);
            }
            catch (PropertyException e) {
                onWarning(1051, 0, _component.getName()
                          , el.getAttribute("name"), e.getMessage());
            }
        }
        else
            property.setValue(value);
    }

    /**
     * /Flow/Component/Property/Row
     * Row는 CategoryProperty 하부 element
     */
    private void processCategoryProperty(CategoryProperty property, Element el) {
        for (Node node = el.getFirstChild(); node != null
                 ; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element child = (Element)node;

            if (isFlowNode(child, "Row")) {
                try {
                    // Each Row is compiled by the property itself; a failing row is recorded as an
                    // error and the loop goes on with the next one.
                    property.compile(child);
                }
                catch (CompileException e) {
                    onError(e);
                }
            }
            else if (!isIgnoreNode(child))
                onWarning(1001, 0, new QName(child));
        }
    }

    private void processConnectionProperty(ConnectionProperty property, Element el)
        throws ResourceNotFoundException {
        String value = DOMUtil.getChildText(el);

        // No text is accepted for an optional connection property and is error 2010 for a required
        // one.
        if (value == null) {
            if (!property.isRequired()) {
                return;
            }
            onError(2010, property.getName(), value);
        }
        else {
            // When the property is in use, the name must resolve in the project owner's connection
            // manager under the current connection type, or else under the old type when one is
            // set; if neither finds it, error 2010 is raised and nothing is stored.
            if (property.isUse()) {
                ConnectionEntry en = FlowEngine.getConnectionManager(_project.getOwner()).getEntry(
                    property.getConnectionType(), value);
                if (en == null && !StringUtil.isEmpty(property.getOldConnectionType())) {
                    en = FlowEngine.getConnectionManager(_project.getOwner()).getEntry(
                            property.getOldConnectionType(), value);
                }
                if (en == null) {
                    onError(2010, property.getName(), value);
                    return;
                }
            }
            // When isUse is false, the name is stored without any lookup.
            property.setValue(value);
        }
    }

    /**
     * /Flow/Component/Input
     */
    private void processInput(Element el) {
        logElement(el);

        String name = el.getAttribute("name");

        // An empty name selects the default input connector; any other name must match a sub
        // connector, or error 2021 is raised.
        InputConnector icon
            = name.length() == 0? _component.getComponentEntrance()
            .getDefaultConnector(): _component.getComponentEntrance()
            .getSubConnector(name);

        if (icon == null) {
            onError(2021, _component.getName(), name);
            return;
        }

        // Collects the text of each Item child, in order, as a link name; null or empty names are
        // dropped.
        ArrayList<String> list = new ArrayList<String>();

        for (Node node = el.getFirstChild(); node != null
                 ; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element child = (Element)node;

            if (isFlowNode(child, "Item")) {
                String linkName = DOMUtil.getChildText(child);
                if (linkName != null && linkName.length() > 0) {
                    list.add(linkName);
                }
            }
        }

        // sort reorders links only when the list has exactly as many names as there are links and
        // every name matches one; otherwise the order stays as it was. For example, links [a,b]
        // with items [b,a] become [b,a], while items [b] change nothing.
        icon.sort(list);
    }

    /**
     * Stream factory를 만들어서 output connector에 등록하고
     * 각 property내용을 compile에 추가한다.
     *
     * @param el processing 대상 XML element
     */
    private void processOutput(Element el) {
        logElement(el);

        String stream = el.getAttribute("stream");
        String state  = el.getAttribute("state");
        String name   = el.getAttribute("name");

        // 스트림 타입이 맞는지 체크한다.
        int type = StreamType.strToType(stream);

        // strToType yields 0 for an unrecognised stream name, which is error 2032.
        if (type == 0) {
            onError(2032, stream);
            return;
        }

        // state 값채우기
        if (state.length() == 0)
            state = "default";

        // state명으로 exit 객체를 찾아냄
        ComponentExit exit = _component.getComponentExit(state);

        // A missing state attribute has already been turned into "default"; an unknown state is
        // error 2020.
        if (exit == null) {
            onError(2020, _component.getName(), state);
            return;
        }

        // name명으로 sub-connector를 찾아냄
        OutputConnector connector = null;

        // An empty name selects the exit's default connector; any other name must match a sub
        // connector.
        if (name.length() == 0)
            connector = exit.getDefaultConnector();
        else
            connector = exit.getSubConnector(name);

        // name명으로 connector를 찾지 못한 경우
        if (connector == null) {
            onError(2021, _component.getName(), name);
            return;
        }

        // 허용된 type가 맞는지 체크됨
        if (!connector.isAccept(type)) {
            // isAccept ANDs the type with the connector's accept mask, so a mask of 6 accepts type
            // 2 but rejects type 1; a rejection is error 2047 naming both.
            onError(2047, StreamType.toString(
                connector.getAcceptType())
                    , StreamType.toString(type));
            return;
        }

        // stream factory instance create - type상수로 지정됨
        StreamFactory sf;
        // The flow decides whether the factory uses the file-based strategy for this type; this
        // dereferences _flow, so setFlow is required.
        if (_flow.useFileBasedStreams()) {
            sf = StreamFactory.getInstance(type, StreamStrategyFB.getStrategyForType(type));
        } else
            sf = StreamFactory.getInstance(type);

        // A null factory is not turned into a compile error: this IllegalStateException leaves
        // compile uncaught.
        if (sf == null)
            throw new IllegalStateException();

        // stream의 특성에 따른 처리 수행
        for (Node node = el.getFirstChild(); node != null
                 ; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element child = (Element)node;

            if (isFlowNode(child, "Property"))
                processStreamProperty(sf, child);
            else if (!isIgnoreNode(child))
                onWarning(1001, 0, new QName(child));
        }

        try {
            // Checked only after every Property child has been applied; on failure the error is
            // recorded and the connector is left without a factory.
            sf.checkProperties();
        }
        catch (CompileException e) {
            onError(e);
            return;
        }

        // sf 설정사항들을 해당 connector에 설정함
        connector.setStreamFactory(sf);
    }

    private void processStreamProperty(StreamFactory sf, Element el) {
        logElement(el);

        String name = el.getAttribute("name");

        if (name.length() == 0) {
            onError(2011, new QName(el), "name");
            return;
        }

        // "Fields" is reserved: it is compiled into a FieldDefinition rather than passed to
        // addProperty.
        if (name.equals("Fields")) {
            processFieldsProperty(sf, el);
            return;
        }

        String value = DOMUtil.getChildText(el);

        if (value == null)
            return;

        try {
            sf.addProperty(name, value);
        }
        catch (CompileException e) {
            // Codes below 2000 are downgraded to level 0 warnings, and all others are errors.
            if (e.getCode() < 2000)
                onWarning(e, 0);
            else
                onError(e);
        }
    }

    private void processFieldsProperty(StreamFactory sf, Element el) {
        logElement(el);

        try {
            // The field compiler is chosen by the factory's stream type and receives this
            // compiler.
            FieldCompiler fc = FieldCompiler.getInstance(this, sf.getType());
            FieldDefinition fd = fc.compile(el);
            sf.setFieldDefinition(fd);
        }
        catch (CompileException e) {
            onError(e);
        }
    }

    /**
     * Logging을 위한 객체 설정.<br/>
     * $inherit$ 키워드 처리를 포함한다.
     *
     * @param el /Flow/Component/Log Element
     */
    private void processLog(Element el) {
        logElement(el);

        String name     = el.getAttribute("name");
        String subCat   = el.getAttribute("category");

        String msg = DOMUtil.getChildText(el);

        // A Log element with no text gives the component no log info.
        if (msg == null)
            return;

        PropertyMacro macro = null;

        // compile 단계 macro 사용
        try {
            // Two passes: a compile-time macro is expanded now and the result is logged at info
            // 902, then the resulting text is parsed as a Velocity template for run time. A
            // failure in the second pass is warning 1051, and no log info is set.
            macro = new PropertyMacro(msg);

            if (macro.isUseMacro()) {
                msg = macro.convert();
                if (log != null) {
                    log.info( 902, msg );
                }
                
            }
        }
        catch (PropertyException e) { }

        // run-time 단계 macro 사용
        try {
            macro = new PropertyMacroByVelocity(msg);
        }
        catch (PropertyException e) {
            onWarning(1051, 0, _component.getName()
                      , "Log", e.getMessage());
            return;
        }

        LogInfo info = null;

        // "$inherit$" gives inherited logging; any other non-empty name looks up a log setting,
        // falling back after warning 2053 to the flow's category; an empty name uses the flow's
        // system-only category.
        if (name.equals("$inherit$"))
            info = new LogInfoByInherit(subCat, macro);

        else if (name.length() > 0) {
            try {
                LogConnectionManager cm = FlowEngine.getConnectionManager()
                                               .getLogConnectionManager();

                LogSetting setting = cm.getConnection(name);

                info = new LogInfoBySetting(setting, subCat, macro);
            }
            catch (ConnectionException e) {
                onWarning(2053, 0, _component.getName()
                          , name, e.getMessage());
                info = new LogInfo(CategoryName.getFlowCategoryName(_flow)
                                   , subCat, macro);
            }
        }
        else {
            String categoryName
                = CategoryName.getFlowSystemOnlyCategoryName(_flow);

            info = new LogInfo(categoryName, subCat, macro);
        }

        if (info != null) {
            // The priority is passed on as the raw attribute string; enabled is set only when the
            // attribute exists, so an absent attribute keeps the LogInfo default instead of false.
            info.setPriority(el.getAttribute("priority"));

            if (el.getAttributeNode("enabled") != null)
                info.setEnabled(Boolean.valueOf(el.getAttribute("enabled")));
            _component.setLogInfo(info);
        }
    }

    //---------------------------------------------------------------
    // 필수 Property가 설정 또는 매핑되었는지 체크

    void checkRequiredProperty() {
        // Gathers the mapper components feeding the default and every sub input connector.
        ArrayList<MapperComponent> list = new ArrayList<MapperComponent>();

        ComponentEntrance entrance = _component.getComponentEntrance();
        getInputMapper(list, entrance.getDefaultConnector());

        for (Iterator<Connector> it
                 = entrance.subConnectors(); it.hasNext();)
            getInputMapper(list, (InputConnector)it.next());

        Property prop;

        for (int i = 0; i < _component.getPropertyCount(); i++) {
            prop = _component.getProperty(i);

            // Only required properties that are still null are checked; one counts as supplied if
            // any gathered mapper maps an output to this component's name and property name, and
            // otherwise warning 1004 is raised at level 1.
            if (prop.isRequired() && prop.isNull()) {
                boolean bMapped = false;

                for (int j = 0; j < list.size(); j++) {
                    MapperComponent mc = list.get(j);

                    if (mc.isOutputPropertyMapped(_component.getName(), prop
                            .getName())) {
                        bMapped = true;
                        break;
                    }
                }

                if (!bMapped)
                    onWarning(1004, 1, prop.getName());
            }
        }
    }

    /**
     * Follows each link back to the component owning its entry connector: a mapper is added, an
     * UnmappableComponent is crossed by recursing into its input connector, so mappers behind it
     * still count, and other components or null entry connectors are skipped.
     */
    private void getInputMapper(ArrayList<MapperComponent> list, InputConnector con) {
        ComponentLink link;

        for (int i = 0; i < con.getLinkCount(); i++) {
            link = con.getLink(i);

            OutputConnector ec = link.getEntryConnector();
            if (ec != null) {
                Component c = ec.getOwnerComponent();

                if (c instanceof MapperComponent)
                    list.add((MapperComponent)c);
                else if (c instanceof UnmappableComponent)
                    getInputMapper(list, ((UnmappableComponent)c)
                            .getInputConnector());
            }
        }
    }

    //=========================================================================
    // [ Error Handling Methods ]

    protected void onComponentError(int code) {
        onComponentError(code, null, null, null);
    }
    protected void onComponentError(int code, Object arg1) {
        onComponentError(code, arg1, null, null);
    }
    protected void onComponentError(int code, Object arg1
                                    , Object arg2) {
        onComponentError(code, arg1, arg2, null);
    }
    protected void onComponentError(int code, Object arg1
                                    , Object arg2, Object arg3) {
        String key = Integer.toString(code);
        // The message comes from the component's own message table, keyed by the code as a string,
        // and is then wrapped by CompileInfo format 2050 with the component name and key.
        String msg = _component.getMessage(key, arg1, arg2, arg3);

        msg = CompileInfo.getInstance().format(2050,
                                               _component.getComponentName(),
                                               key, msg);

        ErrorInfo info = createErrorInfo();
        info.setMessage(msg);

        // The three parameter slots are filled only when at least one argument is non-null, and
        // then all three are set, nulls included.
        if (arg1 != null || arg2 != null || arg3 != null) {
            info.setParam(0, arg1);
            info.setParam(1, arg2);
            info.setParam(2, arg3);
        }

        onError(info);
    }
    protected void onComponentError(ErrorInfo info) {
        onError(info);
    }
    protected void onComponentError(String msg) {
        // A free-text error goes through code 2050 with "None" as the key.
        onError(2050, _component.getName(), "None", msg);
    }

    protected void onComponentWarning(int code, int level) {
        onComponentWarning(code, level, null, null, null);
    }
    protected void onComponentWarning(int code, int level
                                      , Object arg1) {
        onComponentWarning(code, level, arg1, null, null);
    }
    protected void onComponentWarning(int code, int level
                                      , Object arg1, Object arg2) {
        onComponentWarning(code, level, arg1, arg2, null);
    }
    protected void onComponentWarning(int code, int level
                                      , Object arg1, Object arg2
                                      , Object arg3) {
        String key = Integer.toString(code);
        String msg = _component.getMessage(key, arg1, arg2, arg3);

        // Warnings are wrapped with CompileInfo format 1007 instead of 2050, and otherwise follow
        // the error path.
        msg = CompileInfo.getInstance().format(1007,
                                               _component.getComponentName(),
                                               key, msg);

        ErrorInfo info = createErrorInfo();
        info.setMessage(msg);

        if (arg1 != null || arg2 != null || arg3 != null) {
            info.setParam(0, arg1);
            info.setParam(1, arg2);
            info.setParam(2, arg3);
        }

        onWarning(info, level);
    }
    protected void onComponentWarning(ErrorInfo info, int level) {
        onWarning(info, level);
    }

    protected void onComponentWarning(String msg, int level) {
        onWarning(1007, level, _component.getName()
                  , "None", msg);
    }

    protected User getOwner() {
        // Null when no project has been set.
        return _project != null? _project.getOwner(): null;
    }

    //----------------------------------------------------------------
    // Convenience methods

    protected Element getPropertyElement(Element el, String name) {
        // Scans direct children only and returns the first flow Property whose name attribute
        // matches, or null when none does.
        for (Node node = el.getFirstChild(); node != null
                 ; node = node.getNextSibling()) {
            if (!isFlowNode(node, "Property"))
                continue;

            Element elProp = (Element)node;

            if (name.equals(elProp.getAttribute("name")))
                return elProp;
        }

        return null;
    }

    protected String getPropertyValue(Element el, String name) {
        Element elProp = getPropertyElement(el, name);

        if (elProp == null)
            return null;

        // Null both when no such Property exists and when getChildText returns null.
        return DOMUtil.getChildText(elProp);
    }
}
