/*
 * Mapper options expose a public clone that returns a MapperOption copy.
 */
package com.pelvonia.asteria.flowbuilder2.mapper.option;

public interface MapperOption extends Cloneable {

	MapperOption clone();

}
