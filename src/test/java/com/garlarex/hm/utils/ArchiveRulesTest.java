package com.garlarex.hm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garlarex.hm.TestUtil;
import com.garlarex.hm.stubs.VendorServer;
import com.garlarex.hm.utils.json.Archive;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The day list's call: the server's compact answer tamed into days, and its error results. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveRulesTest {

	private VendorServer vendor;
	private Context context = RuntimeEnvironment.getApplication();
	private List<Archive> days = new ArrayList<Archive>();

	@Before
	public void setUp() throws Exception {
		vendor = TestUtil.loggedIn(context);
	}

	@Test
	public void theServersDaysAreTamedIntoTheArchiveDaysInOrder() {
		assertEquals(HMWebServiceHelper._ARCHIVE_LIST_RETRIEVAL_SUCCSEED, HMWebServiceHelper.getArchiveList("101", context, days));
		int[] counts = new int[days.size()];
		for (int i = 0; i < counts.length; i++)
			counts[i] = days.get(i).getCount();
		assertTrue(java.util.Arrays.equals(new int[] { 2, 1, 0, 1, 0, 0, 0 }, counts));
		LocalDate yesterday = LocalDate.now().minusDays(1);
		assertEquals(yesterday.toString(), days.get(1).getSday());
		assertEquals(yesterday.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)), days.get(1).getDay());
	}

	@Test
	public void aDayIsFoundInASetWhateverItsCount() {
		HMWebServiceHelper.getArchiveList("101", context, days);
		List<Archive> again = new ArrayList<Archive>();
		HMWebServiceHelper.getArchiveList("101", context, again);
		again.get(0).dropCount(); // one of the day's clips removed
		assertTrue(new HashSet<Archive>(days).contains(again.get(0)));
	}

	@Test
	public void noNetworkAndARefusedAnswerGiveTheirErrors() {
		vendor.account("demo").fields.put("password", "changed");
		assertEquals(HMWebServiceHelper._ERROR_FATAL, HMWebServiceHelper.getArchiveList("101", context, days));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(HMWebServiceHelper._ERROR_NO_INTERNET, HMWebServiceHelper.getArchiveList("101", context, days));
		assertTrue(days.isEmpty());
	}
}
