package com.jalnorel.core;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnorel.core.data.DataEntity;
import com.jalnorel.core.data.LanguageRecord;
import com.jalnorel.core.ui.ThemeActivity;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.StringUtils;

/**
 * The encyclopedia page of a species ("Index" = entity id), found by its scientific name.
 */
public class DisplayInfoActivity extends ThemeActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.display_html);

		try
		{
			LanguageRecord language = DataUtils.getLanguageRecord(this);

			DataEntity entity = new DataEntity(this, getIntent().getExtras().getInt("Index"),
					StringUtils.getArray(new String[] {language.getName(), language.getScientificName()}));

			getSupportActionBar().setTitle(entity.getValue(language.getName()));

			// Links are followed inside the view rather than handed to a browser. The page title
			// is the scientific name with underscores, e.g. "Turdus migratorius" gives
			// https://en.wikipedia.org/wiki/Turdus_migratorius.
			WebView webView = (WebView) findViewById(R.id.display_html_webview);
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl("https://en.wikipedia.org/wiki/" + entity.getValue(language.getScientificName()).replace(' ', '_'));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, R.id.menu_home, Menu.NONE, R.string.title_home);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_home)
		{
			// Tells the caller to close as well, so the whole stack unwinds to home.
			setResult(930);
			finish();
		}
		else if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
