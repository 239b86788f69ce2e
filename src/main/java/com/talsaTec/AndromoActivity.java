package com.talsaTec;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, sets up
 * the action bar and its up navigation to a parent screen, and calls the screen back once its
 * toolbar colours and ad space are ready.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/** True when the toolbar takes the theme's primary colour as its swatch. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The toolbar's colour (Color.WHITE for none) and the colour of its text. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Called once the screen is shown, when its ad space can be filled. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) actionBar.hide();
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
		}
		if (getHandleCustomWindowColor()) {
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), Color.WHITE);
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(@StringRes int title) {
		setTitle(title);
	}

	/** Ends a screen's onCreateOptionsMenu(Menu); the screen has inflated its own menu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addParentItem) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up goes back to the first parent screen, or closes a detail screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			final String[] parents = getParentClassNamesArray();
			if (parents != null && parents.length > 0) {
				startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
