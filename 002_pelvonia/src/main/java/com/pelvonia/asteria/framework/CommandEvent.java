/*
 * Event carrying one integer command code that the controller passes in, where the COMMAND_
 * constants are the codes toString can name. Instances are created only inside this package, and
 * listeners read the code back with getType.
 */
package com.pelvonia.asteria.framework;

/****
 * <PRE>
 *
 * フレームワークのコマンドイベント
 *
 * このイベントはコントローラから渡されます。
 *
 * </PRE>
 *****************************************************************************/

public class CommandEvent implements IEvent
{
    /** unknown command */
    public static final int COMMAND_UNKNOWN         = 0;
    /** フレームワークを停止します。 */
    public static final int COMMAND_STOP            = 1;
    /** GC(Garbage Collection)を実行します。 */
    public static final int COMMAND_GC              = 2;
    /** ログレベルを設定します。 */
    public static final int COMMAND_LOGLEVEL        = 3;
    /** ログ設定を再読み込みするよう指定します。 */
    public static final int COMMAND_RELOADLOGSETTING = 4;

    /*****************************************************************************
     * 型から CommandEvent を作成します。
     *****************************************************************************/
    CommandEvent( int type )
    {
        // No range check is made: any int is stored and getType returns it unchanged.
        _type = type;
    }

    /*****************************************************************************
     * コマンドの型を取得します。
     *****************************************************************************/
    public int getType()
    {
        return _type;
    }

    /*****************************************************************************
     * イベントの内容を文字列化します。
     *****************************************************************************/
    public String toString()
    {
        // 80 is only the initial capacity; the builder grows if the text is longer.
        StringBuilder buff = new StringBuilder( 80 );

        buff.append( "CommandEvent{type=" );

        // Maps each known code to a lowercase name; a code outside 0 to 4 appends nothing, so type
        // 9 prints "CommandEvent{type=}".
        switch( _type )
        {
            case COMMAND_UNKNOWN: buff.append( "unknown"           ); break;
            case COMMAND_STOP:    buff.append( "stop"              ); break;
            case COMMAND_GC:      buff.append( "gc"                ); break;
            case COMMAND_LOGLEVEL: buff.append( "loglevel"         ); break;
            case COMMAND_RELOADLOGSETTING: buff.append( "reloadlogsetting" ); break;
        }

        buff.append( "}" );

        return buff.toString();
    }

    private int _type;

}
