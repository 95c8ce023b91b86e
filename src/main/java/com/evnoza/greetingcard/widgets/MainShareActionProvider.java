/*
 * A share action provider with no action view of its own. An optional listener can adjust the
 * submenu, and it runs before the base provider prepares that submenu.
 */
package com.evnoza.greetingcard.widgets;

import android.content.Context;
import android.support.v7.widget.ShareActionProvider;
import android.view.SubMenu;
import android.view.View;

public class MainShareActionProvider extends ShareActionProvider {

	public interface OnPrepareSubMenuListener {
		
		void onPrepareSubMenu(SubMenu subMenu);
		
	}

	private OnPrepareSubMenuListener listener;
	
	public MainShareActionProvider(Context context) {
		super(context);
	}

	@Override
	public View onCreateActionView() {
		return null;
	}
	
	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		
		// With no listener set, only the base preparation runs.
		if (listener != null) {
			listener.onPrepareSubMenu(subMenu);
		}
		
		super.onPrepareSubMenu(subMenu);
	}
	
	public void setOnPrepareSubMenuListener(OnPrepareSubMenuListener listener) {
		this.listener = listener;
	}
}
