/*
 * Connects a Unity game to in-app billing through one shared instance that wraps an IapHelper.
 * initGoogleplay must run first: it binds the Activity, starts setup, and on success sets the
 * ready flag and requests SKU details. The purchase, price, SKU and lost-order calls check that
 * flag. Results go back to the Unity object FrIapUtils as "code&text" strings, using 7 for general
 * failures and 3 for cancellation. Consumption and order checks are posted through Handlers, so
 * they run later on the thread that created this instance.
 */
package com.solbebex.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class GooglePlayHelper {

	private static GooglePlayHelper m_instance = null;
	public Activity m_Activity;

	// The helper object
	IapHelper mHelper;

	// (arbitrary) request code for the purchase flow
	public static final int RC_REQUEST = 10001;

	// 用于与Unity进行交互的callback值
	public final int RETURN_UNITY_CODE = 7;

	// 用于标注item是否初始化成功
	private boolean mIsIapInited = false;

	// 用于标注初始化item错误时的错误文字
	public String initResult;

	/**
	 * The instance is created lazily, so the Handler fields below bind to the looper of whichever
	 * thread first calls instance().
	 */
	public static GooglePlayHelper instance() {
		if (m_instance == null)
			m_instance = new GooglePlayHelper();
		return m_instance;
	}
	

	/**
	 * 初始化app内购买组建
	 * @param callbackActivity 接收购买结果的Activity
	 */
	public void initGoogleplay(Activity callbackActivity){
		// Clearing the flag and disposing any earlier helper lets this be called again. Purchases
		// are refused until the asynchronous setup callback succeeds.
		mIsIapInited = false;
		onDestroy();
		m_Activity = callbackActivity;

		// 创建消息发送对象
		mHelper = new IapHelper(m_Activity);

		mHelper.startSetup(new IapHelper.OnIapSetupFinishedListener() {
			public void onIapSetupFinished(IapResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					CustomUtils.Log("Problem setting up in-app billing: " + result);
					// Kept so PurchaseProduct can append the setup error to its failure text. It
					// stays null, and is printed as "null", if setup has not finished.
					initResult = result.toString();
					return;
				}

				// 成功创建后，标注初始化成功的bool为true
				mIsIapInited = true;
				CustomUtils.Log("\u95c1\u8de8\u5590\u93cb\u5a5a\u5e4f\u5b84\u90a6\u6f57\u95c1\u8de8\u5590\u93cb\u5a5a\u5e4f\u7ecc\u62a7-app biling\u95c1\u8de8\u5593\u9357\u62bd\u60c2\u935b\u5a42\ue076.");

				// 获取可售物品的sku信息
				GetSkuDetail(true);
			}
		});
	}
	
	// 发起购买流程
	public void PurchaseProduct(String productId,String userId) {
		// Ids are lowercased before launching, so "Diamond60" and "diamond60" buy the same
		// product.
		String productIdlower = productId.toLowerCase();
		CustomUtils.Log("googlePlay productID is: " + productIdlower);
		// When setup has not succeeded, Unity receives "7&GooglePlay Init Failed You can't pay
		// now" with initResult appended directly, with no separator.
		if(mIsIapInited)
			mHelper.launchPurchaseFlow(m_Activity, productIdlower, RC_REQUEST,
					mPurchaseFinishedListener, userId);
		else
			UnityPlayer.UnitySendMessage("FrIapUtils","PurchaseFailFromEclipse",RETURN_UNITY_CODE + "&GooglePlay Init Failed You can't pay now"+initResult);
	}

	// 购买流程结束后的回调，失败时通知Unity
	IapHelper.OnIapPurchaseFinishedListener mPurchaseFinishedListener = new IapHelper.OnIapPurchaseFinishedListener() {
		public void onIapPurchaseFinished(IapResult result, Purchase purchase) {
			CustomUtils.Log("\u95c1\u8de8\u5590\u93cb\u5a5a\u5e4f\u9411\u82a5\u6678\u95ba\u5098\u5016\u701a\u5f52\u67e8\u9414\u544a\u706e\u95b9\u98ce\u5158\u93c1\u64bb\u5f2c\u9288\u55d7\ue076\u95c1\u8de8\u5590\u93cb\u5a5a\u5e4f\u951f\ufffd: "
					+ result
					+ ", \u95c1\u8de8\u5590\u93cb\u5a5a\u5e4f\u9411\u82a5\u6678\u95ba\u5098\u5016\u701a\u5f52\u60a7\u9414\u517c\u6678\u95bb\u6b0c\u69c4\u93b7\ufffd: "
					+ purchase);

			// This runs on both the success and failure paths, before any message is sent to
			// Unity.
			mHelper.flagEndAsync();

			if (result.isFailure()) {
				CustomUtils.Log("Error purchasing: " + result.getResponse() + ","
						+ result.getMessage());
				
				//用户取消，返回errorCode 3
				if (result.getResponse() == -1005){
					UnityPlayer.UnitySendMessage("FrIapUtils",
							"PurchaseFailFromEclipse", "3" + "&" + "player cancel");
				}
				else{
					UnityPlayer.UnitySendMessage("FrIapUtils",
							"PurchaseFailFromEclipse", RETURN_UNITY_CODE + "&" + result.getResponse());
				}
					
			} else {
				// Success is only logged: nothing is sent to Unity from this listener, and it does
				// not consume the item, which is left to ReportProduct.
				CustomUtils.Log("\u95c1\u8de8\u5590\u93cb\u5a5a\u5e4f\u9411\u82a5\u6678\u95ba\u5098\u5016\u701a\u5f52\u5f32\u93ba\u6941\u6678\u95bf\u71c2\u62f7.");
			}
			
		}
	};


	// 消费物品，消费完才可以重复购买
	public void ReportProduct(String receipt){
		// The receipt travels as msg.obj and is consumed later on reportHandler's thread, not
		// during this call. It is skipped if onDestroy has cleared mHelper by then.
		Message msg = new Message();
		msg.obj = receipt;
		reportHandler.sendMessage(msg);
	}

	public void ShowAlertDialog(final String message) {  
		// This needs m_Activity, so initGoogleplay must have run first. The dialog is built on the
		// main thread, and its OK button has no listener, so it only closes the dialog.
		Handler mainHandler = new Handler(m_Activity.getMainLooper());
        mainHandler.post(new Runnable() {
			public void run() {
                m_Activity.runOnUiThread(new Runnable() {
					public void run() {
						m_Activity.runOnUiThread(new Runnable() {
							public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        m_Activity); // 初始化警告对话框构造器
                                builder.setMessage(message);
                                builder.setNeutralButton(
                                        "OK",
                                		null);
                                // 创建对话框
                                AlertDialog ad = builder.create();
                                ad.show(); // 显示对话框
							}
						});

					}
				});
			}
		});
    }

	// 获取sku信息
	public void GetSkuDetail(boolean fromUnity) {
		//防止未初始化直接调用此方法
		if(mIsIapInited){
			CustomUtils.Log("GetSkuDetail");

			 // This is a fixed list of eight product ids. fromUnity is passed unchanged to
			 // setupIAPinfo.
			 ArrayList<String> skuarray = new ArrayList<String>();
			 skuarray.add("com.kongzhong.android.j3.diamond8400");
			 skuarray.add("com.kongzhong.android.j3.monthly");
			 skuarray.add("com.kongzhong.android.j3.diamond60");
			 skuarray.add("com.kongzhong.android.j3.diamond360");
			 skuarray.add("com.kongzhong.android.j3.diamond760");
			 skuarray.add("com.kongzhong.android.j3.diamond1300");
			 skuarray.add("com.kongzhong.android.j3.diamond2650");
			 skuarray.add("com.kongzhong.android.j3.diamond4200");

			 mHelper.setupIAPinfo(skuarray,fromUnity);
		}
	}

	// 未初始化时返回"0"
	public String GetPrice(String productId){
		// Before setup succeeds this returns the string "0" rather than asking the helper.
		return mIsIapInited?mHelper.GetPrice(productId):"0";
	}

	/**
	 * 将Activity的购买结果交给IapHelper处理
	 * @param requestCode 请求码
	 * @param resultCode 结果码
	 * @param data 返回的数据
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		CustomUtils.Log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// mHelper must be non-null, so call this only between initGoogleplay and onDestroy. A
		// result the helper does not handle is reported as "7&call back from googleplay error".
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, report the error to Unity
			UnityPlayer.UnitySendMessage("FrIapUtils",
					"PurchaseFailFromEclipse", RETURN_UNITY_CODE +"&"+"call back from googleplay error");
		} else {
			CustomUtils.Log("onActivityResult\u95c1\u8de8\u5590\u93cb\u5a5a\u5e4f\u9411\u82a5\u6678\u95ba\u5098\u5016\u701a\u89c4\u3059\u9856\u70b4\u6678\u7f01\u8be7\u62f7ABUtil\u95c1\u8de8\u5590\u93cb\u5a5a\u5e4f\u9411\u82a5\u6678\u95ba\u5098\u5016\u701a\ufffd.");
		}
	}

	public void onDestroy(){
		// This does nothing when no helper exists, so it can be called repeatedly, including from
		// initGoogleplay.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
			mIsIapInited = false;
		}
	}

	// 检查订单是否遗失
	public void CheckLostOrder() {
		CustomUtils.Log("CheckLostOrder iap_is_ok: " + mIsIapInited);

		// 当iap初始化成功时才检查丢失订单
		if (mIsIapInited) {
			// The empty message only triggers checkHandler; the check itself runs later on that
			// handler's thread.
			Message msg = new Message();
			checkHandler.sendMessage(msg);
		}
	}

	Handler checkHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// mHelper is checked again because onDestroy may run between posting the message and
			// handling it.
			if (mHelper != null)
				mHelper.CheckOrder();
		}
	};

	Handler reportHandler = new Handler(){
		public void	handleMessage(Message msg){
			super.handleMessage(msg);

			if (mHelper != null)
				mHelper.ConsumeProduct(msg.obj.toString());

		}
	};

	/**
	 * The flag becomes true only inside the asynchronous setup callback, so it is still false
	 * right after initGoogleplay returns.
	 */
	public boolean IsIapInited(){
		return mIsIapInited;
	}
}
