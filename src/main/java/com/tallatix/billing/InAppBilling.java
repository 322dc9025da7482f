/*
 * Answers three requests about the single "pro" product: whether it is owned, buying it, and
 * consuming it, all through one billing helper kept in a static field. Each public request calls
 * setUp, which builds a fresh helper and runs the request's SetupCallback only after the helper's
 * setup callback sees result.c() true. The request then makes one asynchronous call on the helper,
 * and most paths clear it through disposeHelper when that call answers. Since every request
 * overwrites the shared field, callbacks test it for null before using it. During a purchase, the
 * hosting Activity must pass its results to handleActivityResult while the field is still set;
 * isPro only reads a stored preference.
 */
package com.tallatix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.a.a.e;
import com.android.a.a.f;
import com.android.a.a.g;
import com.android.a.a.h;
import com.crashlytics.android.Crashlytics;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.Logger;

public class InAppBilling {

    /**
     * queryProStatus reports through this listener with either the ownership answer or
     * onInventoryError; if result.c() is false during setup, neither method is ever called.
     */
    public interface ProStatusListener{
        public void onProStatusResult(boolean isPro);
        public void onInventoryError();
    }

    /**
     * The purchase result code selects onAlreadyOwned, onPurchaseFailed or onPurchaseCancelled.
     * onPurchaseCancelled is also used for a null helper, an IllegalStateException, and a purchase
     * whose b() is not "pro".
     */
    public interface PurchaseListener{
        void onProPurchased();
        void onPurchaseCancelled();
        void onPurchaseFailed();
        void onAlreadyOwned();
    }

    // Billing helper, created on setup and disposed after each operation
    private static e helper;

