package com.pelvonia.asteria.framework;

/****
 * <PRE>
 *
 * フレームワークのイベントインタフェース
 *
 * </PRE>
 *****************************************************************************/

public interface IEvent
{
}
