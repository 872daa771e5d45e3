/*
 * Walks the ticket purchase flow in Robolectric: each helper launches one activity, captures the
 * intent it starts, and builds the next activity from that intent. The pages' JavaScript is not
 * run; instead each test checks the page with AppHost.assertPageCalls, then invokes the matching
 * bridge method by reflection, as the script would. Started intents come from one queue on the
 * application, so each nextStarted call consumes the intent of the step just taken. The PayTask
 * paid answer and AppHost's content server outlive a test, so tearDown resets both.
 */
package net.torverex.android.singlezone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.fenmeto.jni.vsapi;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J20 to J22: the title bar's ticket button, the ticket list, the order form and the payment. */
@RunWith(RobolectricTestRunner.class)
public class TicketJobsTest {

	/**
	 * Every page URL asserted below begins with this prefix.
	 */
	private static final String SERVER = "http://127.0.0.1:18080/ticket/";

	/**
	 * Without this, a test that switched payments to paid would leave the next test paying.
	 */
	@After
	public void tearDown() {
		PayTask.answerPaid(false);
		AppHost.stopContentServer();
	}

	/**
	 * reserve("88", "1") yields pid 88 and isLoginFirst true; openReserve's "0" gives false, as
	 * its product_detail URL shows.
	 */
	@Test
	public void j20TicketListOpensTheOrderForm() throws Exception {
		Activity list = openTicketList();
		assertEquals(SERVER + "product_list.html?id=1001&version=1&phone_no_version=1", lastUrl(list));
		AppHost.assertPageCalls(lastUrl(list), "TicketListActivity.reserve(");
		callPage(list, "TicketListActivity", "reserve", "88", "1");
		Intent reserve = nextStarted();
		assertEquals(SingleZoneReserveActivity.class.getName(), reserve.getComponent().getClassName());
		assertEquals("88", reserve.getStringExtra("pid"));
		// Both version extras equal the version values in the list page's URL.
		assertEquals("1", reserve.getStringExtra("version"));
		assertEquals(1, reserve.getIntExtra("phone_no_version", 0));
		assertTrue(reserve.getBooleanExtra("isLoginFirst", false));
		assertEquals("0", reserve.getStringExtra("producttype"));
	}

