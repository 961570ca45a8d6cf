package com.jalnorel.sibleybirds;

import android.os.Bundle;

import com.jalnorel.core.DisplayHtmlActivity;

/**
 * The introduction to the app: the assets' html/help.html page.
 */
public class HelpActivity extends DisplayHtmlActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Both extras are set before super.onCreate runs. "Text" names the page without its .html
		// ending.
		getIntent().putExtra("Title", "Introduction");
		getIntent().putExtra("Text", "html/help");

		super.onCreate(savedInstanceState);
	}
}
