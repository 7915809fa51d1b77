/*
 * Shows a full-screen splash while an interstitial ad loads, then hands over to MainActivity. Once
 * the ad loads, a Handler shows it after LOAD_DELAY milliseconds and finishes this screen; closing
 * the ad or a failed load opens MainActivity through openMain.
 */
package com.garsalor.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SplashActivity extends AppCompatActivity {

    private static final int LOAD_DELAY = 1500;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this,
                getString(R.string.admob_id));

        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  //hide the status bar

        setContentView(R.layout.activity_splash);

        //Load AD
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_int));

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener(){

            @Override
            public void onAdLoaded(){
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the ad is no longer loaded when the delay ends, nothing happens here
                        // and this screen stays open.
                        if(mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            // The ad's later onAdClosed callback is what opens MainActivity.
                            finish();
                        }
                    }
                }, LOAD_DELAY);

            }

            @Override
            public void onAdFailedToLoad(int errorCode){
                Log.e("CICCIOSAURO", "AD error: " + errorCode);
                openMain();
            }

            @Override
            public void onAdOpened(){
                Log.w("CICCIOSAURO", "AD opened!");
            }

            @Override
            public void onAdClosed(){
                Log.d("CICCIOSAURO", "Ad closed!");
                openMain();
            }

            @Override
            public void onAdLeftApplication(){}
        });
    }

    private void openMain(){
        // Finishing first takes the splash off the back stack, so Back from MainActivity does not
        // return here.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }
}
