/*
 * Runs a subscription offer on top of the Play Billing client. It settles on a product id, taking
 * the subscription page's source when none is given, and connects a BillingClient. Once setup
 * succeeds it checks owned purchases, then purchase history, then product details, and reports
 * each outcome to a SubscriptionModelListener. Fields such as checkInProgress, boughtSubsFound,
 * foundSubscription and originalSkuDetails carry state between these asynchronous callbacks, and
 * the token saved in PreferenceSettings also serves as the subscribed flag. Purchases reach the
 * backend through a token request, after a registration screen when personalized mode requires
 * login.
 */
package com.sollavo.v2.models.mvp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.SubscribeTokenRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SubscriptionModelV2
        implements SubscriptionModelEvent, PurchasesUpdatedListener, BillingClientStateListener,
                   SkuDetailsResponseListener, PurchaseHistoryResponseListener
{
    /**
     * Used only by the Log.d call in sendTokenRequest; every other message goes through Logger.
     */
    private static final String TAG = "Subscription";

    private RegistrationManager regManager;
    /**
     * Most callbacks call this without a null check, so setListener should run right after
     * construction, before billing callbacks arrive.
     */
    private SubscriptionModelListener listener;

    /**
     * Stays null when the SKU is empty, because initBillingBuilder is skipped, and is set back to
     * null by onBillingServiceDisconnected after repeated failures.
     */
    private BillingClient billingClient;
    /**
     * Makes checkForBoughtSubscription ignore calls while a query is pending; setUserSubscribed,
     * onPurchaseHistoryResponse and onSkuDetailsResponse clear it.
     */
    private boolean checkInProgress;
    private boolean alreadyAskedSubs;
    /**
     * Holds the matching Purchase from the last queryPurchases scan; sendTokenRequest accepts it
     * as Object and branches on Purchase or PurchaseHistoryRecord.
     */
    private Object foundSubscription = null;
    /**
     * True only when the latest scan found a PURCHASED entry for the product id; it is reset at
     * the start of each scan.
     */
    private boolean boughtSubsFound;
    private String subscriptionId;
    private Activity activity;
    /**
     * Counts connection attempts: one from initBillingBuilder, then one per reconnect while the
     * count is at most 3, so 1 becomes 4 after three retries and the fourth disconnect gives up;
     * it is never reset on success.
     */
    private byte serviceConnectionsCount;
    /**
     * One-element list holding the product id, rebuilt by setSKU and sent to querySkuDetailsAsync.
     */
    private ArrayList<String> querySkus;
    private Boolean skuValid;
    /**
     * Details matching the product id from the last successful details query; makeBillingRequest
     * launches a flow only once this is set.
     */
    private SkuDetails originalSkuDetails;
    private SubscriptionType type;
    /**
     * Cached result of the last queryPurchases, searched by resoreSubscriptionData when
     * foundSubscription is null.
     */
    private Purchase.PurchasesResult purchasesResult = null;

    public SubscriptionModelV2(Activity activity, RegistrationManager registrationManager, String sku)
    {
        this(activity, registrationManager, sku, SubscriptionType.SUBSCRIPTION);
    }

    /**
     * With a null or empty sku and type SUBSCRIPTION, the id comes from the first SUBSCRIPTION
     * page, for example its source "premium_monthly"; if the id is still empty, no BillingClient
     * is built.
     */
    public SubscriptionModelV2(Activity activity, RegistrationManager registrationManager, String sku, SubscriptionType type)
    {
        this.regManager = registrationManager;
        this.activity = activity;
        this.alreadyAskedSubs = false;
        this.serviceConnectionsCount = 0;
        this.type = type;
        if (sku == null || sku.isEmpty())
        {
            Logger.logD("Try to get sku from Subscription page");
            if (isSubscriptionAvailable()
                    && type == SubscriptionType.SUBSCRIPTION)
            {
                PageModel model = getSubscriptionPage();
                if (model != null)
                {
                    sku = model.getSource();
                }
            }
        }
        // Must run before the skuValid test, since setSKU is what assigns skuValid.
        setSKU(sku);
        if (skuValid)
            initBillingBuilder(activity);
    }

    /**
     * Only acts when boughtSubsFound is true; that flag is set together with foundSubscription = a
     * Purchase, so the cast holds at that point. The consume result is only logged.
     */
    private void consumePurchase()
    {
        if (boughtSubsFound)
        {
            Purchase purchase = (Purchase) foundSubscription;
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                                 .setPurchaseToken(purchase.getPurchaseToken())
                                 .build();

            ConsumeResponseListener listener = new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken)
                {
                    Logger.logD("SubscriptionOn purchase consumed");
                }
            };
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * All four conditions must hold. isItEarlyToShow has a side effect: when no time is stored it
     * schedules one three days ahead and returns true, so the first call suppresses the dialog.
     */
    @Override
    public boolean canShowSubscriptionDialog()
    {
        return isSubscriptionAvailable() && !isSubscribed() && !boughtSubsFound && !isItEarlyToShow();
    }

    /**
     * Scans cached purchases for the first PURCHASED entry whose sku equals the product id. If one
     * is found, its token is saved and the user is reported subscribed. Otherwise it either starts
     * an async history query, which calls back here with withHistory false, or records
     * not-subscribed and queries product details.
     */
    @Override
    public void checkForBoughtSubscription(boolean withHistory)
    {
        // Non-subscription types skip this availability check and go on to the query.
        if(!isSubscriptionAvailable()
                && type == SubscriptionType.SUBSCRIPTION)
        {
            if (listener != null)
                listener.onSubscriptionNotFound();
            return;
        }
        if (!checkInProgress)
        {
            checkInProgress = true;
            purchasesResult = billingClient.queryPurchases(getSkuType());
            // Reset before scanning so an earlier result cannot leak into this one.
            boughtSubsFound = false;
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                if (purchases != null)
                {
                    for (Purchase oPurchase : purchases)
                    {
                        if (TextUtils.equals(oPurchase.getSku(), getProductId())
                                && oPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            foundSubscription = oPurchase;
                            String purchaseToken = oPurchase.getPurchaseToken();

                            //store information about purchase
                            PreferenceSettings.getInstance().setSubsToken(purchaseToken);
                            boughtSubsFound = true;
                            break;
                        }
                    }
                }
            }
            if (boughtSubsFound)
                setUserSubscribed(true);
            else if (withHistory)
            {
                billingClient.queryPurchaseHistoryAsync(getSkuType(), this);
            }
            else
            {
                // isSubscribed treats a token starting with this literal as no subscription.
                PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
                setUserSubscribed(false);
                // The details result arrives later in onSkuDetailsResponse, which offers or hides
                // the subscription.
                checkForSubscription();
            }
        }
    }

    /**
     * Results arrive in onSkuDetailsResponse; this dereferences billingClient, so it needs a built
     * client.
     */
    @Override
    public void checkForSubscription()
    {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(querySkus).setType(getSkuType());
        billingClient.querySkuDetailsAsync(params.build(), this);
    }

    /**
     * Called from onBillingSetupFinished; any exception from the purchase check is printed and
     * swallowed rather than reaching the billing callback.
     */
    @Override
    public void checkSubscription()
    {
        try
        {
            checkForBoughtSubscription(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Renders the detailed terms HTML from client features; API 24 and later use the compact-mode
     * flag overload, and older versions use the one-argument form.
     */
    @Override
    public Spanned fetchSubscriptionDescription()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(SollavoDataStore.getInstance()
                                               .getClientFeatures()
                                               .getDetailedTerms(), Html.FROM_HTML_MODE_COMPACT);
        else
            return Html.fromHtml(SollavoDataStore.getInstance()
                                               .getClientFeatures()
                                               .getDetailedTerms());
    }

    /**
     * Returns the subscription SKU type whatever the type field holds.
     */
    private String getSkuType()
    {
            return BillingClient.SkuType.SUBS;
    }

    @Override
    public String getBillingAction()
    {
        return "com.android.vending.billing.InAppBillingService.BIND";
    }

    @Override
    public String getBillingPackage()
    {
        return "com.android.vending";
    }

    @Override
    public String getDialogTitle()
    {
        return LocaleUtils.getInstance()
                          .getString(R.string.subscription_page_title);
    }

    @Override
    public ServiceConnection getConnectionService()
    {
        // we must implement this method to maintain interface, but now it does nothing in this model
        return null;
    }

    @Override
    public String getMessage()
    {
        return LocaleUtils.getInstance()
                          .getString(R.string.subscription_description);
    }

    @Override
    public String getNegativeButtonTitle()
    {
        return LocaleUtils.getInstance()
                          .getString(R.string.rating_dialog_never_rate);
    }

    private String getProductId()
    {
        return subscriptionId;
    }

    /**
     * Returns the first page of type SUBSCRIPTION, or null when features, the pages model or such
     * a page is absent; isSubscriptionAvailable runs the same scan but returns a boolean.
     */
    private PageModel getSubscriptionPage()
    {
        ClientFeaturesModel model = SollavoDataStore.getInstance()
                                                  .getClientFeatures();
        if (model != null)
        {
            if (model.getPagesModel() != null)
            {
                for (PageModel pageModel : model.getPagesModel()
                                                .getPages())
                {
                    if (pageModel.getType() == PageModel.Type.SUBSCRIPTION)
                    {
                        return pageModel;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getPositiveButtonTitle()
    {
        return LocaleUtils.getInstance().getString(R.string.subscribe_button_title);
    }

    /**
     * This object receives onPurchasesUpdated and the connection callbacks; the start here counts
     * as the first connection attempt.
     */
    private void initBillingBuilder(Context context)
    {
        billingClient = BillingClient.newBuilder(context)
                                     .setListener(this)
                                     .enablePendingPurchases()
                                     .build();
        serviceConnectionsCount++;
        billingClient.startConnection(this); //Connecting to Google Play Billing Client. Delayed operation. Event will be received in OnBillingSetupFinished method
    }

    /**
     * A stored time of zero means nothing was scheduled yet, so one is scheduled and true is
     * returned. Otherwise it is early until the current time reaches the stored time, and equality
     * counts as due. Example: a time set three days ahead stops being early at that exact moment.
     */
    @Override
    public boolean isItEarlyToShow()
    {
        long fTime = PreferenceSettings.getInstance()
                                       .getDialogFiringTime();
        if (fTime == 0)
        {
            reScheduleDialog();
            return true;
        }
        else
        {
            Calendar currentTime = Calendar.getInstance();
            Calendar schedulledTime = Calendar.getInstance();
            schedulledTime.setTimeInMillis(PreferenceSettings.getInstance()
                                                             .getDialogFiringTime());
            if (currentTime.compareTo(schedulledTime) >= 0)
                return false;
            else
                return true;
        }
    }

    /**
     * Subscribed if the saved token is non-empty and not the not-subscribed literal, or if server
     * features say subscribed. Example: token "abc" gives true; the literal with features false
     * gives false; null features leave only the token test.
     */
    @Override
    public boolean isSubscribed()
    {
        String subscriptionToken = PreferenceSettings.getInstance().getSubsToken();
        ClientFeaturesModel currentModel = SollavoDataStore.getInstance().getClientFeatures();
        boolean subscribedFromModel = currentModel != null && currentModel.isSubscribed();
        return !(TextUtils.isEmpty(subscriptionToken)
                 || subscriptionToken.startsWith("You are not subscribed yet"))
               || subscribedFromModel;
    }

    @Override
    public boolean isSubscriptionAvailable()
    {
        ClientFeaturesModel model = SollavoDataStore.getInstance()
                                                  .getClientFeatures();

        if (model != null)
        {
            if (model.getPagesModel() != null)
            {
                for (PageModel pageModel : model.getPagesModel()
                                                .getPages())
                {
                    if (pageModel.getType() == PageModel.Type.SUBSCRIPTION)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True once either product details or a matching purchase has been seen.
     */
    @Override
    public boolean isSubscriptionExists()
    {
        return originalSkuDetails != null || foundSubscription != null;
    }

    /**
     * Needs both the saved or server state and a purchase found by the latest local scan.
     */
    public boolean isUserSubscribed()
    {
        return isSubscribed() && boughtSubsFound;
    }

    /**
     * Any lookup failure, including the package not being installed, yields false, and so does an
     * installed but disabled package.
     */
    @Override
    public boolean isVendingAppInstalled()
    {
        try
        {
            ApplicationInfo info = SollavoApplication.getAppContext()
                                                   .getPackageManager()
                                                   .getApplicationInfo(getBillingPackage(), 0);
            return info.enabled;
        }
        catch (Exception exception)
        {
            // catch here any error
            Logger.logE("Subscription: failed to get app info", exception);
        }
        return false;
    }

    @Override
    public void logInPressed()
    {
        listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
    }

    /**
     * Records the click in analytics and then launches the flow for originalSkuDetails; before the
     * details arrive nothing else happens. The response code is read and discarded, and the
     * outcome comes through onPurchasesUpdated.
     */
    @Override
    public void makeBillingRequest(String appPackage)
    {
        AnalyticsHelper.subscribeButtonClick();
        BillingFlowParams.Builder newBuilder = BillingFlowParams.newBuilder();
        if (originalSkuDetails != null)
        {
            newBuilder.setSkuDetails(originalSkuDetails);
            billingClient.launchBillingFlow(activity, newBuilder.build()).getResponseCode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 152 is the request code of the login screen
        if (requestCode == 152)
        {
            // Only an OK result with data is acted on: without a subscription or found purchase it
            // starts billing with the package from the intent or its "appPaCkaGe" extra, and
            // otherwise it restores. A canceled result shows a toast, and other codes are ignored.
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    String pkgName = data.getPackage();
                    if (TextUtils.isEmpty(pkgName))
                        pkgName = data.getStringExtra("appPaCkaGe");
                    if (!isSubscribed() && foundSubscription == null)
                    {
                        Logger.logD("SubscriptionUser logged in, but not subscribed. Call billing request");
                        makeBillingRequest(pkgName);
                    }
                    else
                    {
                        resoreSubscriptionData();
                        Logger.logD("SubscriptionUser subscribed and logged in");
                    }
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                listener.onToastShow("Authorization is required to not loose your subscription");
            }
        }
    }

    /**
     * Reconnects until the attempt limit set by serviceConnectionsCount; after that the listener
     * is told and the client is dropped, so later billing calls have no client to use.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        if (serviceConnectionsCount <= 3)
        {
            serviceConnectionsCount++;
            billingClient.startConnection(this);
        }
        else
        {
            listener.onServiceDisconnected();
            billingClient = null;
        }
    }

    /**
     * Only an OK setup starts the check; any other code does nothing and is not retried here.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            checkSubscription();
        }
    }

    /**
     * The history records are not examined; this only reruns the cached-purchase check without
     * history, which ends in either the subscribed state or a details query.
     */
    @Override
    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchasesHistory)
    {
        // Must come before the call, because checkForBoughtSubscription ignores calls while this
        // is true.
        checkInProgress = false;
        checkForBoughtSubscription(false);
    }

    /**
     * On OK, every purchase whose sku matches the product id is sent as a token request and the
     * rest are skipped. A user cancel is only logged; any other code shows a toast and reports not
     * found.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases)
    {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            Logger.logD("Subscription: onPurchasesUpdated(). Purchase competed.");
            for (Purchase purchase : purchases)
            {
                if (!TextUtils.equals(purchase.getSku(), subscriptionId))
                    continue;
                sendTokenRequest(purchase);
            }
        }
        else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            Logger.logD("Subscription: onPurchasesUpdated(). Purchase canceled by user.");
        }
        else
        {
            listener.onToastShow("Subscription not available for this product");
            Logger.logD("Subscription: onPurchasesUpdated(). Unknown response code.");
            listener.onSubscriptionNotFound();
        }
    }

    /**
     * Takes the first details entry whose sku matches the product id, keeps it for the billing
     * flow, and fills its price into the localized description format. Example: price "$4.99" is
     * inserted into the string's placeholder. A found, unbought product is offered; an absent
     * product reports not found unless the user is already subscribed; otherwise nothing is
     * reported.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList)
    {
        String priceString = "";
        boolean available = false;
        String description = LocaleUtils.getInstance().getString(R.string.subscription_description_new);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            if (skuDetailsList != null)
            {
                for (SkuDetails details : skuDetailsList)
                {
                    if (details.getSku()
                               .equals(getProductId()))
                    {
                        available = true;
                        priceString = details.getPrice();
                        originalSkuDetails = details;
                        Logger.logD("Subscription: onSkuDetailsResponse() Subscription available");
                        break;
                    }
                }
            }
        }
        checkInProgress = false;
        if (available && !boughtSubsFound)
        {
            listener.onSubscriptionFound(String.format(description, priceString));
        }
        else if (!available && !isSubscribed() && !boughtSubsFound)
        {
            listener.onSubscriptionNotFound();
        }
    }

    @Override
    public void reScheduleDialog()
    {
        // Three days is the default delay.
        reScheduleDialog(3);
    }

    /**
     * Stores the current time plus the given number of days, in milliseconds, as the next firing
     * time; Calendar.DATE handles month and year rollover.
     */
    @Override
    public void reScheduleDialog(int subscribeShowQtyDays)
    {
        Calendar scedulledTime = Calendar.getInstance();
        scedulledTime.add(Calendar.DATE, subscribeShowQtyDays);
        long timeInMillis = scedulledTime.getTimeInMillis();
        PreferenceSettings.getInstance().setDialogFiringTime(timeInMillis);
    }

    /**
     * Prefers foundSubscription. Otherwise it sends the first purchase in the cached result whose
     * sku matches, whatever its state. Exceptions are logged and end the call, and when nothing
     * matches no request is sent and the listener is not notified.
     */
    @Override
    public void resoreSubscriptionData()
    {
        if (foundSubscription != null)
        {
            Logger.logD("SubscriptionSubscription found. Make restoring.");
            sendTokenRequest(foundSubscription);
        }
        else
        {
            Logger.logD("SubscriptionSubscription NOT found. Try to get Subscription");
            if (purchasesResult != null && purchasesResult.getPurchasesList() != null)
            {
                try
                {
                    Logger.logD("SubscriptionList of all available purchases found. List each");
                    List<Purchase> purchases = purchasesResult.getPurchasesList();
                    for (Purchase iPurchase : purchases)
                    {
                        Logger.logD("SubscriptionPURCHASE: " + iPurchase.toString());
                        if (iPurchase.getSku()
                                     .equals(getProductId()))
                        {
                            Logger.logD("SubscriptionNeeded purchase found/ Send token to server");
                            sendTokenRequest(iPurchase);
                            return;
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.logD("SubscriptionSomething wrong during getting purchases", e);
                    return;
                }

            }
            else
            {
                Logger.logD("SubscriptionPurchaseResult is empty :(");
            }
        }
    }

    /**
     * In personalized mode an unregistered user is sent to the registration screen, and
     * onActivityResult later restores or bills; otherwise the data is restored right away.
     */
    @Override
    public void restoreSubscription()
    {
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance()
                                                                .getClientFeatures();
        boolean isPersonalized = clientFeaturesModel != null && clientFeaturesModel.isPersonalizedMode();
        if (isPersonalized && !regManager.isRegistered())
        {
            Logger.logD("SubscriptionPersonalized mode and user not registered. Ask for login page");
            alreadyAskedSubs = true;
            listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
        }
        else
        {
            resoreSubscriptionData();
            Logger.logD("Subscription Subscription restored");
        }
    }

    /**
     * Takes sku and token from a Purchase or a PurchaseHistoryRecord; any other object leaves both
     * null. Only when both are non-empty does it refresh client features, save the token and send
     * it with the user's email. The listener's completion call runs either way.
     */
    @Override
    public void sendTokenRequest(Object purchaseObject)
    {
        String sku = null;
        String purchaseToken = null;

        if (purchaseObject instanceof Purchase)
        {
            Purchase purchase = (Purchase) purchaseObject;
            sku = purchase.getSku();
            purchaseToken = purchase.getPurchaseToken();
            Logger.logD("SubscriptionCurrent purchase is Purchase. sku is " + sku);
        }
        else if (purchaseObject instanceof PurchaseHistoryRecord)
        {
            PurchaseHistoryRecord purchase = (PurchaseHistoryRecord) purchaseObject;
            sku = purchase.getSku();
            purchaseToken = purchase.getPurchaseToken();
            Logger.logD("SubscriptionCurrent purchase is PurchaseHistoryRecord. sku is " + sku);
        }

        if (!TextUtils.isEmpty(sku) && !TextUtils.isEmpty(purchaseToken))
        {
            ModelRequest request = new SubscribeTokenRequest(purchaseToken, regManager.getUserEmail());
            SollavoDataStore.getInstance()
                          .getClientFeatures(true);
            // store subscribtion token
            PreferenceSettings.getInstance()
                              .setSubsToken(purchaseToken);
            // Once the token is saved, isSubscribed returns true.
            Log.d(TAG, "Success got result for " + sku + " product id. Token stored successfully");
            request.send();
        }
        listener.subscribeLoginCompleted();
    }

    @Override
    public void setListener(SubscriptionModelListener listener)
    {
        this.listener = listener;
    }

    /**
     * Null or empty ids leave skuValid false, and the query list still holds the value as given,
     * null included.
     */
    @Override
    public void setSKU(String productId)
    {
        subscriptionId = productId;
        querySkus = new ArrayList<>();
        querySkus.add(productId);
        skuValid = !TextUtils.isEmpty(subscriptionId);
    }

    /**
     * Reports the scan result alongside the saved or server state, and the two can differ, for
     * example false from the scan while the server says subscribed.
     */
    @Override
    public void setUserSubscribed(boolean subscribed)
    {
        checkInProgress = false;
        listener.subscriptionStateChanged(subscribed, isSubscribed());
    }

    /**
     * Same login gating as restoreSubscription; after registration, onActivityResult goes on to
     * the billing flow when no subscription exists.
     */
    @Override
    public void subscribePressed(String packageName)
    {
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance()
                                                                .getClientFeatures();

        boolean isPersonalized = clientFeaturesModel != null && clientFeaturesModel.isPersonalizedMode();
        if (isPersonalized && !regManager.isRegistered())
        {
            alreadyAskedSubs = true;
            listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
        }
        else
        {
            makeBillingRequest(packageName);
            Logger.logD("User registered. subscription can be lost");
        }
    }

    /**
     * Looks the key up through LocaleUtils' string-key overload.
     */
    @Override
    public String translateString(String key)
    {
        return LocaleUtils.getInstance()
                          .getString(key);
    }
}
