package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;

public class SeqEnd extends Entity {
	public SeqEnd(ObjectResolver ctx) {
		super(ctx);
	}

	@Override
	public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
		// a non-null handle here is unexpected, but any failure while checking it is ignored
		try {
			if (handles.readHandle().handle != 0)
				throw new RuntimeException("Unexpected handle in SeqEnd object, and it is not null.");
		} catch (Exception ex) {
		}
		handles.finish();
		data.close();
		strings.close();
		handles.close();
	}

	@Override
	public String toString() {
		return "SEQEND";
	}
}
