/*
 * Runs one mapper component as a simulation and returns what it mapped as a MappingResult. There
 * are two paths. In the function library path, the library is compiled, one function is taken from
 * it and fed argument values and properties, and the function is run directly. In the flow path,
 * the request XML is converted, a flow around the mapper is built with SimulateMapperFlowFactory,
 * and that flow is executed. Both paths attach an in-memory MappingDumper and read it back through
 * MappingDumpReader.getInstance. Compile, mapping and I/O failures are stored in the returned
 * result instead of being thrown.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.FlowConverter;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.SimulateMapperFlowFactory;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLib;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibCompiler;
import com.pelvonia.asteria.flowengine2.interfaces.CellItem;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.PropertyInfo;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * マッピングシミュレータ
 * 
 */
public class MappingSimulator {
	
	/**
	 * Its home directory is where the placeholder file for function library compilation is placed,
	 * and it owns the Project objects built for the simulation.
	 */
	private User user;
	/**
	 * Used only by the ProcessorException, StreamException, IOException and Throwable handlers;
	 * compile and mapper errors are returned without being logged.
	 */
	protected Logger log;
	
	/**
	 * コンストラクタ
	 * @param user ユーザ
	 * @param l ログ
	 */
	public MappingSimulator(User user, Logger l){
		this.user = user;
		this.log = l;
	}
	
	public User getLoginUser(){
		return this.user;
	}
	