	@Test
	public void j21OrderFormStartsClientAndWebPayment() throws Exception {
		Activity reserve = openReserve();
		// pid 88 and isLoginFirst=false come from openReserve's reserve("88", "0") call.
		assertEquals(SERVER + "product_detail.html?pid=88&version=1&phone_no_version=1&isLoginFirst=false&producttype=0", lastUrl(reserve));
		AppHost.assertPageCalls(lastUrl(reserve), "ReserveActivity.pay(");
		// Of these arguments, "NO7" comes back as order_no and "60.00" as fee.
		callPage(reserve, "ReserveActivity", "pay", "7", "NO7", "七星岩门票", "成人票", "60.00", "android");
		Intent pay = nextStarted();
		assertEquals(SingleZoneAlipayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("NO7", pay.getStringExtra("order_no"));
		assertEquals("60.00", pay.getStringExtra("fee"));
		assertEquals("1", pay.getStringExtra("version"));
		// Only webPay adds the "web" extra; the client payment path leaves it unset.
		assertNull(pay.getStringExtra("web"));
		AppHost.assertPageCalls(lastUrl(reserve), "ReserveActivity.webPay(");
		callPage(reserve, "ReserveActivity", "webPay", "7", "NO7", "七星岩门票", "成人票", "60.00", "android");
		Intent webPay = nextStarted();
		assertEquals(SingleZoneAlipayActivity.class.getName(), webPay.getComponent().getClassName());
		assertEquals("web", webPay.getStringExtra("web"));
		// The web payment page stands in for the payment service: it reports unpaid.
		Activity web = Robolectric.buildActivity(SingleZoneAlipayActivity.class, webPay).setup().get();
		AppHost.assertPageCalls(lastUrl(web), "AlipayActivity.payResult(0)");
	}

	/**
	 * By default PayTask answers unpaid (resultStatus 6001), so the first payment activity
	 * finishes itself after settling and the order form stays open.
	 */
	@Test
	public void j22UnpaidEndsThePaymentAndPaidShowsTheResult() throws Exception {
		Activity reserve = openReserve();
		AppHost.assertPageCalls(lastUrl(reserve), "ReserveActivity.pay(");
		callPage(reserve, "ReserveActivity", "pay", "7", "NO7", "七星岩门票", "成人票", "60.00", "android");
		Activity unpaid = Robolectric.buildActivity(SingleZoneAlipayActivity.class, nextStarted()).setup().get();
		AppHost.settle();
		assertTrue(unpaid.isFinishing());
		assertFalse(reserve.isFinishing());

		// From here on pay answers resultStatus 9000, so the result page loads with status=1 and
		// the order form is finished.
		PayTask.answerPaid(true);
		AppHost.assertPageCalls(lastUrl(reserve), "ReserveActivity.pay(");
		callPage(reserve, "ReserveActivity", "pay", "7", "NO7", "七星岩门票", "成人票", "60.00", "android");
		Activity paid = Robolectric.buildActivity(SingleZoneAlipayActivity.class, nextStarted()).setup().get();
		AppHost.settle();
		assertFalse(paid.isFinishing());
		assertEquals(SERVER + "pay_result.html?order_no=NO7&status=1", lastUrl(paid));
		AppHost.assertPageCalls(lastUrl(paid), "AlipayActivity.back2TicketList(");
		assertTrue(reserve.isFinishing());
		assertEquals(View.VISIBLE, paid.findViewById(R.id.img_share).getVisibility());
		paid.findViewById(R.id.img_share).performClick();
		// Tapping share writes the image under vsapi.sHomeDir; a non-empty file is the test's only
		// sign that it worked.
		assertTrue(new File(vsapi.sHomeDir + "/cache/images/share_img.png").length() > 0);
	}

	/**
	 * The result page must not depend on the order form instance: its static reference is already
	 * null when the payment answers.
	 */
	@Test
	public void j22PaidAfterTheOrderFormIsGoneShowsTheResult() throws Exception {
		Activity list = openTicketList();
		callPage(list, "TicketListActivity", "reserve", "88", "0");
		ActivityController<SingleZoneReserveActivity> form = Robolectric.buildActivity(SingleZoneReserveActivity.class, nextStarted()).setup();
		callPage(form.get(), "ReserveActivity", "pay", "7", "NO7", "七星岩门票", "成人票", "60.00", "android");
		Intent pay = nextStarted();
		// The order form is reclaimed while the payment client runs.
		form.pause().stop().destroy();
		assertNull(SingleZoneReserveActivity.singleZoneReserveActivity);

		PayTask.answerPaid(true);
		Activity paid = Robolectric.buildActivity(SingleZoneAlipayActivity.class, pay).setup().get();
		AppHost.settle();
		assertEquals(SERVER + "pay_result.html?order_no=NO7&status=1", lastUrl(paid));
		assertEquals(View.VISIBLE, paid.findViewById(R.id.img_share).getVisibility());
	}

	/** Launches the app and taps the title bar's ticket button. */
	private static Activity openTicketList() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		// The ticket button is the img_share view inside the title bar, not the share button of a
		// page.
		menu.findViewById(R.id.title_view).findViewById(R.id.img_share).performClick();
		Intent intent = nextStarted();
		assertEquals(SingleZoneTicketListActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SingleZoneTicketListActivity.class, intent).setup().get();
	}

	/** The ticket list's page reserves product 88 without login. */
	private static Activity openReserve() throws Exception {
		Activity list = openTicketList();
		AppHost.assertPageCalls(lastUrl(list), "TicketListActivity.reserve(");
		callPage(list, "TicketListActivity", "reserve", "88", "0");
		return Robolectric.buildActivity(SingleZoneReserveActivity.class, nextStarted()).setup().get();
	}

	/** Calls a method of the page's JavaScript bridge as the page's script would. */
	private static void callPage(Activity activity, String bridge, String method, String... args) throws Exception {
		// The interface is found by the name it was registered under on the activity's webview.
		Object js = shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface(bridge);
		Class<?>[] types = new Class<?>[args.length];
		// Every parameter is looked up as String, so only bridge methods taking exactly
		// args.length strings can be called.
		java.util.Arrays.fill(types, String.class);
		Method m = js.getClass().getMethod(method, types);
		// Needed because the bridge object's class may not be public.
		m.setAccessible(true);
		// The cast spreads the strings as separate arguments rather than one array argument.
		m.invoke(js, (Object[]) args);
	}

	private static String lastUrl(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	private static Intent nextStarted() {
		// Returns and removes the oldest intent started through the application, or null when none
		// is queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

}
