package com.evnoza.greetingcard.models;

import android.graphics.Color;
import android.graphics.Typeface;

import com.evnoza.greetingcard.App;
import com.evnoza.greetingcard.themes.Fonts;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A text adornment. Its point starts at the card centre (480, 480); the editor view moves it to
 * the top-left of the laid-out text on the first draw. Typeface is not Serializable, so it is
 * transient and written as its font name.
 */
public class Text extends Adornment {

	private static final long serialVersionUID = -3533307405427616314L;

	private String text;
	private int textColor = Color.BLACK;
	private transient Typeface typeface;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	/**
	 * -1 normal, 0 centre, 1 opposite.
	 */
	private int alignment = -1;
	private float textSize = 36f;

	public Text() {
		setX(480f);
		setY(480f);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean isUnderline() {
		return underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		oos.writeObject(Fonts.getName(typeface));
	}

	/**
	 * Fonts.get gives null for "default", which draws with the default typeface.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		typeface = Fonts.get(App.getApplication(), (String) ois.readObject());
	}
}
