/*
 * Drives BillingManager's inventory and purchase listeners by hand, with no store round trip, to
 * pin down how versioned SKUs such as k_en.2 map to base SKUs and how a check result moves a
 * state's latest and active versions. setUp installs the store service, builds the manager on a
 * factory whose check result is the purchase's payload parsed as an int, and registers base SKUs
 * k_en and m_sv; each test sets state fields directly before calling a listener.
 */
package se.drarefen.billing.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.drarefen.host.StoreBillingService;
import se.drarefen.iab.IabResult;
import se.drarefen.iab.Inventory;
import se.drarefen.iab.Purchase;

/**
 * Versioned SKUs, and how inventory and purchase results change a base SKU's state. The factory's
 * checkPurchase answers with the number a purchase carries as its payload.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {
    private static final IabResult OK = new IabResult(0, null);
    private BillingManager manager;
    /**
     * Counts onPurchaseVerified calls; it must stay 0 for purchases whose check fails and rise
     * once per accepted purchase.
     */
    private int verified;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        StoreBillingService.install(app);
        BillingUiFactory factory = new BillingUiFactory(app) {
            public int checkPurchase(String sku, String payload) {
                return Integer.parseInt(payload);
            }

            public String getPublicKey() {
                return "";
            }

            public String getDeveloperPayload(String sku) {
                return "";
            }

            public void onPurchaseVerified() {
                verified++;
            }
        };
        manager = new BillingManager(factory, app, "");
        // Only registered base SKUs get a state, which is why x_en stays null below.
        manager.registerSkus(new java.util.HashSet<String>(Arrays.asList("k_en", "m_sv")));
    }

    /**
     * The payload is the check result the factory will return, so check 2 gives the payload "2".
     */
    private static Purchase purchase(String sku, int check) throws Exception {
        return new Purchase(new JSONObject().put("productId", sku).put("orderId", "GPA." + sku)
                .put("developerPayload", String.valueOf(check)).put("purchaseTime", 1L).toString());
    }

    private static Inventory inventory(Purchase... purchases) {
        Inventory inventory = new Inventory();
        for (Purchase purchase : purchases) {
            inventory.addPurchase(purchase);
        }
        return inventory;
    }

    private PurchaseStates.State state(String baseSku) {
        return manager.states.entries.get(baseSku);
    }

    @Test
    public void versionedSkus() {
        assertEquals("k_en", PurchaseStates.baseSku("k_en.2"));
        assertEquals(2, PurchaseStates.version("k_en.2"));
        // Only the text after the last dot is the version, so a.b_en.12 splits into a.b_en and 12.
        assertEquals(12, PurchaseStates.version("a.b_en.12"));
        assertEquals("a.b_en", PurchaseStates.baseSku("a.b_en.12"));
        // An SKU with no version suffix has no base SKU.
        assertNull(PurchaseStates.baseSku("k_en"));
    }

    @Test
    public void inventoryAdvancesLatestAndOnlyCheck2MakesAVersionActive() throws Exception {
        InventoryListener listener = new InventoryListener(manager);
        // Version 1 of m_sv is reserved as if a buy flow were running.
        state("m_sv").activeVersion = 1;
        listener.onQueryInventoryFinished(OK, inventory(purchase("k_en.1", 1), purchase("k_en.3", 0),
                purchase("x_en.5", 2), purchase("m_sv.1", 1)));
        // Check 1 on k_en.1 advances latestVersion to 1 while check 0 on k_en.3 is ignored, so
        // latest stays 1 rather than 3, and no active version (-1) is set.
        assertEquals(1, state("k_en").latestVersion);
        assertEquals(-1, state("k_en").activeVersion);
        assertFalse(state("k_en").purchased);
        assertNull(state("x_en"));
        // A version reserved by the buy flow counts once the inventory holds it.
        assertTrue(state("m_sv").purchased);

        listener.onQueryInventoryFinished(OK, inventory(purchase("k_en.1", 1), purchase("k_en.2", 2)));
        // Check 2 on k_en.2 both raises latestVersion and makes 2 the active, purchased version.
        assertEquals(2, state("k_en").latestVersion);
        assertEquals(2, state("k_en").activeVersion);
        assertTrue(state("k_en").purchased);
        assertTrue(manager.initialized);
    }

    @Test
    public void purchaseResultsReleaseOrCompleteTheReservedVersion() throws Exception {
        PurchaseListener listener = new PurchaseListener(manager);
        PurchaseStates.State state = state("k_en");
        state.activeVersion = 1;
        manager.pendingSku = "k_en.1";
        // A failure that carries no purchase releases the reserved version back to -1.
        listener.onPurchaseFinished(new IabResult(-1005, null), null);
        assertEquals(-1, state.activeVersion);

        state.activeVersion = 2;
        manager.pendingSku = "k_en.2";
        listener.onPurchaseFinished(new IabResult(-1003, null), purchase("k_en.1", 2));
        // This failure arrives with a purchase for another version, and the reservation of 2 is
        // kept.
        assertEquals(2, state.activeVersion);
        listener.onPurchaseFinished(OK, purchase("k_en.2", 1));
        assertFalse(state.purchased);
        // A success whose check gives 1 neither marks the SKU purchased nor reports a
        // verification.
        assertEquals(0, verified);

        listener.onPurchaseFinished(OK, purchase("k_en.2", 2));
        // The same purchase delivered twice is verified only once.
        listener.onPurchaseFinished(OK, purchase("k_en.2", 2));
        assertEquals(2, state.latestVersion);
        assertTrue(state.purchased);
        assertEquals(1, verified);
    }
}
