/*
 * setUp makes two RSA key pairs and gives the helper only the first pair's public key, with setup
 * marked done. The first test feeds purchase results to handleActivityResult and records what the
 * purchase listener receives. The second test loads purchases into StoreBillingService and runs
 * the inventory query on the test thread. Purchases signed with otherKey, or carrying a string not
 * produced by sign, must be refused in both paths.
 */
package se.drarefen.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.drarefen.host.StoreBillingService;

/** Purchases count only under the signature of the key the helper was given. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private KeyPair key;
    /**
     * Signs purchases that the helper must refuse.
     */
    private KeyPair otherKey;
    private IabHelper helper;
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        key = generator.generateKeyPair();
        otherKey = generator.generateKeyPair();
        // The public key is passed as Base64 with NO_WRAP of its encoded form, with no line
        // breaks.
        helper = new IabHelper(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
        // Set directly, so no billing service connection is made.
        helper.setupDone = true;
    }

    private static String data(String sku) throws Exception {
        return new JSONObject().put("productId", sku).put("orderId", "GPA.7").put("developerPayload", "p")
                .put("purchaseTime", 5L).toString();
    }

    private static String sign(KeyPair pair, String data) throws Exception {
        // Signs the UTF-8 bytes of exactly the string that is later handed over as purchase data.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private void buyScreenAnswers(int resultCode, String data, String signature, String pendingSku) {
        // RESPONSE_CODE is always 0, so outcomes differ only by resultCode, signature and pending
        // sku.
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        // Request code 4 is the one the first test assigns to helper.requestCode.
        helper.handleActivityResult(4, resultCode, answer, pendingSku);
    }

    @Test
    public void purchaseResultNeedsTheKeysSignatureAndThePendingSku() throws Exception {
        helper.requestCode = 4;
        helper.purchaseListener = (result, purchase) -> results.add(result.response + " " + (purchase == null ? null : purchase.sku));
        String data = data("k_en.1");
        // A request code other than 4 returns false and reaches no listener.
        assertFalse(helper.handleActivityResult(3, Activity.RESULT_OK, new Intent(), "k_en.1"));
        buyScreenAnswers(Activity.RESULT_OK, data, sign(key, data), "k_en.1");
        buyScreenAnswers(Activity.RESULT_OK, data, sign(otherKey, data), "k_en.1");
        buyScreenAnswers(Activity.RESULT_OK, data, sign(key, data), "k_en.2");
        buyScreenAnswers(Activity.RESULT_CANCELED, null, null, "k_en.1");
        // In order: a good signature gives 0 with the sku; the other key's signature gives -1003,
        // still with the sku; a sku other than the pending one gives -1002 with no purchase; a
        // cancel gives -1005 with no purchase.
        assertEquals("[0 k_en.1, -1003 k_en.1, -1002 null, -1005 null]", results.toString());
    }

    @Test
    public void inventoryQueryLeavesOutWhatTheKeyDoesNotVerify() throws Exception {
        StoreBillingService store = StoreBillingService.install((Application) RuntimeEnvironment.getApplication());
        store.recordPurchase(data("k_en.1"), sign(key, data("k_en.1")));
        store.recordPurchase(data("k_en.2"), sign(otherKey, data("k_en.2")));
        // A fixed string, not one produced by sign.
        store.recordPurchase(data("k_en.3"), "bm90IGEgc2lnbmF0dXJl");
        helper.service = store;
        // run() is called on the test thread; the looper is idled next, so anything it posted to
        // the main-looper handler runs before the assertion.
        new IabHelper$2(helper, (result, inventory) -> results.add(result.response + " " + inventory.getAllSkus()),
                new Handler(Looper.getMainLooper())).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the purchase signed with the helper's key is left in the inventory.
        assertEquals("[0 [k_en.1]]", results.toString());
    }
}
