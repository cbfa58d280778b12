/*
 * Classifies the device's connection as none, Wi-Fi, or a 2G, 3G or 4G cellular generation using
 * ConnectivityManager and TelephonyManager constants. It also provides a separate reachability
 * check that records its last answer in a static flag.
 */
package com.alvolor.boilerplate.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

public enum NetworkType {
    GSM_2,
    GSM_3,
    GSM_4,
    WIFI,
    OTHER,
    NONE;


    /**
     * Written only by checkConnection; getCurrentNetworkType leaves it unchanged.
     */
    public static boolean wasConnected = false;

    @Override
    public String toString() {
        // Gives the constant's name, for example GSM_3, since every name is already upper case.
        return this.name().toUpperCase(Locale.ENGLISH);
    }

    public static NetworkType getCurrentNetworkType(Context context) {
        NetworkType currentNetworkType;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as NONE.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            currentNetworkType = NetworkType.NONE;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            currentNetworkType = NetworkType.WIFI;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The mobile subtype is grouped by generation: 1xRTT, CDMA, EDGE, GPRS and iDEN give
            // GSM_2; EVDO, eHRPD, HSPA variants and UMTS give GSM_3.
            switch (activeNetwork.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    currentNetworkType = NetworkType.GSM_2;
                    break;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    currentNetworkType = NetworkType.GSM_3;
                    break;
                // Only LTE maps to GSM_4.
                case TelephonyManager.NETWORK_TYPE_LTE:
                    currentNetworkType = NetworkType.GSM_4;
                    break;
                // Unknown or unlisted subtypes fall back to OTHER instead of a generation.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    currentNetworkType = NetworkType.OTHER;
                    break;
            }
        } else {
            // Any connected type other than Wi-Fi or mobile, such as Ethernet or Bluetooth,
            // reports OTHER.
            currentNetworkType = NetworkType.OTHER;
        }
        return currentNetworkType;
    }

    /**
     * This method checks the availability of the network on the device.
     *
     * @param context The context from where this method is being called
     * @return boolean True if the network is available, false if not.
     */
    public static boolean checkConnection(Context context) {

        // Unlike getCurrentNetworkType, this looks only at mobile and Wi-Fi and also counts a
        // network still connecting as available.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileCheck = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiCheck = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isMobileAvailable = false;
        boolean isWiFiAvailable = false;

        if (mobileCheck != null) {
            isMobileAvailable = mobileCheck.isConnectedOrConnecting();
        }
        if (wifiCheck != null) {
            isWiFiAvailable = wifiCheck.isConnectedOrConnecting();
        }

        if (isMobileAvailable || isWiFiAvailable) {
            wasConnected = true;
            return true;
        } else {
            wasConnected = false;
            return false;
        }
    }

}
