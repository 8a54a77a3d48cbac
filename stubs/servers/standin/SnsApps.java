package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the other apps the SNS logins talk to on the phone: the WeChat app (installed under its
 * package name and the signing certificate the WeChat SDK checks; it answers an auth request at
 * the activity the request names, through the SDK's own message channel) and Google's sign-in
 * screen (its result intent carries the signed-in account).
 */
public final class SnsApps {
    private SnsApps() {
    }

    public static void installWeChat(Application app) throws ReflectiveOperationException {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        info.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** WeChat's answer to the auth request it was sent: a code, or (code null) the user refused. */
    public static Intent weChatAnswer(Application app, Intent request, String code) {
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = code != null ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_AUTH_DENIED;
        resp.code = code;
        resp.state = req.state;
        resp.lang = "zh_CN";
        resp.country = "CN";
        resp.authResult = code != null;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = request.getStringExtra("_mmessage_appPackage");
        args.targetClassName = req.options != null ? req.options.callbackClassName : null;
        args.content = request.getStringExtra("_mmessage_content");
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    /** The result Google's sign-in screen returns for a signed-in account. */
    public static Intent googleSignedIn(String id, String name, String email) throws Exception {
        JSONObject account = new JSONObject().put("id", id).put("displayName", name).put("email", email)
                .put("tokenId", "id-token-" + id).put("serverAuthCode", "auth-code-" + id)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", id).put("grantedScopes", new JSONArray().put("email").put("profile"));
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()));
    }
}