	/** 
	 * マッピングを実行する
	 * @param request マッピングリクエスト
	 * @return マッピング実行結果
	 */
	 public MappingResult simulate(MappingRequest request){
	 	// Set on every branch below: from the dump reader when a run succeeds, or to a fresh
	 	// MappingResult that carries the exception.
	 	MappingResult result = null;
	 	MapperComponent component = null;
	 	// Declared outside the try so that the CompileException handler can copy the factory's
	 	// messages into the result.
	 	SimulateMapperFlowFactory factory = null;
	 	try{		
	 		final FlowSession session = (FlowSession)FlowEngine.getSessionManager().createSession();

	 		final FlowWorkInfo info = new FlowWorkInfo();
	 		info.setSession(session);
	
	 		final Document doc;
	 		final User loginUser = this.getLoginUser();
	 		
	 		doc = request.getXML();
			Element targetElement = doc.getDocumentElement();

			// ファンクションライブラリの場合、そのままFLOWタグを作れないためここで実行する
			if(request.isFunctionLibRequest()){
				// Stays null until getFunction is reached, so the finally block calls term only
				// when the function was actually obtained.
				CompositeFunction function = null;
				
				component = new MapperComponent();
				Project project = new Project(new ProjectId(request.getUserName(),request.getProjectName()),loginUser);
				Flow flow = new Flow(request.getFlowName());
				info.setFlow(flow);
				ExecuteContext context = new NormalExecuteContext(info);
				// Records whether a MapperException was thrown, so that term receives a different
				// code in that case.
				Exception caughtException = null;
				try{
					factory = new SimulateMapperFlowFactory(component,flow,project);
					context.setFlow(flow);
					
					// 存在しないファイル名を作成
					File dummyFile = new File(loginUser.getHomeDirectory(),
												request.getParentFileName().replaceAll("\\.xmp$", ".dmy.xmp"));

					String baseDir = null;
					// The base directory is everything before the last '/', so "lib/funcs.xmp"
					// gives "lib". A name with no '/' leaves baseDir null.
					int idx = request.getParentFileName().lastIndexOf('/');
					if(idx != -1){
						baseDir = request.getParentFileName().substring(0,idx);
					}

					
					// ファンクションライブラリのコンパイル
					FunctionLibCompiler compiler = new FunctionLibCompiler(loginUser,baseDir);
					// 例外処理 ハンドラをセット
					compiler.setErrorHandler(factory);
					// コンパイル処理
					FunctionLib flib = compiler.compile(doc, dummyFile);
					// If compilation reports any error, the method returns at once. Since function
					// is still null, the finally block skips term.
					if(compiler.getErrorCount()>0){
						result = new MappingResult();
						result.setException(new CompileException(2008, component.getName()));
						if(factory.getMessageCount() > 0){
							StringBuilder log = new StringBuilder();
							for( String s : factory.getMessages() ){
								log.append(s).append('\n');
							}
							result.setLogMessage(log.toString());
						}
						return result;
					}
					
					// ライブラリ内のファンクションを取得
					function = flib.getFunction(request.getTargetName());

					// 変数とプロパティの設定
					CellItem item = request.getInputCellItem();
					CellItem valueItems = null;
					CellItem propItems = null;
					CellItem funcOpt = null;
					
					// Children are sorted by type code. Type 201 holds the argument values, 202
					// holds the properties and 3000 holds the function options. If a type appears
					// more than once, the last child of that type wins.
					for(int cc=0;cc<item.countChild();cc++){
						CellItem child = item.getChild(cc);
						if(child.getType()==201){
							valueItems = child;
						}else if(child.getType()==202){
							propItems = child;
						}else if(child.getType()==3000){
							funcOpt = child;
						}
					}

					Value []values = null;
					if(valueItems != null){
						values = new Value[valueItems.countChild()];
						for(int cc=0;cc<valueItems.countChild();cc++){
							values[cc] = valueItems.getChild(cc).getValue();
						}
					}else{
						// With no value group, the function runs with an empty argument array
						// rather than null.
						values = new Value[0];
					}
					
					if(propItems != null){
						for(int cc=0;cc<propItems.countChild();cc++){
							final CellItem child = propItems.getChild(cc);
							final Value v = child.getValue();
							
							// Each property is registered as a PropertyInfo named after the cell,
							// with its type taken from the cell's value. If v is null, this line
							// throws.
							function.getPropertyMap().put(child.getName(), 
															new PropertyInfo(child.getName(),v.getType(),false,v));
						}
					}
					
					if(funcOpt != null){
						for(int cc=0;cc<funcOpt.countChild();cc++){
							CellItem child = funcOpt.getChild(cc);
							// Within the options group, only a child of type 302 with a non-null
							// value sets the link count, using the value's int form.
							if(child.getType()==302){
								final Value link = child.getValue();
								if(link != null){
									function.setLinkCount(link.intValue());
								}
							}
						}
					}

					final BreakableContext bc = new BreakableContext(info);
					// メモリ上にマッピング結果を出力するダンパー
					final MappingDumper dumper = bc.getMappingDumper(component, MappingDumper.DUMP_MEMORY);
					// The dumper is set on the returned clone, and only that clone is initialised,
					// executed and terminated.
					function = (CompositeFunction)function.clone();

					function.setMappingDumper(dumper);

					// The component is made the context's current one before init, so the function
					// runs against the mapper that owns the dumper.
					context._current = component;
					
					function.init(component, context);

					function.execute(context, values);

					result = MappingDumpReader.getInstance(dumper).read();
				}
				catch(MapperException me){
					caughtException = me;
					// The rethrown MapperException skips the return below, runs the finally block
					// and ends in the outer MapperException handler, which builds the result.
					throw caughtException;
				}
				finally{
					if(function != null){
						function.term(component,context);
						context.term((caughtException==null) ? 2 : 3 );
					}
				}
				
				return result;
			}
			
			// After conversion, the mapper element is taken as the first child of the root's first
			// child, and that element is handed to the flow factory.
			final Document converted = FlowConverter.getInstance(doc).convert(doc);				
			
			targetElement = converted.getDocumentElement();
			targetElement = (Element)targetElement.getFirstChild().getFirstChild();

	 		final ProjectId projectId = new ProjectId(request.getUserName(),request.getProjectName());
	 		projectId.setFileName(request.getParentFileName());

			final Project project = new Project( projectId ,loginUser);
			final Flow flow = new Flow("MapperSimulation");
			// This component is only a template taken from the component manager. It is replaced
			// after build by the copy that lives in the generated flow.
			component = (MapperComponent)FlowEngine.getComponentManager().getComponentInstance( request.getTargetName() );
			
			final Project originalProject = FlowEngine.getProjectManager().getProject(projectId);
			VariableList originalFlowVariables = null;
			// The saved project's flow variables are passed to the factory when both the project
			// and the named flow exist; otherwise null is passed.
			if(originalProject != null){
				final Flow originalFlow = originalProject.getFlow(request.getFlowName());
				if(originalFlow != null){
					originalFlowVariables = originalFlow.getVariables();
				}
			}
			
			factory = new SimulateMapperFlowFactory(request,component,flow,project,targetElement,originalFlowVariables);
			int errCount = factory.build();
			if( errCount == 0 ){			
				final Flow f = factory.getFlow();
				// Looking the mapper up again by name in the built flow makes the dumper attach to
				// the instance that actually executes.
				component = (MapperComponent)f.getComponent(component.getName());
				info.setFlow(f);
				
				final CellItem root = request.getInputCellItem();
				final int len = root.countChild();
				final Map<String,String>sysVar = new HashMap<String,String>(); 
				
				for(int cc=0;cc<len;cc++){
					final CellItem var = root.getChild(cc);
					
					// Only children of type 7 carry system variable overrides. A null value
					// becomes a Value of a null string, and its strValue is what gets stored.
					if ( var.getType() == 7 ) {
						for(int vv=0;vv<var.countChild();vv++){
							final CellItem svar = var.getChild(vv);
							Value v = svar.getValue();
							
							if ( v == null ) {
								v =new Value((String)null);
							}
							sysVar.put(svar.getName(), v.strValue());
						}
					}
				}
				final ExecuteContext context = new MappingSimulatorContext(info);
				// システム変数に値をセットした場合の対応
				if ( !sysVar.isEmpty()) {
					SystemVariables sv = new SimulateSystemVariables( sysVar );
					info.setSystemVariables(sv);
					context.setSystemVariables(sv);
				}
				
				final BreakableContext bc = new BreakableContext(info);
				final MappingDumper dumper = bc.getMappingDumper(component, MappingDumper.DUMP_MEMORY);				
				component.setMappingDumper(dumper);

				
				final FlowExecuter exec = new FlowExecuter(f);
				// The flow starts from an empty stream. When it reports any exception, only the
				// first one goes into the result and the dump is not read.
				final ExecuteResult fr = exec.execute(context, StreamFactory.getInstance(1).createEmptyStream(), info.getParam() );				
				
				errCount = fr.getExceptionCount();
				if ( errCount > 0 ) {
					result= new MappingResult();
					result.setException(fr.getException(0));
				}
				else{
					result = MappingDumpReader.getInstance(dumper).read();
				}
					
				// The output stream is cleaned whether or not the run failed, as long as the run
				// produced one.
				if ( fr.getStream() != null ) {
					fr.getStream().clean();
				}
			}
			else{
				// A build with errors is reported as CompileException 2008 for the mapper, with
				// the factory's messages joined one per line.
				result= new MappingResult();
				result.setException(new CompileException(2008, component.getName()));
				if(factory.getMessageCount() > 0){
					StringBuilder log = new StringBuilder();
					for( String s : factory.getMessages() ){
						log.append(s).append('\n');
					}
					result.setLogMessage(log.toString());
				}
			}
		}
		catch( CompileException e ){
			result = new MappingResult();
			// Messages are attached only when the factory was created before the exception; the
			// exception is always set.
			if(factory != null && factory.getMessageCount() > 0){
				StringBuilder log = new StringBuilder();
				for( String s : factory.getMessages() ){
					log.append(s).append('\n');
				}
				result.setLogMessage(log.toString());
			}
			result.setException(e);
		}
		catch( MapperException e ){
			result = new MappingResult();
			result.setException(e);
		}
		catch( ProcessorException e ){
			result = new MappingResult();
			result.setException(e);
			this.log.error(e);
		}
		catch( StreamException e ){
			result = new MappingResult();
			result.setException(e);
			this.log.error(e);
		}
		catch( IOException e ){
			result = new MappingResult();
			result.setException(e);
			this.log.error(e );
		}
		catch (Throwable e){
			result = new MappingResult();
			result.setException(e);
			this.log.error(e);
		}
		
		return result;
	}
 	/**
 	 * Answers system variable lookups from the simulation's override map first. A name with no
 	 * override falls back to the parent SystemVariables.
 	 */
 	class SimulateSystemVariables extends SystemVariables{
 		private Map<String,String>valueMap;
 		
 		public SimulateSystemVariables(Map<String,String>map){
 			super(map);
 			valueMap = map;
 		}
 		
 		public Value getValue(String name){
 			// A key whose mapped value is null is treated as absent and falls through to the
 			// parent lookup.
 			String v = valueMap.get(name);
 			if ( v != null ) {
 				return new Value( v );
 			}
 			else {
 				return super.getValue(name);
 			}
 		}
 	}

}
