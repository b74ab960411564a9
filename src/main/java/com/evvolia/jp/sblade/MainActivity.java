/*
 * Hosts the game's native-rendered MainView and serves as the Android end of a message bridge. The
 * renderer's bridge gets messageHandler and posts numbered messages, and MessageHandler turns each
 * one into a Play Games, ads, billing, store, share or exit action. Results flow back through
 * bridge setters and the native methods setAgree, setBack and setChargePrices. onCreate wires
 * these in order: view, handler, Games client, then the ad SDK, whose completion callback creates
 * both ad objects, then billing. Sign-in state is shared through pendingApiAction and
 * mSignInInProgress, and key or controller input is folded into bit flags in MainView.padY.
 */
package com.evvolia.jp.sblade;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvolia.jp.sblade.payment.PaymentManager;
import com.evvolia.jp.sblade.payment.PurchaseListener;
import com.savegame.SavesRestoring;
import com.unity.eu.t;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

/**
 * Implements the Games client callbacks itself, so onConnected, onConnectionFailed and
 * onConnectionSuspended are the only places that learn the outcome of connect().
 */
public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public GoogleApiClient mGoogleApiClient = null;
    /**
     * Set true once a sign-in resolution has been started, or when a failure has no resolution.
     * While true, onConnectionFailed does not retry and onStart does not auto-connect. Handler
     * cases 0, 2 and 12 reset it before an explicit connect.
     */
    public boolean mSignInInProgress = false;
    /**
     * -1 means nothing pending, 0 means the leaderboards screen and 2 means the achievements
     * screen. onConnected consumes the value and resets it to -1.
     */
    public int pendingApiAction = -1;

    /**
     * Both ad fields are static and are assigned only inside the MobileAds initialization callback
     * in onCreate. Messages 6, 28 and 29 depend on that callback having run.
     */
    public static InterstitialAd interstitialAd;
    public static RewardedVideoAd rewardedAd;

    public MainView mainView;
    /**
     * Assigned near the end of onCreate, before PaymentManager is initialized, because the billing
     * callbacks and onDestroy look the manager up through it.
     */
    static public MainActivity instance;

    /**
     * Index order is the contract with the bridge. Message 24 picks an entry by arg1, and
     * onPurchaseSucceeded reports the matching index back through setSkuId.
     */
    public final String[] skuIds = {"jp.sblade_dia_3000", "jp.sblade_dia_5000", "jp.sblade_dia_10000", "jp.sblade_dia_30000",
            "jp.sblade_dia_50000", "jp.sblade_dia_100000"};

    /**
     * msg.what selects the action, and arg1, arg2 and obj carry its parameters. Only case 24 reads
     * the weak reference; the other cases use the enclosing activity directly.
     */
    public class MessageHandler extends Handler {
        public final WeakReference<MainActivity> weak_obj;

        public MessageHandler(MainActivity _activity) {
            weak_obj = new WeakReference<>(_activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:{
                    // When the client is not connected, the request is remembered as pending
                    // action 0 and a connect is started. onConnected then opens the screen with
                    // the same request code 1002.
                    if(null != mGoogleApiClient){
                        if (!mGoogleApiClient.isConnected()){
                            pendingApiAction = 0;
                            mSignInInProgress = false;
                            mGoogleApiClient.connect();
                        }else{
                            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),1002);
                        }
                    }
                }break;
                case 1:{
                    if(null != mGoogleApiClient){
                        if(!mGoogleApiClient.isConnected()){
                            break;
                        }

                        // The resource id is leaderboard_0 plus arg1, so the leaderboard string
                        // ids must be consecutive in R. arg2 is the score, and a score posted
                        // while disconnected is dropped rather than queued.
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_0+msg.arg1),msg.arg2);
                        Log.d("Leaderboards", "Post " + getString(R.string.leaderboard_0+msg.arg1) + " : " + msg.arg2);
                    }
                }break;
                // Same deferred pattern as case 0, with pending action 2 and request code 1003 for
                // the achievements screen.
                case 2:{
                    if(null != mGoogleApiClient){
                        if (!mGoogleApiClient.isConnected()){
                            pendingApiAction = 2;
                            mSignInInProgress = false;
                            mGoogleApiClient.connect();
                            break;
                        }
                        startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),1003);
                    }
                }break;
                case 3:{
                    if (null != mGoogleApiClient
                            && mGoogleApiClient.isConnected()) {
                        // The achievement id is achievement_0 plus arg1. The unlock is skipped
                        // without any notice when the client is not connected.
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_0 + msg.arg1));
                    }
                }break;
                // Shows the interstitial only when one has loaded. AdFullAdEnd is sent right after
                // show() returns, not when the ad closes; the listener's onAdClosed handles the
                // reload.
                case 6:{
                    if(interstitialAd.isLoaded())
                    {
                        interstitialAd.show();
                        mainView.renderer.bridge.AdFullAdEnd();
                    }
                }break;
                case 8:{
                    startActivity( new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
                }break;
                // Signs in without queuing any screen afterwards, because pendingApiAction is set
                // to -1.
                case 12:{
                    if(null != mGoogleApiClient){
                        if (!mGoogleApiClient.isConnected()){
                            pendingApiAction = -1;
                            mSignInInProgress = false;
                            mGoogleApiClient.connect();
                        }
                    }
                }break;

                case 13:{
                    if(null != mGoogleApiClient && mGoogleApiClient.isConnected()){
                        // Clearing the default account makes the next connect ask for an account
                        // again. The bridge is then told the client is disconnected (0) and the
                        // sign action finished (1).
                        mGoogleApiClient.clearDefaultAccountAndReconnect();
                        mGoogleApiClient.disconnect();

                        mainView.renderer.bridge.setConnectGooglePlay(0);
                        mainView.renderer.bridge.setResultSignGooglePlay(1);
                    }
                }break;
                case 20:{
                    // The agreement screen answers as request code 1. onActivityResult calls
                    // setAgree(1) on RESULT_OK and finishes the game otherwise. A missing activity
                    // is silently ignored.
                    Intent intent = new Intent(MainActivity.this, AgreeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    try {
                        startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                break;
                case 21:{
                    Intent intent = null;
                    try {
                        // When the Play Store package is installed, its launch intent is turned
                        // into a browsable VIEW of the developer page so it opens inside the
                        // store. If the package is absent or there is no launch intent, a plain
                        // VIEW intent for the same page is used instead.
                        if( MainActivity.this.getPackageManager().getApplicationInfo("com.android.vending",0).packageName.equals("com.android.vending")){
                            intent = MainActivity.this.getPackageManager().getLaunchIntentForPackage("com.android.vending");
                            if( intent==null ) intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(android.net.Uri.parse("http://play.google.com/store/apps/dev?id=0000000000000000000"));
                        }else {
                            intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("http://play.google.com/store/apps/dev?id=0000000000000000000"));
                        }
                    }  catch (PackageManager.NameNotFoundException e) {
                        intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("http://play.google.com/store/apps/dev?id=0000000000000000000"));
                    }
                    MainActivity.this.startActivity(intent);
                }break;
                case 22:{
                    try {
                        // The target package name for index arg1 comes from
                        // MainView.NativeJumpPackageName. Any failure, such as no app handling the
                        // market scheme, is only logged.
                        Uri uri = Uri.parse("market://details?id=" + mainView.NativeJumpPackageName(msg.arg1));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }break;
                case 23:{
                    openUrl((String)(msg.obj));
                }break;
                case 24:{
                    MainActivity activity;
                    // A purchase needs the activity to still be alive, paymentEnabled to be set,
                    // and arg1 in 0..5 as an index into skuIds. For example, arg1 = 2 buys
                    // skuIds[2] and sets the flag to 1, while arg1 = 6 sets 2. onPurchaseFailed
                    // later sets 2 as well.
                    if (null != (activity = weak_obj.get()) && true == instance.paymentEnabled) {
                        if (msg.arg1 >= 0 && 6 > msg.arg1) {
                            PaymentManager.getInstance(activity).purchaseSku(skuIds[msg.arg1]);
                            mainView.renderer.bridge.setIsPremiumItemCodeUser(1);
                        } else {
                            mainView.renderer.bridge.setIsPremiumItemCodeUser(2);
                        }
                    } else {
                        mainView.renderer.bridge.setIsPremiumItemCodeUser(2);
                    }
                }break;
                case 25:{
                    try {
                        // Shares plain text that carries a store link built from this app's own
                        // package name, using a chooser titled with the mx_sharevia string.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");

                        i.putExtra(Intent.EXTRA_SUBJECT, MainActivity.this.getString(R.string.app_name));

                        String sAux = "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName() + "\n";
                        i.putExtra(Intent.EXTRA_TEXT, sAux);

                        MainActivity.this.startActivity(Intent.createChooser(i, MainActivity.this.getString(R.string.mx_sharevia)));
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }break;
                case 26:{
                    // Finishing leads onPause to see isFinishing() and call
                    // MainJNILib.nativeDone().
                    finish();
                }break;
                case 27:{
                    try {
                        Uri uri = null;

                        // arg1 0..4 selects a support page, a social or video page, or a store
                        // listing. Any other value leaves uri null.
                        if (0 == msg.arg1)
                            uri = Uri.parse("https://support.example/hc/ko");

                        if (1 == msg.arg1)
                            uri = Uri.parse("https://support.example/hc/en-us");

                        if (2 == msg.arg1)
                            uri = Uri.parse("https://www.facebook.com/studiopage");

                        if (3 == msg.arg1)
                            uri = Uri.parse("https://www.youtube.com/user/studiochannel");

                        if (4 == msg.arg1)
                            uri = Uri.parse("market://details?id=com.example.sblade");

                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }break;
                case 28:{
                    // MoveFullAdEnd is sent right after show(). The reward itself reaches the
                    // bridge later through the listener's setRewardGetFlag(1).
                    if( rewardedAd.isLoaded() )
                    {
                        rewardedAd.show();
                        mainView.renderer.bridge.MoveFullAdEnd();
                    }
                }break;
                case 29:{
                    // Runs only after a rewarded video was completed (flag 3) or opened or started
                    // (flag 2). It requests a new ad if none is loaded and returns the flag to 0.
                    // With flag 0 or 1 the message does nothing.
                    if( 3 == mainView.renderer.bridge.getMoveFlag()) {
                        if (!rewardedAd.isLoaded())
                            rewardedAd.loadAd(rewardedAdUnitId, new AdRequest.Builder().build());

                        mainView.renderer.bridge.setMoveFlag(0);
                    }else if( 2 == mainView.renderer.bridge.getMoveFlag())
                    {
                        if (!rewardedAd.isLoaded())
                            rewardedAd.loadAd(rewardedAdUnitId, new AdRequest.Builder().build());

                        mainView.renderer.bridge.setMoveFlag(0);
                    }
                }break;
            }
        }
    }
    /**
     * Created during field initialization on the main thread, so messages from the renderer are
     * handled on the UI thread. onCreate hands it to the bridge before the view is attached.
     */
    public Handler messageHandler = new MessageHandler(this);

    public void openUrl(final String url) {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    // Returns the position in srcArray of the value found at destArray[index]
    public final int findIndex(int[] srcArray, int[] destArray, int index) {
        // The loop runs over destArray.length positions of srcArray, and 0 is returned when no
        // value matches. For example, src {500,300,800} and dest {300,500,800} at index 0 give 1.
        for (int i = 0; i < destArray.length; i++) {
            if (destArray[index] == srcArray[i]) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode,Intent intent)
    {
        super.onActivityResult(requestCode, responseCode, intent);

        // Request 1001 is the sign-in resolution started by onConnectionFailed. On RESULT_OK a
        // reconnect leads to onConnected; on any other code the bridge is told the sign attempt
        // ended (1).
        if (requestCode == 1001) {
            if (responseCode == RESULT_OK) {
                if (!mGoogleApiClient.isConnected()) mGoogleApiClient.reconnect();
            } else {
                mainView.renderer.bridge.setResultSignGooglePlay(1);
            }
        }
        else if ( requestCode == 1 ) {
            if (responseCode == RESULT_OK) {
                setAgree(1);
            } else {
                finish();
            }
        }
        else if( requestCode == 1002 || requestCode == 1003)
        {
            // Both Games screens pass their raw activity result code straight to the bridge.
            mainView.renderer.bridge.setSignOutFlag(responseCode);
        }
    }

    /**
     * Implemented in native code. setAgree carries the agreement answer, and setBack is sent in
     * place of the default Back handling.
     */
    static public native void setAgree(int flag);
    static public native void setBack();

    @Override
    public void onConnected(Bundle connectionHint) {
        mainView.renderer.bridge.setConnectGooglePlay(1);
        mainView.renderer.bridge.setResultSignGooglePlay(1);

        // Opens the screen that was requested while disconnected, then clears the request so a
        // later reconnect does not open it again.
        if(pendingApiAction != -1){
            switch(pendingApiAction){
                case 0:{
                    startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),1002);
                }break;
                case 2:{
                    startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),1003);
                }break;
                default:{
                }break;
            }
            pendingApiAction = -1;
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only the first failure of an attempt is handled: it starts the resolution UI as request
        // 1001, or, with no resolution, just marks sign-in as in progress. The flag stays set
        // until a handler case resets it, so onStart will not reconnect automatically. If the
        // resolution intent cannot be sent, a plain connect is retried.
        mainView.renderer.bridge.setConnectGooglePlay(-1);
        if (!mSignInInProgress){
            if (result.hasResolution()) {
                try {
                    mSignInInProgress = true;
                    result.startResolutionForResult(this, 1001);
                } catch (IntentSender.SendIntentException e) {
                    mGoogleApiClient.connect();
                }
            }else{
                mSignInInProgress = true;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reported to the bridge as a sign result of -1.
        mainView.renderer.bridge.setResultSignGooglePlay(-1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SavesRestoring.DoSmth(this);
        t.r(this);
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        mainView = new MainView(getApplication());

        mainView.renderer.bridge.setMainHandler(messageHandler);
        setContentView(mainView);

        View currentView = this.getWindow().getDecorView();
        // The immersive sticky flags are applied only above API 18, and onResume applies them
        // again each time the activity returns.
        if(android.os.Build.VERSION.SDK_INT > 18) {
            int UI_OPTIONS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            currentView.setSystemUiVisibility(UI_OPTIONS);
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES).build();

        if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
            mainView.renderer.bridge.setConnectGooglePlay(1);
        }

        FirebaseAnalytics.getInstance(this);
        // The ad objects are created only inside this completion callback.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("MyApp", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
                // Start loading ads here...
                mainView.renderer.bridge.setStitialFlag(0);
                // Stitial flag: 0 before loading, 1 when loaded, 2 after closing or a load
                // failure. onAdClosed requests a new ad at once so the next message 6 can find one
                // ready.
                interstitialAd = new InterstitialAd(MainActivity.this);
                interstitialAd.setAdUnitId( interstitialAdUnitId);
                interstitialAd.setAdListener(new AdListener() {
                    public void onAdClosed() {
                        super.onAdClosed();
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        mainView.renderer.bridge.setStitialFlag(2);
                    }
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        mainView.renderer.bridge.setStitialFlag(2);
                    }
                    public void onAdLoaded() {
                        mainView.renderer.bridge.setStitialFlag(1);
                        super.onAdLoaded();
                    }
                });
                interstitialAd.loadAd(new AdRequest.Builder().build());

                // Move flag: 0 idle, 1 loaded, 2 opened or started, 3 completed. Message 29
                // returns it to 0 and reloads.
                mainView.renderer.bridge.setMoveFlag(0);

                MobileAds.initialize(MainActivity.this, rewardedAdUnitId);
                rewardedAd = MobileAds.getRewardedVideoAdInstance(MainActivity.this);
                rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewarded( RewardItem item ) {
                        // Both onRewarded and onRewardedVideoCompleted set the reward flag to 1,
                        // so either callback is enough to grant the reward.
                        mainView.renderer.bridge.setRewardGetFlag(1);
                    }
                    @Override
                    public void onRewardedVideoAdLeftApplication() {}
                    @Override
                    public void onRewardedVideoAdClosed() {}
                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode) {}
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        mainView.renderer.bridge.setMoveFlag(1);
                    }
                    @Override
                    public void onRewardedVideoAdOpened() {
                        mainView.renderer.bridge.setMoveFlag(2);
                    }
                    @Override
                    public void onRewardedVideoStarted() {
                        mainView.renderer.bridge.setMoveFlag(2);
                    }
                    @Override
                    public void onRewardedVideoCompleted() {
                        mainView.renderer.bridge.setMoveFlag(3);
                        mainView.renderer.bridge.setRewardGetFlag(1);
                    }
                });
                rewardedAd.loadAd( rewardedAdUnitId, new AdRequest.Builder().build() );
            }
        });

        paymentEnabled = true;

        instance = this;
        PaymentManager
                .getInstance(this)
                .initialize(
                        new BillingClientStateListener() {
                            @Override
                            public void onBillingServiceDisconnected() {}
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                // Runs on each billing setup completion without checking
                                // billingResult. It registers all six product ids, then queries
                                // their details and any existing purchases.
                                ArrayList<String> skuList = new ArrayList<String>();
                                for( int i = 0; i < skuIds.length; ++i ) {
                                    skuList.add( skuIds[i] );
                                }

                                PaymentManager.getInstance(instance).setProductIdList(skuList);
                                PaymentManager.getInstance(instance).querySkuDetailsAsync();
                                PaymentManager.getInstance(instance).queryPurchases();
                            }
                        },
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                // 0 is the billing library's OK response code; any error or null
                                // list leaves the native prices unchanged.
                                if( billingResult.getResponseCode() != 0 ) {
                                    return;
                                }

                                if (null == skuDetailsList) {
                                    return;
                                }

                                String prices = "";
                                int[] priceValues = new int[6];
                                int[] priceOrder = new int[6];

                                for (int i = 0; i < priceValues.length; ++i) priceValues[i] = 0;
                                for (int i = 0; i < priceOrder.length; ++i) priceOrder[i] = 0;

                                // Every non-digit is stripped before parsing, so a price text such
                                // as "¥1,200" becomes 1200. Up to six values are filled.
                                for (int i = 0; i < skuDetailsList.size(); ++i) {
                                    if (i < skuDetailsList.size())
                                        priceValues[i] = Integer.parseInt(skuDetailsList.get(i).getPrice().replaceAll("[^0-9]", ""));
                                }

                                // The unsorted copy keeps each price at its position in
                                // skuDetailsList, so findIndex can map each sorted value back to
                                // that position.
                                int[] listedPriceValues = new int[6];
                                System.arraycopy(priceValues, 0, listedPriceValues, 0, 6);
                                Arrays.sort(priceValues);

                                // Reordering is done only when all six products came back.
                                // Example: listed 500, 300, 1000, 2500, 4000, 8000 sort so that
                                // priceOrder becomes {1,0,2,3,4,5}, and the string starts with the
                                // 300 product's price.
                                if (skuDetailsList.size() == 6) {
                                    for (int i = 0; i < priceOrder.length; ++i) {
                                        priceOrder[i] = findIndex(listedPriceValues, priceValues, i);
                                    }
                                }

                                for (int i = 0; i < skuDetailsList.size(); ++i) {
                                    SkuDetails skuDetails = skuDetailsList.get(priceOrder[i]);
                                    if (i == 0) prices = skuDetails.getPrice();
                                    else prices = prices + "|" + skuDetails.getPrice();
                                }

                                // Sends the '|'-joined price texts, ordered cheapest first, to the
                                // native side.
                                if (prices.length() > 0) {
                                    setChargePrices(prices);
                                }
                            }
                        }
                        ,
                        new PurchaseListener() {

                            @Override
                            public void onPurchaseFailed() {
                                mainView.renderer.bridge.setIsPremiumItemCodeUser(2);
                            }

                            @Override
                            public void onPurchaseSucceeded(Purchase purchase) {
                                for( int i = 0; i < skuIds.length; ++i ) {
                                    // Only the purchase's first SKU is compared with skuIds. A
                                    // match sets the end flag and reports its index; an unknown
                                    // SKU changes nothing.
                                    if ( purchase.getSkus().get(0).equals( skuIds[i] ) ) {
                                        mainView.renderer.bridge.setPurchaseEndFlag(1);
                                        mainView.renderer.bridge.setSkuId(i);
                                        break;
                                    }
                                }
                            }
                        }
                )
        ;

        try{
            // Each installed package whose name contains the given segment is reported to the
            // native side. Any exception while listing is swallowed so startup continues.
            List<ApplicationInfo> apps = MainActivity.this.getPackageManager().getInstalledApplications(0);
            int count = apps.size();
            for (int i = 0; i < count; i++)
            {
                ApplicationInfo app = apps.get(i);
                if( -1 != app.packageName.indexOf(".evvolia.") )
                    mainView.NativeInstallPackage(app.packageName);
            }
        }
        catch(Exception e)
        {

        }
    }


    // Maps the hat switch (or the stick when the hat is centred) onto the D-pad key codes 19..22
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Direction bits: 1 up, 2 down, 4 left, 8 right, with a dead zone of ±0.5. The stick axes
        // are read only when the hat is centred.
        float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

        int state = 0;
        if (x < -0.5f) state |= 4;
        else if (x > 0.5f) state |= 8;

        if (y < -0.5f) state |= 1;
        else if (y > 0.5f) state |= 2;

        if (state == 0) {
            x = event.getAxisValue(MotionEvent.AXIS_X);
            y = event.getAxisValue(MotionEvent.AXIS_Y);

            if (x < -0.5f) state |= 4;
            else if (x > 0.5f) state |= 8;

            if (y < -0.5f) state |= 1;
            else if (y > 0.5f) state |= 2;
        }

        // Only bits that differ from the previous call become key events, and lastInputState keeps
        // that previous set.
        int changed = lastInputState ^ state;
        lastInputState = state;

        // Bit n maps to key code 19 + n: up 19, down 20, left 21, right 22. Example: from state 0,
        // pushing the stick left gives state 4 and changed 4. The loop shifts twice and calls
        // setKeyState(21, 1); centring the stick again sends setKeyState(21, 0).
        int bit = KeyEvent.KEYCODE_DPAD_UP;
        while (changed > 0) {
            if (((changed & 1) != 0))
                setKeyState(bit, ((state & 1) != 0) ? 1 : 0);

            changed >>= 1;
            state >>= 1;
            bit++;
        }
        return true;
    }

    public int lastInputState = 0;

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to native setBack and returns false, so super.onKeyDown never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setBack();
            return false;
        }
        if (setKeyState(keyCode, 1)) return true;
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (setKeyState(keyCode, 0)) return true;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Sets or clears one bit of MainView.padY per key: start 0x08, up 0x10, right 0x20, down 0x40,
     * left 0x80, B 0x1000, Y 0x2000, X 0x4000, A 0x8000. Other keys return false so the caller
     * falls back to the default handling. Every handled key also resets MainView.padX to 0.
     */
    public final boolean setKeyState(int keyCode, int pressed) {
        if (pressed == 1) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                MainView.padY = MainView.padY | 0x10;
            }
	        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                MainView.padY = MainView.padY | 0x20;
	        }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                MainView.padY = MainView.padY | 0x40;
	        }
            else  if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                MainView.padY = MainView.padY | 0x80;
	        }
	        else if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                MainView.padY = MainView.padY | 0x1000;
	        }
	        else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                MainView.padY = MainView.padY | 0x2000;
	        }
	        else if (keyCode == KeyEvent.KEYCODE_BUTTON_X) {
                MainView.padY = MainView.padY | 0x4000;
	        }
	        else if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                MainView.padY = MainView.padY | 0x8000;
	        }
	        else if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
                MainView.padY = MainView.padY | 0x08;
	        } 
	        else return false;
        } 
	    else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                MainView.padY = MainView.padY & ~0x10;
	        }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                MainView.padY = MainView.padY & ~0x20;
	        }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                MainView.padY = MainView.padY & ~0x40;
	        }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                MainView.padY = MainView.padY & ~0x80;
	        }
	        else if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                MainView.padY = MainView.padY & ~0x1000;
	        }
	        else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                MainView.padY = MainView.padY & ~0x2000;
	        }
	        else if (keyCode == KeyEvent.KEYCODE_BUTTON_X) {
                MainView.padY = MainView.padY & ~0x4000;
	        }
	        else if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                MainView.padY = MainView.padY & ~0x8000;
	        }
	        else if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
                MainView.padY = MainView.padY & ~0x08;
	        } 
	        else return false;
        }

        MainView.padX = 0;

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mainView.onPause();
        // nativeDone runs only when the activity is really finishing, not on an ordinary pause.
        if (isFinishing()) {
            MainJNILib.nativeDone();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        View currentView = this.getWindow().getDecorView();
        if(android.os.Build.VERSION.SDK_INT > 18) {
            int UI_OPTIONS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            currentView.setSystemUiVisibility(UI_OPTIONS);
        }

        mainView.onResume();
    }

    /**
     * Read by message 24; purchases are refused while it is false.
     */
    public boolean paymentEnabled = true;

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects only when the bridge reports a connection and no sign-in resolution is
        // pending. onStop disconnects under the same bridge condition, before super.onStop.
        if(!mSignInInProgress){
            if(0 != mainView.renderer.bridge.isConnectGooglePlay()){
                if (null != mGoogleApiClient)
                    mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onStop() {
        if(0 != mainView.renderer.bridge.isConnectGooglePlay()){
            if(null != mGoogleApiClient)
                mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The billing connection is released only if PaymentManager finished initializing.
        // System.exit then ends the whole process, discarding the static ad objects and instance.
        if (PaymentManager.isInitialized) {
            PaymentManager.getInstance(instance).destroy();
        }

        System.exit(0);
    }
    /**
     * Receives the '|'-separated price list built in onSkuDetailsResponse.
     */
    static public native void setChargePrices(final String priceScheme);

    /**
     * Read inside the ads initialization callback and by message 29 when reloading a rewarded ad.
     */
    public String interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000";
    public String rewardedAdUnitId     = "ca-app-pub-0000000000000000/1111111111";
}
