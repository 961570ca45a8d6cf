/*
 * Drives the species list screen through MainActivity under Robolectric and checks both what it
 * shows and which activity a tap starts. Each test begins with Sample.start(), which copies the
 * sample archive and opens the activity, then acts through the helpers at the end of the class.
 * row builds a row view straight from the adapter, names reads each row's species name, and click
 * performs an item click and runs the posted work. started takes the next activity started for a
 * result and checks its class and request code, and waitFor polls conditions that settle on other
 * threads. The eight species, their ids and their families come from the sample archive.
 */
package com.jalnorel.sibleybirds;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnorel.core.ui.FlowLayout;
import com.jalnorel.core.ui.PinnedListView;
import com.jalnorel.core.ui.adapters.PinnedGroupAdapterLayout;
import com.jalnorel.core.ui.adapters.PinnedGroupListAdapter;
import com.jalnorel.core.ui.adapters.PinnedIconGroupListAdapter;
import com.jalnorel.core.ui.adapters.PinnedResourceImageAdapter;
import com.jalnorel.core.util.GlobalCodes;
import com.jalnorel.core.util.GraphicsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The species lists (SearchFragment) as MainActivity shows them: taxonomic at the start, alphabetic from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest
{
	/**
	 * The eight species in taxonomic order: three ducks and geese, two hawks and eagles, then
	 * three thrushes. The positions used in later tests follow from these family sizes.
	 */
	static final List<String> TAXONOMIC = Arrays.asList("Canada Goose", "Wood Duck", "Mallard", "Bald Eagle",
			"Red-tailed Hawk", "Eastern Bluebird", "Hermit Thrush", "American Robin");
	/**
	 * The ids of TAXONOMIC, item by item (Canada Goose 3 … American Robin 1). A tap sends this
	 * whole list as "Indexes" and the tapped row's position as "Index".
	 */
	static final ArrayList<Integer> TAXONOMIC_IDS = new ArrayList<>(Arrays.asList(3, 8, 6, 2, 7, 4, 5, 1));

	@Test
	public void startShowsTaxonomicListWithFamilyHeadersAndThumbnailsAndTapOpensSpecies() throws Exception
	{
		MainActivity activity = Sample.start();
		PinnedListView list = activity.findViewById(R.id.search_list);
		PinnedGroupListAdapter adapter = (PinnedGroupListAdapter) list.getAdapter();

		assertEquals("Taxonomic List", activity.getActionBar().getTitle());
		assertEquals("8 bird(s)", activity.getActionBar().getSubtitle());
		assertEquals(TAXONOMIC, names(list));

		// One section per family, in list order; the fast scroller reads them from the adapter.
		assertEquals("[Ducks, Geese, and Swans, Hawks, Eagles, and Kites, Thrushes]", Arrays.toString(adapter.getSections()));
		// Section 1 (hawks) starts at row 3 because the first family fills rows 0 to 2.
		assertEquals(3, adapter.getPositionForSection(1));
		// Row 7, American Robin, lies in the third family, which is section 2.
		assertEquals(2, adapter.getSectionForPosition(7));
		assertTrue(list.isFastScrollEnabled());

		// A family's first row carries its header (name, count); rows show the decoded thumbnail.
		View first = row(list, 3);
		// Row 3, Bald Eagle, is the first row of its family, so it carries the header. The count 2
		// covers the eagle and the hawk, and text3 holds the scientific name.
		assertEquals(View.VISIBLE, first.findViewById(R.id.header).getVisibility());
		assertEquals("Hawks, Eagles, and Kites", text(first, R.id.text));
		assertEquals("2", text(first, R.id.count));
		assertEquals("Haliaeetus leucocephalus", text(first, R.id.text3));
		View second = row(list, 4);
		// Row 4 is second in its family, and its view has no header at all, so findViewById
		// returns null.
		assertNull(second.findViewById(R.id.header));
		for (View row : new View[] { first, second })
		{
			ImageView icon = row.findViewById(R.id.icon);
			assertEquals(View.VISIBLE, icon.getVisibility());
			// A width above zero shows that a bitmap was actually decoded for the row rather than
			// left empty.
			assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() > 0);
		}

		// Tapping a row opens that species within the list's order.
		click(list, 4);
		// Row 4 is Red-tailed Hawk. The intent carries the ids of every row so the species screen
		// can page through them, and Index 4 points at the hawk within that list.
		Intent intent = started(activity, DisplayActivity.class);
		assertEquals(TAXONOMIC_IDS, intent.getIntegerArrayListExtra("Indexes"));
		assertEquals(4, intent.getIntExtra("Index", -1));
	}

	@Test
	public void drawerShowsAlphabeticListGroupedByBirdGroupAndTaxonomicAgain() throws Exception
	{
		MainActivity activity = Sample.start();

		// The list view is read only after the drawer switch, because the alphabetic choice shows
		// a list of its own.
		Sample.drawer(activity, R.string.nav_alphabetic);
		PinnedListView list = activity.findViewById(R.id.search_list);
		assertEquals("Alphabetic List", activity.getActionBar().getTitle());
		assertEquals("[Bluebirds, Ducks, Eagles, Geese, Hawks, Thrushes]", Arrays.toString(((PinnedGroupListAdapter) list.getAdapter()).getSections()));
		assertEquals(Arrays.asList("Eastern Bluebird", "Mallard", "Wood Duck", "Bald Eagle", "Canada Goose",
				"Red-tailed Hawk", "American Robin", "Hermit Thrush"), names(list));
		// Position 6 is American Robin (id 1). Indexes follow the alphabetic rows, from Eastern
		// Bluebird (4) first to Hermit Thrush (5) last.
		click(list, 6);
		Intent intent = started(activity, DisplayActivity.class);
		assertEquals(Arrays.asList(4, 6, 8, 2, 3, 7, 1, 5), intent.getIntegerArrayListExtra("Indexes"));
		assertEquals(6, intent.getIntExtra("Index", -1));

		// Choosing the taxonomic entry again brings back the first title and order.
		Sample.drawer(activity, R.string.nav_taxonomic);
		assertEquals("Taxonomic List", activity.getActionBar().getTitle());
		assertEquals(TAXONOMIC, names(activity.findViewById(R.id.search_list)));
	}

	@Test
	public void filterBoxMatchesNameFamilyOrBandingCodeAndClearButtonClearsIt() throws Exception
	{
		MainActivity activity = Sample.start();
		PinnedListView list = activity.findViewById(R.id.search_list);
		EditText filter = activity.findViewById(R.id.search_filter_edittext);
		View clear = activity.findViewById(R.id.search_filter_clear_button);
		// The clear button stays hidden while the box is empty.
		assertEquals(View.GONE, clear.getVisibility());

		// "hawk" is in one name and in the family of the eagle; "goose" only in a name; "amro" is a banding code.
		filter(list, filter, "hawk", "Bald Eagle", "Red-tailed Hawk");
		assertEquals(View.VISIBLE, clear.getVisibility());
		assertEquals("2 bird(s)", activity.getActionBar().getSubtitle());
		// Both matches belong to the hawks family, hence a single section.
		assertEquals(1, ((PinnedGroupListAdapter) list.getAdapter()).getSections().length);
		// Position 1 is Red-tailed Hawk. Indexes now hold only the filtered ids 2 and 7, so Index
		// counts within the filtered list.
		click(list, 1);
		Intent intent = started(activity, DisplayActivity.class);
		assertEquals(Arrays.asList(2, 7), intent.getIntegerArrayListExtra("Indexes"));
		assertEquals(1, intent.getIntExtra("Index", -1));

		filter(list, filter, "goose", "Canada Goose");
		filter(list, filter, "amro", "American Robin");

		// A quote stays inside the query; no match shows the failure text instead of the list.
		filter(list, filter, "l'est");
		// With no expected names, filter waited for an empty list. The failure text is then shown
		// and the list is hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_failed_textview).getVisibility());
		assertEquals(View.GONE, list.getVisibility());

		// Clearing empties the box, but the filter reruns off the main thread, so the test waits
		// for all 8 rows before checking.
		clear.performClick();
		waitFor(() -> list.getAdapter().getCount() == 8);
		assertEquals("", filter.getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("8 bird(s)", activity.getActionBar().getSubtitle());
	}

	@Test
	public void chosenLocationListsOnlyItsSpeciesWithStatusBanners() throws Exception
	{
		// MyLocation is stored before Sample.start so the first list is already built for location
		// 1, which the subtitle names California.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("MyLocation", 1).commit();
		MainActivity activity = Sample.start();
		PinnedListView list = activity.findViewById(R.id.search_list);

		assertEquals("California - 7 bird(s)", activity.getActionBar().getSubtitle());
		List<String> expected = new ArrayList<>(TAXONOMIC);
		// Eastern Bluebird is the one sample species absent from this location, so seven rows
		// remain in the same order.
		expected.remove("Eastern Bluebird");
		assertEquals(expected, names(list));

		// Status 4 (rare) for the eagle, 1 (common) for the goose.
		assertBanner(row(list, 3), R.drawable.status_l_4);
		assertBanner(row(list, 0), R.drawable.status_l_1);

		filter(list, activity.findViewById(R.id.search_filter_edittext), "hawk", "Bald Eagle", "Red-tailed Hawk");
		// The filtered count keeps the location prefix in the subtitle.
		assertEquals("California - 2 bird(s)", activity.getActionBar().getSubtitle());
	}

	@Test
	public void galleryStyleShowsArchivePicturesInFlowRowsAndListStyleReturns() throws Exception
	{
		MainActivity activity = Sample.start();
		// The gallery menu item both stores the style in MyListStyle and replaces the adapter.
		shadowOf(activity).clickMenuItem(R.id.menu_view_gallery);
		Sample.idle();
		PinnedListView list = activity.findViewById(R.id.search_list);
		assertEquals("MyListStyle_Gallery", PreferenceManager.getDefaultSharedPreferences(activity).getString("MyListStyle", null));

		// One row per family, holding its species side by side.
		assertTrue(list.getAdapter() instanceof PinnedResourceImageAdapter);
		// Three rows, one per family, instead of eight.
		assertEquals(3, list.getAdapter().getCount());
		// Row 2 holds the thrushes: three cells, with Hermit Thrush second.
		View thrushes = row(list, 2);
		assertEquals("Thrushes", text(thrushes, R.id.text));
		assertEquals("3", text(thrushes, R.id.count));
		FlowLayout flow = thrushes.findViewById(R.id.layout);
		assertEquals(3, flow.getChildCount());
		assertEquals("Hermit Thrush", text(flow.getChildAt(1), R.id.text1));

		// Each species' picture replaces the placeholder once read from the archive.
		Bitmap placeholder = ((BitmapDrawable) ((ImageView) flow.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap();
		// Each cell starts with the placeholder and its picture arrives later. waitFor therefore
		// polls each cell until its bitmap differs from the placeholder taken from cell 0.
		Bitmap[] pictures = new Bitmap[3];
		for (int i = 0; i < 3; i++)
		{
			ImageView image = flow.getChildAt(i).findViewById(R.id.image);
			waitFor(() -> !((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(placeholder));
			pictures[i] = ((BitmapDrawable) image.getDrawable()).getBitmap();
		}
		// Neighbouring pictures differ, so each cell received its own species' picture.
		assertTrue(!pictures[0].sameAs(pictures[1]) && !pictures[1].sameAs(pictures[2]));

		// Cells wrap onto a new row when the width is used up.
		int cell = flow.getChildAt(0).getLayoutParams().width;
		// A width of two cells plus 40 px fits cells 0 and 1 side by side. Cell 2 must then start
		// a new row at the left edge, below them.
		thrushes.measure(View.MeasureSpec.makeMeasureSpec(2 * cell + 40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		thrushes.layout(0, 0, thrushes.getMeasuredWidth(), thrushes.getMeasuredHeight());
		assertEquals(flow.getChildAt(0).getTop(), flow.getChildAt(1).getTop());
		assertTrue(flow.getChildAt(1).getLeft() >= flow.getChildAt(0).getRight());
		assertEquals(flow.getChildAt(0).getLeft(), flow.getChildAt(2).getLeft());
		assertTrue(flow.getChildAt(2).getTop() >= flow.getChildAt(0).getBottom());

		// Tapping a picture opens that species; the index counts the species of the families before.
		flow.getChildAt(1).performClick();
		// Cell 1 of the third family is Hermit Thrush: 3 ducks + 2 hawks + 1 gives Index 6. The id
		// list is the same one the row view sends.
		Intent intent = started(activity, DisplayActivity.class);
		assertEquals(TAXONOMIC_IDS, intent.getIntegerArrayListExtra("Indexes"));
		assertEquals(6, intent.getIntExtra("Index", -1));

		// Going back to list style flips the stored preference and brings back the eight rows.
		shadowOf(activity).clickMenuItem(R.id.menu_view_list);
		Sample.idle();
		assertEquals("MyListStyle_List", PreferenceManager.getDefaultSharedPreferences(activity).getString("MyListStyle", null));
		assertEquals(TAXONOMIC, names(list));
	}

	@Test
	public void collapsedGroupsShowOnlyTheirHeadersUntilTappedOrExpanded() throws Exception
	{
		MainActivity activity = Sample.start();
		// The collapsed view stores MyListCollapsed as true.
		shadowOf(activity).clickMenuItem(R.id.menu_view_collapsed);
		Sample.idle();
		PinnedListView list = activity.findViewById(R.id.search_list);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("MyListCollapsed", false));

		// Row 0 is the ducks header in collapsed form, with the family name and count 3 but no
		// species icon. Row 1 is collapsed as well, so it has no text1.
		View ducks = row(list, 0);
		assertEquals("Ducks, Geese, and Swans", text(ducks, R.id.text));
		assertEquals("3", text(ducks, R.id.count));
		assertNull(ducks.findViewById(R.id.icon));
		assertNull(row(list, 1).findViewById(R.id.text1));

		// Tapping a header opens that family only.
		ducks.findViewById(R.id.header).performClick();
		// Tapping the ducks header expands that family only. Its first species appears in text2
		// beside the header and the next in text1, while row 4, a hawk, stays collapsed.
		assertEquals("Canada Goose", text(row(list, 0), R.id.text2));
		assertEquals("Wood Duck", text(row(list, 1), R.id.text1));
		assertNull(row(list, 4).findViewById(R.id.text1));

		// The expanded view stores false and shows every species row again.
		shadowOf(activity).clickMenuItem(R.id.menu_view_expanded);
		Sample.idle();
		assertEquals(false, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("MyListCollapsed", true));
		assertEquals(TAXONOMIC, names(list));
	}

	@Test
	public void compareModeSendsTheTwoCheckedSpeciesToTheComparison() throws Exception
	{
		MainActivity activity = Sample.start();
		shadowOf(activity).clickMenuItem(R.id.menu_compare_on);
		Sample.idle();
		PinnedListView list = activity.findViewById(R.id.search_list);
		// Compare mode switches the list to multiple choice.
		assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());

		// The first checked row starts nothing; the comparison opens only once a second row is
		// checked.
		click(list, 1);
		assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);
		click(list, 5);
		// Rows 1 and 5 (Wood Duck and Eastern Bluebird) go as Index1 and Index2 along with the
		// full id list. The checks are then cleared for the next pair.
		Intent intent = started(activity, DisplayComparisonActivity.class);
		assertEquals(TAXONOMIC_IDS, intent.getIntegerArrayListExtra("Indexes"));
		assertEquals(1, intent.getIntExtra("Index1", -1));
		assertEquals(5, intent.getIntExtra("Index2", -1));
		assertEquals(0, list.getCheckedItemCount());

		shadowOf(activity).clickMenuItem(R.id.menu_compare_off);
		Sample.idle();
		// Turning compare off returns the list to single choice.
		assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
	}

	@Test
	public void listsReadTheIdColumnByNameAndTakeSpeciesWithoutAFamily() throws Exception
	{
		MainActivity activity = Sample.start();
		ListView list = activity.findViewById(R.id.search_list);
		// The id is the last column; the last two species have no family in this language.
		MatrixCursor cursor = new MatrixCursor(new String[] { "CommonName", "CommonFamily", "_id" });
		cursor.addRow(new Object[] { "Canada Goose", "Ducks, Geese, and Swans", 3 });
		cursor.addRow(new Object[] { "Bald Eagle", null, 2 });
		cursor.addRow(new Object[] { "Red-tailed Hawk", null, 7 });
		PinnedGroupAdapterLayout group = new PinnedGroupAdapterLayout(R.layout.gallery_group_list_item, R.layout.gallery_group_list_item,
				R.layout.gallery_group_list_item_collapsed, new String[] { "CommonFamily" }, new int[] { R.id.text });
		PinnedGroupAdapterLayout item = new PinnedGroupAdapterLayout(R.layout.gallery_list_item, R.layout.gallery_list_item_multi,
				R.layout.gallery_list_item_collapsed, new String[] { "CommonName" }, new int[] { R.id.text1 });

		PinnedResourceImageAdapter gallery = new PinnedResourceImageAdapter(activity, cursor, 1, R.id.layout, R.id.image, R.id.check,
				R.drawable.ic_placeholder, group, item, 100, false, "I", false);
		// Two gallery rows: one for the ducks family with the goose, and one for the two species
		// whose family is null.
		assertEquals(2, gallery.getCount());
		FlowLayout flow = gallery.getView(1, null, list).findViewById(R.id.layout);
		// Each cell's tag holds the species id read from the _id column, here 2 and 7.
		assertEquals(Arrays.asList(2, 7), Arrays.asList(flow.getChildAt(0).getTag(), flow.getChildAt(1).getTag()));

		PinnedIconGroupListAdapter rows = new PinnedIconGroupListAdapter(activity, cursor, -1, 1, R.id.icon, group, item, false);
		// The icon list also counts two sections. Section 1 starts at row 1 because the first
		// group holds a single species.
		assertEquals(2, rows.getGroupSectionCount());
		assertEquals(1, rows.getPositionForSection(1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thumbnailKeepsThePictureShapeCentredInItsSlot()
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 300×400 picture in a 100×80 slot scales by 80/400 = 0.2 to 60×80. The 40 px left over
		// in width is split as 20 px of padding on each side. NATIVE graphics mode makes PNG
		// compression and decoding produce real pixels.
		Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ImageView image = GraphicsUtils.getThumbnailImageView(new ImageView(RuntimeEnvironment.getApplication()), png.toByteArray(), 100, 80);
		Bitmap thumbnail = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals("60x80, padding 20 20", thumbnail.getWidth() + "x" + thumbnail.getHeight() + ", padding "
				+ image.getPaddingLeft() + " " + image.getPaddingRight());
	}

	/** A related search: Wood Duck, Mallard and Bald Eagle, each compared with Canada Goose (id 3). */
	static Bundle related()
	{
		// Holds the base species id (3, Canada Goose) and the related ids as a comma-separated
		// string. The list shows the related species in that order.
		Bundle arguments = new Bundle();
		arguments.putString("SearchType", "SearchType_Related");
		arguments.putInt("SearchRelated_Id", 3);
		arguments.putString("SearchRelated_Ids", "8,6,2");
		return arguments;
	}

	/** Shows a SearchFragment with the given arguments in place of the list. */
	static SearchFragment show(MainActivity activity, Bundle arguments)
	{
		// Idling after the commit runs the transaction, so the fragment's views exist when this
		// returns.
		SearchFragment fragment = new SearchFragment();
		fragment.setArguments(arguments);
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
		Sample.idle();
		return fragment;
	}

	@Test
	public void relatedSearchComparesEachTappedSpeciesWithTheBaseSpecies() throws Exception
	{
		MainActivity activity = Sample.start();
		show(activity, related());
		PinnedListView list = activity.findViewById(R.id.search_list);
		assertEquals(Arrays.asList("Wood Duck", "Mallard", "Bald Eagle"), names(list));

		// Every tap, in the list and then in the gallery, sends the base species first and the tapped one after it.
		for (int i = 0; i < 2; i++)
		{
			// Row 2 is Bald Eagle. Indexes put the base id 3 before 8, 6 and 2, so Index1 3 is the
			// eagle's place in that list and Index2 0 is the base. Each pass consumes its own
			// started intent, so the second tap must send the same values again.
			click(list, 2);
			Intent intent = started(activity, DisplayComparisonActivity.class);
			assertEquals(Arrays.asList(3, 8, 6, 2), intent.getIntegerArrayListExtra("Indexes"));
			assertEquals(3, intent.getIntExtra("Index1", -1));
			assertEquals(0, intent.getIntExtra("Index2", -1));
		}
		shadowOf(activity).clickMenuItem(R.id.menu_view_gallery);
		Sample.idle();
		// In the gallery, row 0 is the ducks family (Wood Duck, Mallard). Cell 1 is Mallard, which
		// sits at position 2 of the ids.
		for (int i = 0; i < 2; i++)
		{
			((FlowLayout) row(list, 0).findViewById(R.id.layout)).getChildAt(1).performClick();
			Intent intent = started(activity, DisplayComparisonActivity.class);
			assertEquals(Arrays.asList(3, 8, 6, 2), intent.getIntegerArrayListExtra("Indexes"));
			assertEquals(2, intent.getIntExtra("Index1", -1));
		}
	}

	@Test
	public void relatedSearchWithoutGalleriesKeepsItsSpeciesAndListStyleWhenRecreated() throws Exception
	{
		MainActivity activity = Sample.start();
		// The gallery style is stored before the fragment opens, yet Search_Gallery_Enabled false
		// must still give the icon list.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("MyListStyle", "MyListStyle_Gallery").commit();
		Bundle arguments = related();
		arguments.putBoolean("Search_Gallery_Enabled", false);
		SearchFragment fragment = show(activity, arguments);

		// On rotation the new fragment's onCreate reads the saved state with the same keys as arguments.
		Bundle saved = new Bundle();
		// onSaveInstanceState writes the same keys the arguments use, so the saved bundle can
		// serve as a new fragment's arguments.
		fragment.onSaveInstanceState(saved);
		show(activity, saved);
		PinnedListView list = activity.findViewById(R.id.search_list);
		assertTrue(list.getAdapter() instanceof PinnedIconGroupListAdapter);
		assertEquals(Arrays.asList("Wood Duck", "Mallard", "Bald Eagle"), names(list));
		// A tap on the recreated list still sends the base id first.
		click(list, 0);
		assertEquals(Arrays.asList(3, 8, 6, 2), started(activity, DisplayComparisonActivity.class).getIntegerArrayListExtra("Indexes"));
	}

	@Test
	public void viewTogglesOfASearchThatLoadedNothingLeaveTheScreenEmpty() throws Exception
	{
		MainActivity activity = Sample.start();
		Bundle arguments = new Bundle();
		// A global search without a query loads nothing, so switching to gallery or collapsed must
		// not build an adapter.
		arguments.putString("SearchType", "SearchType_Global");
		show(activity, arguments);
		shadowOf(activity).clickMenuItem(R.id.menu_view_gallery);
		shadowOf(activity).clickMenuItem(R.id.menu_view_collapsed);
		Sample.idle();
		assertNull(((ListView) activity.findViewById(R.id.search_list)).getAdapter());
	}

	static View row(ListView list, int position)
	{
		// Passes no convertView, so the adapter builds a fresh row from its current data even if
		// the list was never laid out.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The species names of the list rows, as shown (a family's first row shows the name in text2). */
	static List<String> names(ListView list)
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = row(list, i);
			// A family's first row shows the species name in text2 and has no text1.
			names.add(text(row, row.findViewById(R.id.text1) != null ? R.id.text1 : R.id.text2));
		}
		return names;
	}

	static void click(ListView list, int position)
	{
		// Passes the row view, its position and the adapter's id as a real tap would. It then
		// idles so the posted work, such as starting an activity, runs.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		Sample.idle();
	}

	/** The activity the fragment started (request 930), checked to be of the given class. */
	static Intent started(MainActivity activity, Class<?> type)
	{
		// Consumes the next started-for-result intent, so each tap is checked exactly once. A null
		// here fails on the next line.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// Only the low 16 bits are compared, because a request started from a support-library
		// fragment carries the fragment's index in the upper bits.
		assertEquals(GlobalCodes.HOME_INTENT, started.requestCode & 0xffff);
		return started.intent;
	}

	/** Types into the filter box and waits for the filter (which runs on its own thread) to show the names. */
	static void filter(ListView list, EditText box, String text, String... expected) throws Exception
	{
		box.setText(text);
		// Each poll rebuilds the names from the adapter's current rows.
		waitFor(() -> names(list).equals(Arrays.asList(expected)));
	}

	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Up to 500 polls, 10 ms apart (about 5 s). Each poll idles the main looper so that
		// results posted back from worker threads are applied.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			Sample.idle();
		}
		// Checks once more so that a timeout fails with "timed out".
		assertTrue("timed out", condition.getAsBoolean());
	}

	static void assertBanner(View row, int drawable)
	{
		ImageView banner = row.findViewById(R.id.banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Compares pixels with sameAs, because the drawable loaded here is a separate instance
		// from the banner's.
		Bitmap expected = ((BitmapDrawable) banner.getContext().getDrawable(drawable)).getBitmap();
		assertTrue(((BitmapDrawable) banner.getDrawable()).getBitmap().sameAs(expected));
	}
}
