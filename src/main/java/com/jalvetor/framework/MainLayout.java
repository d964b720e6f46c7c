package com.jalvetor.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alrarex.barcode.R;

/**
 * Root of activity_main. The menu panel (main_menu_panel) lies under the main frame (frame_main),
 * which moves right by the panel's width to uncover it, at once. The child panel (child_panel) lies
 * over both and slides in from the right or out to it, SHOWING or HIDING for CHILD_SLIDE_MS; a
 * toggle while it slides is ignored (so a back key that starts closing it and the child's result
 * that toggles it after leave it closed).
 */
public class MainLayout extends FrameLayout {

	public enum MenuState { HIDING, HIDDEN, SHOWING, SHOWN }

	private static final long CHILD_SLIDE_MS = 250;

	private View menuPanel, mainFrame, childPanel;
	private MenuState menuState = MenuState.HIDDEN;
	private MenuState childState = MenuState.HIDDEN;

	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		menuPanel = findViewById(R.id.main_menu_panel);
		mainFrame = findViewById(R.id.frame_main);
		childPanel = findViewById(R.id.child_panel);
		// INVISIBLE, not GONE: the hidden panels keep their measured size and take no touches.
		menuPanel.setVisibility(View.INVISIBLE);
		childPanel.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The panel's width may only be known after a layout, e.g. when the menu opened before it.
		mainFrame.setTranslationX(menuState == MenuState.SHOWN ? menuPanel.getWidth() : 0);
	}

	public boolean isMenuShown() {
		return menuState == MenuState.SHOWN;
	}

	public void toggleMenu() {
		boolean show = menuState != MenuState.SHOWN;
		menuPanel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		mainFrame.setTranslationX(show ? menuPanel.getWidth() : 0);
		menuState = show ? MenuState.SHOWN : MenuState.HIDDEN;
	}

	public boolean isChildShown() {
		return childState == MenuState.SHOWN;
	}

	public MenuState CurrentChildState() {
		return childState;
	}

	public void toggleChild() {
		if (childState == MenuState.SHOWN || childState == MenuState.HIDDEN) slideChild(childState == MenuState.HIDDEN);
	}

	public void closeChild() {
		if (childState == MenuState.SHOWN) slideChild(false);
	}

	private void slideChild(final boolean show) {
		childState = show ? MenuState.SHOWING : MenuState.HIDING;
		childPanel.setVisibility(View.VISIBLE);
		childPanel.setTranslationX(show ? getWidth() : 0);
		childPanel.animate().translationX(show ? 0 : getWidth()).setDuration(CHILD_SLIDE_MS).withEndAction(new Runnable() {
			@Override
			public void run() {
				childPanel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				childState = show ? MenuState.SHOWN : MenuState.HIDDEN;
			}
		});
	}
}
