/*
 * Supplies code-completion candidates for expressions in a flow. Top-level names offered after '$'
 * are kept in `_varStr`, and `_map` maps a typed prefix such as "$flow." to the names that may
 * follow it. The constructor loads flow variables, external variables and system variables.
 * `setupComponent` adds record, prev and stream entries taken from the selected component and its
 * upstream connector. `getCandidates` matches the end of the current text against the map keys,
 * and descends into nested `MacroItem` children for deeper paths.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.macro.MacroItem;
import com.pelvonia.asteria.flowbuilder2.macro.MacroItemFactory;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.util.CodeCompleteProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 編集フローのコード補完機能のクラス
 */
public class FlowCodeComplete implements CodeCompleteProvider {
    /**
     * `_varStr` holds the candidates shown right after '$'. `_map` keys are prefix strings ending
     * in '.', and its values are the candidates after that prefix.
     */
    private NameDef[] _varStr;
    private Map _map = new HashMap();

    /**
     * コンストラクタ
     * 
     * @param flow 編集中フロー
     */
    public FlowCodeComplete(Flow flow) {
        List list = new ArrayList();
        list.add("flow.");
        // Example: flow variable fields a and b give `_map` "$flow." -> [a, b], and "flow."
        // becomes a top-level candidate.
        makeStrings("$flow.", flow.getFlowVariables());
        List evs = flow.getExternalVariables();
        if (evs != null) {
            NameDef[] evNames = new NameDef[evs.size()];
            for (int i = 0; i < evs.size(); i++) {
                ExternalVariables ev = (ExternalVariables) evs.get(i);
                String key = "exvar." + ev.getName() + ".";
                list.add(key);
                makeStrings("$" + key, ev.getVariables());
                evNames[i] = new NameDef(ev.getName() + ".");
            }
            // Under "$exvar." each external variable's name is offered with a trailing dot,
            // leading on to its own "$exvar.<name>." entry.
            _map.put("$exvar.", evNames);
        }
        list.add("system.");
        _map.put("$system.", MacroItemFactory.createSysVarItem().getItems());
        _varStr = new NameDef[list.size()];
        for (int i = 0; i < list.size(); i++){
            _varStr[i] = new NameDef((String) list.get(i));
        }
    }
    
    /**
     * フローフィールドの配列をエントリーに登録します。
     * 
     * @param key キー
     * @param fd フィールドの配列
     */
    private void makeStrings(String key, FieldDefinition fd) {
        NameDef[] ret = new NameDef[fd.size()];
        for (int i = 0; i < fd.size(); i++) {
            ret[i] = new NameDef(fd.getField(i).getName());
        }
        _map.put(key, ret);
    }
    
    /**
     * 動的に項目を追加する場合に使用します。
     * @param name 名前
     * @param vars 配下の変数 
     */
    public void addItem(String name, NameDef[] vars) {
        
        // Every call appends a new top-level entry, even for a name already present, while the map
        // entry under "$" + name is replaced.
        if (!name.endsWith(".")) {
            name += ".";
        }

        // リストに追加
        addVarStr(name);

        // Mapに登録します。
        _map.put("$" + name, vars);
    }
    
    /**
     * 補完候補としての変数名を設定します。
     */
    private void addVarStr(String name){
        // Grows the array by copying into one of length n+1, keeping existing order and putting
        // the new name last.
        NameDef key = new NameDef(name);
        NameDef keys[] = new NameDef[_varStr.length + 1];
        System.arraycopy(_varStr, 0, keys, 0, _varStr.length);
        keys[keys.length - 1] = key;
        _varStr = keys;
    }
    
    /**
     * 補完候補を表示するきっかけとなるキー文字を返します。
     */    
    @Override
    public String getTriggerKeys() {
        // Both '$' and '.' open the candidate list.
        return "$.";
    }

    protected NameDef[] getVariablesKeys() {
    	return _varStr;
    }

