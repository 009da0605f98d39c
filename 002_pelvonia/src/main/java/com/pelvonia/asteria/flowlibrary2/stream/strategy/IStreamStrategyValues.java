package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.Value;

/**
 * Strategy to create a stream object.
 */
public interface IStreamStrategyValues extends IStreamStrategy {

    /**
     * Add a Value array to the target stream data.
     *
     * @param vm an array of Value data to be added
     * @exception StreamException Failed to add the data.
     */
    void add(Value[] vm) throws StreamException;
}
