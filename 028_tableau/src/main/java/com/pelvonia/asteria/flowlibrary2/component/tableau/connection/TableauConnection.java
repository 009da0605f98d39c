/*
 * Wraps a Tableau connection entry as a connection whose lifecycle hooks do nothing, so its only
 * working behavior is test(). test() builds a TableauClient from the entry and signs in with
 * credentials derived from it. It then reads the token from the sign-in response JSON and reports
 * success with the HTTP status line. A sign-out is sent in the finally block only once a token was
 * obtained, so a failed sign-in never triggers one.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.connection;

import com.google.gson.Gson;
import com.pelvonia.asteria.connection.AbstractConnection;
import com.pelvonia.asteria.connection.ConnectionContext;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.TestParam;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauApiException;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauClient;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauResponse;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauUtil;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.CredentialsInfo;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method.SignIn;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method.SignOut;
import com.pelvonia.asteria.httpclient.HttpException;

import java.io.IOException;
import java.net.URISyntaxException;

public class TableauConnection extends AbstractConnection {

    public TableauConnection(ConnectionEntry entry) {
        super(entry);
    }

    @Override
    public void open() throws ConnectionException {

    }

    @Override
    public void close() throws ConnectionException {

    }

    @Override
    public boolean isAlive() {
        return false;
    }

    @Override
    public void init(ConnectionContext context) throws ConnectionException {

    }

    @Override
    public void term(ConnectionContext context) throws ConnectionException {

    }

    @Override
    public void commit(ConnectionContext context) throws ConnectionException {

    }

    @Override
    public void rollback(ConnectionContext context) throws ConnectionException {

    }

    @Override
    public void reset(ConnectionContext context) throws ConnectionException {

    }

    @Override
    public TestResult test() {
        Gson gson = new Gson();
        // getEntry() is cast to TableauConnectionEntry, so this connection must be built with that
        // entry type or test() fails with ClassCastException.
        TableauConnectionEntry entry = (TableauConnectionEntry)getEntry();
        TableauClient tableauClient = new TableauClient(null, entry);

        CredentialsInfo credintialsInfo = TableauUtil.createCredentialsInfo(entry);
        String token = null;
        try {
            // A TableauApiException from this call is reported as a failed test carrying its
            // status line, not as an exception result.
            TableauResponse response = tableauClient.invoke(new SignIn(credintialsInfo));
            // レスポンスJSONをモデルオブジェクトに変換
            credintialsInfo = gson.fromJson(response.getResponseJson(), CredentialsInfo.class);
            // token stays null until this line succeeds, and the finally block checks exactly that
            // before signing out.
            token = credintialsInfo.getCredentials().getToken();
            // トークンをセット
            tableauClient.setToken(token);
            TestResult ret = new TestResult(true);
            ret.addParam(TestParam.HTTP_STATUS_LINE, response.getStatusLine());
            return ret;
        } catch (TableauApiException e) {
            TestResult ret = new TestResult(false);
            ret.addParam(TestParam.HTTP_STATUS_LINE, e.getStatusLine());
            return ret;
        } catch (HttpException | URISyntaxException | IOException e) {
            return new TestResult(e);
        } finally {
            // Sign-out failures are printed and swallowed, so they never change the result already
            // being returned.
            if (token != null) {
                try {
                    tableauClient.invoke(new SignOut());
                } catch (HttpException | TableauApiException | URISyntaxException | IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
