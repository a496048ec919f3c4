/*
 * Thin wrapper around DxfReader that maps handles to objects. The IfPresent variants treat handle
 * 0 as absent and return null without calling the reader. resolve and lookup pass every value
 * through to the reader.
 */
package com.a.a.objects;

import com.velmeria.dwg.DxfReader;
import com.velmeria.dwg.Document;
import com.velmeria.dwg.io.TypedValue;

public class ObjectResolver {
	private DxfReader reader;

	public ObjectResolver(DxfReader reader) {
		this.reader = reader;
	}

	public Document getDocument() {
		return reader.getDocument();
	}

	public DxfObjectData resolve(TypedValue v) {
		return reader.resolve(v);
	}

	public DxfObjectData resolveIfPresent(TypedValue v) {
		return v.handle == 0 ? null : resolve(v);
	}

	public DxfObjectData lookup(TypedValue v) {
		return reader.lookup(v);
	}

	public DxfObjectData lookupIfPresent(TypedValue v) {
		return v.handle == 0 ? null : lookup(v);
	}
}
