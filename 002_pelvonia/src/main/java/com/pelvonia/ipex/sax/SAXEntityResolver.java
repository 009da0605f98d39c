/*
 * Bridges the parser's entity resolver to a SAX EntityResolver and turns the returned InputSource
 * into one of the parser's stream types. Every failure returns null: a missing resolver, a null
 * source, or an IO, argument or SAX exception. ParameterEntity.getStream treats null as its cue to
 * open the system id itself.
 */
package com.pelvonia.ipex.sax;

import com.pelvonia.ipex.parser.EntityResolver;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByReader;
import com.pelvonia.ipex.stream.InputStreamByStream;
import com.pelvonia.ipex.stream.InputStreamByURL;

import java.io.File;
import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class SAXEntityResolver extends EntityResolver {
	private org.xml.sax.EntityResolver _entityResolver;
	private DefaultLocator _locator;

	public SAXEntityResolver(org.xml.sax.EntityResolver entityResolver, DefaultLocator locator) {
		_entityResolver = entityResolver;
		_locator = locator;
	}

	public InputStream resolveEntity(String strPublicId, String strSystemId, String strBaseURI) {
		try {
			if (_entityResolver == null) return null;

			// Stores the base URI as the locator's system id before the callback, so the locator
			// shows that value while the SAX resolver runs.
			_locator.setSystemId(strBaseURI);

			InputSource source = _entityResolver.resolveEntity(strPublicId, strSystemId);
			if (source == null) return null;

			// A stream already held by an InputSourceImpl is used directly. Otherwise a character
			// stream takes priority over a byte stream, and a byte stream over opening the
			// source's system id relative to the working directory.
			if (source instanceof InputSourceImpl) {
				InputStream stream = ((InputSourceImpl)source).getInputStream();
				if (stream != null) return stream;
			}

			if (source.getCharacterStream() != null) {
				return new InputStreamByReader(source.getCharacterStream(), source.getSystemId());
			} else if (source.getByteStream() != null) {
				return new InputStreamByStream(source.getByteStream(), source.getSystemId());
			} else if (source.getSystemId() != null) {
				return new InputStreamByURL(source.getSystemId(), new File(System.getProperty("user.dir")).toURI().toURL().toString());
			}
		} catch (IOException e) {
			// nothing to do
			// Fail when Resolver Entity
		} catch (IllegalArgumentException e) {
			// nothing to do
			// Fail when Resolver Entity
		} catch (SAXException e) {
			// nothing to do
			// Fail when Resolver Entity
		}

		return null;
	}

	public org.xml.sax.EntityResolver getEntityResolver() {
		return _entityResolver;
	}
}
