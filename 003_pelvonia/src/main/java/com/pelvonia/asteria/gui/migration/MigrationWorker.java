/*
 * Runs MigrationTool.migrate on a SwingWorker background thread and passes the tool's progress and
 * message callbacks on as property changes named by PROPERTY_MIGRATE. The constructor registers
 * the worker as the tool's listener and done unregisters it, so each worker serves one run.
 * Callback events are queued with publish and delivered in batches to process. A final event from
 * done reports success, failure or cancellation.
 */
package com.pelvonia.asteria.gui.migration;

import java.util.List;

import javax.swing.SwingWorker;

import org.apache.tools.ant.BuildException;

public class MigrationWorker extends SwingWorker<WorkerResult, MigrationEvent> implements MigrationTool.MigrationListener {

	public static final String PROPERTY_MIGRATE = "migrationProperty";
	
	private MigrationTool _tool;
	
	public MigrationWorker(MigrationTool tool) {
		super();
		_tool = tool;
		addListener();
	}
	
	/** スレッド完了時の通知先リスナを登録します。
	 */
	protected void addListener() {
		_tool.addMigrationListener(this);
	}
	
	/** スレッド完了時の通知先リスナを解除します。
	 */
	protected void removeListener() {
		_tool.removeMigrationListener(this);
	}
	
	@Override
	protected WorkerResult doInBackground() {
		// BuildException and every other exception are logged and turned into a failed result
		// instead of being thrown, so get in done normally returns a result.
		try {
			_tool.migrate();
		} catch (BuildException e) {
			_tool.log(e);
			return new WorkerResult(Boolean.FALSE, e);
		} catch (Exception e) {
			_tool.log(e);
			return new WorkerResult(Boolean.FALSE, e);
		}
		return new WorkerResult(Boolean.TRUE);
	}

	/** このオブジェクトが非アクティブになった際、依存関係を解消します。
	 */
	@Override
	protected void done() {
		// Unregistering first stops further callbacks from reaching this finished worker.
		removeListener();
		MigrationEvent event = null;
		if( isDone() && !isCancelled() ) {
			try {
				WorkerResult result = get();
				// On failure the error text is fired first and then the closing event carrying -1;
				// success closes with 4 and cancellation with -2.
				if( result.getResult() ) {
					event = new MigrationEvent( this, 4, 100 );
				} else {
					firePropertyChange( PROPERTY_MIGRATE, null, new MigrationEvent(this, result.getErrorMessage()));
					event = new MigrationEvent( this, -1, 100 );
				}
			} catch (Exception e) {
				firePropertyChange( PROPERTY_MIGRATE, null, new MigrationEvent(this, e.getMessage()));
				event = new MigrationEvent( this, -1, 100 );
			}
		} else if( isCancelled() ) {
			event = new MigrationEvent( this, -2, 100 );
		} else {
			event = new MigrationEvent( this, -1, 100 );
		}
		if( event != null ) {
			firePropertyChange( PROPERTY_MIGRATE, null, event );
		}
	}

	/** 書き換えを行ったログの書き出しを行います。
	 */
	@Override
	protected void process(List<MigrationEvent> chunks) {
		// Events delivered after the worker has been cancelled are dropped.
		if( !isCancelled()) {
			chunks.size();
			for( MigrationEvent event : chunks ) {
				firePropertyChange( PROPERTY_MIGRATE, null, event );
			}
		}
	}
	
	///////////////////////////////////////////////////////
	// MigrationListener
	///////////////////////////////////////////////////////

	/** プロパティ修正処理時の状態変更通知を受け取ります。
	 */
	@Override
	public void stateChanged(MigrationEvent event) {
		// publish queues the event for process, which fires it on the Swing event thread.
		publish( new MigrationEvent[] { event } );
	}

	/** プロパティ修正時のメッセージを受け取ります。
	 */
	@Override
	public void handleMessage(MigrationEvent event) {
		publish( new MigrationEvent[] { event } );
	}
}
