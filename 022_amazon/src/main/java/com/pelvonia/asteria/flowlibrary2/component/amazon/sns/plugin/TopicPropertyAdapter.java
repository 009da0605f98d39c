/*
 * Opens a modal dialog for choosing the topic that a component uses. It wraps the edited
 * component, its event and the editable flag in a Context, then checks how to connect. If
 * "UseConnection" is not true, it serializes the access key, secret key and related settings into
 * a Properties string; otherwise it needs a connection name. It then shows a TopicListPane
 * preloaded with the current "TopicArn", and the dialog blocks until the pane hides it.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceConstants;
import com.pelvonia.asteria.flowlibrary2.component.amazon.sns.SNSConstants;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.Dimension;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.swing.JDialog;

public class TopicPropertyAdapter extends ComponentEditor
    implements AmazonWebServiceConstants,SNSConstants
{
    /*-------------------------------------------------------*
     * overwrite @ ComponentEditor
     *-------------------------------------------------------*/
    protected void doAction( BaseObjectUndoableEvent event, boolean editable )
    {
        Application app = Application.getInstance() ;

        // コンテキストを作成して保存
        Context context = new Context(
            (Component)event.getBaseObject(),
            event,
            editable
        );


        // Properties を取得
        String selectedTopicArn = context.getProperty( "TopicArn" );

        // Any value other than "true", ignoring case, takes the direct-credentials branch,
        // including a missing property.
        if( !Boolean.TRUE.toString().equalsIgnoreCase( context.getProperty("UseConnection") ) )
        {
            // NOT USE CONNECTION

            //
            // Authentication
            //
            try {
                // A null result means the access key or the secret key is empty. Message 300 is
                // shown and no dialog opens.
                String actProps = getAccessInformatinPropertiesString( context );
                if( actProps == null ) {
                    MessageDialog.showError( context.getString(300) );
                    return ;
                }
                else {
                    context.setAccessInformationProperties( actProps );
                }
            }
            catch( IOException e ) {
                MessageDialog.showError( e );
                return ;
            }
            // end of catch
        }
        else {
            // USE CONNECTION

            // 接続情報を取得

            // 接続定義名
            context.setConnectionName( context.getProperty("Connection") );

            // 接続定義名が取得できない場合
            if( StringUtil.isEmpty(context.getConnectionName()) ) {
                MessageDialog.showError( context.getString(305) );
                return ;
            }
        }
        // end of if( !Boolean.TRUE.toString().equalsIgnoreCase( context.getProperty("UseConnection") ) ) - else

        final JDialog dialog = new JDialog(
                app.getMainFrame(),
                context.getString( 100 ),
                true
        );

        try
        {
            // The dialog is stored in the context before the pane is built, because the pane's OK
            // and Cancel handlers hide it through the context.
            context.setParentDialog(dialog);

            TopicListPane pane = new TopicListPane( context );

            dialog.setContentPane( pane );

            dialog.setSize( new Dimension( 300, 350 ) );

            dialog.setLocationRelativeTo ( app.getMainFrame() );


            // The busy cursor covers initPane, which fetches the topic list and may be slow.
            context.changeCursor( true );

            // initializing
            pane.initPane( selectedTopicArn );

            context.changeCursor( false );

            // This blocks until OK or Cancel hides the dialog.
            dialog.setVisible( true );
        }
        catch( IOException e )
        {
            // On a load failure the cursor is reset here, because the reset on the success path
            // was skipped. The dialog is never shown.
            context.changeCursor( false );

            MessageDialog.showError( e );
        }
        finally
        {
            // The dialog is disposed on every path, whether it was closed normally or loading
            // failed.
            dialog.dispose();
        }
    }

    /**
     * 接続情報からコンポーネントで使用するプロパティを作成して返す。
     *
     * @param context
     * @return コンポーネントで使用するプロパティ文字列
     * @throws IOException
     */
    private String getAccessInformatinPropertiesString( Context context )
        throws IOException
    {
        // Returns null as soon as the access key or the secret key is empty, so a half-built set
        // is never returned.
        Properties actProps = new Properties() ;

        String value;

        // アクセスキー AccessKey
        value = context.getProperty("AccessKey");
        if( StringUtil.isEmpty(value) ) {
            return null;
        }
        actProps.setProperty( "accessKey", value );

        // シークレットキー SecretKey
        value = context.getProperty("SecretKey");
        if( StringUtil.isEmpty(value) ) {
            return null;
        }
        actProps.setProperty( "secretKey", value );

        // プロトコル定義
        actProps.setProperty( "protocol" , context.getProperty("Protocol","http") );
        actProps.setProperty( "timeout" , context.getProperty("Timeout","60") );
        actProps.setProperty( "requestTimeout" , context.getProperty("RequestTimeout","0") );

        // リージョン定義
        actProps.setProperty( "region", context.getProperty("Region") );

        // ロールARN
        actProps.setProperty( "assumeRoleArn", context.getProperty("AssumeRoleArn","") );

        // 再評価時間(秒)
        actProps.setProperty( "durationSeconds", context.getProperty("DurationSeconds","3600") );

        //
        // プロキシ設定
        //
        value = context.getProperty("UseProxy");
        // useProxy is written only when it is set, so an empty value leaves the key out.
        if( !StringUtil.isEmpty(value) ) {
            actProps.setProperty( "useProxy", value );
        }

        StringWriter writer = new StringWriter();
        try {
          // Writes the properties in text form, with the class's simple name as the header
          // comment, and returns that text for the context to hold.
          actProps.store(writer, this.getClass().getSimpleName() ) ;

          return writer.toString();
        }
        finally {
            writer.close();
        }
    }
}