    /**
     * 指定した文字列の次に来る可能性のある表現を返します。
     * 子要素も選択状態になっていれば返します。
     * @param current 現在の入力内容
     * @param c 入力された文字
     * @return キーの配列
     */
    @Override
    public NameDef[] getCandidates(String current, char c){
    	// '$' always returns the top-level list, whatever text comes before it.
    	if (c == '$'){
    		return _varStr;
    	}

		// `HashMap` iteration order is unspecified, so when several keys could match, which one
		// answers isn't fixed. The first key whose value array, directly or through nested
		// `MacroItem`s, matches the end of the text wins; null means no candidates.
		Iterator it = _map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			NameDef[] values = (NameDef[]) entry.getValue();

			if (current.endsWith(key)) {
				return values;
			} else {
				for (int i=0;i<values.length;i++) {
					if (values[i] instanceof MacroItem) {
						MacroItem item = (MacroItem) values[i];
						NameDef[] values2 = getChildItems(item, current, key);
						if (values2 != null) {
							return values2;
						}
					}
				}
			}
		}
		return null;
    }

    /**
     * コードコンプリートの候補を取得します。
     * @param item ルートの項目
     * @param current 現在の入力内容
     * @param key キー
     */
    private NameDef[] getChildItems(MacroItem item, String current, String key){

    	if (!item.hasItem()){
    		return null;
    	}
    	// Builds the full path for this item. For example, key "$prev." with item x becomes
    	// "$prev.x.", and no dot is appended when `isDotContains` is true. Matching recurses with
    	// this longer key through child `MacroItem`s.
    	String key2 = key + item.getName();
	    NameDef[] values = item.getItems();
	    if (!item.isDotContains()){
	    	key2 += ".";
	    }
	    if (current.endsWith(key2)) {
	        return values;
	    } else {
			for (int i=0;i<values.length;i++) {
				if (values[i] instanceof MacroItem) {
					MacroItem item2 = (MacroItem) values[i];
					NameDef[] values2 = getChildItems(item2, current, key2);
					if (values2 != null) {
						return values2;
					}
				}
			}
	    }
	    return null;
    }

    /**
     * 選択されたコンポーネントを設定します。
     * @param current 選択されたコンポーネント
     * @param sdPrev true の場合は直前のコンポーネントの出力ストリームを、false の場合は自身の出力ストリームを record.* に設定する
     */
    public void setupComponent(Component current, boolean sdPrev){
    	
        if (current == null) {
        	return;
        }
    	// With `sdPrev` false, record fields come from the component's own default output stream.
    	// With true, they come from the upstream connector's stream further below.
    	if (!sdPrev && current.getDefaultOutputConnector() != null) {
            ComponentOutputConnector con = (ComponentOutputConnector) current
            	.getDefaultOutputConnector();
            // 出力ポートがある場合のみ設定
            setupStream(con.getStreamDefinition());

        }
        // ストリーム変数の設定
        ComponentOutputConnector ocon = getTargetConnector(current);
        if (ocon != null) {
        	Component prev = (Component) ocon.getOwnerObject();
            if (sdPrev) {
                setupStream(ocon.getStreamDefinition());
            }
            // The "prev" and "stream" entries are added only when an upstream connector is found,
            // and each call adds them to the top-level list again.
            MacroItemFactory factory = new MacroItemFactory(false);
            addItem("prev", factory.createComponentItem(
            		prev, "prev", new CodeCompletePropertyFilter()).getItems());
	        addItem("stream",
	                factory.createStreamVarItem(ocon, "stream").getItems());
        }

    }

    /**
     * StreamDefinition でRecordのフィールドを更新する
     * 
     * @exception なし
     */
    private void setupStream(StreamDefinition sd) {

        // The record fields are always stored under the key "record."; "record." is offered after
        // '$' unless the stream type is 256 or 512.
        if ((sd == null) || (sd.getFieldDefinition() == null))
            return;
        makeStrings("record.", sd.getFieldDefinition());
        if (sd.getStreamType() != 256 && sd.getStreamType() != 512) {
            addVarStr("record.");
        }
    }

    /**
     * ターゲットコネクタを取得します。直前のコンポーネントが設定対象外のコンポーネントであればさらにその前を設定します。
     * @param c コンポーネント
     */
    public static ComponentOutputConnector getTargetConnector(Component c){
        // Walks upstream along the first link of each default input connector, skipping components
        // marked `isIgnoreByGetPrevious`. It stops with null when there is no input port, no link
        // or no owner component.
        while(true){
        	if (c == null){
        		return null;
        	}
	        Connector icon = c.getDefaultInputConnector();
	        if (icon == null)
	        {
	            return null;     // 入力ポートがない場合は何も無し
	        }
	        if (icon.getLinkCount() == 0){
	            return null;     // 入力ポートが接続されていない場合は何も無し
	        }
	        // Only link 0 is followed, so other links into the same input port are ignored.
	        ComponentOutputConnector ocon = (ComponentOutputConnector) icon
	                .getLink(0).getStartConnector();
	    	c = (Component) ocon.getOwnerObject();
	        if (c == null) {
	            return null;
	        }
	        if (c.isIgnoreByGetPrevious()){
	        	continue;
	        }
	        return ocon;
        }
    }

}
