package huitq.dcloud.DUSFWHVI.wxapi;

import app.wechat.WeChatManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat calls this back after a payment; the intent is handled as in WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses reach onPayBack; any other response type is dropped, but the activity
        // always finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WeChatManager.onPayBack(resp.errCode);
        }
        finish();
    }
}
