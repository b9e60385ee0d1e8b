package com.pelnelio.common.check;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/*
 * 三方是否安装检测工具类
 */
public class ThreeInstallCheck {
	/** 
	 * 微信是否安装
	 * @param context	上下文对象
	 * @return boolean true 表示微信可用
	 */
	public static boolean isWeixinAvilible(Context context) {
		return isAppAvilible(context,"com.tencent.mm");
	}
	
	
	/**
     * 判断相应的App有没有被安装
     * @param context
     * @param packageName
     * {@code true} is installed, or {@code false} otherwise.
     */
    public static boolean isAppAvilible(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that isn't installed, so the
        // catch is the not-installed path. Flag 0 requests no extra details.
        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(packageName, 0);
             
            if(packageInfo !=null)return true;
             
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
         
        return false;
    }

}
