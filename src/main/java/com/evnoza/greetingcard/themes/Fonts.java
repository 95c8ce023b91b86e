/*
 * Loads typefaces from the app's assets at fonts/<name>.ttf and caches them by name in a static
 * map. apply walks a view tree and sets the fonts named in each TextView's tag through get.
 * getName maps a cached typeface back to its name.
 */
package com.evnoza.greetingcard.themes;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class Fonts {

	/**
	 * Static and unsynchronized, shared by every caller. Failed loads are never stored, so a
	 * missing font is retried on each call.
	 */
	static Map<String, Typeface> fonts = new HashMap<String, Typeface>();
	
	public static Typeface get(Context context, String name) {
		Typeface typeface = fonts.get(name);
		
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.ttf", name));
				fonts.put(name, typeface);
			} catch (Exception e) {
				Log.e("Fonts", "Could not get typeface '" + String.format("fonts/%s.ttf", name) + "' because " + e.getMessage());
				typeface = null;
			}
		}
		
		return typeface;
	}
	
	public static void apply(Context context, View view) {
		
		if (view instanceof TextView) {
			TextView textView = (TextView)view;
			
			String tag = (String)textView.getTag();
			if (tag != null) {
				
				// The tag is a list of key:value pairs separated by semicolons, e.g. "font: Title;
				// size:12" loads fonts/Title.ttf. Keys other than font are ignored.
				String[] attributes = tag.split(";");
				for (String attribute : attributes) {
					String[] pair = attribute.split(":");
					if (pair[0].trim().equals("font")) {
						Typeface font = get(context, pair[1].trim());
						if (font != null) {
							textView.setTypeface(font);
						}
					}
				}
			}
		}
		
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				apply(context, viewGroup.getChildAt(i));
			}
		}
	}

	public static String getName(Typeface typeface) {

		if (fonts.containsValue(typeface)) {
			for (Map.Entry<String, Typeface> font : fonts.entrySet()) {
				if (font.getValue().equals(typeface)) {
					return font.getKey();
				}
			}
		}
		
		// Any typeface not in the cache, including null, yields "default".
		return "default";
	}
	
}
