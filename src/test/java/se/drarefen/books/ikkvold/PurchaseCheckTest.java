/*
 * The token checks call the static isValidToken directly. The priority checks first install fox,
 * with cf24_fox=2, and load the registry, then call checkPurchase on the app's downloader.
 */
package se.drarefen.books.ikkvold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.drarefen.billing.play.BillingUiFactory;

/** The purchase token's checksum and the priorities checkPurchase gives a purchase of the installed pack (revision 2). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {

    @Test
    public void tokenChecksum() {
        // "12/3": 1*2 + 2*1 + 3*2, the '/' skipped.
        assertTrue(IkkvoldApplication.isValidToken("v1p12/3/10"));
        // Same digits, but a checksum of 11 instead of 10, so it is rejected.
        assertFalse(IkkvoldApplication.isValidToken("v1p12/3/11"));
        // The prefix must be v1p.
        assertFalse(IkkvoldApplication.isValidToken("v2p12/3/10"));
        assertFalse(IkkvoldApplication.isValidToken("v1p/0"));
    }

    @Test
    public void checkPurchasePriorities() throws Exception {
        IkkvoldApplication app = (IkkvoldApplication) RuntimeEnvironment.getApplication();
        // Writes fox.zip and a main.properties giving fox revision 2.
        TestHost.installPack(app, "fox");
        app.loadLanguage(app);
        BillingUiFactory factory = (BillingUiFactory) app.downloader;

        // The checksum of 12/2 is 1*2 + 2*1 + 2*2 = 8, not 9, so the priority is 0.
        assertEquals(0, factory.checkPurchase("fox_en.1", "v1p12/2/9"));
        // The token checks out, but revision 3 is not the installed 2, so the priority is 1.
        assertEquals(1, factory.checkPurchase("fox_en.1", "v1p12/3/10"));
        // A valid token for a pack other than fox also gets only 1.
        assertEquals(1, factory.checkPurchase("wolf_en.1", "v1p12/2/8"));
        // A valid checksum together with the installed revision gives 2.
        assertEquals(2, factory.checkPurchase("fox_en.1", "v1p12/2/8"));
        // The payload the app sends with a purchase comes back as priority 2.
        assertEquals(2, factory.checkPurchase("fox_en.1", factory.getDeveloperPayload("fox_en.1")));
    }
}
