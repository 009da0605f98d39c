package com.pelvonia.asteria.framework;

/****
 * <PRE>
 *
 * フレームワークのイベントリスナーインタフェース
 *
 * </PRE>
 *****************************************************************************/

public interface IEventListener
{
    /**
     * <PRE>
     * 
     * イベントを処理します。
     * 
     * </PRE>
     * 
     * @param event イベントオブジェクト
     * 
     * @throws Exception イベントの処理中に例外が発生した場合
     */
    public boolean fire( IEvent event ) throws Exception ;
}
