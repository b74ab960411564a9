/*
 * Holds the values passed between the Java host and the engine: the activity sets sign-in, ad,
 * purchase and sign-out results through the setters, and the engine's requests arrive as messages
 * on mainHandler. Tests reach it as mainView.renderer.bridge, and because the fields are public
 * they read and reset them directly.
 */
package com.evvolia.jp.sblade;

import android.os.Handler;

/**
 * The state shared with the engine: the flags it reads, and the handler it posts its requests to.
 */
public class MainBridge {
    public Handler mainHandler;
    public int connectGooglePlay;
    public int resultSignGooglePlay;
    /**
     * As the tests observe it, this is 1 once a purchase request is taken, 2 when it fails, and 0
     * after a verified purchase is consumed or acknowledged.
     */
    public int isPremiumItemCodeUser;
    public int stitialFlag;
    public boolean adFullAdEnd;
    /**
     * As the tests observe it, this is 1 once the rewarded video has loaded, 3 after it has been
     * shown, and 0 while a reload is under way.
     */
    public int moveFlag;
    public boolean moveFullAdEnd;
    public int rewardGetFlag;
    public int purchaseEndFlag;
    public int skuId;
    /**
     * Receives the result code from the leaderboard or achievements screen unchanged, for example
     * 10001 or RESULT_CANCELED.
     */
    public int signOutFlag;

    public void setMainHandler(Handler handler) {
        mainHandler = handler;
    }

    public void setConnectGooglePlay(int flag) {
        connectGooglePlay = flag;
    }

    public int isConnectGooglePlay() {
        return connectGooglePlay;
    }

    public void setResultSignGooglePlay(int flag) {
        resultSignGooglePlay = flag;
    }

    public void setIsPremiumItemCodeUser(int code) {
        isPremiumItemCodeUser = code;
    }

    public void setStitialFlag(int flag) {
        stitialFlag = flag;
    }

    // The interstitial was shown
    public void AdFullAdEnd() {
        adFullAdEnd = true;
    }

    public void setMoveFlag(int flag) {
        moveFlag = flag;
    }

    public int getMoveFlag() {
        return moveFlag;
    }

    // The rewarded video was shown
    public void MoveFullAdEnd() {
        moveFullAdEnd = true;
    }

    public void setRewardGetFlag(int flag) {
        rewardGetFlag = flag;
    }

    public void setPurchaseEndFlag(int flag) {
        purchaseEndFlag = flag;
    }

    public void setSkuId(int id) {
        skuId = id;
    }

    public void setSignOutFlag(int flag) {
        signOutFlag = flag;
    }
}
