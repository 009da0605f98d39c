/*
 * Reads and writes a user's project XML documents as files in the user's home directory, parsing
 * with DOMUtil and writing through XMLWriter. When loading, getProjectFile may choose a converted
 * sibling whose name ends in "2". saveConvertedProject writes that sibling, and deleteXFP deletes
 * it only after the main file was deleted. Saving a single flow re-reads the stored document,
 * replaces or inserts that one flow element, then rewrites the whole file through
 * saveProject(String, Document). Names given to getHomeFile must resolve inside the home
 * directory.
 */
package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.XFPInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 프로젝트를 파일로 관리하는 StorageManager
 */
public class FileStorageManager extends AbstractStorageManager
{
	public FileStorageManager(User user)
	{
		super(user);
	}
	

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.storage.StorageManager#loadProject(com.pelvonia.asteria.flowengine2.flow.ProjectId)
	 */
	public Document loadProject(ProjectId id) throws IOException
	{
		DOMUtil dom = DOMUtil.newInstance();
		
		File f = getProjectFile(id);
		try
		{
			return dom.parse(f);
		}
		catch(ProcessorException e)
		{
			log.error(2104, e.getMessage(), f.getName());
			// A parse failure is logged and rethrown as IOException, so callers handle a single
			// exception type.
			throw new IOException(e.toString());
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.storage.StorageManager#saveProject(com.pelvonia.asteria.flowengine2.flow.ProjectId, org.w3c.dom.Document)
	 */
	public void saveProject(ProjectId id, Document doc) throws IOException
	{
		saveProject(id.getFileName(), doc);
	}
	
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.storage.StorageManager#saveProject(com.pelvonia.asteria.flowengine2.flow.ProjectId, org.w3c.dom.Document, java.lang.String)
	 */
	public void saveProject(ProjectId id, Document doc, String flowname) throws IOException
	{
		Element target = getTargetFlowNode(doc, flowname);
		// If the incoming document has no flow with this name, nothing is written.
		if(target == null) return;
		
		DOMUtil dom = DOMUtil.newInstance();
		
		Document old = null;
		try
		{
			// The merge base is always the file under the plain file name, not the newer "2"
			// sibling getProjectFile might pick, and the result is written back to that same name.
			old = dom.parse(getHomeFile(id.getFileName()));
		}
		catch(ProcessorException e)
		{
			log.error(2104, e.getMessage(), id.getFileName());
			throw new IOException(e.toString());
		}
		
		// A deep import copies the flow subtree into the old document; inserting or replacing a
		// node owned by another document would fail with a DOM wrong-document error.
		target = (Element)old.importNode(target, true);
		
		Element root = old.getDocumentElement();
		Element replace = getTargetFlowNode(old, flowname);
		if(replace == null)
		{
			// new flow: insert before the first non-flow element
			for(Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if(child.getNodeType() == Node.ELEMENT_NODE)
				{
					if ( !isFlowElement(child) )
					{
						// The new flow goes before the first element that isFlowElement rejects,
						// e.g. children FlowA, FlowB, Other give FlowA, FlowB, new, Other.
						root.insertBefore(target, child);
						saveProject(id, old);
						return;
					}
				}
			}
			
			// Reached when every element child is a flow, so the new flow goes last.
			root.appendChild(target);
			saveProject(id, old);
		}
		else
		{
			root.replaceChild(target, replace);
			saveProject(id, old);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.storage.StorageManager#saveConvertedProject(com.pelvonia.asteria.flowengine2.flow.ProjectId, org.w3c.dom.Document)
	 */
	public void saveConvertedProject(ProjectId id, Document doc) throws IOException
	{
		// E.g. "a.xfp" is saved as "a.xfp2", the name getProjectFile checks for.
		saveProject(id.getFileName() + "2", doc);
	}
	
	
	/**
	 * 입력 받은 파일명으로 프로젝트를 저장한다.
	 * 
	 * @param filename	파일명
	 * @param doc	프로젝트를 구성하는 XML Document
	 * @throws IOException	프로젝트를 저장하는 도중 I/O 오류가 발생할 경우
	 */
	public void saveProject(String filename, Document doc) throws IOException
	{
		File file = getHomeFile(filename);
		
		OutputStreamByFile os = new OutputStreamByFile(file);
		
		try
		{
			XMLWriter writer = new XMLWriter(os);
			writer.write(doc);
		}
		finally
		{
			// The stream is closed even when writing fails.
			os.close();
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.storage.StorageManager#getXFPList()
	 */
	public XFPInfo[] getXFPList() throws IOException
	{
		File dir = new File(getUser().getHomeDirectory());

		File[] list = dir.listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
            {
	            // The match ignores case, so "A.XFP" is listed but "a.xfp2" is not.
	            return name.toLowerCase().endsWith(".xfp");
            }
		});
		
		XFPInfo[] ret = new XFPInfo[list.length];
		for(int i = 0; i < list.length; i++)
			ret[i] = new XFPInfo(getUser().getCanonicalName(), list[i]);
		
		return ret;
	}


	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.storage.StorageManager#getXFP(java.lang.String)
	 */
	public byte[] getXFP(String filename) throws IOException
	{
		return loadFile(filename);
	}
	
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.storage.StorageManager#deleteXFP(java.lang.String)
	 */
	public boolean deleteXFP(String filename) throws IOException
	{
		boolean ret = deleteFile(filename);
		if(ret) deleteFile(filename + "2");
		return ret;
	}


	private File getHomeFile(String filename) throws IOException
	{
		File file = new File(getUser().getHomeDirectory(), filename);
		String base = new File(getUser().getHomeDirectory(), "").getCanonicalPath();
		if(!base.endsWith(File.separator)) base += File.separator;
		// Canonical paths are compared, so "../other/p.xfp" fails. The trailing separator stops
		// home "/h/u" from matching "/h/u2/p.xfp".
		if(!file.getCanonicalPath().startsWith(base)) throw new FileNotFoundException(filename);
		return file;
	}


	private File getProjectFile(ProjectId id) throws IOException
	{
		if(id.getFileName() == null) throw new FileNotFoundException(id.toString());

		// Absolute names are used as given; relative names are resolved against the home
		// directory.
		File file = new File(id.getFileName());
		
		if(!file.isAbsolute())
			file = new File(getUser().getHomeDirectory(), id.getFileName());
		
		String filename = file.getCanonicalPath();
		
//		version이 더 높은 버전인 경우
		if(filename.toLowerCase().endsWith(".xfp2")) return file;
		
//		기존 버전일 경우 변환된 파일이 있는지 확인
		File file2 = new File(filename + "2");
		
//		파일이 없으면 기존 파일을 사용
		if ( !file2.exists() ) return file;
		
//		파일이 장애로 인해 사이즈가 0이면 기존 파일을 사용
		if ( file2.length() == 0 ) return file;
		
		// The converted file wins only when it is strictly newer; on equal timestamps the original
		// is used.
		return file2.lastModified() > file.lastModified() ? file2 : file;
	}


	/**
	 * 입력 받은 프로젝트 문서에서 지정된 플로우의 Element를 반환한다.
	 * 
	 * @param doc
	 * @param flowname
	 */
	private static Element getTargetFlowNode(Document doc, String flowname)
	{
		Element root = doc.getDocumentElement();
		
		// Only direct children of the root are scanned, and the first flow whose name attribute
		// equals flowname is returned; a null flowname never matches.
		for(Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if ( isFlowElement(child) )
			{
				Element el = (Element)child;
				if(el.getAttribute("name").equals(flowname))
					return el;
			}
		}
		
		return null;
	}
}
