/*
 * Flow component that joins the component elements of any number of input PCF streams into one
 * viewtemplate document, then writes it as a PDF or as UTF-8 XML. execute builds the target
 * document and passes each input stream, unpacking containers, to mergePCF in order. It can then
 * stamp a shared time and renumber the pages, and writes the result through the binary output
 * stream factory. Only the first pdfsetting found across all inputs is kept. _hasSettingElement
 * tracks this and is reset at the start of each execute.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryBinary;
import com.pelvonia.asteria.pdf.PDFRenderer;
import com.pelvonia.asteria.usutils.xml.XmlUtility;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 여러개의 PDF 관련 PCF들을 하나로 merge한다. 
 * 
 * 
 */
public class PDFMergeComponent2 
	extends SimpleComponent
{
	public static final String COMPONENT_NAME = "PDFMerge2";
	public static final String M_INVALID_XML_FORMAT = "201";
	
	private static final String S_OUTPUT_TYPE_PDF = "PDF";
	private static final String S_OUTPUT_TYPE_XML = "XML";
	
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	public String getLicenseStr() {
		return "plan-coreplus";
	}
	
	/**
	 * OutputType defaults to PDF; the two booleans default to false.
	 */
	private EnumProperty _outputType = new EnumProperty("OutputType", true, false, S_OUTPUT_TYPE_PDF);
	private BooleanProperty _pageRenumber = new BooleanProperty("PageRenumber", true, true, false);
	private BooleanProperty _timeReset = new BooleanProperty("TimeReset", true, true, false);

	public PDFMergeComponent2()
	{
		// Accepts any number of links and containers, so one run can merge many PCFs.
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getInputConnector().setAcceptType(1);
		getInputConnector().setAcceptContainer(true);
		getOutputConnector().setAcceptType(1);
		
		_outputType.addEnumeration(S_OUTPUT_TYPE_PDF);
		_outputType.addEnumeration(S_OUTPUT_TYPE_XML);
		registerProperty(_outputType);
		registerProperty(_pageRenumber);
		registerProperty(_timeReset);
	}
	
	/**
	 * 입력받은 스트림들(PCF)의 component element를 pdf로 렌더링할 결과지에 추가합니다.
	 * 
	 */
	public boolean execute(ExecuteContext ec) throws FlowException
	{
		// Reset here so each run keeps the first setting of its own inputs, not one seen in an
		// earlier run.
		_hasSettingElement = false;
		Document docPCF = XmlUtility.createDocument();
		Element elemPCF = docPCF.createElementNS(null, "viewtemplate");
		docPCF.appendChild(elemPCF);
		
		StreamDataObject inputStreams[] = getInputConnector().getStreamArray();
		// Page order in the result follows input order and, within a container, stream order.
		for(int i=0;i<inputStreams.length;i++)
		{
			if(inputStreams[i] instanceof StreamDataContainer)
			{
				StreamDataContainer container = (StreamDataContainer)inputStreams[i];
				for(int j=0;j<container.getStreamCount();j++)
				{
					StreamDataObject stream = container.getStream(j);
					mergePCF(docPCF,elemPCF,stream);
				}
			}
			else
			{
				mergePCF(docPCF,elemPCF,inputStreams[i]);
			}
		}
		// Time and page attributes are independent, so the order of these two steps does not
		// change the result.
		if(_timeReset.booleanValue())	// 랜더링 타임을 재설정하는 경우 시간 설정
			PDFMapping.resetTime(docPCF);
		if(_pageRenumber.booleanValue())	// 페이지 번호 재설정
			PDFMapping.renumberPage(docPCF);

		StreamFactoryBinary factory = (StreamFactoryBinary)getOutputConnector().getStreamFactory();

		try
		{
			factory.initialize();
			OutputStream os = factory.getFactoryOutputStream();
			// Any value other than XML falls through to PDF rendering.
			if(_outputType.strValue().equals(S_OUTPUT_TYPE_XML))
			{
				XmlUtility.writeXml(os, docPCF.getDocumentElement(), "utf-8", false, true);
			}
			else
			{
				PDFRenderer.render(docPCF,os, true);
			}
			
			StreamDataObject outputStream = factory.create();
			getOutputConnector().setStream(outputStream);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new FlowException(e);
		}
		finally
		{
			// Runs whether writing succeeded or failed, after initialize has been called.
			factory.terminate();
		}
		return true;
	}
	
	// PDF setting 값이 중복 되는 경우를 방지한다.
	private boolean _hasSettingElement;
	private void mergePCF(Document docPCF,Element elemPCF,StreamDataObject stream) throws StreamException, FlowException
	{
		Document doc;
		// The stream is closed by try-with-resources, and any read or parse error becomes
		// M_INVALID_XML_FORMAT carrying the exception text.
		try (InputStream is=stream.getDataInputStream()) {
			doc = XmlUtility.readXmlFromStream(is, "utf-8", false);
		} catch (Exception e) {
			throw new FlowException(getMessage(M_INVALID_XML_FORMAT, e.toString()));
		}
		Element elemRoot = doc.getDocumentElement();
		// The root must be viewtemplate; otherwise the error message shows the actual root name.
		if(!elemRoot.getLocalName().equals(PDFMapping._E_VIEWTEMP))
			throw new FlowException(getMessage(M_INVALID_XML_FORMAT, "<"+elemRoot.getLocalName()+">"));
		for(Node child=elemRoot.getFirstChild();child!=null;child=child.getNextSibling())
		{	
			if(child.getNodeType()!=Node.ELEMENT_NODE)
				continue;
			if(child.getLocalName().equals(PDFMapping._E_SETTING))
			{
				// PDF setting 값이 중복 되는 경우를 방지한다.
				if (!_hasSettingElement)
				{
					_hasSettingElement = true;
					// The setting is appended where it is first found. If the first input has two
					// components and no setting and the second input has one, the setting becomes
					// the third child.
					Element elemSetting = docPCF.createElementNS(null, PDFMapping._E_SETTING);
					elemPCF.appendChild(elemSetting);
					PDFMapping.copyElement(elemSetting, (Element)child);					
				}
			}
			else if(child.getLocalName().equals(PDFMapping._E_COMPONENT))
			{
				// Child elements other than pdfsetting and component are dropped from the merged
				// result.
				Element elemPage = docPCF.createElementNS(null, PDFMapping._E_COMPONENT);
				elemPCF.appendChild(elemPage);
				PDFMapping.copyElement(elemPage, (Element)child);
			}
		}
	}
}
