/*
 * Both onCreate and onNewIntent route the delivered intent through handle, so a reused instance
 * also processes new intents. onResp passes the outcome on to WeChatManager and then closes the
 * activity, so every handled response ends the screen.
 */
package huitq.dcloud.DUSFWHVI.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.wechat.WeChatManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat calls this back after a login or share request.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so any later getIntent call returns this new intent rather
        // than the first one.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // WeChat may start this in a fresh process, before MainActivity has set up the api
        if (WeChatManager.api == null || !WeChatManager.api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Any errCode other than ERR_OK reaches onAuthResult as null, so the caller sees no
            // code instead of an error number.
            WeChatManager.onAuthResult(resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : null);
        } else if (resp instanceof SendMessageToWX.Resp) {
            // The share result is passed as the errCode in text form, so 0 becomes "0".
            WeChatManager.onShareBack(String.valueOf(resp.errCode));
        }
        finish();
    }
}
