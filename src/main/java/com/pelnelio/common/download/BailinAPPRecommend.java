/*
 * Takes requests with JSON parameters and checks Android packages, storage and network state to do
 * one of three things: launch an installed app, start BailinDownLoadService to fetch an APK, or
 * show an update dialog. It can also install APKs cached under "/apks/" and download one in the
 * foreground with a progress dialog. init must run first, because every path reads the stored
 * AppActivity. The counter field gives each started download a fresh id. DownloadAPK writes to the
 * same cache path that checkOneAppDownLoad and installApp look up.
 */
package com.pelnelio.common.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.pelnelio.base.component.BailinToast;
import com.pelnelio.base.tools.BailinRes;
import com.pelnelio.base.tools.StoreData;
import com.easyndk.classes.AndroidNDKHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BailinAPPRecommend {
	/**
	 * Set by init; every method that reaches the package manager, the cache directory or
	 * startService dereferences it.
	 */
	private AppActivity mActivity;
	/**
	 * Next id handed to BailinDownLoadService. It starts at 10000 and goes up by one after each
	 * download start in openApp, updateAndroidApp and downLoadApp, so ids stay distinct within one
	 * instance.
	 */
	private int count = 10000;

	public void init(AppActivity activity) {
		mActivity = activity;
	}

	/**
	 * Returns true only when the package manager knows the package; the missing-package exception
	 * is caught and turned into false.
	 */
	public boolean checkOneAppInstall(String packagename) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = mActivity.getPackageManager().getPackageInfo(
					packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}

		if (packageInfo == null) {
			System.out.println("没有安装");
			return false;
		} else {
			System.out.println("已经安装");
			return true;
		}
	}

	/**
	 * Looks for "/apks/<packagename>.apk" in the cache directory; a zero-length file counts as not
	 * downloaded.
	 */
	public boolean checkOneAppDownLoad(String packagename) {
		File file = StoreData
				.getCacheDirectory(mActivity, "/apks/" + packagename + ".apk");
		if (file.exists() && file.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Hands the cached APK to the system installer through an ACTION_VIEW intent with the APK MIME
	 * type, started as a new task; does nothing if the file is absent or empty.
	 */
	public void installApp(String packagename) {
		File file = StoreData
				.getCacheDirectory(mActivity, "/apks/" + packagename + ".apk");
		if (file != null && file.exists() && file.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Reads "appInstallArray", a list of objects with a "package" key, and returns one flag per
	 * entry in list order, joined by commas: "1" for installed, "0" for not. For packages a and b
	 * where only b is installed it returns "0,1". A null prms or a missing array gives "".
	 */
	public String checkAppInstall(JSONObject prms) {
		String installStr = "";
		Log.v("cocos2dx", "checkAppInstall");
		if (prms != null) {
			JSONArray arrayApp = null; // 待检测的APP列表
			try {
				arrayApp = prms.getJSONArray("appInstallArray");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (arrayApp != null) {
				JSONArray arrayRet = new JSONArray();
				try {
					// One try wraps the whole loop, so a JSONException (an entry that is not an
					// object or has no "package") stops it, and the string covers only the entries
					// before that one.
					for (int i = 0; i < arrayApp.length(); i++) {
						String packageName = ((JSONObject) arrayApp.get(i))
								.getString("package");
						Log.v("cocos2dx", packageName);
						PackageInfo packageInfo = null;
						try {
							packageInfo = mActivity.getPackageManager()
									.getPackageInfo(packageName, 0);
						} catch (PackageManager.NameNotFoundException e) {
							packageInfo = null;
							e.printStackTrace();
						}
						if (packageInfo == null) {
							arrayRet.put(0);
							// The first flag is written without a leading comma, so the result
							// never starts with one.
							if (installStr.length() == 0) {
								installStr = "0";
							} else {
								installStr += ",0";
							}
						} else {
							arrayRet.put(1);
							if (installStr.length() == 0) {
								installStr = "1";
							} else {
								installStr += ",1";
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject object = new JSONObject();
				try {
					object.put("appInstallStr", installStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		return installStr;
	}

	/**
	 * Launches the package if installed. Otherwise, or when forceDownload is "1", it resolves a
	 * download URL and starts BailinDownLoadService.
	 */
	public void openApp(JSONObject prms) {
		Log.v("openApp", prms.toString());
		Log.v("cocos2dx", "openApp");
		// The optX calls return defaults (false, "", 0) for missing keys rather than throwing.
		boolean isjietu = prms.optBoolean("isjietu");
		String tiptxt = prms.optString("tiptxt");
		int validsec = prms.optInt("validsec");

		String app = prms.optString("package");
		
		String specialUrl = prms.optString("androidUrl");
		//添加强制下载
		String forceDownload = prms.optString("forceDownload");
		boolean bForceToDownLoad = false;
		// Only the exact string "1" forces a download. That skips the install lookup, so
		// packageInfo stays null and the download branch runs even for an installed app.
		if (forceDownload != null && "1".equals(forceDownload)) {
			bForceToDownLoad = true;
		}
		
		if (app != null) {
			PackageInfo packageInfo = null;
			if (!bForceToDownLoad) {
				try {
					packageInfo = mActivity.getPackageManager().getPackageInfo(app, 0);
				} catch (PackageManager.NameNotFoundException e) {
					packageInfo = null;
					e.printStackTrace();
				}
			}		

			if (packageInfo == null) {
				// 2 means storage is mounted writable; read-only (1) or any other state (0) ends
				// here with a toast.
				if (getExternalStorageState() != 2) {
					Toast.makeText(mActivity.getApplicationContext(),
							"存储卡异常，请检查你的存储卡",Toast.LENGTH_SHORT).show();					
				} else {
					String appName = prms.optString("appname");
					String url = prms.optString("download_url");
					// On a channel accepted by isMarket, four known package names map to fixed
					// URLs and to app names from resources; any other package keeps "download_url"
					// and "appname".
					if (isMarket(prms.optString("sdk"))) {
						if (app.equals("com.bailin.brnn.m91")) {
							url = "http://apk.91.com/soft/Controller.ashx?Action=Download&id=40255260";
							appName = mActivity.getString(BailinRes.getRes("brnn_app"));
						} else if (app.equals("com.bailin.zhajinghua.m91")) {
							url = "http://apk.91.com/soft/Controller.ashx?Action=Download&id=40396918";
							appName = mActivity.getString(BailinRes.getRes("zjh_app"));
						} else if (app.equals("com.bailin.errenmajiang.m91")) {
							url = "http://apk.91.com/soft/Controller.ashx?Action=Download&id=40413062";
							appName = mActivity.getString(BailinRes.getRes("mj_app"));
						} else if (app.equals("com.bailin.killbulls.m91")) {
							url = "http://apk.91.com/soft/Controller.ashx?Action=Download&id=40218262";
							appName = mActivity.getString(BailinRes.getRes("dnn_app"));
						}
						
						// A non-empty "androidUrl" overrides any URL chosen above.
						if (specialUrl != null && specialUrl.length() > 0) {
							url = specialUrl;
						}
						
						// An empty or literal "null" URL ends the call with a toast.
						if (url == null || "".equals(url) || "null".equals(url)) {
							Toast.makeText(mActivity, "该程序上部署，敬请期待...", Toast.LENGTH_LONG).show();
							return;
						}

					} else {
						// Outside the listed channels, known package names replace download_url
						// with a fixed APK URL; unknown names keep download_url.
						if (app.equals("com.bailin.brnn")) {
							url = "https://apps.example/brnn.apk";
						} else if (app.equals("com.bailin.zhajinghua")) {
							url = "https://apps.example/zjh.apk";
						} else if (app.equals("com.bailin.killbulls")) {
							url = "https://apps.example/dnn.apk";
						} else if (app.equals("com.bailin.errenmajiang")) {
							url = "https://apps.example/blmj.apk";
						} else if (app.equals("com.bailin.dzpk")) {
							url = "https://apps.example/dzpk.apk";
						} else if (app.equals("com.bailin.ddz")) {
							url = "https://apps.example/ddz.apk";
						} else if (app.equals("com.pelnelio.FishHunter")) {
							url = "https://apps.example/bljjby.apk";
						}
					}
					
					// Applied again so androidUrl also wins on the non-channel path.
					if (specialUrl != null && specialUrl.length() > 0) {
						url = specialUrl;
					}

					if (url == null || "".equals(url) || "null".equals(url)) {
						Toast.makeText(mActivity, "该程序尚未部署，敬请期待...", Toast.LENGTH_LONG).show();
					} else {
						boolean netflag = isNetworkAvailable();
						Log.i("TAG","网络状况netflag：   "+netflag);
						if (!netflag) {
							Toast.makeText(mActivity.getApplicationContext(),
									"网络异常，请检查你的网络",Toast.LENGTH_SHORT).show();
							return;
						} else {
							Toast.makeText(mActivity.getApplication(), appName + "后台下载中", Toast.LENGTH_SHORT).show();
						}
						// The extras id, url and appName go to the service; count is bumped
						// afterward so the next download gets a new id.
						Intent intent = new Intent(mActivity,BailinDownLoadService.class);
						intent.putExtra("id", count);
						intent.putExtra("url", url);
						intent.putExtra("appName", appName);
						count++;
						mActivity.startService(intent);
					}
				}
			} else {
				// On the installed-app path it launches the app, shows tiptxt, and when isjietu is
				// true starts the screenshot listener with the package and validsec.
				startAppByPackageName(app);
				if (tiptxt != null) {
					BailinToast.showBailinToast(mActivity, tiptxt,20);
				}
				if (isjietu && AppActivity.m_AppActivity != null) {
					AppActivity.m_AppActivity.startScreenShotListener(app,validsec);
				}
			}
		}
	}

	/**
	 * Shows an update dialog when "open" is "1" and the server "version" number is above the local
	 * one. The local version is flattened by removing dots, so "1.2.3" becomes 123. With "version"
	 * 124 the dialog shows; with 123 it returns. Non-numeric strings make parseInt throw
	 * NumberFormatException.
	 */
	public void updateAndroidApp(JSONObject json, String version) {
		if (json != null) {
			
			String strOpen = json.optString("open"); // 是否开启弹框功能;
			// Passing null as the fallback lets the checks below detect missing keys; plain
			// optString would give "".
			String strVersion = json.optString("version", null); // 显示版本号;
			String strCancel = json.optString("cancelBtnTitle", null); // 取消按钮的显示文字，默认为"取消"
			String strOk = json.optString("jumpBtnTitle", null); // 更新按钮的显示文字，默认为"更新"
			String strUpdateTitle = json.optString("updateTitle", null); // 更新标题显示文字，默认为"新版本更新"
			String strContent = json.optString("updateContent", null); // 更新内容显示文字
			String strUrl = json.optString("url", null); // 下载地址
			String strForceUpdate = json.optString("forceUpdate");
			String strForceUpdateVersion = json.optString("forceVersion");
			
			if (strOpen == null || !strOpen.equals("1")) {
				Log.e("updateAndroidApp", " is not open ");
				return;
			}
			
			if (strVersion == null) {
				Log.e("updateAndroidApp", " version error ");
				return;
			}
			
			if (strUrl == null) {
				Log.e("updateAndroidApp", " strUrl error ");
				return;
			}
			
			String strVer = version.replace(".", "");
			int nVer = Integer.parseInt(strVer);			
			
			if (nVer >= Integer.parseInt(strVersion)) {
				Log.e("updateAndroidApp", "  local version big than umeng version ");
				return;
			}
			
			if (strCancel == null) {
				strCancel = "取消";
			}
			if (strOk == null) {
				strOk = "更新";
			}
			if (strUpdateTitle == null) {
				strUpdateTitle = "新版本更新";
			}
			if (strContent == null) {
				strContent = "玩游戏就是要快乐，新版更快乐，请更新体验";
			}
			
			boolean     bForceUpdate = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			//启用强制条件判断.若配置的强制更新版本号大于或等于当前版本就强制更新.若不配置或配置的强制版本号小于当前版本不强制更新
			if (strForceUpdate.equals("1") && strForceUpdateVersion.length() > 0 && Integer.parseInt(strForceUpdateVersion) >= nVer) {
				bForceUpdate = true;
				String strForceUpdateContent = json.optString("forceUpdateContent");
				if (strForceUpdateContent != null && strForceUpdateContent.length() > 0) {
					strContent = strForceUpdateContent;
				}
				builder.setCancelable(false);
				strOk = "强制更新";
			} else {// 不是强制更新可以取消更新操作
				builder.setNegativeButton(strCancel,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
			}
			// Copied into a final local so the anonymous listener can capture it.
			final boolean bForce = bForceUpdate;
			builder.setPositiveButton(strOk,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
							dialog.dismiss();
							// On a forced update the activity is finished before the download
							// service is started.
							if (bForce) {
								mActivity.finish();
							}
							
							Toast.makeText(mActivity.getApplication(),"后台更新中...",Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(mActivity, BailinDownLoadService.class);
							intent.putExtra("id", count);
							intent.putExtra("url", strUrl);
							count++;
							mActivity.startService(intent);
						}
					});
			
			builder.setMessage(strContent);
			builder.setTitle(strUpdateTitle);
			builder.create().show();
		}
	}

	/**
	 * Starts the download service for "url" with no storage or network check. The id is used up
	 * even when mActivity is null and no service starts.
	 */
	public void downLoadApp(JSONObject json) {
		String strUrl = json.optString("url"); // 下载地址
		Intent intent = new Intent(mActivity, BailinDownLoadService.class);
		intent.putExtra("id", count);
		intent.putExtra("url", strUrl);
		count++;
		if (mActivity != null) {
			mActivity.startService(intent);
		}
	}

	public String geturlfilename(String url) {
		int first = url.lastIndexOf("/") + 1; // 最后一个/之后的位置
		String filename = url.substring(first, url.length()).toLowerCase(); // 取出最后一个/后面的文件名，并转为小写
		return filename;
	}

	/**
	 * Returns true as soon as any network listed by ConnectivityManager is in CONNECTED state;
	 * false when the service or the list is unavailable.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connect = (ConnectivityManager) mActivity
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (connect == null) {
			return false;
		} else {
			NetworkInfo[] info = connect.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 开启应用
	 * 
	 * @param packageName
	 *            应用包名
	 */
	private void startAppByPackageName(String packageName) {
		PackageInfo pi = null;
		try {
			pi = mActivity.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Queries the launcher activities within the package and starts the first one returned as
		// a new task; a package with no launcher activity starts nothing.
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(pi.packageName);
		List<ResolveInfo> apps = mActivity.getPackageManager()
				.queryIntentActivities(resolveIntent, 0);

		ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();

		if (ri != null) {
			String packageName1 = ri.activityInfo.packageName;
			String className = ri.activityInfo.name;

			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ComponentName cn = new ComponentName(packageName1, className);
			launchIntent.setComponent(cn);
			mActivity.startActivity(launchIntent);
		}
	}

	/**
	 * True only for the four exact channel strings; null or any other value gives false.
	 */
	public boolean isMarket(String market) {
		if ("ydmm".equals(market) || "m91".equals(market)
				|| "baidu".equals(market) || "xiaomi".equals(market)) {
			return true;
		}
		return false;
	}

	public int getExternalStorageState() {
		String state = Environment.getExternalStorageState();
		int result;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = 2;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Shows a non-cancellable horizontal progress dialog from 0 to 100 and runs DownloadAPK on
	 * url. The id names the cached file "/apks/<id>.apk", so checkOneAppDownLoad and installApp
	 * find it only when id is the package name.
	 */
	public void showDownloadProgressDialog(Context context, String url,
			String id) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在下载...");
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();

		new DownloadAPK(progressDialog, mActivity, id).execute(url);
	}

	/**
	 * Runs on a background thread: it writes the response body to the cache file and reports
	 * percent progress to the dialog. On success it opens the installer and messages the native
	 * side.
	 */
	private class DownloadAPK extends AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;
		AppActivity mActivity;
		String id = "";
		File file;

		public DownloadAPK(ProgressDialog progressDialog, AppActivity mActivity, String id) {
			this.progressDialog = progressDialog;
			this.mActivity = mActivity;
			this.id = id;
		}

		@Override
		protected String doInBackground(String... params) {
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setRequestMethod("GET");
				conn.setConnectTimeout(5 * 1000);
				// Returns -1 when the server sends no length; in that case no progress is
				// published.
				int fileLength = conn.getContentLength();
				bis = new BufferedInputStream(conn.getInputStream());
				// This local shadows the field; the field is assigned below so onPostExecute can
				// open the same file.
				File file = StoreData.getCacheDirectory(mActivity, "/apks/"+ id + ".apk");

				// Creating the parent directories first keeps createNewFile from throwing on a
				// fresh cache.
				if (!file.exists()) {
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					file.createNewFile();
				}
				
				this.file = file;
				
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024 * 4];
				long send = 0;
				int len;
				while ((len = bis.read(buffer)) != -1) {
					send += len;
					if (fileLength > 0) {
						// send is a long, so send*100 is computed in long arithmetic; 2048 of 4096
						// bytes gives 50.
						publishProgress((int) ((send * 100) / fileLength));
					}
					fos.write(buffer, 0, len);
					fos.flush();
				}
				fos.flush();
				
			} catch (IOException e) {
				e.printStackTrace();
				// A non-null result marks failure; the null returned at the end marks success for
				// onPostExecute.
				return e.toString();
			} finally {
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if(bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On failure the dialog is only dismissed: no installer is opened and no message is
			// sent.
			if (result != null) { // 下载失败
				progressDialog.dismiss();
				return;
			}
			openFile(file);
			progressDialog.dismiss();

			JSONObject obj = new JSONObject();
			try {
				// The id goes back to the native side as "package" in the "downloadPackage"
				// message.
				obj.put("package", id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AndroidNDKHelper.SendMessageWithParameters("downloadPackage", obj, mActivity);
						
		}

		private void openFile(File file) {
			if (file != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(intent);
			}
		}
	}
}
