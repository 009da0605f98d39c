package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.plugincall.Context;
import com.pelvonia.asteria.flowbuilder2.plugincall.Sender;

/**
 * Holds connector settings for plugin requests. DynamoDBSender sends the connection name when it
 * is set, and otherwise sends the access information properties.
 */
public class DynamoDBContext implements Context {
    private Component _component = null;
    private String _connectionName = null;
    private String _accessInformation = null;

    public DynamoDBContext(Component component) {
        _component = component;
    }

    @Override
    public Sender getSender() {
        // Always null here. Requests go through a DynamoDBSender built on this context.
        return null;
    }

    @Override
    public String getComponentName() {
        return _component.getObjectName();
    }

    /**
     * Connector Object의 Connection Name Property 값 설정
     * @param name 설정할 Connection Name 값
     */
    public void setConnectionName(String name) {
        // A non-null name makes every request send it in place of the access information
        // properties.
        _connectionName = name;
    }

    /**
     * Connector Object의 Connection Name Property 값 조회
     * @return 조회한 Connection Name 값
     */
    public String getConnectionName() {
        return _connectionName;
    }

    /**
     * Connector Object의 Access Information Properties Property 값 설정
     * @param value 설정할 Access Information Properties 값
     */
    public void setAccessInformationProperties(String value) {
        _accessInformation = value;
    }

    /**
     * Connector Object의 Access Information Properties Property 값 조회
     * @return 조회한 Access Information Properties 값
     */
    public String getAccessInformationProperties() {
        return _accessInformation;
    }
}
