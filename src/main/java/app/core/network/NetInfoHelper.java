package app.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.myapp.app.MainActivity;
import com.myapp.model.NetInfoModel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetInfoHelper {

    /**
     * Type and address are looked up separately, so the address can be filled in even when the
     * type is "NONE".
     */
    public static NetInfoModel getNetInfo() {
        NetInfoModel info = new NetInfoModel();
        info.type = getNetType();
        info.ip = getIpAddress();
        return info;
    }

    /** 当前已连接的网络，没有时为 null */
    public static NetworkInfo getConnectedNetwork() {
        // Reads the static MainActivity.instance, so this only works once MainActivity.onCreate
        // has assigned it.
        ConnectivityManager cm = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() ? networkInfo : null;
    }

    private static String getNetType() {
        NetworkInfo networkInfo = getConnectedNetwork();
        if (networkInfo == null) {
            return "NONE";
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "MOBILE";
        }
        // Other transports fall back to the platform's type name instead of a fixed label.
        return networkInfo.getTypeName();
    }

    // 第一个非回环 IPv4 地址
    private static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Interfaces are scanned in the order the platform lists them, so with several active
            // links (for example Wi-Fi plus a VPN) whichever comes first supplies the address.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failure and no match give the same result: an empty string, never null.
        return "";
    }
}
