// Stand-in for the in-app billing sample's IabHelper (Play billing helper, not served; obfuscated name kept as the code calls it): no store, so nothing is bought.
package com.android.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers as a device whose billing works but where nothing was paid: setup succeeds, the
 * inventory holds only what a test put there with {@link g#ownForTest}, a purchase flow ends in a
 * failure result (no store can take the payment) and a consume removes a test-owned item.
 * Listeners are called on the main thread, as the real helper does.
 */
public class e {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private boolean disposed;

    /** OnConsumeFinishedListener */
    public interface a_2 {
        void a(h purchase, f result);
    }

    /** OnIabPurchaseFinishedListener */
    public interface c {
        void a(f result, h purchase);
    }

    /** OnIabSetupFinishedListener */
    public interface d {
        void a(f result);
    }

    /** QueryInventoryFinishedListener */
    public interface e_2 {
        void a(f result, g inventory);
    }

    public e(Context context, String base64PublicKey) {
        // The public key is ignored here; the real helper checks each purchase's signature with
        // it.
        packageName = context.getPackageName();
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    /** startSetup(OnIabSetupFinishedListener) */
    public void a(final d listener) {
        checkNotDisposed();
        handler.post(new Runnable() {
            public void run() {
                listener.a(new f(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /** queryInventoryAsync(QueryInventoryFinishedListener) */
    public void a(final e_2 listener) {
        // Calls made before setup finishes are not refused here, while the real helper throws
        // IllegalStateException.
        checkNotDisposed();
        final g inventory = new g();
        handler.post(new Runnable() {
            public void run() {
                listener.a(new f(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** launchPurchaseFlow(Activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener, String extraData) */
    public void a(Activity activity, final String sku, String itemType, int requestCode, final c listener, String extraData) {
        checkNotDisposed();
        final f result = g.OWNED_FOR_TESTS.contains(sku)
                ? new f(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku)
                : new f(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store on this device takes the payment for " + sku + " (" + packageName + ")");
        handler.post(new Runnable() {
            public void run() {
                listener.a(result, null);
            }
        });
    }

    /**
     * handleActivityResult(int, int, Intent): the purchase flow starts no store activity, so no
     * activity result belongs to this helper.
     */
    public boolean a(int requestCode, int resultCode, Intent data) {
        // Always false here, while the real helper returns true for its own purchase request code.
        return false;
    }

    /** consumeAsync(Purchase, OnConsumeFinishedListener) */
    public void a(final h purchase, final a_2 listener) {
        checkNotDisposed();
        final f result = g.OWNED_FOR_TESTS.remove(purchase.b())
                ? new f(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.b())
                : new f(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.b());
        handler.post(new Runnable() {
            public void run() {
                listener.a(purchase, result);
            }
        });
    }

    /** dispose() */
    public void a() {
        disposed = true;
    }
}
