/*
 * Event carrying a command string from outside the framework together with an optional argument
 * array. The one-argument constructor delegates with null arguments, and the accessors treat null
 * as having no arguments: getArgumentCount gives 0 and getArgument gives null. The array is stored
 * and returned as the same reference that was passed in, so later changes to it show through the
 * event.
 */
package com.pelvonia.asteria.framework;

/****
 * <PRE>
 *
 * 外部からのコマンドを通知するイベントです。
 *
 * </PRE>
 *****************************************************************************/

public class ExternalCommandEvent implements IEvent
{
    /*****************************************************************************
     * コマンドから ExternalCommandEvent を作成します。
     *****************************************************************************/
    ExternalCommandEvent( String command )
    {
        this( command, null );
    }
    /*****************************************************************************
     * コマンドと引数から ExternalCommandEvent を作成します。
     *****************************************************************************/
    ExternalCommandEvent( String command, String[] args )
    {
        _command = command;
        _args = args;
    }

    /*****************************************************************************
     * コマンドを取得します。
     *****************************************************************************/
    public String getCommand()
    {
        return _command;
    }

    /*****************************************************************************
     * 引数の配列を取得します。
     *****************************************************************************/
    public String[] getArguments()
    {
        return _args;
    }

    /*****************************************************************************
     * 引数の個数を取得します。
     *****************************************************************************/
    public int getArgumentCount()
    {
        // A null array and an empty array both count as zero arguments.
        return (_args == null) ? 0 : _args.length;
    }

    /*****************************************************************************
     * 指定されたインデックスの引数を取得します。
     * 引数が指定されたインデックスに存在しない場合、null を返します。
     *****************************************************************************/
    public String getArgument( int index )
    {
        // Only the upper bound is checked, so the index must be non-negative; with args {"a"},
        // index 0 returns "a" and index 1 returns null.
        if( _args != null && index < _args.length )
            return _args[index];

        return null;
    }

    /*****************************************************************************
     * イベントの内容を文字列化します。
     *****************************************************************************/
    public String toString()
    {
        StringBuilder buff = new StringBuilder( 80 );

        buff.append( "ExternalCommandEvent{" )
            .append( "command=" ).append( _command ).append( ", " )
            .append( "args=" );

        // Command "x" with args {"a", "b"} prints "ExternalCommandEvent{command=x, args=[a, b]}";
        // null args print as args=null.
        if( _args == null ) buff.append( "null" );
        else
        {
            buff.append( '[' );

            for( int i = 0; i < _args.length; i++ )
            {
                if( i != 0 ) buff.append( ", " );
                buff.append( _args[i] );
            }

            buff.append( ']' );
        }

        buff.append( "}" );

        return buff.toString();
    }

    private String _command = null;
    private String[] _args = null;

}
