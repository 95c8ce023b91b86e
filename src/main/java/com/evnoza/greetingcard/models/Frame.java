/*
 * An Adornment carrying one Uri. Because the Uri field is transient, writeObject appends it as a
 * string after the default fields, and readObject reads and parses it back in that same order.
 */
package com.evnoza.greetingcard.models;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Frame extends Adornment {

	private static final long serialVersionUID = 4623061812483169686L;
	
	private transient Uri uri;
	
	public Uri getUri() {
		return uri;
	}
	
	public void setUri(Uri uri) {
		this.uri = uri;
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		// uri must be set before serializing, since toString is called on it directly.
		oos.writeObject(uri.toString());
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		uri = Uri.parse((String) ois.readObject());
	}
}
