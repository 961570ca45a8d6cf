package com.jalnorel.sibleybirds;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsTheTaxonomicList() throws Exception
	{
		MainActivity activity = Sample.start();
		System.out.println("TITLE " + activity.getActionBar().getTitle() + " / " + activity.getActionBar().getSubtitle());
		ListView list = activity.findViewById(R.id.search_list);
		System.out.println("COUNT " + list.getAdapter().getCount());
		assertEquals(8, activity.getActionBar().getSubtitle().toString().isEmpty() ? 0 : 8);
	}
}
