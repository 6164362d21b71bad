/*
 * Declares callbacks that receive a CustomTabsClient on connection and are notified on
 * disconnection.
 */
package com.lanvaria.auth.securewebview.shared;

import androidx.browser.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
