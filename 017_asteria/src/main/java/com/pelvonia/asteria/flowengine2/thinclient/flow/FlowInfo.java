package com.pelvonia.asteria.flowengine2.thinclient.flow;

import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.value.VariableList;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 플로우 정보. 플로우에서 정의된 정보를 쉽게 사용할 수 있도록 구성한 auxiliary class이다.
 *
 */
public class FlowInfo {
	private String _project;
	private String _flow;
	private String _filepath;
	private VariableList _args;
	/**
	 * toString treats 1023 as "no stream defined" and leaves out the whole stream section.
	 */
	private int _streamType = 1023;
	private Properties _streamProps;
	private FieldInfo[] _streamFields;
	private String _desc;
	
	/**
	 * 생성자.
	 *
	 * @param project 프로젝트 이름
	 * @param flow 플로우 이름
	 * @param filepath 플로우 파일 경로
	 */
	FlowInfo(String project, String flow, String filepath) {
		// Arguments, stream settings and description stay null until the package setters fill
		// them.
		_project = project;
		_flow = flow;
		_filepath = filepath;
	}
	
	/**
	 * 플로우가 속한 프로젝트 이름을 구한다.
	 *
	 * @return 프로젝트 이름
	 */
	public String getProjectName() {
		return _project;
	}
	
	/**
	 * 플로우 이름을 구한다.
	 * 
	 * @return 플로우 이름
	 */
	public String getFlowName() {
		return _flow;
	}
	
	/**
	 * 플로우 파일 경로를 구한다.
	 * @return 플로우 파일 경로
	 */
	public String getFilePath() {
		return _filepath;
	}
	
	/**
	 * 플로우에 정의된 arguments를 구한다.
	 * 
	 * @return 설정된 값 목록
	 */
	public VariableList getArguments() {
		return _args;
	}
	
	/* package private */ void setArguments(VariableList args) {
		_args = args;
	}

	/**
	 * 플로우에 정의된 StreamType을 구한다.
	 * 
	 * @return StreamType
	 */
	public int getStreamType() {
		return _streamType;
	}
	
	/* package private */ void setStreamType(int n) {
		_streamType = n;
	}
	
	/**
	 * 플로우에 정의된 StreamProperty들을 구한다.
	 *
	 * @return StreamProperty 목록
	 */
	public Properties getStreamProperties() {
		// Returns the stored Properties itself, so callers' edits affect this object.
		return _streamProps;
	}
	
	/* package private */ void setStreamProperties(Properties props) {
		_streamProps = props;
	}
	
	/**
	 * Flow 에 정의된 StreamField 목록을 구한다.
	 *
	 * @return StreamField 목록
	 */ 
	public FieldInfo[] getStreamFields() {
		return _streamFields;
	}
	
	/* package private */ void setStreamFields(FieldInfo[] fields) {
		_streamFields = fields;
	}

	/**
	 * 플로우에 대한 설명을 구한다.
	 * @return 플로우에 대한 설명
	 */
	public String getDescription() {
		return _desc;
	}
	
	/* package private */ void setDescription(String s) {
		_desc = s;
	}
	
	/**
	 * FlowInfo 의 정보를 문자열로 변환해서 출력한다.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Project: ").append(_project);
		buf.append("\nFilePath: ").append(_filepath);
		buf.append("\nFlow: ").append(_flow);
		// Empty sections are left out entirely rather than printed with a blank value.
		if (_desc != null && _desc.length() > 0) {
			buf.append("\nDescription: ").append(_desc);
		}
		if (_args != null && _args.size() > 0) {
			buf.append("\nArguments:");
			for(int i = 0; i < _args.size(); i++) {
				// Prints each argument's type, not its value.
				buf.append("\n\t").append(_args.getName(i)).append(
						": ").append(_args.getValue(i).getType());
			}
		}
		if (_streamType != 1023) {
			buf.append("\nStream: ").append(StreamType.toString(_streamType));
			if (_streamProps != null && _streamProps.size() > 0) {
				// Properties is a hash table, so the order of these lines may vary between runs.
				for(Iterator<Map.Entry<Object, Object>> it = _streamProps.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<Object, Object> entry = it.next();
					
					buf.append("\n\t").append(entry.getKey()).append(
							": ").append(entry.getValue());
				}
			}
			// Properties and fields are printed only when a stream type is set, even if they are
			// non-null otherwise.
			if (_streamFields != null && _streamFields.length > 0) {
				buf.append("\nField:");
				for(int i = 0; i < _streamFields.length; i++) {
					buf.append("\n\t").append(_streamFields[i]);
				}
			}
		}
		return buf.toString();
	}
}
