/*
 * Reads per-app on/off flags from the private tts_pref preferences file and turns them into a list
 * of DeviceRecord entries for the enabled apps. loadSelectedApps first copies each flag into the
 * public boolean fields, then passes each flag with its matching record to updateSelection, which
 * adds or removes that record in selectedItems. The caller gets back a deduplicated copy of
 * selectedItems. The social-app flags use the same string-resource keys that SnsActivity writes
 * when a row is toggled, so a change made there shows up on the next load.
 */
package com.alronor.headset.ttsEngine;

import android.content.Context;
import android.content.SharedPreferences;

import com.alronor.headset.R;
import com.alronor.headset.common.DeviceRecord;
import com.alronor.headset.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MessengerSettings {	
	/**
	 * Set once by the constructor; every preferences read and string lookup in loadSelectedApps
	 * goes through it, so it must not be null.
	 */
	Context context=null;
	SharedPreferences prefs;
	/**
	 * These public flags hold false until loadSelectedApps copies the stored values in; other
	 * classes may also set them directly, as SnsActivity does.
	 */
	public boolean kakaoTalkEnabled;
	public boolean lineEnabled;
	public boolean betweenEnabled;
	public boolean hangoutEnabled;
	public boolean fbMessengerEnabled;
	public boolean whatsappEnabled;
	public boolean wechatEnabled;
	public boolean qqEnabled;
	public boolean kikEnabled;
	public boolean telegramEnabled;
	public boolean bbmEnabled;
	public boolean groupmeEnabled;
	public boolean mmsEnabled;
	public boolean mms2Enabled;

	public boolean kakaoStoryEnabled;
	public boolean facebookEnabled;
	public boolean twitterEnabled;
	public boolean instagramEnabled;
	public boolean bandEnabled;
	public boolean daumCafeEnabled;
	public boolean pathEnabled;
	public boolean snapchatEnabled;
	public boolean weiboEnabled;
	
	String kakaoTalkPackage="com.kakao.talk";
	String linePackage="jp.naver.line.android";
	String betweenPackage = "kr.co.vcnc.android.couple";
	String hangoutPackage = "com.google.android.talk";
	String fbMessengerPackage = "com.facebook.orca";
	String whatsappPackage = "com.whatsapp";
	String wechatPackage = "com.tencent.mm";
	String qqPackage = "com.tencent.mobileqqi";
	String kikPackage = "kik.android";
	String telegramPackage = "org.telegram.messenger";
	String bbmPackage = "com.bbm";
	String groupmePackage = "com.groupme.android";
	String emptyPackageA = "";
	String emptyPackageB = "";
	String kakaoStoryPackage="com.kakao.story";
	String facebookPackage="com.facebook.katana";
	String bandPackage="com.nhn.android.band";
	String twitterPackage="com.twitter.android";
	String instagramPackage="com.instagram.android";
	String daumCafePackage="net.daum.android.cafe";
	String pathPackage="com.path";
	String snapchatPackage="com.snapchat.android"; 
	String weiboPackage="com.sina.weibo";



	/**
	 * Records built with 1 as the first argument cover the chat apps, and those with 0 the social
	 * apps. Each pairs a display name with a package string declared above; field initialisers run
	 * in declaration order, so those strings are already set here.
	 */
	DeviceRecord kakaoTalkItem = new DeviceRecord(1, "KakaoTalk",kakaoTalkPackage);
	DeviceRecord kakaoTalkAltItem = new DeviceRecord(1, "Kakao Talk", kakaoTalkPackage);
	DeviceRecord lineItem = new DeviceRecord(1,"Line",linePackage);
	DeviceRecord betweenItem = new DeviceRecord(1, "Between", betweenPackage);
	DeviceRecord hangoutItem  = new DeviceRecord(1, "hang out",hangoutPackage);
	DeviceRecord fbMessengerItem  = new DeviceRecord(1, "FB Messenger",fbMessengerPackage);	
	DeviceRecord whatsappItem  = new DeviceRecord(1,"WhatsApp",whatsappPackage);
	DeviceRecord wechatItem  = new DeviceRecord(1,"WeChat",wechatPackage);
	DeviceRecord qqItem  = new DeviceRecord(1,"Messenger",qqPackage);
	DeviceRecord kikItem  = new DeviceRecord(1, "Kik",kikPackage);
	DeviceRecord telegramItem = new DeviceRecord(1, "Telegram", telegramPackage);
	DeviceRecord bbmItem = new DeviceRecord(1, "BBM", bbmPackage);
	DeviceRecord groupmeItem = new DeviceRecord(1, "GroupMe", groupmePackage);

	DeviceRecord kakaoStoryItem=new DeviceRecord(0, "Kakao Story", kakaoStoryPackage);
	DeviceRecord kakaoStoryAltItem=new DeviceRecord(0, "Kakao Story", kakaoStoryPackage);
	DeviceRecord facebookItem=new DeviceRecord(0, "face book", facebookPackage);
	DeviceRecord bandItem=new DeviceRecord(0, "band", bandPackage);
	DeviceRecord twitterItem=new DeviceRecord(0, "twitter", twitterPackage);
	DeviceRecord instagramItem=new DeviceRecord(0, "instagram", instagramPackage);
	DeviceRecord daumCafeItem=new DeviceRecord(0, "daumcafe", daumCafePackage);
	DeviceRecord pathItem=new DeviceRecord(0, "path", pathPackage);
	DeviceRecord snapchatItem=new DeviceRecord(0, "snapchat",snapchatPackage);
	DeviceRecord weiboItem=new DeviceRecord(0, "weibo", weiboPackage);
	
	/**
	 * Kept across calls on this instance, so repeated loads update it in place instead of
	 * rebuilding it.
	 */
	public List<DeviceRecord> selectedItems = new ArrayList<DeviceRecord>();
	public List<DeviceRecord> pendingItems = new ArrayList<DeviceRecord>();
	
	public MessengerSettings(Context context) {
		this.context = context;
	}	
	public ArrayList<DeviceRecord> loadSelectedApps(){		
		// The prefs handle is fetched again on every load. Each flag defaults to false when its
		// key is absent, so a fresh install yields an empty list.
		prefs = context.getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE);
		kakaoTalkEnabled = prefs.getBoolean(context.getString(R.string.kakaotalk), false);
		lineEnabled = prefs.getBoolean(context.getString(R.string.line), false);
		betweenEnabled = prefs.getBoolean(context.getString(R.string.between), false);
		hangoutEnabled = prefs.getBoolean(context.getString(R.string.hangout), false);
		fbMessengerEnabled = prefs.getBoolean(context.getString(R.string.fbmessenger), false);
		whatsappEnabled = prefs.getBoolean(context.getString(R.string.whatsapp), false);
		wechatEnabled = prefs.getBoolean(context.getString(R.string.wechat),false);
		qqEnabled = prefs.getBoolean(context.getString(R.string.qq), false);
		kikEnabled=prefs.getBoolean(context.getString(R.string.kik),false);
		telegramEnabled=prefs.getBoolean(context.getString(R.string.telegram),false);
		bbmEnabled=prefs.getBoolean(context.getString(R.string.bbm),false);
		groupmeEnabled=prefs.getBoolean(context.getString(R.string.groupme),false);
		kakaoStoryEnabled=prefs.getBoolean(context.getString(R.string.kakaostory),false);
		facebookEnabled=prefs.getBoolean(context.getString(R.string.facebook),false);
		bandEnabled=prefs.getBoolean(context.getString(R.string.band),false);
		twitterEnabled=prefs.getBoolean(context.getString(R.string.twitter),false);
		instagramEnabled=prefs.getBoolean(context.getString(R.string.instagram),false);
		daumCafeEnabled=prefs.getBoolean(context.getString(R.string.daumcafe),false);
		pathEnabled=prefs.getBoolean(context.getString(R.string.path),false);
		snapchatEnabled=prefs.getBoolean(context.getString(R.string.snapchat),false);
		weiboEnabled=prefs.getBoolean(context.getString(R.string.weibo),false);
		mmsEnabled=prefs.getBoolean(context.getString(R.string.mms),false);
		mms2Enabled=prefs.getBoolean("mms2",false);

		// This call order fixes the insertion order in selectedItems, but not the order of the
		// returned list, which comes from a HashSet.
		updateSelection(kakaoTalkEnabled,kakaoTalkItem);
		updateSelection(lineEnabled,lineItem);
		updateSelection(betweenEnabled,betweenItem);
		updateSelection(hangoutEnabled,hangoutItem);
		updateSelection(fbMessengerEnabled,fbMessengerItem);
		updateSelection(whatsappEnabled,whatsappItem);
		updateSelection(wechatEnabled,wechatItem);
		updateSelection(qqEnabled,qqItem);
		updateSelection(kikEnabled,kikItem);
		updateSelection(telegramEnabled,telegramItem);
		updateSelection(bbmEnabled,bbmItem);
		updateSelection(groupmeEnabled,groupmeItem);
		updateSelection(kakaoStoryEnabled,kakaoStoryItem);
		updateSelection(facebookEnabled,facebookItem);
		updateSelection(bandEnabled,bandItem);
		updateSelection(twitterEnabled,twitterItem);
		updateSelection(instagramEnabled,instagramItem);
		updateSelection(daumCafeEnabled,daumCafeItem);
		updateSelection(pathEnabled,pathItem);
		updateSelection(snapchatEnabled,snapchatItem);
		updateSelection(weiboEnabled,weiboItem);
	
		// Copying through a HashSet drops records that are equal under DeviceRecord's equals and
		// hashCode. The returned list follows the set's unspecified iteration order, and it is a
		// new list, so callers can change it without touching selectedItems.
		HashSet<DeviceRecord> hs = new HashSet<DeviceRecord>();
		hs.addAll(selectedItems);
		
		ArrayList<DeviceRecord> list = new ArrayList<DeviceRecord>();
        list.addAll(hs);	
		Logger.debug(Logger.defaultTag, "list state : "+list.size());
		return list;
	}
	/**
	 * Keeps selectedItems in line with one flag: a listed item stays when status is true and is
	 * removed when it is false, and an unlisted item is added only when status is true. Example:
	 * with an empty list and KakaoTalk on, kakaoTalkItem is added; a second load with the flag
	 * still on returns early, so no duplicate appears; a later load with it off removes the item.
	 * Membership is tested with DeviceRecord's equals, and status is unboxed, so a null would
	 * throw, though every call here passes a primitive.
	 */
	public void updateSelection(Boolean status, DeviceRecord item) {		
		if(selectedItems.contains(item))
        {
            if(status)
                return;
            else
			{
				selectedItems.remove(item);
				Logger.debug(Logger.defaultTag,"state F - "+selectedItems+"");
			}

        }
        else if(status)
        {
            selectedItems.add(item);
			Logger.debug(Logger.defaultTag,"state T - "+selectedItems+"");
        }
		
	}

}
