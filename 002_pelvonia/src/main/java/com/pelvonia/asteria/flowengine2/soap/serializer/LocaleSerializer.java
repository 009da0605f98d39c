/*
 * Supplies java.util.Locale as the target class for the inherited SerializableSerializer logic,
 * nothing more.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import java.util.Locale;

public class LocaleSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return Locale.class;
	}
}