    /**
     * Every error path ends in onInventoryError: a null helper before or during the query, a
     * result whose d() is true, or an IllegalStateException thrown while starting the query. On
     * success the helper is disposed before the listener receives the answer.
     */
    public static void queryProStatus(final Context context, final ProStatusListener listener){
        setUp(context, new SetupCallback() {
            @Override
            public void onSetupComplete() {
                try {
                    if (helper == null) {
                        Logger.error("InAppBilling","Helper was disposed of.");
                        if (listener != null)
                            listener.onInventoryError();
                    }else {
                        // Starts an asynchronous inventory query. Another request may replace or
                        // clear helper before the callback below runs, so the callback checks the
                        // field again.
                        helper.a(new e.e_2() {
                            @Override
                            public void a(f result, g inventory) {
                                Logger.info("InAppBilling","Query inventory finished.");

                                // Have we been disposed of in the meantime? If so, quit.
                                if (helper == null) {
                                    Logger.error("InAppBilling","Helper was disposed of.");
                                    if (listener != null) {
                                        listener.onInventoryError();
                                    }
                                }else {

                                    // Is it a failure?
                                    if (result.d()) {
                                        Logger.error("InAppBilling","Failed to query inventory: " + result);
                                        // The helper is disposed before the listener is told, so a
                                        // listener that starts another request does not find this
                                        // helper still set.
                                        disposeHelper();
                                        if (listener != null) {
                                            listener.onInventoryError();
                                        }
                                    }else {
                                        Logger.info("InAppBilling", "Query inventory was successful.");

                                        // isPro is true exactly when inventory.a("pro") returns
                                        // non-null; an inventory with no entry for "pro" gives
                                        // false.
                                        boolean isPro = inventory.a("pro") != null;
                                        Logger.verbose("InAppBilling", "User is " + (isPro ? "PRO" : "NOT PRO"));

                                        disposeHelper();

                                        if (listener != null) {
                                            listener.onProStatusResult(isPro);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }catch(IllegalStateException e){
                    // An exception while starting the query is logged, sent to Crashlytics and
                    // otherwise handled like a failed query: the helper is disposed and
                    // onInventoryError fires.
                    Logger.error("InAppBilling","Error while querying the inventory : " + e.getMessage());
                    Crashlytics.getInstance().core.logException(e);
                    disposeHelper();
                    if (listener != null) {
                        listener.onInventoryError();
                    }
                }
            }
        });

    }

    /**
     * Runs the purchase of "pro" as type "inapp" with request code 10001. The answer arrives only
     * after the Activity forwards its result to handleActivityResult, which does nothing once
     * helper is null.
     */
    public static void purchasePro(final Activity activity, final PurchaseListener purchaseListener){
        setUp(activity, new SetupCallback() {
            @Override
            public void onSetupComplete() {
                // Purchase new
                if (helper != null) {
                    try {
                        // The final empty string is passed as the last argument to helper.a, and
                        // the callback below decides which listener method runs.
                        helper.a(activity, "pro", "inapp", 10001,
                                new e.c() {
                                    @Override
                                    public void a(f result, h purchase) {
                                        Logger.info("InAppBilling","Purchase finished: " + result + ", purchase: " + purchase);

                                        // if we were disposed of in the meantime, quit.
                                        if (helper == null) {
                                            Logger.error("InAppBilling", "Error purchasing: mHelper null");
                                            if (purchaseListener != null) {
                                                purchaseListener.onPurchaseCancelled();
                                            }
                                        }else {

                                            // Result codes are mapped as follows: 7 calls
                                            // onAlreadyOwned, -1005 calls onPurchaseCancelled, and
                                            // any other code calls onPurchaseFailed. For example,
                                            // a code of 6 ends in onPurchaseFailed.
                                            if (result.d()) {
                                                Logger.error("InAppBilling", "Error purchasing: " + result);
                                                disposeHelper();
                                                if (purchaseListener != null) {
                                                    // 7: item already owned, -1005: user cancelled
                                                    if (result.a() == 7)
                                                        purchaseListener.onAlreadyOwned();
                                                    else if(result.a() != -1005)
                                                        purchaseListener.onPurchaseFailed();
                                                    else purchaseListener.onPurchaseCancelled();
                                                }
                                                // Returns early because disposeHelper already ran
                                                // above; falling through would reach the second
                                                // disposeHelper call, which does nothing on a null
                                                // field.
                                                return;
                                            } else {
                                                Logger.info("InAppBilling", "Purchase successful.");

                                                // A result counts as a pro purchase only when
                                                // purchase.b() equals "pro" exactly; any other value
                                                // is reported as a cancellation.
                                                if (purchase.b().equals("pro")) {
                                                    Logger.verbose("InAppBilling", "Purchase is pro version. Setting flag.");
                                                    purchaseListener.onProPurchased();
                                                } else {
                                                    if (purchaseListener != null)
                                                        purchaseListener.onPurchaseCancelled();
                                                }
                                            }
                                            // Reached after both outcomes of a result whose d() is
                                            // false, so the helper is cleared whether or not the
                                            // purchase was "pro".
                                            disposeHelper();
                                        }
                                    }
                                }, "");

                    }catch (IllegalStateException e) {
                        // When starting the purchase throws, the user sees a toast and the
                        // listener hears a cancellation, not a failure.
                        Toast.makeText(activity, activity.getString(R.string.purchase_error_text), Toast.LENGTH_LONG).show();
                        Logger.verbose("InAppBilling","Iab error");
                        Crashlytics.getInstance().core.logException(e);
                        disposeHelper();
                        if (purchaseListener != null) {
                            purchaseListener.onPurchaseCancelled();
                        }
                    }
                }else{
                    // With no helper, a toast is shown and the outcome is reported as a
                    // cancellation.
                    Toast.makeText(activity, activity.getString(R.string.purchase_error_text), Toast.LENGTH_LONG).show();
                    Logger.error("InAppBilling", "IABHelper null");
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseCancelled();
                    }
                }
            }
        });
    }

    /**
     * Returns the stored "pro" preference, false when unset. It does not contact billing, so it
     * can differ from the latest queryProStatus answer.
     */
    public static boolean isPro(Context context){
        return PreferenceHelper.getBooleanOr(context, "pro", false);
    }

    /**
     * Overwrites helper on every call. The caller's step runs only when result.c() is true and the
     * field is still non-null at that moment; otherwise nothing is reported to the caller.
     */
    private static void setUp(final Context context, final SetupCallback callback){
        // The public key is rebuilt from string resources each time a helper is created.
        helper = new e(context, getPublicKey(context));
        helper.a(new e.d() {
            @Override
            public void a(f result) {
                Logger.info("InAppBilling","Setup finished");

                if (!result.c()) {
                    Logger.error("InAppBilling","Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null) return;

                Logger.verbose("InAppBilling", "Setup successful. Querying inventory.");
                if (callback != null) {
                    callback.onSetupComplete();
                }
            }
        });
    }

    /**
     * Returns what helper.a reports for this result. Returns false, with an error log, when no
     * helper is set, for example after a purchase callback has already disposed it.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        if (helper != null) return helper.a(requestCode, resultCode, data);
        else Logger.error("InAppBilling", "handleActivityresult : iabHelper is null");
        return false;
    }

    /**
     * Lets each public request supply the step to run once setUp succeeds.
     */
    private interface SetupCallback{
        public void onSetupComplete();
    }

    /**
     * Joins resources app_iab_pro_key_1 through app_iab_pro_key_20 in that order. Changing the
     * order or the count changes the key handed to the helper.
     */
    private static String getPublicKey(Context context){
        return context.getString(R.string.app_iab_pro_key_1) + context.getString(R.string.app_iab_pro_key_2)
                + context.getString(R.string.app_iab_pro_key_3) + context.getString(R.string.app_iab_pro_key_4)
                + context.getString(R.string.app_iab_pro_key_5) + context.getString(R.string.app_iab_pro_key_6)
                + context.getString(R.string.app_iab_pro_key_7) + context.getString(R.string.app_iab_pro_key_8)
                + context.getString(R.string.app_iab_pro_key_9) + context.getString(R.string.app_iab_pro_key_10)
                + context.getString(R.string.app_iab_pro_key_11) + context.getString(R.string.app_iab_pro_key_12)
                + context.getString(R.string.app_iab_pro_key_13) + context.getString(R.string.app_iab_pro_key_14)
                + context.getString(R.string.app_iab_pro_key_15) + context.getString(R.string.app_iab_pro_key_16)
                + context.getString(R.string.app_iab_pro_key_17) + context.getString(R.string.app_iab_pro_key_18)
                + context.getString(R.string.app_iab_pro_key_19) + context.getString(R.string.app_iab_pro_key_20);
    }

    /**
     * Can be called any number of times: it calls helper.a() and nulls the field only while the
     * field is set, and the callbacks rely on that null.
     */
    private static void disposeHelper(){
        if (helper != null) {
            helper.a();
            helper = null;
        }
    }

    /**
     * Queries the inventory and consumes the "pro" item when inventory.b("pro") is true. Nothing
     * is reported to the caller. When the item is absent, only a warning is logged and the helper
     * stays set.
     */
    public static void consumeProPurchase(final Context context){
        setUp(context, new SetupCallback() {
            @Override
            public void onSetupComplete() {
                try {
                    if (helper == null) {
                        Logger.error("InAppBilling","Helper was disposed of.");
                    }else {
                        helper.a(new e.e_2() {
                            @Override
                            public void a(f result, g inventory) {
                                Logger.info("InAppBilling","Query inventory finished.");

                                // Have we been disposed of in the meantime? If so, quit.
                                if (helper == null) {
                                    Logger.error("InAppBilling","Helper was disposed of.");
                                }else {
                                    // Is it a failure?
                                    if (result.d()) {
                                        Logger.error("InAppBilling","Failed to query inventory: " + result);
                                        disposeHelper();
                                    }else {
                                        Logger.info("InAppBilling", "Query inventory was successful.");
                                        if (inventory.b("pro")) {
                                            Logger.verbose("InAppBilling", "Consuming purchased item");
                                            // Disposal happens in the completion callback whatever
                                            // the result, so the helper stays alive until the
                                            // consume call answers.
                                            helper.a(inventory.a("pro"), new e.a_2() {
                                                @Override
                                                public void a(h purchase, f result) {
                                                    disposeHelper();
                                                }
                                            });
                                        }
                                        else{
                                            Logger.warn("InAppBilling", "User doesn't have purchased item");
                                        }
                                    }
                                }
                            }
                        });
                    }
                }catch(IllegalStateException e){
                    Logger.error("InAppBilling","Error while querying the inventory : " + e.getMessage());
                    Crashlytics.getInstance().core.logException(e);
                    disposeHelper();
                }
            }
        });
    }

}
