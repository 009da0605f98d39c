package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.ClientProvider;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Processor;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

/**
 * The class that requests basic services for Amazon DynamoDB.
 */
public class DynamoDBProcessor implements Processor {
    /** The client provider for DynamoDB. */
    private ClientProvider _provider = null;

    /**
     * Return the client connection to DynamoDB.
     *
     * @return the client connection to DynamoDB.
     *
     * @throws ConnectionException If the access information is null.
     */
    protected DynamoDbClient getDynamoDBClient(AccessInformation inf) throws ConnectionException {
        // The provider is created on the first call and then reused. Later calls ignore inf, and a
        // null inf is rejected only before the provider exists.
        if (_provider == null) {
            if (inf == null) {
                throw new ConnectionException("AccessInformation is null.");
            }

            _provider = new ClientProvider(inf);
        }

        return _provider.getDynamoDbClient();
    }

    @Override
    public PluginResponse process() throws Exception {
        // Always returns null at this level.
        return null;
    }

    @Override
    public void terminate() {
        // Closes the provider only if getDynamoDBClient ever created one.
        if (_provider != null) {
            _provider.close();
        }

    }

}
