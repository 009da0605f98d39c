package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.compile.CompileHelperException;

/**
 * コンパイル時だけに働くコンポーネント。
 * FlowCompilerは全コンポーネントのコンパイル後にsetupを呼び、その後フローから取り除く。
 */
public interface CompileHelperComponent {
	/**
	 * コンパイルされたフローに対して設定を行う。
	 */
	public void setup(Flow flow) throws CompileHelperException;
}
