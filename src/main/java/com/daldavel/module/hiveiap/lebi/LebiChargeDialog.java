/*
 * Builds a two-button dialog showing a Lebi balance, with its texts picked from the language and
 * country in ModuleManager data. The constructor fills the texts, colours the balance in an HTML
 * message and maps the left button to onCancel and the right button to onCharge. show() displays
 * the dialog on the main thread.
 */
package com.daldavel.module.hiveiap.lebi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.daldavel.module.hiveiap.HiveDialog;
import com.daldavel.module.manager.ModuleManager;

import java.util.Locale;

public class LebiChargeDialog {
	private final HiveDialog lebiChargeDialog;
	private String textTitle;
	private String textMessage;
	private String textBtnLeft;
	private String textBtnRight;
	
	/**
	 * setText must run first because it fills every text field used below. With myLebi 120, the
	 * message reads as the grey label followed by a red "120".
	 */
	public LebiChargeDialog(Context context, int myLebi, final LebiChargeDialogListener listener) {
		HiveDialog.Builder dialogBuilder = new HiveDialog.Builder(context);
		setText(context);
		String myLebiText = "<font color=\"#777777\">" + textMessage + "</font><font color=\"#D82A2A\">"
				+ String.valueOf(myLebi) + "<font>";
		
		dialogBuilder.setTitle(textTitle);
		dialogBuilder.setMessage(Html.fromHtml(myLebiText));
		dialogBuilder.setButton1(textBtnLeft, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null listener is allowed; the button then triggers no callback from here.
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		dialogBuilder.setButton2(textBtnRight, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCharge();
				}
			}
		});
		lebiChargeDialog = dialogBuilder.create();
	}
	
	/**
	 * Language is tested before country, so "ko" wins over any country. TW or HK otherwise get the
	 * first Chinese set, and everything else, including null values turned into "", gets the last
	 * set. Case is normalised with Locale.US, so "KO" or "tw" still match.
	 */
	private void setText(Context context) {
		final String rawLanguage = ModuleManager.getDatas(context).getLanguage();
		final String rawCountry = ModuleManager.getDatas(context).getCountry();
		final String language = rawLanguage != null ? rawLanguage.toLowerCase(Locale.US) : "";
		final String country = rawCountry != null ? rawCountry.toUpperCase(Locale.US) : "";
		
		if (TextUtils.equals("ko", language)) {
			textTitle = "러비가 부족합니다.\n충전페이지로 이동하시겠습니까?";
			textMessage = "보유러비 : ";
			textBtnLeft = "취소";
			textBtnRight = "확인";
		} else if (TextUtils.equals("TW", country) || TextUtils.equals("HK", country)) {
			textTitle = "樂幣不足。\n是否前往加值?";
			textMessage = "擁有樂幣數 : ";
			textBtnLeft = "取消";
			textBtnRight = "確認";
		} else {
			textTitle = "乐币不足。\n是否跳转至充值界面?";
			textMessage = "乐币余额 : ";
			textBtnLeft = "取消";
			textBtnRight = "确认";
		}
	}
	
	public void show() {
		// Posting to the main looper lets show() be called from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				lebiChargeDialog.show();
			}
		});
	}
	
	public interface LebiChargeDialogListener {
		public void onCancel();
		
		public void onCharge();
	}
}
