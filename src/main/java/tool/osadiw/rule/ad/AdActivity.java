package tool.osadiw.rule.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.XXPermissions;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

/**
 * Base of every screen: sets the layout of getContentViewId(), then calls init(). The ads of the
 * original build are not part of this one: showSecondPageAd_TwoBanner is a stand-in that shows none.
 */
public abstract class AdActivity extends AppCompatActivity {
    protected AdActivity activity;
    protected Context mContext;
    private QMUITipDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        mContext = this;
        setContentView(getContentViewId());
        init();
    }

    protected abstract int getContentViewId();

    protected abstract void init();

    /**
     * Called when the user comes back from the settings page that XXPermissions.startPermissionActivity opened.
     */
    protected void turnSystemPermissionBack() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == XXPermissions.REQUEST_CODE) {
            turnSystemPermissionBack();
        }
    }

    protected void showLoading(String text) {
        hideLoading();
        loading = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(text)
                .create(false);
        loading.show();
    }

    protected void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /**
     * Ad stand-in: no ad service is part of this build, so both banners stay empty.
     */
    protected void showSecondPageAd_TwoBanner(FrameLayout bannerView, FrameLayout bannerView2) {
        Log.i("AdActivity", "ads are not part of this build: no banner is shown");
    }
}
