/*
 * Listens for connectivity broadcasts and forwards the current link state to the native game
 * layer. onReceive passes only CONNECTIVITY_ACTION on to dealConnect. dealConnect maps
 * availability to a "connect" string of "1" or "0", shows a no-network toast when offline, and
 * sends the value as the "netWorkChange" message through AndroidNDKHelper to
 * AppActivity.m_AppActivity.
 */
package com.pelnelio.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.pelnelio.base.tools.NetWork;
import com.easyndk.classes.AndroidNDKHelper;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkChangeReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, Intent intent) {
        if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
            if(NetWork.isNetworkAvailable(context)){
            }
        }
        if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())){

        }
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){//网络状态发生变化
            dealConnect(context, intent);
        }
    }

    /**
     * Public and static, so it can be called without a broadcast to push the current state to the
     * native side.
     */
    public static void dealConnect(Context context, Intent intent) {
        String strConnect  = "0";
        if(NetWork.isNetworkAvailable(context)){
            // Both branches yield "1", so every available connection is reported the same way
            // whatever its type, and the native side only learns connected or not.
            if(NetWork.GetNetWorkType(context) == 1){
                strConnect = "1";
            }else{
                strConnect = "1";
            }
        }else{
            strConnect = "0";
            Toast.makeText(context, "没有网络",Toast.LENGTH_SHORT).show();
        }
        JSONObject jsonObj1 = new JSONObject();
        try {
            jsonObj1.put("connect", strConnect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNDKHelper.SendMessageWithParameters("netWorkChange", jsonObj1, AppActivity.m_AppActivity);
    }
}
