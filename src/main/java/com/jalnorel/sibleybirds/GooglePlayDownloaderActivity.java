package com.jalnorel.sibleybirds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.XAPKFile;
import com.jalnorel.core.ui.ThemeActivity;
import com.jalnorel.core.util.OnDownloadChangeListener;

import java.util.ArrayList;

/**
 * First-run screen that fetches the expansion file (the resource archive) through Google Play.
 * It receives the file's size as "IDS" (a Long) and its version as "IDV", and returns 9008 when
 * the file is delivered, 9007 when the user cancels, and 9006 with the reason as "IDRE" when the
 * download fails.
 */
public class GooglePlayDownloaderActivity extends ThemeActivity implements IDownloaderClient, OnDownloadChangeListener
{
	/**
	 * The screen always ends with one of three result codes: 9008 delivered, 9007 cancelled, 9006
	 * failed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloader);

		findViewById(R.id.download_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCancel();
			}
		});

		ArrayList<XAPKFile> xapks = new ArrayList<>();
		// The file is the main expansion file. The size extra must hold a Long, and the version
		// falls back to 0 when IDV is absent.
		xapks.add(new XAPKFile(true, getIntent().getIntExtra("IDV", 0), (Long) getIntent().getSerializableExtra("IDS")));

		TextView status = (TextView) findViewById(R.id.message);
		status.setText("Checking your licence with Google Play...");

		// A file that is already there needs no download; otherwise the outcome arrives later in
		// onDownloadStateChanged.
		if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, xapks, this) ==
				DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			onSuccess();
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
		// Only the unlicensed state ends the screen. Every other state leaves it open and waiting.
		if (newState == STATE_FAILED_UNLICENSED)
			onFailure("Google Play could not confirm that this copy of the app is licensed, so the species pictures and sounds cannot be downloaded.");
	}

	@Override
	public void onSuccess()
	{
		setResult(9008);
		finish();
	}

	@Override
	public void onCancel()
	{
		setResult(9007);
		finish();
	}

	@Override
	public void onFailure(String message)
	{
		// The reason travels back to the caller as the IDRE extra of the result intent.
		Intent data = new Intent();
		data.putExtra("IDRE", message);
		setResult(9006, data);
		finish();
	}
}
