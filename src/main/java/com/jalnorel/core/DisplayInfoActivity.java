package com.jalnorel.core;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnorel.core.data.DataEntity;
import com.jalnorel.core.data.LanguageRecord;
import com.jalnorel.core.ui.HomeMenuActivity;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.StringUtils;

/**
 * The encyclopedia page of a species ("Index" = entity id), found by its scientific name.
 */
public class DisplayInfoActivity extends HomeMenuActivity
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

			// Both the name and the scientific-name columns are requested.
			DataEntity entity = new DataEntity(this, getIntent().getExtras().getInt("Index"),
					StringUtils.getArray(new String[] {language.getName(), language.getScientificName()}));

			getSupportActionBar().setTitle(entity.getValue(language.getName()));

			// Links are followed inside the view rather than handed to a browser. The page title
			// is the scientific name with underscores, e.g. "Turdus migratorius" gives
			// https://en.wikipedia.org/wiki/Turdus_migratorius.
			WebView webView = (WebView) findViewById(R.id.display_html_webview);
			webView.setWebViewClient(new WebViewClient());
			// Only spaces are replaced; other characters go into the URL as they stand.
			webView.loadUrl("https://en.wikipedia.org/wiki/" + entity.getValue(language.getScientificName()).replace(' ', '_'));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
