/*
 * Tests the DeviceData Cordova plugin under Robolectric by starting MainActivity, taking the
 * JavaScript bridge from its web view and calling plugin actions as page script would. start()
 * must run before exec(), because it sets the bridge and the secret that every bridge call passes.
 * setUp resets the shared state before each test. Expected strings are bridge messages: a length
 * prefix, then S or F, the callback id and the payload.
 */
package com.dalmevia.plugin;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.android.providers.contacts.ContactsProvider;

import midalor.cps.MainActivity;
import midalor.cps.Manifest;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {

    /**
     * Order matters, since the permission test compares the plugin's request to this array element
     * by element.
     */
    private static final String[] PERMISSIONS = {GET_ACCOUNTS, READ_CONTACTS, READ_PHONE_STATE};

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private SystemWebView webView;
    private ExposedJsApi bridge;
    private int secret;
    /**
     * Pre-incremented in exec, so a test's first action gets callback id cb1, the next cb2.
     */
    private int calls;
    private ContactsProvider contacts;

    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(100);
        bridge = (ExposedJsApi) shadowOf((WebView) webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(r -> { });
        // A gap_init prompt from the app's asset page makes Cordova's chrome client set up the
        // bridge and put its secret in the prompt result.
        shadowOf((WebView) webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    private String exec(String action) throws Exception {
        // Actions get an empty argument array; exec may already return the queued answer, or null
        // if none is ready.
        return bridge.exec(secret, "DeviceData", action, "cb" + ++calls, "[]");
    }

    private String await(String message) throws Exception {
        // A null message is polled every 10 ms, up to 500 times (about 5 seconds), and null comes
        // back if nothing arrives; a non-null message is returned unchanged.
        for (int i = 0; message == null && i < 500; i++) {
            Thread.sleep(10);
            message = bridge.retrieveJsMessages(secret, false);
        }
        return message;
    }

    private String call(String action) throws Exception {
        return await(exec(action));
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // The static field outlives a test, so it is cleared here.
        DeviceData.activity = null;
    }

    @Test
    public void startsAndAnswersThroughTheBridge() throws Exception {
        start();
        // 28 is the length of the rest: "S01 cb1 " has 8 characters and the JSON has 20.
        assertEquals("28 S01 cb1 {\"googlePlay\":false}", call("servicesAvailable"));
        assertEquals("23 F07 cb2 sInvalid action", call("nothing"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        PackageManager pm = app.getPackageManager();
        assertEquals(Manifest.permission.C2D_MESSAGE, pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
        assertEquals(Manifest.permission.PushHandlerActivity, pm.getPermissionInfo(Manifest.permission.PushHandlerActivity, 0).name);
        DeviceData plugin = (DeviceData) webView.getCordovaWebView().getPluginManager().getPlugin("DeviceData");
        assertEquals("MainActivity", plugin.getMainActivity());
    }

    @Test
    public void getDataReturnsTheDeviceData() throws Exception {
        // Only the com.google account is expected to be reported as the email.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@work.example", "com.example"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        contacts.addProfile("7", "Ana Dias", "1", "5550199");
        start();
        // The line number is set after start but is still expected in the answer.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
        DeviceData.activity = "Home";
        assertEquals("150 S01 cb1 {\"email\":\"me@gmail.com\",\"phone\":\"5550100\",\"displayName\":\"Ana Dias\","
                + "\"profilePhone\":\"5550199\",\"activity\":\"Home\",\"services\":{\"googlePlay\":false}}", call("getData"));
    }

    @Test
    public void getDataFollowsTheProfileRules() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@work.example", "com.example"));
        contacts.addProfile("7", "Ana Dias", "0", "5550199");
        start();
        // The answer has no profilePhone because hasPhone is "0", no phone because no line number
        // is set, and no email because there is no com.google account.
        assertEquals("66 S01 cb1 {\"displayName\":\"Ana Dias\",\"services\":{\"googlePlay\":false}}", call("getData"));
        contacts.addProfile("8", "Rui Dias", "1", "5550188");
        // With a second profile row, the display name is no longer reported.
        assertEquals("41 S01 cb2 {\"services\":{\"googlePlay\":false}}", call("getData"));
        // The next call sees only a profile with a non-numeric id, and the parse failure comes
        // back as an error message.
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        contacts.addProfile("x7", "Ana Dias", "1", "5550199");
        assertEquals("64 F09 cb3 sjava.lang.NumberFormatException: For input string: \"x7\"", call("getData"));
    }

    @Test
    public void runsOnceTheUserHasAnswered() throws Exception {
        shadowOf(app).denyPermissions(PERMISSIONS);
        start();
        // Permissions are denied, so getData gives no answer yet and requests them.
        assertNull(exec("getData"));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals("28 S01 cb2 {\"googlePlay\":false}", call("servicesAvailable"));
        Thread.sleep(300);
        assertNull(bridge.retrieveJsMessages(secret, false));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // new int[3] holds three zeros, which is Android's PERMISSION_GRANTED for each permission.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[3]);
        // The delayed answer keeps the first callback id, cb1.
        assertEquals("41 S01 cb1 {\"services\":{\"googlePlay\":false}}", await(null));
    }
}
