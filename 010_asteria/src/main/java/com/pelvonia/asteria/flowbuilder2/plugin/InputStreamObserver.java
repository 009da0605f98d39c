/*
 * Base class for plugins that track the stream definition arriving at a component's default input
 * connector and report every change through one abstract method, inputStreamChanged. created or
 * cloned records the component. linked subscribes to the source output connector of each new link
 * into the default input and reports the stream as added; unlinked unsubscribes and reports it as
 * removed. passThroughStreamChanged forwards changes announced by a subscribed source, and
 * destroyed unsubscribes from every source still linked.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.ComponentOutputConnectorEvent;
import com.pelvonia.asteria.flowbuilder2.event.ComponentOutputConnectorListener;
import com.pelvonia.asteria.flowbuilder2.event.LinkEvent;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;

/**
 * コンポーネントが入力するストリーム定義情報を
 * 観察するためのベースクラス。
 * このクラスではストリームの変更に伴うイベントの
 * 配信タイミングを抽象化し、inputStreamChanged メソッド
 * で一括して配信する。なおデフォルトの入力コネクタが設定
 * されていないコンポーネントに対しては機能しない。
 *
 */
public abstract class InputStreamObserver
    extends BaseObjectAdapter
    implements ComponentOutputConnectorListener
{
    private Component _component = null;

    public void created(BaseObjectEvent e) {
        _component = (Component)e.getBaseObject();
    }

    /**
     * A clone is handled like a fresh creation, so the observer points at the copied component.
     */
    public void cloned(BaseObjectCloneEvent e) {
        this.created(e);
    }

    public void destroyed(BaseObjectEvent e) {
        Component c = (Component)e.getBaseObject();
        ComponentInputConnector icon =
            (ComponentInputConnector)c.getDefaultInputConnector();
        if( icon!=null && icon.getLinkCount()>0 ) {
            for(int i=0; i<icon.getLinkCount(); i++) {
                ComponentOutputConnector ocon =
                    (ComponentOutputConnector)icon.getLink(i).getStartConnector();
                ocon.removeComponentOutputConnectorListener(this);
            }
        }
    }

    public Component getComponent() {
        return _component;
    }

    public abstract void inputStreamChanged(
        StreamDefinition oldSd, StreamDefinition newSd);

    public void linked(LinkEvent e) {
        // デフォルトコネクタへのリンクのみ処理をする
        // デフォルトコネクタが設定されていないものは処理されない。

        Link link = e.getLink();
        Component c = (Component)e.getObject();
        ComponentOutputConnector ocon =
            (ComponentOutputConnector)link.getStartConnector();
        ComponentInputConnector icon =
            (ComponentInputConnector)link.getEndConnector();
        // Links ending on any other input connector are ignored, so only sources of the default
        // input are subscribed.
        if( icon != c.getDefaultInputConnector() ) {
            return;
        }

        ocon.addComponentOutputConnectorListener(this);
        StreamDefinition sd = ocon.getStreamDefinition();
        // A source that has no stream yet is subscribed without a notification.
        if( sd!=null ) {
            this.inputStreamChanged(null, sd);
        }
    }

    public void unlinked(LinkEvent e) {
        // デフォルトコネクタへのリンクのみ処理をする(詳細は linked イベント参照)
        Link link = e.getLink();
        Component c = (Component)e.getObject();
        ComponentOutputConnector ocon =
            (ComponentOutputConnector)link.getStartConnector();
        ComponentInputConnector icon =
            (ComponentInputConnector)link.getEndConnector();
        if( icon != c.getDefaultInputConnector() ) {
            return;
        }

        ocon.removeComponentOutputConnectorListener(this);
        StreamDefinition sd = ocon.getStreamDefinition();
        if( sd!=null ) {
            // Reported as the stream going away: old is the source's current stream and new is
            // null.
            this.inputStreamChanged(sd, null);
        }
    }

    public void passThroughStreamChanged(ComponentOutputConnectorEvent e) {
        StreamDefinition oldSd = e.getOldStreamDefinition();
        StreamDefinition newSd = e.getNewStreamDefinition();
        // Returns when both are the same reference, which includes both being null. Otherwise the
        // pair is forwarded as is, even if the two are equal by content.
        if( oldSd==null && newSd==null || oldSd==newSd ) {
            return;
        }

        this.inputStreamChanged(oldSd, newSd);
    }
}
