/*
 * Runs whole billing flows through the real screens against the test store service, which answers
 * buys without payment. Before each test setUp starts a fresh process state, installs the store
 * and installs the fox pack; openList waits until the list's download helper is running. The tests
 * cover a refused buy and an unverified purchase, the order text on the feedback screen, and the
 * ad banner that disappears once the bought preference is set.
 */
package se.drarefen.books.ikkvold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import se.drarefen.billing.play.BillingAccess;
import se.drarefen.billing.play.BillingUiFactory;
import se.drarefen.host.StoreBillingService;
import se.drarefen.iab.Inventory;
import se.drarefen.iab.Purchase;

/** Buying and the purchase state, order information and the list's ad banner, against the unpaid store. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    private IkkvoldApplication app;
    private StoreBillingService store;

    @Before
    public void setUp() throws Exception {
        app = (IkkvoldApplication) RuntimeEnvironment.getApplication();
        TestHost.newProcess();
        store = StoreBillingService.install(app);
        TestHost.installPack(app, "fox");
    }

    private BookListActivity openList() {
        final BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
        TestHost.idleUntil(() -> list.downloadHelper.isRunning());
        return list;
    }

    private String purchaseData(String sku, String orderId, String payload) throws Exception {
        // Builds store purchase JSON in the shape Purchase parses, with a fixed purchase time.
        return new JSONObject().put("productId", sku).put("orderId", orderId).put("developerPayload", payload)
                .put("purchaseTime", 1700000000000L).toString();
    }

    @Test
    public void buyIsAnsweredUnpaidAndAnUnverifiedPurchaseIsRefused() throws Exception {
        openList();
        Intent intent = new Intent(app, BookOptionsActivity.class);
        new BookListActivity.BookArgs("fox", "Fox", "en", null, true).putExtrasInto(intent);
        BookOptionsActivity options = Robolectric.buildActivity(BookOptionsActivity.class, intent).setup().get();
        View buy = options.findViewById(R.id.buy);
        // Waiting for the button to be enabled lets the screen finish its start-up before the
        // state text is read; with no purchase it reads Not bought.
        TestHost.idleUntil(buy::isEnabled);
        assertEquals("Not bought", purchaseState(options));

        buy.performClick();
        // The unpaid store ends the buy screen without a purchase and returns the SKU it was asked
        // for; the first version of fox_en is fox_en.1.
        String sku = StoreBillingService.endBuyScreen(options);
        System.out.println("buy screen for " + sku + " ended; toast " + ShadowToast.getTextOfLatestToast());
        assertEquals("fox_en.1", sku);
        assertEquals(app.getString(R.string.billing_error_purchasing), ShadowToast.getTextOfLatestToast());
        // The failed buy shows the purchasing error and releases the reserved version to -1.
        assertEquals(-1, BillingAccess.state(app.downloader, "fox_en").activeVersion);

        String payload = ((BillingUiFactory) app.downloader).getDeveloperPayload("fox_en.1");
        // The purchase carries the app's own payload for fox_en.1 but is recorded with a signature
        // string the test chose; the test expects it to be refused.
        store.recordPurchase(purchaseData("fox_en.1", "GPA.1", payload), "c2lnbmVk");
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper runs, the PURCHASES_UPDATED broadcast has started an inventory
        // query.
        assertTrue(BillingAccess.queryInProgress(app.downloader));
        TestHost.idleUntil(() -> !BillingAccess.queryInProgress(app.downloader));
        System.out.println("after PURCHASES_UPDATED: " + purchaseState(options));
        assertEquals("Not bought", purchaseState(options));
        // After the query ends the state text still reads Not bought and latestVersion stays 0, so
        // the recorded purchase counted for nothing.
        assertEquals(0, BillingAccess.state(app.downloader, "fox_en").latestVersion);
    }

    private static String purchaseState(BookOptionsActivity options) {
        return ((TextView) options.findViewById(R.id.purchase_state)).getText().toString();
    }

    private ActivityController<SendFeedbackActivity> feedback(String key) {
        Intent intent = new Intent(app, SendFeedbackActivity.class).putExtra("se.drarefen.books.ikkvold.s", key);
        return Robolectric.buildActivity(SendFeedbackActivity.class, intent);
    }

    private static String orderText(SendFeedbackActivity activity) {
        return ((TextView) activity.findViewById(R.id.order_info)).getText().toString();
    }

    @Test
    public void orderInformation() throws Exception {
        // Opened first, the screen asks for the inventory before the store's setup has finished.
        ActivityController<SendFeedbackActivity> first = feedback("fox_en").setup();
        SendFeedbackActivity none = first.get();
        // With nothing bought, the unpaid store's inventory yields the one-line no-purchases text.
        TestHost.idleUntil(() -> orderText(none).length() > 0);
        System.out.println("unpaid store:\n" + orderText(none));
        assertEquals("No purchases on this device.\n", orderText(none));
        first.pause().stop().destroy();

        openList();

        // The query SendFeedbackActivity starts is answered with the test's inventory before its own
        // result is delivered.
        ActivityController<SendFeedbackActivity> controller = feedback("fox_en").create();
        Inventory inventory = new Inventory();
        // A payload that is not the app's own payload for the SKU files the purchase under other
        // devices.
        inventory.addPurchase(new Purchase(purchaseData("fox_en.1", "GPA.1111", "v1pother/7/14")));
        // The app's own payload for fox_en.2 marks that purchase as made on this device.
        String payload = ((BillingUiFactory) app.downloader).getDeveloperPayload("fox_en.2");
        inventory.addPurchase(new Purchase(purchaseData("fox_en.2", "GPA.2222", payload)));
        BillingAccess.finishQuery(app.downloader, inventory);
        SendFeedbackActivity some = controller.start().resume().visible().get();
        System.out.println("with purchases:\n" + orderText(some));
        String text = orderText(some);
        // Purchases on this device come first, each line giving version, order id and purchase
        // time, and a blank line separates the other-devices group.
        assertTrue(text, text.startsWith("On this device:\nVersion 2, order GPA.2222, bought "));
        assertTrue(text, text.contains("\n\nOn other devices:\nVersion 1, order GPA.1111, bought "));
    }

    private static int banners(View view) {
        // Counts AdViews in the whole subtree, descending into every ViewGroup.
        int count = view instanceof AdView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += banners(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    @Test
    public void bannerUntilBought() throws Exception {
        ActivityController<BookListActivity> first = Robolectric.buildActivity(BookListActivity.class).setup();
        ViewGroup parent = first.get().findViewById(R.id.adviewParent);
        // Not bought, so the list shows exactly one banner.
        assertEquals(1, banners(parent));
        // The banner pauses and resumes with its screen.
        first.pause();
        assertTrue(((AdView) parent.getChildAt(0)).isPaused());
        first.resume();
        assertFalse(((AdView) parent.getChildAt(0)).isPaused());
        first.pause().stop().destroy();

        // commit, unlike apply, writes the bought flag before returning, so the fresh process and
        // the list that follow see it.
        app.getSharedPreferences("PREF_SHARED", 0).edit().putBoolean("bought", true).commit();
        TestHost.newProcess();
        BookListActivity bought = Robolectric.buildActivity(BookListActivity.class).setup().get();
        System.out.println("banners while not bought: 1; once bought: " + banners(bought.getWindow().getDecorView()));
        // Once bought, no banner is anywhere in the window, not only under adviewParent.
        assertEquals(0, banners(bought.getWindow().getDecorView()));
    }
}
