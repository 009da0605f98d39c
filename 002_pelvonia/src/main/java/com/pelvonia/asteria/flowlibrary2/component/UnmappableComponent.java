package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;

/**
 * Component 特性 <br>
 * <BR>
 * Connector を外部から明示的に取得あるいは 設定できるのにもかかわらず <BR>
 * InputConnectorConverter および OutputConnectorConverter で処理しない <BR>
 * Component の処理Interface。 <br>
 * 例 1) ComponentEntrance クラスで managed の宣言をしている。 <BR>
 * 2) Component 側で ドラックアンドドロップ対象にもかかわらず public な <BR>
 * Connector取得または設定のメソッドを持っている。<BR>
 * 
 */
public interface UnmappableComponent
{
    /**
     * Implementers expose these publicly, yet the connector converters do not map them.
     */
    InputConnector getInputConnector();
    OutputConnector getOutputConnector();
}
