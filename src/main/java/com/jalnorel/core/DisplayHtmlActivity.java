package com.jalnorel.core;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.jalnorel.core.ui.ThemeActivity;
import com.jalnorel.core.util.GlobalCodes;

/**
 * Shows an HTML page of the assets: extra "Title" is the screen title and extra "Text" the page's
 * asset path without extension, e.g. "apps/apps" for file:///android_asset/apps/apps.html.
 */
public class DisplayHtmlActivity extends ThemeActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.display_html);

		// Both "Title" and "Text" are required.
		Bundle b = getIntent().getExtras();

		getSupportActionBar().setTitle(b.getString("Title"));

		WebView webView = (WebView) findViewById(R.id.display_html_webview);
		// ".html" is added here, so "Text" must not carry the extension.
		webView.loadUrl("file:///android_asset/" + b.getString("Text") + ".html");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Opened from the home screen, so going up is going home.
		if (item.getItemId() == android.R.id.home)
		{
			setResult(GlobalCodes.HOME_INTENT);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
