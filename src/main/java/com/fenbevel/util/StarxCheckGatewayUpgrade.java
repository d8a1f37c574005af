/*
 * Checks a server for a newer gateway firmware and downloads it, reporting each step to a
 * PalalsUpgradeStatusListener as a status code, a text and an info string. startCheckUpgrade
 * fetches the version JSON on a worker thread and passes the version, md5 and firmware URL on. The
 * download writes the firmware under the SD root on another thread and sends percentage progress
 * through a Handler. That Handler is created in the constructor, so construction must happen on a
 * thread with a Looper. Reports are dropped while no listener is set, so setListener should be
 * called before starting.
 */
package com.fenbevel.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class StarxCheckGatewayUpgrade {
	private static String TAG = "<StarxCheckGatewayUpgrade>";
	public String mVerFile;
	public String mServerUrl;

	public String mFirmwareFile;

	public Activity mActivity;
	public Context mContext;
	public String mNewVerName = null;

	private Handler mHandler;

	public String mMD5 = null;
	public String mCurVerName;

	private PalalsUpgradeStatusListener mListener;

	/**
	 * Message codes dispatched by mHandler; DOWNLOAD_FILE_PROGRESS carries the percentage in arg1.
	 */
	protected static final int BEGIN_DOWNLOADFILE_PROMPTE = 0;
	protected static final int DOWNLOAD_NEW_GATEWAY_FIRMWARE = 1;
	protected static final int DOWNLOAD_FILE_PROGRESS = 2;

	public StarxCheckGatewayUpgrade(Context c, String serverUrl, String verFile, String firmwareFile) {
		this.mContext = c;
		this.mServerUrl = serverUrl;
		this.mVerFile = verFile;
		this.mFirmwareFile = firmwareFile;
		// Bound to the Looper of the constructing thread, so handleMessage and posted Runnables
		// run there rather than on the download thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BEGIN_DOWNLOADFILE_PROMPTE: // update version code prompt
					showUpgradeGatewayPrompt(msg);
					break;
				case DOWNLOAD_NEW_GATEWAY_FIRMWARE: // download new firmware
					downloadNewGatewayFirmware();
					break;
				case DOWNLOAD_FILE_PROGRESS: // 更新下载进度
					updateStatus(1,
							String.valueOf(msg.arg1));
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	public void setListener(PalalsUpgradeStatusListener listen) {
		this.mListener = listen;
	}

	public void startCheckUpgrade() {
		log("startCheckUpgrade");
		// Reports -2 and returns without starting a thread when ToolNetworkUtil.isNetworkAvailable
		// returns false.
		if (!ToolNetworkUtil.isNetworkAvailable(mContext)) {
			updateStatus(-2, "网络错误");
		} else {
			downloadGatewayVerFile();
		}
	}

	private boolean getNewVerCode() {
		// Any failure here, whether fetching, parsing or a missing verName or md5 key, reports -6
		// and returns false, so the caller sends no success.
		try {
			String verjson = ToolNetworkUtil.getContent(mServerUrl + mVerFile);
			JSONObject obj = new JSONObject(verjson);
			mNewVerName = obj.getString("verName");
			mMD5 = obj.getString("md5");
		} catch (Exception e) {
			updateStatus(-6, "链接错误");
			return false;
		}
		return true;
	}

	private void showUpgradeGatewayPrompt(Message msg) {
		log("showUpgradeGatewayPrompt()");
		// Needs mActivity to be set first; the dialog is not cancelable, so only its two buttons
		// close it.
		new AlertDialog.Builder(mActivity)
				.setTitle("detects a new version")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage((String) msg.obj)

				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Info joins the fields with commas in the order verName, md5, then
						// mServerUrl plus mFirmwareFile.
						updateStatus(1,
								"Send upgrade firmware infomation", mNewVerName + "," + mMD5 + "," + mServerUrl
										+ mFirmwareFile);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateStatus(-5, "abandon update the new version ");
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}

	private void downloadNewGatewayFirmware() {
		log("downloadNewApkFile()");
		final String srcUrl = mServerUrl + mFirmwareFile;
		final String savePath = ToolFileHandler.getSDRootPath() + "/StarxPalals/" + mFirmwareFile;
		// Removes any earlier copy at the save path before the new download writes there.
		ToolFileHandler.deleteFile(savePath);
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(srcUrl);
				try {
					HttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File file = new File(savePath);
						try {
							fileOutputStream = new FileOutputStream(file);
							byte[] buf = new byte[1024];
							int ch = -1;
							long count = 0;
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
								count += ch;
								Message msg = new Message();
								msg.what = DOWNLOAD_FILE_PROGRESS;
								// Percentage of bytes received so far, e.g. 512 of 2048 bytes
								// gives 51200 / 2048 = 25; multiplying before dividing keeps the
								// long division from truncating to zero.
								msg.arg1 = (int) ((count * 100 / length));
								mHandler.sendMessage(msg);
							}
						} finally {// also on a network or write error
							is.close();
							if (fileOutputStream != null) {
								fileOutputStream.close();
							}
						}
					}
					// Posting to mHandler runs completion on the Handler's thread, queued after
					// the progress messages already sent.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							downloadFinish();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Runs on the download thread, so the listener receives -3 outside the
					// Handler's thread.
					updateStatus(-3, "下载失败");
				}
			}
		}.start();
	}

	private void downloadFinish() {
		log("downloadFinish()");
		updateStatus(2, "下载完成");
	}

	/**
	 * Two-argument form passes an empty info string to the listener.
	 */
	private void updateStatus(int code, String strId) {
		if (mListener != null) {
			mListener.updateStatus(code, strId, "");
		}
	}

	private void updateStatus(int code, String strId, String info) {
		if (mListener != null) {
			mListener.updateStatus(code, strId, info);
		}
	}

	private static void log(String msg) {
		ToolDebug.log(msg);
	}

	private void downloadGatewayVerFile() {
		log("downloadVersionFile()");
		Thread check_gateway_update_thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// When this returns false, getNewVerCode has already reported -6, so nothing more
				// is sent.
				if (getNewVerCode()) {
					JSONObject jsroot = new JSONObject();
					try {
						jsroot.put("version", mNewVerName);
						jsroot.put("md5", mMD5);
						jsroot.put("url", mServerUrl + mFirmwareFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Sent from this worker thread; info is the JSON text with version, md5 and
					// url keys.
					updateStatus(1, "success",
							jsroot.toString());
				}
			}
		});

		check_gateway_update_thread.start();
	}

	public interface PalalsUpgradeStatusListener {
		public void updateStatus(int status, String Id, String info);
	}
}
