package com.pelvonia.asteria.flowbuilder2.stream.builder;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;

/**
 * Picks the StreamBuilder implementation for a stream type code.
 */
public class StreamBuilderFactory {
	public static StreamBuilder getStreamBuilder(StreamDefinition sd) {
		int type = sd.getStreamType();
		
		if (type == 1) {
			// Type 1 has no builder, so callers get null.
			return null;
		}
		else if (type == 16) {
			return new RecordBuilder(sd);
		}
		else if (type == 8) {
			return new ParameterListBuilder(sd);
		}
		else {
			return new TextStreamBuilder(sd);
		}
	}
	
	public static StreamBuilder getStreamBuilder(int type) {
		// Record and parameter-list builders need a StreamDefinition for their fields, so this
		// variant returns null for 16 and 8 as well as 1.
		if (type == 1 ||
			type == 16 ||
			type == 8)
			return null;
		else
			return new TextStreamBuilder(type);
	}
}
