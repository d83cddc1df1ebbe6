/*
 * Implements a soft keyboard as a PopupWindow with three tabbed pages (letters with a shift
 * toggle, digits, punctuation), placing every key by absolute pixel positions computed from the
 * screen size. Each key release appends the key's content description to a shared Page cache and
 * posts an SH_MSG_KEYBOARD_CLICK message with the new input length to the caller's Handler.
 * Dismissing the popup encrypts the cache with PubShahaiEncrypto, using timeStamp as context and
 * the per-instance random string, and posts SH_MSG_KEYBOARD_HIDDEN carrying ciphertext, digest,
 * length or error codes, which the static getters read back. Callers construct it, configure it
 * (setSHKeyboardStyle, or at least SHsetKeyboardRandom before SHInitKeyboardUI), then call SHshow.
 */
package com.Lantavel;

import com.norlemex.android.swiper.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.Peldator.PubShahaiEncrypto;
import com.mitenex.softkey.lib.Page;
import com.mitenex.softkey.lib.ShaHaiConstant;
import com.mitenex.softkey.lib.ShaHaiSoftkey;

public class SHKeyboard extends PopupWindow
{
	/**
	 * Holds the entered keys; created only by SHsetKeyboardRandom. SHInitKeyboardUI reads the page
	 * strings from it, so it must exist before the UI is built, and every key listener appends to
	 * or deletes from this same instance.
	 */
	private Page cache;
	/**
	 * Created lazily in onDismiss and reused across dismissals; getfingercode replaces it, and
	 * SHclearKeyboardData drops it when bEncode is set.
	 */
	private PubShahaiEncrypto enc;
	/**
	 * Receives every click and hidden message; it is never null-checked, so it must be supplied to
	 * the constructor.
	 */
	private Handler mHandler;
	private Context context;
	private Activity activity;
	private LayoutInflater inflater;
	private TabHost tabHost;
	
	 /**
	  * Last keyboard_hidden flag read by Shgethidden; SHGetCryData notifies the listener only
	  * while it is true.
	  */
	 boolean keyboardhidden;
	
	private View layout;
	ScrollView scrollview;
	/**
	 * Popup width, equal to the screen width in pixels.
	 */
	private int mw;
	/**
	 * Popup height, 40% of the screen height; every key size in initOpeButton and initCommonButton
	 * is derived from it.
	 */
	private int mh;
	private int fullheight;
	/**
	 * Page constants used both as tab indexes (0 letters, 1 digits, 2 punctuation) and, plus one,
	 * as Page ids for the lower-case and punctuation pages.
	 */
	public static final int KB_LOW = 0;
	public static final int KB_NUM = 1;
	public static final int KB_PUN = 2;
	/**
	 * Default returned by the static message getters when there is no message or no value.
	 */
	public static final int SH_KB_ERROR_PARAM_NULL = -3120;
	public static final int SH_MSG_KEYBOARD_HIDDEN=3336;
	public static final int		SH_MSG_KEYBOARD_CLICK	= 3334;	//按键点击消息
	
	private int		defShowPage;			//默认页面
	private boolean	bRandomChar;			//是否随机码字母盘
	private boolean bRandomNum;				//是否随机数字盘
	private boolean bRandomPun;				//是否随机符号盘
	private boolean bHasTouchSound;			//是否设置了触碰声音
	private boolean bHasVibration;			//是否震动
	/**
	 * Text shown in the label next to the logo on every page; it must be set before the pages are
	 * built.
	 */
	private String tesxdata;
	private boolean bTouchDownHighLight;	//按下字母时是否高亮
	private String timeStamp;				//设置的时间戳
	private boolean bEncode;				//是否加密
	private String mTextCap;
	private String mTextLow;
	private String mTextNum;
	private String mTextPun;
	/**
	 * Generated once per instance. It is passed both to ShaHaiSoftkey.Codes for each key's stored
	 * value and to encrypt_re, so the keys and the encryption of one instance use the same value.
	 */
	private String random;
	/**
	 * True on API 17 and above; selects the larger text size for a pressed key.
	 */
	private boolean sdkVersion;
	/**
	 * 2 selects the red drawable set in InitKey; any other value selects the blue set.
	 */
	private int colour=1;
	/**
	 * Set by SHshow when the keyboard would cover the edit text; onDismiss then resets the root
	 * padding and scroll.
	 */
	private boolean isCover=false;
	/**
	 * Scroll position saved by SHshow and restored after dismissal.
	 */
	int intPaddingTopScoll;
	private MediaPlayer _mediaPlayer;
	
	private Vibrator mVibrator;
	private String fileName="protectSet";
	private SoundPool sp;
	

	private static boolean SH_DEBUG = true;
	/**
	 * Defaults 1 and 20; the setters keep both within 1..40 with min below max. MAX bounds how
	 * many keys a release may add.
	 */
	private int MIN_LEGALITY_INPUT_LEN = 1;
	private int MAX_LEGALITY_INPUT_LEN = 20;
	
	/**
	 * Each char array gives the order that getIndexFromChar searches; the index found selects a
	 * label from the matching String array, so both arrays must list characters in the same order.
	 */
	private static final char[] cPunc = ShaHaiConstant.cPunc;
	private static final char[] cDigit = ShaHaiConstant.cDigit_Number;

	private static final char[] cLowLetter = ShaHaiConstant.cLowLetter;
	private static final char[] cUpperLetter = ShaHaiConstant.cUpperLetter;
	private View rootView;
	/**
	 * Flags read when a page is rebuilt on switching; the negation of each is passed to the
	 * ShaHaiSoftkey page makers.
	 */
	private boolean keyNumber;
	private boolean keyboradChar;
	private boolean keyboradPUn;

	/**
	 * Ten digit key ids. initCommonButton requires the page string to have exactly this many
	 * characters.
	 */
	public int[] mNumIds = {
			R.id.n_num_0,R.id.n_num_1, R.id.n_num_2,R.id. n_num_3,
			R.id.n_num_4,R.id. n_num_5, R.id.n_num_6, R.id.n_num_7, R.id.n_num_8,R.id. n_num_9 };
	
	/**
	 * Twenty-six letter ids plus the space key last, so a letter page string must have 27
	 * characters with the space last.
	 */
	public int[] mLowIds = { R.id.l_char_0,R.id.l_char_1, R.id.l_char_2,
			R.id.l_char_3, R.id.l_char_4, R.id.l_char_5, R.id.l_char_6,
			R.id.l_char_7, R.id.l_char_8, R.id.l_char_9, R.id.l_char_10,
			R.id.l_char_11, R.id.l_char_12, R.id.l_char_13, R.id.l_char_14,
			R.id.l_char_15, R.id.l_char_16, R.id.l_char_17, R.id.l_char_18,
			R.id.l_char_19, R.id.l_char_20, R.id.l_char_21, R.id.l_char_22,
			R.id.l_char_23, R.id.l_char_24, R.id.l_char_25, R.id.space };
	
	/**
	 * Thirty-five punctuation ids plus the space key last; 36 ids in all.
	 */
	public int[] mPuncIds = { R.id.p_pun_0,R.id.p_pun_1, R.id.p_pun_2,
			R.id.p_pun_3, R.id.p_pun_4, R.id.p_pun_5, R.id.p_pun_6,
			R.id.p_pun_7, R.id.p_pun_8, R.id.p_pun_9, R.id.p_pun_10,
			R.id.p_pun_11, R.id.p_pun_12, R.id.p_pun_13, R.id.p_pun_14,
			R.id.p_pun_15, R.id.p_pun_16, R.id.p_pun_17, R.id.p_pun_18,
			R.id.p_pun_19, R.id.p_pun_20, R.id.p_pun_21, R.id.p_pun_22,
			R.id.p_pun_23, R.id.p_pun_24, R.id.p_pun_25, R.id.p_pun_26,
			R.id.p_pun_27, R.id.p_pun_28, R.id.p_pun_29, R.id.p_pun_30,
			R.id.p_pun_31, R.id.p_pun_32, R.id.p_pun_33, R.id.p_pun_34,
			R.id.space };

	/**
	 * Punctuation labels indexed by a character's position in cPunc; the final entry is the space
	 * label that refreshPunDrawId always puts in the last slot.
	 */
	public String[] cPuncS = new String[]{"*","€",")","%",
										"[","]","<",">",
										"+","&","!","~",
										";","{","}",".",
										":","￡","#","-",
										"_",",","`","$",
										"?","@","^","=",
										"-","(",".","￥",
										"|","+","/"," "};
	/**
	 * Drawable resource ids chosen by InitKey for the current page and colour; initCommonButton
	 * and initOpeButton read them right after InitKey runs.
	 */
	private int key;
	private int key_light;
	private int del;
	private int enter;
	private int space_shot;
	private int space_normal;
	private int numkey;
	private int numkeylight;
	private int key_light_lift;
	private int key_light_right;
	private int dunpai;
	private int fangdajing;
	private int shift;
	private int space_light;
	
	
	/**
	 * Digit labels indexed by a character's position in cDigit.
	 */
	public String[] cDigitS = new String[]{"1","2","3","4","5","6","7","8","9","0"};

	/**
	 * Lower-case labels with a trailing space entry that matches the space id at the end of
	 * mLowIds.
	 */
	public String[] cLowLetterS = new String[]{
											"q","w","e","r","t","y","u","i","o","p",
											"a","s","d","f","g","h","j","k","l",
											"z","x","c","v","b","n","m"," "
											};
	
	public String[] cUpperLetterS = new String[]{
										"Q","W","E","R","T","Y","U","I","O","P",
										"A","S","D","F","G","H","J","K","L",
										"Z","X","C","V","B","N","M"," "
										};

	     
	 	/**
	 	 * Sizes come from the activity's display: with a 1080x1920 screen, mw = 1080, mh =
	 	 * (int)(1920*0.4) = 768 and fullheight = 1920. No UI is built here; SHInitKeyboardUI does
	 	 * that later.
	 	 */
	 	public SHKeyboard (Activity activity, Context c, View parent, Handler h)
	    {
			super(c);
			    DisplayMetrics displayMetrics = new DisplayMetrics();
			    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			    
			    
			    context = c;	
				mw = displayMetrics.widthPixels  ;//屏幕宽度
				mh = (int)(displayMetrics.heightPixels  *0.4);//键盘高度：屏幕高度的40%
				fullheight=displayMetrics.heightPixels ; 
				this.mHandler = h;
				rootView = parent;
				this.activity = activity;
				random=ShaHaiSoftkey.Randomtext();
				sdkVersion = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
		}
	 	

        /**
         * Encrypts an arbitrary string the same way onDismiss encrypts the typed keys: each
         * character goes into a fresh Page with a fixed prefix, then initctx with timeStamp and
         * encrypt_re with the instance's random string. It returns the ciphertext, or a fixed
         * literal when encrypt_re reports a negative result.
         */
        public String getfingercode(String value)
        {
            String alldata;
            StringBuffer data = new StringBuffer();
            StringBuffer md5Data = new StringBuffer();
            // A Page of its own: the keyboard's cache, which its keys fill, stays as it is.
            // timeStamp must already be set, because it becomes the encryption context.
            Page cache = new Page(true, false, false);
            // One cache entry per character, so a 6-character value yields 6 entries.
            char[] chars=value.toCharArray();
            for (char ch : chars)
            {
                cache.add("1111111"+ch);
            }

            String ctx = timeStamp;
            // Replaces any existing enc, so a later dismissal reuses this object.
            enc = new PubShahaiEncrypto();    //创建加密对象

            int ret = enc.initctx(ctx);
            if (ret != 0)
            {
            }
            // data receives the ciphertext and md5Data the digest; only data is returned.
            int rs_re = enc.encrypt_re(random, cache, data, md5Data);
            // A negative code means encryption failed; the fixed literal is returned instead of
            // ciphertext.
            if (0 > rs_re) {
                alldata = "\ufffd\ufffd\ufffd\u0734\ufffd\ufffd\ufffd";

            }
            else {
                alldata = data.toString();
                System.out.print(alldata+"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\u0733\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            }
            return alldata;


        }
	 	 
	 	public void SHsetDefShowPage(int page)
	 	{
	 		// The value becomes the tab index that initTab opens with, so only 0..2 select a real
	 		// tab. The switch records whether page is KB_LOW, KB_NUM or KB_PUN, and both outcomes
	 		// store it.
	 		boolean bIsCorrectPageParam = false;
	 		switch(page)
	 		{
	 		case KB_LOW:
	 			bIsCorrectPageParam = true;
	 			break;
	 		case KB_NUM:
	 			bIsCorrectPageParam = true;
	 			break;
	 		case KB_PUN:
	 			bIsCorrectPageParam = true;
	 			break;
	 		}
	 		if (bIsCorrectPageParam)
	 			this.defShowPage = page;
	 	else
	 		this.defShowPage = page;
	 	
	 	
	 	}
	 	
	 	
	 	public void SHsetDebugMode(boolean bDebug)
	 	{
	 		// Toggles Page's static debug switch, which affects every Page, not only this
	 		// keyboard's cache.
	 		if(bDebug)
	 			Page.openDebug();
	 		else
	 			Page.closeDebug();
	 	}
	 	/*
	 	 * 设置页面框架底色
	 	 * 
	 	 * <br>	bg	背景色<br> 
	 	 *  
	 	 */
	 	
	 	public void SHsetUiColour(int bg) {
	 		// Only stored; it takes effect the next time InitKey runs while pages are built or
	 		// rebuilt.
	 		this.colour=bg;
	 		

		}
	 	 // curId：1 小写字母页，2 大写字母页，3 符号页，4 数字页
	 	 private void InitKey(int curId,int colour) {
	 		// The page-specific branch sets del, enter and, for digits, a few icons; the shared
	 		// assignments below then run for every page. key_light, dunpai and fangdajing
	 		// therefore end with the shared value whatever curId is.
	 		if(colour==2){
	 			if (curId == Page.FLAG_PAGE_NUM) {
	 				key_light = R.drawable.sh_key_num_enter_red;
	 				
	 				del = R.drawable.sh_key_del_normal_red6;
	 				enter = R.drawable.sh_key_num_enter_red;
	 				fangdajing = R.drawable.sh_num_fangdajing;
	 				dunpai = R.drawable.sh_num_dunpai_red;
	 			} else if (curId == KB_PUN + 1) {
	 				del = R.drawable.sh_key_del_normal_red1;
					enter = R.drawable.sh_key_enter_normal_red;
				} else if (curId == KB_LOW + 1 || curId == Page.FLAG_PAGE_CAP) {
					del = R.drawable.sh_key_del_normal_red1;
					enter = R.drawable.sh_key_del_normal_red1;
				}
	 			key = R.drawable.sh_key_normal1;
				key_light = R.drawable.sh_key_light_red;
				space_shot = R.drawable.sh_key_space_shot_red;
				space_normal = R.drawable.sh_key_space_normal;
				numkey = R.drawable.sh_key_num_bg_red1;
				numkeylight = R.drawable.shkey;
				key_light_lift = R.drawable.sh_key_light_lift_red3;
				key_light_right = R.drawable.sh_key_light_right_red;
				dunpai = R.drawable.sh_dunpai_red;
				fangdajing = R.drawable.sh_fangdajing_red;
				shift = R.drawable.sh_key_del_normal_red1;
				space_light = R.drawable.sh_key_del_normal_red1;
	 		
	 		}else {
	 			if (curId == Page.FLAG_PAGE_NUM) {
					key_light = R.drawable.sh_key_num_enter_blue;
					del = R.drawable.sh_key_del_normal_blue;
					enter = R.drawable.sh_key_num_enter_blue;
					fangdajing = R.drawable.sh_num_fangdajing;
					dunpai = R.drawable.sh_num_dunpai_blue;
				} else if (curId == KB_PUN + 1) {
					del = R.drawable.sh_key_del_normal_blue;
					enter = R.drawable.sh_key_enter_normal_blue;
				} else
				{
					del = R.drawable.sh_key_shift_blue;
					enter = R.drawable.sh_key_enter_normal_blue;
				}
				key = R.drawable.sh_key_normal1;
				key_light = R.drawable.sh_key_light_blue;
				space_shot = R.drawable.sh_key_space_shot_blue;
				space_normal = R.drawable.sh_key_space_normal;
				numkey = R.drawable.sh_key_num_bg_blue;
				numkeylight = R.drawable.sh_key_num_enter_blue;
				key_light_lift = R.drawable.sh_key_light_lift_blue;
				key_light_right = R.drawable.sh_key_light_right_blue;
				dunpai = R.drawable.sh_dunpai_blue;
				fangdajing = R.drawable.sh_fangdajing_blue;
				shift = R.drawable.sh_key_shift_blue;
				space_light = R.drawable.sh_key_del_normal_blue;
	 		}
		}
	 	
	 	//键盘的声音
	 	public void SHsetHasTouchSound(boolean bHas)
	 	{
	 		// The SoundPool is created only when enabling. Every playBtnSound call is guarded by
	 		// bHasTouchSound, so sp exists whenever a sound plays.
	 		this.bHasTouchSound = bHas;
	 		if(bHasTouchSound)
	 			// 准备音效资源
		 		initButtonClickSound();
	 	}
	 	
	 	//元素数据的接收
	 	public void SHsetdata(String data)
	 	{
	 		
	 		
	 		// Shown by initOpeButton in each page's jump label, so it must be set before
	 		// SHInitKeyboardUI.
	 		this.tesxdata = data;
	 		
	 	}
	 	//键盘震动
	 	public void SHsetHasVibration(boolean bHas)
	 	{
	 		// Acts immediately: true plays the pattern once, false cancels. Every key release
	 		// calls this again, so with vibration on each key press vibrates.
	 		this.bHasVibration = bHas;
	 		if(bHasVibration)
	 			start();
	 		else
	 			stop();
	 	}
	 	private void start() {
	 		mVibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
	 		// Off 50 ms, on 10 ms, off 50 ms, on 500 ms; repeat index -1 plays the pattern once.
	 		long [] pattern = {50,10,50,500}; // OFF/ON/OFF/ON...
	 		mVibrator.vibrate(pattern,-1);
	 	}
	 	private void stop() {
	 		// Fetches the service again because start may never have run, leaving mVibrator unset.
	 		mVibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
	 		mVibrator.cancel();
	 	}
	 	
	 	//时间戳的接收
	 	public void SHsetTimeStamp(String ts)
	 	{
	 		// Used as the initctx context in onDismiss and getfingercode; a context rejected by
	 		// initctx produces a time_error message instead of ciphertext.
	 		this.timeStamp = ts;
	 	}
	 	
	 	//判断数字、字母、符号的随机
	 	public void SHsetKeyboardRandom(boolean bRandomNumber, boolean bRandomChar, boolean bRandomPun)
	 	{
	 		// Builds a new cache on every call, so any input typed so far is dropped.
	 		this.bRandomNum 	= bRandomNumber;
	 		this.bRandomChar 	= bRandomChar;
	 		this.bRandomPun 	= bRandomPun;
	 		//Page 的构造参数取随机标志的反值
	 		cache = new Page(!bRandomNum,!bRandomChar,!bRandomPun);
	 
	 	}
	 	
	 	/*
	 	 * 设置切换页面时重新生成数字、字母、符号键盘所用的标志
	 	 * 
	 	 */
	 	public void SHsetKeyboardRandomnumber(boolean bRandomNumber, boolean bRandomChar, boolean bRandomPun)
	 	{
	 		// Only stored; read later by the actionEnter, fence and doneKey handlers when they
	 		// rebuild a page. The first pages come from cache instead.
	 		this.keyNumber 	= bRandomNumber;
	 		this.keyboradChar 	= bRandomChar;
	 		this.keyboradPUn 	= bRandomPun;
	 				 
	 	}
	 	
	 	public void SHsetTouchDownHighLight(boolean highlight)
	 	{
	 		this.bTouchDownHighLight = highlight;
	 	}
	 	
	 	/**
	 	 * 配置键盘样式并初始化UI
	 	 * @param minLen  最小长度
	 	 * @param maxLen  最大长度
	 	 * @param timeStamp 时间
	 	 * @param useful  是否加密
	 	 * @param colour 界面颜色
	 	 * @param touchDownHighLight 为true则按键盘时高亮
	 	 * @param randomNum 数字键盘是否乱序
	 	 * @param randomChar 字母键盘是否乱序
	 	 * @param randomPun 符号键盘是否乱序
	 	 * @param hasVibration 是否震动
	 	 * @param hasTouchSound  是否有声音
	 	 * @param data 跳转字段文字
	 	 * @param defShowPage 默认显示页面
	 	 * @param debugMode 是否调试模式
	 	 * @param keyboardNum 数字键盘跳转字段
	 	 * @param keyboradChar 字母键盘跳转字段
	 	 * @param keyboradPUn 符号键盘跳转字段
	 	 */
	 	public void setSHKeyboardStyle(int minLen,int maxLen, String timeStamp,boolean useful, int colour, boolean touchDownHighLight, boolean randomNum,boolean randomChar, boolean randomPun, boolean hasVibration, boolean hasTouchSound,String data,int defShowPage,boolean debugMode,boolean keyboardNum,boolean keyboradChar,boolean keyboradPUn)
	 	{
		 		// Order matters. Min is set before max while max is still 20, so min 25 with max
		 		// 30 leaves min at 1 (25 is not below 20) and then sets max to 30. Min 6 with max
		 		// 30 gives 6 and 30. The cache, text, colour and default page must exist before
		 		// SHInitKeyboardUI; the rebuild flags are only needed once the user switches
		 		// pages.
		 		SHsetMinInputLen(minLen);
		 		SHsetMaxInputLen(maxLen);
		 		SHsetTimeStamp(timeStamp);
		 		SHsetIsEncode(useful);
		 		SHsetUiColour(colour);
		 		SHsetTouchDownHighLight(touchDownHighLight);
		 		SHsetKeyboardRandom(randomNum, randomChar, randomPun);
		 		SHsetHasVibration(hasVibration);
		 		SHsetHasTouchSound(hasTouchSound);
		 		SHsetdata(data);
		 		SHsetDebugMode(debugMode);
		 		SHsetDefShowPage(defShowPage);
		 		SHInitKeyboardUI(); 					//初始化UI
		 		SHsetKeyboardRandomnumber(keyboardNum, keyboradChar, keyboradPUn);
		 		 
	
	 	}
	 	
	 		public void SHsetMaxInputLen(int max)
	 		{
	 			// Values outside 1..40, or not above the current minimum, are ignored without
	 			// notice.
	 			if(max > 0  && max <= 40)
	 			{
	 				if(max > MIN_LEGALITY_INPUT_LEN)
	 					MAX_LEGALITY_INPUT_LEN = max;
	 			}
	 		}
	 		
	 		public void SHsetMinInputLen(int min)
	 		{
	 			// Values outside 1..40, or not below the current maximum, are ignored without
	 			// notice.
	 			if(min > 0 && min <= 40)
	 			{
	 				if(min < MAX_LEGALITY_INPUT_LEN)
	 					MIN_LEGALITY_INPUT_LEN = min;
	 			}
	 		}
	 		
	 		public int SHgetMaxInputLen()
	 		{
	 			return this.MAX_LEGALITY_INPUT_LEN;
	 		}
	 		
	 		public int SHgetMinInputLen()
	 		{
	 			return this.MIN_LEGALITY_INPUT_LEN;
	 		}
	 		
	 		public static int SHGetCryError(Message msg)
	 		{
	 			// cry_error is set in onDismiss only when encrypt_re returns a negative code; any
	 			// other message yields -3120. The stored string always comes from
	 			// String.valueOf(int), so parseInt succeeds.
	 			int err = -3120;
	 			if(msg != null)
	 			{
	 				String errStr = msg.getData().getString("cry_error");
	 				if(errStr != null)
	 				{
	 					err = Integer.parseInt(errStr);
	 				}
	 			}
	 			return (err);
	 		}
	 		
	 		public static int SHGetTimeError(Message msg)
	 		{
	 			// time_error is set only when initctx rejects timeStamp; any other message yields
	 			// -3120.
	 			int err = -3120;
	 			if(msg != null)
	 			{
	 				String errStr = msg.getData().getString("time_error");
	 				if(errStr != null)
	 				{
	 					err = Integer.parseInt(errStr);
	 				}
	 			}
	 			return (err);
	 		}



	        public void setOnTouchingLetterChangedListenerkeyboard(OnTouchingLetterChangedListenerkeyboard listener) {
	         // The listener is called only from SHGetCryData, and only after Shgethidden has seen
	         // a hidden message.
	         this.letterChangedListener = listener;
	          }
		
		    //键盘消失
	        public boolean Shgethidden(Message msg) {
	            // Updates keyboardhidden as a side effect, so it must be called before
	            // SHGetCryData for the listener to fire. Click messages carry no keyboard_hidden,
	            // so getBoolean returns false for them.
	            boolean hidden;
	            if(msg==null){
	                hidden=false;
	            }else {
	                keyboardhidden = msg.getData().getBoolean("keyboard_hidden");
	                hidden = keyboardhidden;
	            }
	            return hidden;
	        }

	         /**
	          * Returns cry_data, or null for a null message or when encryption failed. When the
	          * last message passed to Shgethidden was a hidden one, the same value is also handed
	          * to the listener, which can therefore receive null.
	          */
	         public String SHGetCryData(Message msg) {
	            String strcry;
	            if (msg==null){
	            	strcry=null;
	            }else {
	          strcry = msg.getData().getString("cry_data");
             if(keyboardhidden) {
               if(letterChangedListener != null) {
            	 
                  letterChangedListener.onTouchingLetterChangedkeyboard(strcry);
               }
              

            }
	             strcry=msg.getData().getString("cry_data");
	                 }
	            return  strcry;
	        }
		
	 		public static String SHGetCryData1(Message msg)
	 		{
	 			// Same lookup as SHGetCryData without touching keyboardhidden or the listener.
	 			String strCry = null;
	 			if(msg != null)
	 			{
	 				strCry = msg.getData().getString("cry_data");
	 				
	 				
	 			}
	 			return strCry;
	 		}
	 		
	 		public static String getMD5(Message msg) {
		
				// md5_data is added only when encryption succeeds, so other messages give null.
				String strCry = null;
				if (msg!=null)
				{
					strCry=msg.getData().getString("md5_data");
				}
				return strCry;
			}

            public static String getOri(Message msg)
            {

                // Returns the orient string from the message data, or null.
                String strcor=null;
                if (msg!=null)
                {
                    strcor=msg.getData().getString("orient");

                }
                return strcor;
            }
	 		/*
			 * 返回输入长度
			 */
	 		
			public static int SHGetInputLength(Message msg) {
			// -3120 only for a null message; getInt returns 0 when the key is absent. Click and
			// hidden messages all carry input_content_len.
			int len = -3120;
			if(msg != null)
			{
				len = msg.getData().getInt("input_content_len");
			}
			return len;
			}

			public void SHsetIsEncode(boolean encode)
			{
				// Consulted only by SHclearKeyboardData to decide whether to drop enc.
				this.bEncode = encode;
			}
			public void SHhiddenKeyboard() {
				// Dismissal runs the OnDismissListener, so hiding also encrypts and posts
				// SH_MSG_KEYBOARD_HIDDEN.
				dismiss();
			}
			
			public void SHclearKeyboardData() {
				//重置键盘
				if(cache != null)
				{
					// Empties the entered keys and refreshes the Page; the visible key labels are
					// not rebuilt here.
					cache.cleanAllLetterFromInnerCache();
					cache.refresh();
				}
				if(bEncode)
				{
					enc = null;
				}
			}	
			public void SHInitKeyboardUI()
			{	
				
				// cache must already exist (SHsetKeyboardRandom), since its four page strings feed
				// initTab. The upper-case string is kept in mTextCap for the shift key; the other
				// three build the initial tabs.
				inflater = LayoutInflater.from(context);
				mTextCap = cache.getLetterFromPage(Page.FLAG_PAGE_CAP);
				mTextLow = cache.getLetterFromPage(KB_LOW + 1);
				mTextNum = cache.getLetterFromPage(Page.FLAG_PAGE_NUM);
				mTextPun = cache.getLetterFromPage(KB_PUN + 1);
				initTab();
				setWidth(mw);
				setHeight(mh);
				setContentView(tabHost);
				// Posts exactly one message per dismissal: a bare length when input is too short,
				// time_error when the context is rejected, or cry_error or cry_data otherwise.
				setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@SuppressLint("NewApi")
					@Override
					public void onDismiss() {
						// The scroll restore is posted so it runs after the padding reset has been
						// processed.
						if(isCover) {
	                        rootView.setPadding(0, 0, 0, 0);
	                        new Handler().post(new Runnable() {
	                            @Override
	                            public void run() {
	                                if(scrollview!=null) {
	                                    scrollview.setScrollY(intPaddingTopScoll);
	                                }
	                            }
	                        });
	                    }
						Message msg = new Message();
						msg.what = SH_MSG_KEYBOARD_HIDDEN;
						Bundle data = new Bundle();
						// Below the minimum nothing is encrypted: with MIN 6 and 4 keys entered,
						// the message carries only input_content_len = 4.
						if(MIN_LEGALITY_INPUT_LEN > cache.getOriLength())
						{
							data.putInt("input_content_len", cache.getOriLength());
							
						}
						else
						{
							// Reuses an enc left by an earlier dismissal or by getfingercode.
							if(enc == null){
								enc = new PubShahaiEncrypto();	
							}
							
							String ctx = timeStamp;
							int ret = enc.initctx(ctx);
							StringBuffer sb1=new StringBuffer();
							StringBuffer sb2=new StringBuffer();
							// A nonzero initctx result sends only time_error, adds back the window
							// offset as below and returns.
							if(ret != 0){
								//时间戳不对返回错误
								data.putString("time_error", String.valueOf(ret));
								msg.setData(data);
				                mHandler.sendMessage(msg);
				                WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
				                wl.y += mh-rootView.getBottom();
				                activity.getWindow().setAttributes(wl);
				                return;	
							}
							// Encrypts the whole cache with the instance's random string; sb1
							// receives the ciphertext and sb2 the digest.
							int rs = enc.encrypt_re(random, cache, sb1, sb2);
							// Negative results are errors; the length and hidden flag are still
							// sent.
							if(0 > rs)
							{	
								data.putString("cry_error", String.valueOf(rs));//密文返回失败
								data.putInt("input_content_len", cache.getOriLength());
								data.putBoolean("keyboard_hidden", true);
								
							}
							else
							{
								data.putString("cry_data", sb1.toString());//加密返回成功 密文
								data.putInt("input_content_len", cache.getOriLength());
								data.putBoolean("keyboard_hidden", true);
								
								String mdData=sb2.toString();
								if(mdData!=null)
								{
								data.putString("md5_data", mdData);
								}
							}
						}
						msg.setData(data);
		                mHandler.sendMessage(msg);
		                
		                WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
		                // Adds back exactly the amount SHshow subtracted from wl.y, so the
		                // expressions here, in the time_error branch and in SHshow must stay identical.
		                wl.y += mh-rootView.getBottom();
		                
		               
		                activity.getWindow().setAttributes(wl);
					}

				});
				// Without focus the popup leaves key focus with the activity's views; with outside
				// touch enabled, a tap outside dismisses it, which runs onDismiss.
				setFocusable(false);
				setTouchable(true);
				setOutsideTouchable(true);
				setAnimationStyle(R.style.AnimationPreview);
				//设置背景后点击外部可关闭弹窗
				setBackgroundDrawable(new ColorDrawable(0x0000));
				// Applies the size, content and flags to a popup that may already be showing.
				update();
			}
			

	 		
	 		public void SHshow(EditText edi, boolean huanhang,ScrollView scrollView)
	 		{
	 			// The saved scroll is restored by onDismiss and subtracted from the padding shift
	 			// below.
	 			if (scrollView != null) {
						scrollview = scrollView;
						intPaddingTopScoll = scrollview.getScrollY();
					}
					// TYPE_NULL stops the system input method from opening for this field, and the
					// call below hides it if it is already up.
					edi.setInputType(InputType.TYPE_NULL);
					// 隐藏系统软键盘
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edi.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					WindowManager.LayoutParams wl = activity.getWindow().getAttributes(); 
					int y = wl.y;
					// Moves the activity window by mh - rootView.getBottom(): with wl.y 0, mh 768
					// and bottom 1800, wl.y becomes 1032. onDismiss adds the same expression back.
					y -= mh - rootView.getBottom();
					wl.y = y;
					Rect rc = new Rect();
					activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
					activity.getWindow().setAttributes(wl);
					// Vertical offset used when huanhang is false: root height plus status bar
					// plus visible-frame top minus display height, e.g. 1700 + 60 + 60 - 1920 =
					// -100.
					int top = (rootView.getHeight() + getStatusBarHeight(context)+ rc.top) - activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
					
					int[] s=new int[2];
					edi.getLocationInWindow(s);
					
					// s[1] is the edit text's top in window coordinates.
					int bottom=s[1];
					rootView.getLocationInWindow(new int[2]);
					
					int editextbottom = bottom + edi.getHeight();
					
					// Space left below the edit text once the keyboard is up: 1920 - 768 - 1300 =
					// -148 means covered, and the root's top padding then changes by -148 minus
					// the saved scroll, pulling content upward.
					int isCoverBottom = fullheight -mh- editextbottom ;
					isCover = isCoverBottom <= 0;
					if(isCover) {
						rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop()+isCoverBottom - intPaddingTopScoll, 
								rootView.getPaddingRight(), rootView.getPaddingBottom());
					}
					// Both modes anchor to the bottom centre of rootView; only the vertical offset
					// differs.
					if (huanhang) {
						showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

					} else
					{
						showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,top);
					}
					update();
	 		}

			public static int dip2px(Context context, float dipValue) 
			 { 
			  // Rounds to nearest: density 3 and 10 dp give (int)(30.5) = 30 px.
			  final float scale = context.getResources().getDisplayMetrics().density; 
			  return (int) (dipValue * scale + 0.5f); 
			 }
	 		
			public void AnimationExe(View tMainLayout,boolean change,float bottom) {
				// Moves the view vertically by bottom times its own height over 400 ms; fillAfter
				// keeps it at the end position instead of snapping back.
				TranslateAnimation anim = new TranslateAnimation(
				    Animation.RELATIVE_TO_SELF, 0f,
				    Animation.RELATIVE_TO_SELF, 0f,
				    Animation.RELATIVE_TO_SELF, 0f,
				    Animation.RELATIVE_TO_SELF, bottom);
				anim.setDuration(400);
                anim.setFillAfter(change);
				tMainLayout.startAnimation(anim);
		   }
	 		
			static int getStatusBarHeight(Context c) {
				int statusBarHeight = 0;
				// Reads the platform status bar dimension by reflection; any failure is printed
				// and 0 is returned, which shifts SHshow's offset by that amount.
				try {
				    Class<?> clazz = Class.forName("com.android.internal.R$dimen");
				    Object object = clazz.newInstance();
				    
				    int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
				    statusBarHeight = c.getResources().getDimensionPixelSize(height);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return statusBarHeight;
			}
	 		
			private void initButtonClickSound()
			{
				 //参数1：设置音频流的最大数量
				 //参数2：设置音频流的类型
				 //参数3：设置音频流的质量
				 //创建SoundPool对象
				 sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
				 //加载指定音频文件，并将声音id返回
				 sp.load(activity, R.raw.sh_kb_click_sound,1);
			}
			
			private void playBtnSound() //参数1：指定声音id，加载到内存的返回声音id
			{
				 //参数2：左声道音量
				 //参数3：右声道的音量
				 //参数4：音效的优先级
				 //参数5：是否需要重复播放
				//参数6：指定播放速率
				 //播放音频
				 sp.play(1,1, 1, 0, 0, 1);
			}
			public void SHToast(final Activity activity, final String info, final int time)
			{
				// Uses the keyboard's own activity for the UI thread and the toast. The offset
				// recovers the screen height from mh: with mh 768, (768/0.4 - 768)/2 = 576 px
				// below centre. The toast is cancelled after time ms, at most the long duration.
				this.activity.runOnUiThread(new Runnable() {
			           public void run() {
			        	   
			        	   final Toast toast = Toast.makeText(SHKeyboard.this.activity, info, Toast.LENGTH_LONG);  
					       toast.show();  
					       toast.setGravity(Gravity.CENTER, 0, (int)(mh/0.4-mh)/2);  

					         
							new Handler().postDelayed(new Runnable() 
							{
								  
							public void run()  
							{  
								toast.cancel();  
							}  
							},time);  
			        	   }
				});
				}


		private void initTab() {
			// Tab indexes are 0 letters, 1 digits, 2 punctuation, so defShowPage must be one of
			// these; indicators are empty strings.
			layout = inflater.inflate(R.layout.sh_keyboard, null);
			
			
			tabHost = (TabHost) layout.findViewById(android.R.id.tabhost);
			tabHost.setup();
			tabHost.addTab(tabHost.newTabSpec("low").setIndicator("").setContent(R.id.l_low));
			tabHost.addTab(tabHost.newTabSpec("num").setIndicator("").setContent(R.id.l_num));
			tabHost.addTab(tabHost.newTabSpec("pun").setIndicator("").setContent(R.id.l_pun));
			tabHost.setCurrentTab(defShowPage);
		
			 
			
			
			//初始化小写页面
			View pageLow = layout.findViewById(R.id.l_low);

			// Highlight labels equal the normal labels. For each page, initCommonButton runs
			// before initOpeButton because it calls InitKey, which sets the drawable fields
			// initOpeButton reads.
			String[] drawIds =  refreshCharDrawId(mTextLow,cLowLetterS,cLowLetter);
			String[] drawHighIds =  refreshCharDrawId(mTextLow,cLowLetterS,cLowLetter);
			initCommonButton(mLowIds,mTextLow,drawIds,drawHighIds,cache,pageLow,KB_LOW + 1);
			initOpeButton(cache,pageLow,KB_LOW + 1,defShowPage);
			
			//初始化数字页面
			View pageNum = layout.findViewById(R.id.l_num);

			String[] drawIds1 =  refreshNumDrawId(mTextNum,cDigitS,cDigit);
			String[] drawHighIds1 =  refreshNumDrawId(mTextNum,cDigitS,cDigit);
			initCommonButton(mNumIds,mTextNum,drawIds1,drawHighIds1,cache,pageNum,Page.FLAG_PAGE_NUM);
			initOpeButton(cache,pageNum,Page.FLAG_PAGE_NUM,defShowPage);
			//初始化标点页面
			View pagePun = layout.findViewById(R.id.l_pun);

			String[] drawIds2 =  refreshPunDrawId(mTextPun,cPuncS,cPunc);
			String[] drawHighIds2 =  refreshPunDrawId(mTextPun,cPuncS,cPunc);
			initCommonButton(mPuncIds,mTextPun,drawIds2,drawHighIds2,cache,pagePun,KB_PUN + 1);
			initOpeButton(cache,pagePun,KB_PUN + 1,defShowPage);
			
		}
		
		private static String[] refreshCharDrawId(String txt1,String[] txt, char[] tChar) {
			// Maps every character except the last to a label through its index in tChar; the last
			// slot always gets txt's last entry, the space. A character missing from tChar gives
			// index -1 and an ArrayIndexOutOfBoundsException, as does a txt1 longer than txt.
			String[] tReturnId = new String[txt.length];
			int len = txt1.length();
			for(int i=0;i<len-1;i++)
			{
				tReturnId[i] = txt[getIndexFromChar(txt1.charAt(i), tChar)];
			}
			tReturnId[tReturnId.length - 1] = txt[txt.length - 1];
			return tReturnId;
		}
		private static String[] refreshPunDrawId(String txt1,String[] txt, char[] tChar) {
			// Same mapping as refreshCharDrawId, with the space label forced into the final slot.
			String[] tReturnId = new String[txt.length];
			int len = txt1.length();
			for(int i=0;i<len-1;i++)
			{
				tReturnId[i] = txt[getIndexFromChar(txt1.charAt(i), tChar)];
			}
			tReturnId[tReturnId.length - 1] = txt[txt.length - 1];
			return tReturnId;
		}
		
		private static String[] refreshNumDrawId(String txt1,String[] txt, char[] tChar) {
			// Maps every character, with no fixed trailing slot, since the digit page has no space
			// key.
			String[] tReturnId = new String[txt.length];
			int len = txt1.length();
			for(int i=0;i<len;i++)
			{
				tReturnId[i] = txt[getIndexFromChar(txt1.charAt(i), tChar)];
			}
			return tReturnId;
		}
		
		private static int getIndexFromChar(char c, char[] tChar) {
			// Linear search returning the first match; -1 for a null or empty array or a character
			// not present.
			if(tChar == null || tChar.length == 0)
			{
				return -1;
			}
			else
			{
				for(int i=0;i<tChar.length;i++)
				{
					if(c == tChar[i])
					{
						return i;
					}
				}
			}
			return -1;
		}
		
		// curId：1 小写字母页，2 大写字母页，3 符号页，4 数字页
		@SuppressLint("NewApi")
		private void initOpeButton(final Page cache,View curView,int curId,final int defShowPage)
		 {
			// Op-key sizes for a 1080x768 popup: margins 15, top bar 126, gap 38, key height
			// (768-126-38-60)/4 = 136, keyWidth (1080-165)/10 = 91, second-row inset 70, side key
			// width 146, bottom-row key width (1080-75)/4 = 251. The margin factor here is 0.014,
			// while initCommonButton uses 0.018.
			int marginsWidth = (int)(mw*0.014f);
			int toplayoutHeigth = (int)(mh*0.165);
			int del3Heigth = (int)(mh*0.05);//顶部栏下方的间距
			int numOrLettersRemainingHeight  = (mh- toplayoutHeigth-del3Heigth-marginsWidth*4)/4;//数字与字母按键的高度
	    	 int emptyWidth = mw - marginsWidth*11 ;//除去间隙后的总宽度
			int keyWidth =  emptyWidth / 10;
			int fourOperaWidth = (mw - (keyWidth*9+marginsWidth*8))/2; //第二行左右留白
			int doubleKeyWidth=(mw-(keyWidth*7+marginsWidth*10))/2;//双字符键的左右边
			int fourOpdoubleKeyWidth=(mw-marginsWidth*5)/4;//底行按键的宽度
			int textPaddings = (int) (mh*0.023);
			// Only logs an unexpected page id; layout below runs regardless.
			switch (curId)
			{
			case KB_LOW + 1:
				break;
			case Page.FLAG_PAGE_CAP:
				break;
			case KB_PUN + 1:
				break;
			case Page.FLAG_PAGE_NUM:
				break;
			default:
				System.err.println("invalid  param , at  initOpeButton");
				break;
			}

			// Each lookup is null-checked because not every page layout contains every control.
			RelativeLayout  topright=(RelativeLayout) curView.findViewById(R.id.toplayout);//上方
			if(topright!=null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topright.getLayoutParams();
				params.height=toplayoutHeigth;
				topright.setLayoutParams(params);
			}
			ImageView logo=(ImageView) curView.findViewById(R.id.logo);//logo
			if(logo!=null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
				params.setMargins(marginsWidth, 0, 0, 0);
				params.height=(int) (numOrLettersRemainingHeight*0.6);
				params.width=(int) (numOrLettersRemainingHeight*0.6);
				logo.setLayoutParams(params);
				// Places the logo after two key widths and three margins.
				logo.setX((2*keyWidth+marginsWidth*3));
			}
			final Button enterdone = (Button) curView.findViewById(R.id.enterdone);//完成
			final  TextView jumpNum=(TextView)curView.findViewById(R.id.l_action_jump_num);//跳转字段
			if(jumpNum!=null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) jumpNum.getLayoutParams();
				params.setMargins(marginsWidth, 0, 0, 0);
				jumpNum.setLayoutParams(params);
				// Places the jump label after three key widths, right of the logo.
				jumpNum.setX((float) (keyWidth*3+marginsWidth*3.5));
				jumpNum.setText(tesxdata);
				jumpNum.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float) (numOrLettersRemainingHeight/2.5));
				jumpNum.setTextColor(Color.BLACK);
			}
			if(enterdone!=null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) enterdone.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				// Puts the done button near the right edge, one sixth of the width wide.
				enterdone.setX((float) (keyWidth*8+marginsWidth*9.2));
				params.width=mw/6;
				enterdone.setText("完成");
				enterdone.setLayoutParams(params);
				enterdone.setTextSize(TypedValue.COMPLEX_UNIT_PX,numOrLettersRemainingHeight/2);
			}
			// Every page layout must contain enterdone, since this listener is attached outside
			// the null check. Release dismisses the popup, which triggers encryption; returning
			// false lets the button's own touch handling continue.
			enterdone.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if(motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
						if(bHasTouchSound) {
							playBtnSound();
							enterdone.setText("完成");
						}
					}else if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
						enterdone.setText("完成");
						SHhiddenKeyboard();
					}
					return false;
				}
			});

			final ImageButton shift = (ImageButton) curView.findViewById(R.id.l_shift);//上箭头
			if(shift!=null) {
				// Only the letter pages get shift art; other pages keep their layout drawable but
				// still get size and position.
				if (curId == Page.FLAG_PAGE_CAP || curId == KB_LOW + 1) {
					if (curId == KB_LOW + 1) {
						shift.setBackgroundResource(this.shift);
						shift.setImageResource(R.drawable.sh_key_icon_shift_normal3);
					} else {

						shift.setBackgroundResource(this.shift);
						shift.setImageResource(R.drawable.sh_key_icon_shift_normal4);
					}
				}
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shift.getLayoutParams();
				params.width = doubleKeyWidth;
				params.height = numOrLettersRemainingHeight;
				shift.setLayoutParams(params);
				shift.setX(marginsWidth);
				// Third letter row: top bar, gap, two margins and two key heights below the popup
				// top.
				shift.setY(toplayoutHeigth + del3Heigth + marginsWidth * 2 + numOrLettersRemainingHeight *2);
				// Toggles lower and upper case in place on the same view, using the strings
				// captured at UI build time, and rebuilds both key sets so new listeners with the
				// new curId replace the old ones.
				shift.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(bHasTouchSound)
							playBtnSound();
						if (curId == Page.FLAG_PAGE_CAP) {
							//大写切换回小写
							String[] drawIds4 = refreshCharDrawId(mTextLow, cLowLetterS, cLowLetter);
							String[] drawHighIds4 = refreshCharDrawId(mTextLow, cLowLetterS, cLowLetter);
							initCommonButton(mLowIds, mTextLow, drawIds4, drawHighIds4, cache, curView, KB_LOW + 1);
							initOpeButton(cache, curView, KB_LOW + 1, 0);
						} else {
							//小写切换到大写
							String[] drawIds3 = refreshCharDrawId(mTextCap, cUpperLetterS, cUpperLetter);
							String[] drawHighIds3 = refreshCharDrawId(mTextCap, cUpperLetterS, cUpperLetter);
							initCommonButton(mLowIds, mTextCap, drawIds3, drawHighIds3, cache, curView, Page.FLAG_PAGE_CAP);
							initOpeButton(cache, curView, Page.FLAG_PAGE_CAP, 0);
						}
					}
				});
			}
		final Button actionEnter = (Button) curView.findViewById(R.id.actionEnter);	//切换符号/字母页面的按钮
		final ImageButton actiondel = (ImageButton) curView.findViewById(R.id.actiondelnum);	//删除按钮
		// The digit page's delete key sits in the fourth row, third column, using the digit key
		// size.
		if (actiondel != null&&curId==Page.FLAG_PAGE_NUM)
		 {	
			 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actiondel.getLayoutParams();
			 actiondel.setBackgroundResource(del);
			 actiondel.setImageResource(R.drawable.sh_key_backspace_normal2);
			 // Digit key size for a 1080x768 popup: height (768-6-126)/4.5 = 141, width
			 // (1080-6)/3.13 = 343.
			 int numheight1 = (int)((mh - 6 -toplayoutHeigth)/4.5);
			 int numwidth1 = (int)((mw - 6 )/3.13);
			 params.width = numwidth1;
			 params.height=numheight1;
			 actiondel.setY((float) (9+numheight1*3.3+toplayoutHeigth+del3Heigth*0.7) );
			 actiondel.setX((float) ( numwidth1*2+6+marginsWidth*1.7) );
			 actiondel.setOnTouchListener(new OnTouchListener()
			 {
				 public boolean onTouch(View v, MotionEvent event) 
				 {
					 if(event.getAction() == MotionEvent.ACTION_DOWN)
					 {
						 if(bHasTouchSound)
						 	playBtnSound();
						 if(bTouchDownHighLight)
							 actiondel.setImageResource(R.drawable.sh_key_backspace_pressed);
					 }
					 else if(event.getAction() == MotionEvent.ACTION_UP)
					 {
						 // Release removes the last entry and reports the new length.
						 if(cache != null)
							{
								Message msg = new Message();
								msg.what = SH_MSG_KEYBOARD_CLICK;
								//キーが押下されたことを通知
								Bundle data = new Bundle();
								cache.delLastLetterFromInnerCache();
								data.putInt("input_content_len", cache.getOriLength());
								msg.setData(data);
		          				 
		          				 mHandler.sendMessage(msg);			         
							}
						 actiondel.setImageResource(R.drawable.sh_key_backspace_normal2);
					 }
					 return false;
				}
			}
			);
			 
			 	// Long press clears all input and reports length 0; returning true marks the long
			 	// press as handled.
			 	actiondel.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View arg0) {
						if(bHasTouchSound)
							playBtnSound();//声音
						if(cache != null)
						{
							cache.cleanAllLetterFromInnerCache();
							Message msg = new Message();
							msg.what = SH_MSG_KEYBOARD_CLICK;
							//キーが押下されたことを通知
							Bundle data = new Bundle();
							data.putInt("input_content_len", 0);
							msg.setData(data);
          				 
          				 mHandler.sendMessage(msg);
          				 return true;
						}
						
						return false;
					}
				});
		 }
			// Letter pages label this key #+= at the bottom right; the punctuation page labels it
			// ABC beside the delete key.
			if (actionEnter != null) {
				if (curId == KB_LOW+1) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionEnter.getLayoutParams();
					actionEnter.setBackgroundResource(del); //回删颜色
					params.setMargins(0, 0, 0, 0);
					params.width = fourOpdoubleKeyWidth;
					params.height = numOrLettersRemainingHeight;

					actionEnter.setY(toplayoutHeigth + del3Heigth + marginsWidth * 3 + numOrLettersRemainingHeight * 3);
					actionEnter.setX(marginsWidth * 4 + fourOpdoubleKeyWidth * 3);
					actionEnter.setLayoutParams(params);
					actionEnter.setText("#+=");
					actionEnter.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (numOrLettersRemainingHeight/2.5));
					actionEnter.setTextColor(Color.BLACK);
				}
				else  if (curId == Page.FLAG_PAGE_CAP) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionEnter.getLayoutParams();
					actionEnter.setBackgroundResource(del); //回删颜色
					params.setMargins(0, 0, 0, 0);
					params.width = fourOpdoubleKeyWidth;
					params.height = numOrLettersRemainingHeight;

					actionEnter.setY(toplayoutHeigth + del3Heigth + marginsWidth * 3 + numOrLettersRemainingHeight * 3);
					actionEnter.setX(marginsWidth * 4 + fourOpdoubleKeyWidth * 3);
					actionEnter.setLayoutParams(params);
					actionEnter.setText("#+=");
					actionEnter.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (numOrLettersRemainingHeight/2.5));
					actionEnter.setTextColor(Color.BLACK);
				}
				else if (curId == KB_PUN+1) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionEnter.getLayoutParams();
					actionEnter.setBackgroundResource(del); //回删颜色
					params.setMargins(0, 0, 0, 0);
					params.width = doubleKeyWidth;
					params.height = numOrLettersRemainingHeight;
					actionEnter.setY(toplayoutHeigth + del3Heigth + marginsWidth * 3 + numOrLettersRemainingHeight * 3);
					actionEnter.setX(keyWidth*7+doubleKeyWidth+marginsWidth*9);
					actionEnter.setLayoutParams(params);
					actionEnter.setText("ABC");
					actionEnter.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (numOrLettersRemainingHeight/2.5));
					actionEnter.setTextColor(Color.BLACK);
				}
				// Release switches tab and rebuilds the target page from a fresh page string, so a
				// page set to random gets a new order each time it is entered.
				actionEnter.setOnTouchListener(new OnTouchListener() {

					@SuppressLint("NewApi")
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						if (action == MotionEvent.ACTION_DOWN) {
							if (bTouchDownHighLight) {
								actionEnter.setTextColor(Color.BLACK);
							}
						} else if (action == MotionEvent.ACTION_UP) {
							
							if (curId == KB_PUN+1) {
								if (bHasTouchSound)
									playBtnSound();
							
								tabHost.setCurrentTab(0);
								// The appended space becomes the last character, matching the
								// space id at the end of mLowIds; initCommonButton skips a page
								// whose string length differs from its id count.
								String mTextLow = new String(ShaHaiSoftkey.makeLowLetterPage(keyboradChar?false:true))+" ";

								View pageLow = layout.findViewById(R.id.l_low);
								String[] drawIds = refreshCharDrawId(mTextLow, cLowLetterS, cLowLetter);
								String[] drawHighIds = refreshCharDrawId(mTextLow, cLowLetterS, cLowLetter);
								initCommonButton(mLowIds, mTextLow, drawIds, drawHighIds, cache, pageLow, KB_LOW + 1);
								initOpeButton(cache, pageLow, KB_LOW + 1, defShowPage);
								actionEnter.setTextColor(Color.WHITE);
							}
							else if(curId==KB_LOW+1) {
								//切换到标点页面
								tabHost.setCurrentTab(2);
								String mTextPun = new String(ShaHaiSoftkey.makePunctuationPage(keyboradPUn? false:true));
								View pagePun = layout.findViewById(R.id.l_pun);
								String[] drawIds2 =  refreshPunDrawId(mTextPun,cPuncS,cPunc);
								String[] drawHighIds2 =  refreshPunDrawId(mTextPun,cPuncS,cPunc);
								initCommonButton(mPuncIds,mTextPun,drawIds2,drawHighIds2,cache,pagePun,KB_PUN + 1);
								initOpeButton(cache,pagePun,KB_PUN + 1,defShowPage);
							}
							else if (curId == Page.FLAG_PAGE_CAP) {
								tabHost.setCurrentTab(2);
								String mTextPun = new String(ShaHaiSoftkey.makePunctuationPage(keyboradPUn? false:true));

								View pagePun = layout.findViewById(R.id.l_pun);
								String[] drawIds2 =  refreshPunDrawId(mTextPun,cPuncS,cPunc);
								String[] drawHighIds2 =  refreshPunDrawId(mTextPun,cPuncS,cPunc);
								initCommonButton(mPuncIds,mTextPun,drawIds2,drawHighIds2,cache,pagePun,KB_PUN + 1);
								initOpeButton(cache,pagePun,KB_PUN + 1,defShowPage);

							}
						}
						return false;
					}
				});
			}
			
		// The letter and punctuation delete key sits at the right end of the third row, mirroring
		// the shift key's position.
		final ImageButton del = (ImageButton) curView.findViewById(R.id.actionDel);	//删除按钮
		if (del != null)
		 {	
			 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) del.getLayoutParams();
			 if(curId == KB_LOW + 1||curId == Page.FLAG_PAGE_CAP||curId==KB_PUN+1){
				 del.setBackgroundResource(this.del);
				 del.setImageResource(R.drawable.sh_key_backspace_normal2);
				 params.width = doubleKeyWidth;
				 del.setX(keyWidth*7+doubleKeyWidth+marginsWidth*9);
				 del.setY(toplayoutHeigth + del3Heigth + marginsWidth * 2 + numOrLettersRemainingHeight *2);
				 params.height = numOrLettersRemainingHeight ;
			 }
			 del.setLayoutParams(params);
			 del.setOnTouchListener(new OnTouchListener()
			 {
				 public boolean onTouch(View v, MotionEvent event) 
				 {
					 if(event.getAction() == MotionEvent.ACTION_DOWN)
					 {
						 if(bHasTouchSound)
						 	playBtnSound();
						 if(bTouchDownHighLight)
							 del.setImageResource(R.drawable.sh_key_backspace_pressed);
					 }
					 else if(event.getAction() == MotionEvent.ACTION_UP)
					 {
						 // Same behaviour as the digit delete key: remove the last entry and
						 // report the length.
						 if(cache != null)
							{
								Message msg = new Message();
								msg.what = SH_MSG_KEYBOARD_CLICK;
								//キーが押下されたことを通知
								Bundle data = new Bundle();
								cache.delLastLetterFromInnerCache();
								data.putInt("input_content_len", cache.getOriLength());
								msg.setData(data);
		          				 
		          				 mHandler.sendMessage(msg);			         
							}
						 del.setImageResource(R.drawable.sh_key_backspace_normal2);
					 }
					 return false;
				}
			}
			);
			 // Long press clears everything and reports 0, as on the digit page.
			 del.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					if(bHasTouchSound)
						playBtnSound();//声音
					if(cache != null)
					{
						cache.cleanAllLetterFromInnerCache();
						Message msg = new Message();
						msg.what = SH_MSG_KEYBOARD_CLICK;
						//キーが押下されたことを通知
						Bundle data = new Bundle();
						data.putInt("input_content_len", 0);
						msg.setData(data);
      				 
      				 mHandler.sendMessage(msg);
      				 return true;
					}
					
					return false;
				}
			});
		 }
			Button fence = (Button) curView.findViewById(R.id.actionfencenum);	//ABC 按钮
			if (fence != null)
			 {	 
				 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fence.getLayoutParams();
				 // Only the digit page resizes this key, placing it at the fourth row's left under
				 // the first digit column.
				 if (curId == Page.FLAG_PAGE_NUM)
				 {
				 fence.setBackgroundResource(R.drawable.sh_key_del_normal_red6);
				 int numheight1 = (int)((mh - 6 -toplayoutHeigth)/4.5);
				 int numwidth1 = (int)((mw - 6 )/3.13);
				 params.width = numwidth1-1;
				 params.height=numheight1;
				 fence.setY((float) (9+numheight1*3.3+toplayoutHeigth+del3Heigth*0.7) );
				 fence.setX((float) ( marginsWidth*0.5) );
				 fence.setPadding(0,numheight1/4,0,0);
				 fence.setText("ABC");
				 fence.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (numOrLettersRemainingHeight/2.5));
				 fence.setTextColor(Color.BLACK);
				 }
				 fence.setOnTouchListener(new OnTouchListener()
				 {
					 public boolean onTouch(View v, MotionEvent event) 
					 {
					  if(event.getAction() == MotionEvent.ACTION_DOWN)
					  {
					   
					  }
					  else if(event.getAction() == MotionEvent.ACTION_UP)
					  {
						  // Release returns to the letters tab, rebuilt with a fresh page string.
						  tabHost.setCurrentTab(0);
							String mTextLow = new String(ShaHaiSoftkey.makeLowLetterPage(keyboradChar? false:true))+" ";

							View pageLow = layout.findViewById(R.id.l_low);

							String[] drawIds =  refreshCharDrawId(mTextLow,cLowLetterS,cLowLetter);
							String[] drawHighIds =  refreshCharDrawId(mTextLow,cLowLetterS,cLowLetter);
							initCommonButton(mLowIds,mTextLow,drawIds,drawHighIds,cache,pageLow,KB_LOW + 1);
							initOpeButton(cache,pageLow,KB_LOW + 1,defShowPage);
					  }
					  return false;
					 }
					}
					);
			 }	
			 
			 Button doneKey = (Button) curView.findViewById(R.id.actionfence);
			 if (doneKey != null)
			 {	
				 // Bottom-left key on every page that has it; narrower on the punctuation page to
				 // match its side keys.
				 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) doneKey.getLayoutParams();
				 doneKey.setBackgroundResource(this.del);
				 params.setMargins(0, 0, marginsWidth, 0);
				 params.height = numOrLettersRemainingHeight;
				 if(curId==KB_PUN+1){
					 params.width=doubleKeyWidth; 
				 }
				 else{
					params.width=fourOpdoubleKeyWidth;  
				 }
				 doneKey.setLayoutParams(params);
				doneKey.setY(toplayoutHeigth+del3Heigth+marginsWidth*3+numOrLettersRemainingHeight*3);
				 doneKey.setX(marginsWidth);
				 doneKey.setLayoutParams(params);
				 doneKey.setText("123");
				 doneKey.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (numOrLettersRemainingHeight/2.5));
				 doneKey.setTextColor(Color.BLACK);
				 doneKey.setOnTouchListener(new OnTouchListener()
				 {
					 public boolean onTouch(View view, MotionEvent motionEvent)
					 {
					  if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
					  {
					   
					  }
					  else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
					  {

							// Release switches to the digit tab and rebuilds it with a fresh digit
							// page.
							tabHost.setCurrentTab(1);
							String mTextNum = new String(ShaHaiSoftkey.makeNumPage(keyNumber? false:true));

							View pageNum = layout.findViewById(R.id.l_num);

							String[] drawIds1 =  refreshNumDrawId(mTextNum,cDigitS,cDigit);
							String[] drawHighIds1 =  refreshNumDrawId(mTextNum,cDigitS,cDigit);
							initCommonButton(mNumIds,mTextNum,drawIds1,drawHighIds1,cache,pageNum,Page.FLAG_PAGE_NUM);
							initOpeButton(cache,pageNum,Page.FLAG_PAGE_NUM,defShowPage);
					  }
					  return  false;
					 }
					}
					);
			 }
		 }
		
		/**
		 * Lays out one page's character keys and installs their press and release behaviour. Sizes
		 * for a 1080x768 popup: margins 19, keyWidth (1080-209)/10 = 87, key height
		 * (768-126-38-76)/4 = 132, second-row inset 72, side width 140, bottom width 246.
		 */
		@SuppressLint("NewApi")
		private void initCommonButton(int[] id, String txt, String[] drawid,String[] drawHightid, final Page cache,View curView,int curId)
		{
			int marginsWidth = (int)(mw*0.018f);//按键的左右的边距
			int toplayoutHeigth = (int)(mh*0.165);  //控件上方的高度
			int del3Heigth = (int)(mh*0.05);//顶部栏下方的间距
			int numOrLettersRemainingHeight  = (mh- toplayoutHeigth-del3Heigth-marginsWidth*4)/4;//数字与字母按键的高度
	    	int emptyWidth = mw - marginsWidth*11 ;//除去间隙后的总宽度
			int keyWidth =  emptyWidth / 10;
			int fourOperaWidth = (mw - (keyWidth*9+marginsWidth*8))/2; //第二行左右留白
			int doubleKeyWidth=(mw-(keyWidth*7+marginsWidth*10))/2;//双字符键的左右边
			int fourOpdoubleKeyWidth=(mw-marginsWidth*5)/4;//底行按键的宽度
			int textPaddings = (int) (mh*0.023);
			// Sets the drawable fields this method and the following initOpeButton call use.
			InitKey(curId,colour);
            int len = id.length;
            int len2 = txt.length();
            // 参数id 的属性值数量和txt的不一致将打印错误，并退出
            if(len != len2)
            {
                if(SH_DEBUG)
                    System.err.println("init common button failed , two array length not equal." 
                            + "len1=" + len + ",len2=" + len2);
                return;
            }

            for(int i = 0; i < len; i++)
            {
                // The visible text is the label, but the stored value is Codes(label, random);
                // that description is what a release adds to the cache.
                final  Button nb = ((Button)curView.findViewById(id[i]));
                nb.setText(drawid[i]);
                nb.setContentDescription(ShaHaiSoftkey.Codes(drawid[i], random));
                nb.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(numOrLettersRemainingHeight/1.8));
                nb.setGravity(Gravity.CENTER);//字在按键中间
                nb.setPadding(0, 0, 0, 0);
                if (curId==Page.FLAG_PAGE_NUM){
                    nb.setTextColor(Color.BLACK);
                    nb.setBackgroundResource(numkey);
                    nb.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(numOrLettersRemainingHeight/1.6));
                 }else {
                    nb.setTextColor(Color.BLACK);
					 nb.setBackgroundResource(key);

				}
                // Positions come from comparing the button id with n_num_ ids: >= sets the row
                // start and == sets the column, and later matching tests override earlier ones, so
                // the grid relies on the numeric order of these generated ids. Rows are 3 keys
                // wide; the last digit id sits alone in the fourth row's middle.
                if(curId == Page.FLAG_PAGE_NUM){
                    int numheight12 = (int)((mh - 6 -toplayoutHeigth)/4.5); //按键的高度
                    int numwidth1 = (int)((mw - 6 )/3.13); //按键的宽度
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nb.getLayoutParams();
                    params.width = numwidth1;
                    params.height=numheight12;
                    nb.setLayoutParams(params);
                        if (nb.getId()>=R.id.n_num_0 ) {
                            nb.setX((float) (marginsWidth * 0.5));
                            // Rows step by 1.1 key heights plus 3 px: with height 141, row tops
                            // are 126 + 26.6 = 152.6 and then 3 + 155.1 + 152.6 = 310.7.
                            nb.setY((float) (toplayoutHeigth+ del3Heigth*0.7));
                        }
                        if (nb.getId() == R.id.n_num_1 ) {
                            nb.setX(numwidth1+3+marginsWidth);
                        }
                        if (nb.getId() == R.id.n_num_2 ) {
                            nb.setX((float) (numwidth1*2+6+marginsWidth*1.7));
                        }
                        if (nb.getId()>=R.id.n_num_3 ) {
                            nb.setX((float) (marginsWidth * 0.5));
                            nb.setY((float) (3 +numheight12*1.1+toplayoutHeigth+del3Heigth*0.7));
                        }
                        if (nb.getId() == R.id.n_num_4) {
                            nb.setX(numwidth1+3+marginsWidth);
                        }
                        if (nb.getId() == R.id.n_num_5 ) {
                            nb.setX((float) (numwidth1*2+6+marginsWidth*1.7));
                        }
                        if (nb.getId()>=R.id.n_num_6 ) {
                            nb.setX((float) (marginsWidth * 0.5));
                            nb.setY((float) (6 +numheight12*2.2+toplayoutHeigth+del3Heigth*0.7));
                        }
                        if (nb.getId() == R.id.n_num_7 ) {
                            nb.setX(numwidth1+3+marginsWidth);
                        }
                        if (nb.getId() == R.id.n_num_8 ) {
                            nb.setX((float) (numwidth1*2+6+marginsWidth*1.7));
                        }
                        if (nb.getId() == R.id.n_num_9 ) {
                            nb.setY((float) (9 + numheight12*3.3 + toplayoutHeigth + del3Heigth*0.7));
                            nb.setX(numwidth1+3+marginsWidth);
                        }
                }else if(curId==KB_LOW+1||curId==Page.FLAG_PAGE_CAP){
                    // Letter rows are keys 0-9, 10-18 (inset by the second-row inset) and 19-25
                    // (after the shift key); the space goes to the fourth row. Key i in the top
                    // row sits at keyWidth*i + margins*(i+1), so i = 3 gives 261 + 76 = 337.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nb.getLayoutParams();
                    params.width = keyWidth;
                    params.height=numOrLettersRemainingHeight;
                    nb.setLayoutParams(params);
                    // Always true, so every key first gets the top-row position and the tests
                    // below override it.
                    if (i>=0) {
                        nb.setX(marginsWidth);
                        nb.setY(toplayoutHeigth+ del3Heigth);
                    }
                    if (i==1) {
                        nb.setX(marginsWidth*2+keyWidth);
                    }
                    if (i==2) {
                        nb.setX(keyWidth*2+marginsWidth*3);
                    }
                    if (i==3) {
                        nb.setX(keyWidth*3+marginsWidth*4);
                    }
                    if (i==4) {
                        nb.setX(keyWidth*4+marginsWidth*5);
                    }
                    if (i==5) {
                        nb.setX(keyWidth*5+marginsWidth*6);
                    }
                    if (i==6) {
                        nb.setX(keyWidth*6+marginsWidth*7);
                    }
                    if (i==7) {
                        nb.setX(keyWidth*7+marginsWidth*8);
                    }
                    if (i==8) {
                        nb.setX(keyWidth*8+marginsWidth*9);
                    }
                    if (i==9) {
                        nb.setX(keyWidth*9+marginsWidth*10);
                    }
                    if (i>=10) {
                        nb.setX(fourOperaWidth);
                        nb.setY(toplayoutHeigth+ del3Heigth+numOrLettersRemainingHeight+marginsWidth);
                    }
                    if (i==11) {
                        nb.setX(fourOperaWidth+keyWidth+marginsWidth);
                    }
                    if (i==12) {
                        nb.setX(fourOperaWidth+keyWidth*2+marginsWidth*2);
                    }
                    if (i==13) {
                        nb.setX(fourOperaWidth+keyWidth*3+marginsWidth*3);
                    }
                    if (i==14) {
                        nb.setX(fourOperaWidth+keyWidth*4+marginsWidth*4);
                    }
                    if (i==15) {
                        nb.setX(fourOperaWidth+keyWidth*5+marginsWidth*5);
                    }
                    if (i==16) {
                        nb.setX(fourOperaWidth+keyWidth*6+marginsWidth*6);
                    }
                    if (i==17) {
                        nb.setX(fourOperaWidth+keyWidth*7+marginsWidth*7);
                    }
                    if (i==18) {
                        nb.setX(fourOperaWidth+keyWidth*8+marginsWidth*8);
                    }
                    if (i>=19) {
                        if(curId==KB_LOW+1||curId==Page.FLAG_PAGE_CAP)
                            nb.setX(doubleKeyWidth+marginsWidth*2);
                        if (curId==KB_PUN+1)
                            nb.setX(fourOperaWidth);
                        nb.setY(toplayoutHeigth+ del3Heigth+marginsWidth*2+numOrLettersRemainingHeight*2);
                    }
                    if (i==20) {
                        if(curId==KB_LOW+1||curId==Page.FLAG_PAGE_CAP)
                            nb.setX(doubleKeyWidth+keyWidth+marginsWidth*3);
                        if (curId==KB_PUN+1)
                            nb.setX(fourOperaWidth+keyWidth+marginsWidth);
                    }
                    if (i==21) {
                        if(curId==KB_LOW+1||curId==Page.FLAG_PAGE_CAP)
                            nb.setX(doubleKeyWidth+keyWidth*2+marginsWidth*4);
                        if (curId==KB_PUN+1)
                            nb.setX(fourOperaWidth+keyWidth*2+marginsWidth*2);
                    }
                    if (i==22) {
                        if(curId==KB_LOW+1||curId==Page.FLAG_PAGE_CAP)
                            nb.setX(doubleKeyWidth+keyWidth*3+marginsWidth*5);
                        if (curId==KB_PUN+1)
                            nb.setX(fourOperaWidth+keyWidth*3+marginsWidth*3);
                    }
                    if (i==23) {
                        if(curId==KB_LOW+1||curId==Page.FLAG_PAGE_CAP)
                            nb.setX(doubleKeyWidth+keyWidth*4+marginsWidth*6);
                        if (curId==KB_PUN+1)
                            nb.setX(fourOperaWidth+keyWidth*4+marginsWidth*4);
                    }
                    if (i==24) {
                        if(curId==KB_LOW+1||curId==Page.FLAG_PAGE_CAP)
                            nb.setX(doubleKeyWidth+keyWidth*5+marginsWidth*7);
                        if (curId==KB_PUN+1)
                            nb.setX(fourOperaWidth+keyWidth*5+marginsWidth*5);
                    }
                    if (i==25) {
                        if(curId==KB_LOW+1||curId==Page.FLAG_PAGE_CAP)
                            nb.setX(doubleKeyWidth+keyWidth*6+marginsWidth*8);
                        if (curId==KB_PUN+1)
                            nb.setX(fourOperaWidth+keyWidth*6+marginsWidth*6);
                    }
                    if (i==26&&curId == KB_PUN+1) {
                        nb.setX(fourOperaWidth+keyWidth*7+marginsWidth*7);
                    }
                    if (i==27&&curId == KB_PUN+1) {
                        nb.setX(fourOperaWidth+keyWidth*8+marginsWidth*8);
                    }

                    // The space spans two bottom keys plus a margin (246*2 + 19 = 511) and starts
                    // after one bottom key, at 2*19 + 246 = 284.
                    if(nb.getId() == R.id.space)
                    {
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) nb.getLayoutParams();
                        if(curId == KB_LOW + 1 || curId == Page.FLAG_PAGE_CAP){
                            nb.setBackgroundResource(space_normal);
                            params1.width = fourOpdoubleKeyWidth*2+marginsWidth;
                        }
                         else if (curId == KB_PUN+1){
                             nb.setBackgroundResource(space_shot);
                             params1.width = fourOpdoubleKeyWidth;

                        }
                        params1.height = numOrLettersRemainingHeight;
                        nb.setLayoutParams(params1);
                        nb.setY(toplayoutHeigth+del3Heigth+marginsWidth*3+numOrLettersRemainingHeight*3);
                        nb.setX(marginsWidth*2+fourOpdoubleKeyWidth);
                    }
                }else if(curId==KB_PUN+1){
                    // Punctuation rows are 0-9, 10-19, 20-27 and 28 onward, with the last two rows
                    // inset; each >= test resets the row and the == tests set columns.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nb.getLayoutParams();
                    params.width = keyWidth;
                    params.height=numOrLettersRemainingHeight;
                    nb.setLayoutParams(params);
                    if (i>=0) {
                        nb.setX(marginsWidth);
                        nb.setY(toplayoutHeigth+ del3Heigth);
                    }
                    if (i==1) {
                        nb.setX(marginsWidth*2+keyWidth);
                    }
                    if (i==2) {
                        nb.setX(keyWidth*2+marginsWidth*3);
                    }
                    if (i==3) {
                        nb.setX(keyWidth*3+marginsWidth*4);
                    }
                    if (i==4) {
                        nb.setX(keyWidth*4+marginsWidth*5);
                    }
                    if (i==5) {
                        nb.setX(keyWidth*5+marginsWidth*6);
                    }
                    if (i==6) {
                        nb.setX(keyWidth*6+marginsWidth*7);
                    }
                    if (i==7) {
                        nb.setX(keyWidth*7+marginsWidth*8);
                    }
                    if (i==8) {
                        nb.setX(keyWidth*8+marginsWidth*9);
                    }
                    if (i==9) {
                        nb.setX(keyWidth*9+marginsWidth*10);
                    }
                    if (i>=10) {
                        nb.setX(marginsWidth);
                        nb.setY(toplayoutHeigth+ del3Heigth+numOrLettersRemainingHeight+marginsWidth);
                    }
                    if (i==11) {
                        nb.setX(marginsWidth*2+keyWidth);
                    }
                    if (i==12) {
                        nb.setX(keyWidth*2+marginsWidth*3);
                    }
                    if (i==13) {
                        nb.setX(keyWidth*3+marginsWidth*4);
                    }
                    if (i==14) {
                        nb.setX(keyWidth*4+marginsWidth*5);
                    }
                    if (i==15) {
                        nb.setX(keyWidth*5+marginsWidth*6);
                    }
                    if (i==16) {
                        nb.setX(keyWidth*6+marginsWidth*7);
                    }
                    if (i==17) {
                        nb.setX(keyWidth*7+marginsWidth*8);
                    }
                    if (i==18) {
                        nb.setX(keyWidth*8+marginsWidth*9);
                    }
                    if (i==19) {
                        nb.setX(keyWidth*9+marginsWidth*10);
                    }
                    if (i>=20) {
                        nb.setX(fourOperaWidth);
                        nb.setY(toplayoutHeigth+ del3Heigth+marginsWidth*2+numOrLettersRemainingHeight*2);
                    }
                    if (i==21) {
                        nb.setX(fourOperaWidth+keyWidth+marginsWidth);
                    }
                    if (i==22) {
                        nb.setX(fourOperaWidth+keyWidth*2+marginsWidth*2);
                    }
                    if (i==23) {
                        nb.setX(fourOperaWidth+keyWidth*3+marginsWidth*3);
                    }
                    if (i==24) {
                        nb.setX(fourOperaWidth+keyWidth*4+marginsWidth*4);
                    }
                    if (i==25) {
                        nb.setX(fourOperaWidth+keyWidth*5+marginsWidth*5);
                    }
                    if (i==26) {
                        nb.setX(fourOperaWidth+keyWidth*6+marginsWidth*6);
                    }
                    if (i==27) {
                        nb.setX(fourOperaWidth+keyWidth*7+marginsWidth*7);
                    }
                    if (i>=28) {
                        nb.setX(fourOperaWidth+keyWidth+marginsWidth);
                        nb.setY(toplayoutHeigth+ del3Heigth+marginsWidth*3+numOrLettersRemainingHeight*3);
                    }
                    if (i==29) {
                        nb.setX(fourOperaWidth+keyWidth*2+marginsWidth*2);
                    }
                    if (i==30) {
                        nb.setX(fourOperaWidth+keyWidth*3+marginsWidth*3);
                    }
                    if (i==31) {
                        nb.setX(fourOperaWidth+keyWidth*4+marginsWidth*4);
                    }
                    if (i==32) {
                        nb.setX(fourOperaWidth+keyWidth*5+marginsWidth*5);
                    }
                    if (i==33) {
                        nb.setX(fourOperaWidth+keyWidth*6+marginsWidth*6);
                    }
                    if (i==34) {
                        nb.setX(fourOperaWidth+keyWidth*7+marginsWidth*7);
                    }
                }

                // Index captured for the listener; keys 0 and 9 use different highlight offsets so
                // the enlarged key stays on screen at the row ends.
                final int k = i;
                nb.setOnTouchListener(new OnTouchListener()
                {
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Release restores the key's normal look and size, then appends its stored
                        // value if the cache holds at most MAX-1 entries. With MAX 20, the 20th
                        // key is accepted at length 19; at length 20 it is rejected and only
                        // logged.
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            SHsetHasVibration(bHasVibration);
                            if(nb.getId() == R.id.space)
                            {
                                if(curId == KB_PUN+1)
                                    nb.setBackgroundResource(space_shot);
                                else
                                    nb.setBackgroundResource(space_normal);
                            }
                            else
                            {
                                if(curId == Page.FLAG_PAGE_NUM){
                                	nb.setBackgroundResource(numkey);
                                    nb.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(numOrLettersRemainingHeight/1.6));

                                }
                                else {
                                    nb.setBackgroundResource(key);
                                    nb.setPadding(0,0,0,0);
                                    nb.setTextColor(Color.BLACK);
                                    nb.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(numOrLettersRemainingHeight/1.8));
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nb.getLayoutParams();
                                    params.height=numOrLettersRemainingHeight;
                                    params.width = keyWidth;
                                    nb.setLayoutParams(params);
									// 松开，键盘字母复原
									if(bTouchDownHighLight) {
										// Exact inverse of the press offsets below (3.03 key
										// heights up; 2.85, 3.5 or 3.1 key widths left). Both sets
										// must stay identical or the key drifts on every press.
										nb.setY(nb.getY() + (int) (numOrLettersRemainingHeight*3.03));
										if(k==9){
											nb.setX(nb.getX() + (int) (keyWidth * 3.5));
										}
										else if (k==0){
											nb.setX(nb.getX() + (int) (keyWidth * 2.85));
										}
										else
										nb.setX(nb.getX() + (int) (keyWidth * 3.1));
									}
                                        }

                            }
                            if(cache != null) {
								if (cache.getOriLength() <= (MAX_LEGALITY_INPUT_LEN - 1)) {
									String value = (String) nb.getContentDescription();
									cache.add(value);
									Message msg = new Message();
									msg.what = SH_MSG_KEYBOARD_CLICK;
									//キーが押下されたことを通知
									Bundle data = new Bundle();
									data.putInt("input_content_len", cache.getOriLength());
									msg.setData(data);

									mHandler.sendMessage(msg);
								} else {
									System.err.println("------add letter error--- ");
								}
							}
                            }
                        else if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            // Vibration on press happens only when sound is also on; release
                            // vibrates whenever vibration is on.
                            if(bHasTouchSound) {
                                playBtnSound();
                                SHsetHasVibration(bHasVibration);
                            }
                            if(bTouchDownHighLight)
                            {
                                if(nb.getId() == R.id.space)
                                {
                                    nb.setBackgroundResource(space_light);
                                }
                                else
                                {
                                    if(curId==Page.FLAG_PAGE_NUM) {
                                        nb.setBackgroundResource(numkeylight);
                                    }
                                    else {
                                    	// The pressed key is enlarged to 7.05 widths by 4.2
                                    	// heights and shifted up and left, so with keyWidth 87 it
                                    	// becomes 613 px wide and moves 269 px left for middle
                                    	// keys.
                                    	if (k==0){
                                            nb.setBackgroundResource(R.drawable.sh_key_light_lift_red);
											nb.setX(nb.getX() - (int) (keyWidth * 2.85));
										}
                                    	else if (k==9){
                                            nb.setBackgroundResource(key_light_right);
											nb.setX(nb.getX() - (int) (keyWidth * 3.5));
										}
										else{
											nb.setBackgroundResource(key_light);
											nb.setX(nb.getX() - (int) (keyWidth * 3.1));
										}
										 // Larger text from API 17 upward.
										 if (sdkVersion){
											nb.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (numOrLettersRemainingHeight / 1.2));
										 }else {
											 nb.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (numOrLettersRemainingHeight / 1.5));

										 }
										nb.setPadding(keyWidth/8,(int) (numOrLettersRemainingHeight/1.7),0,0);
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nb.getLayoutParams();
										  params.height=(int) (numOrLettersRemainingHeight * 4.2);
										  params.width = (int) (keyWidth * 7.05);
										nb.setLayoutParams(params);
										nb.setY(nb.getY() - (int) (numOrLettersRemainingHeight*3.03));

										nb.setText(drawHightid[k]);
									}
									
								}
								
                            }
                        }
                        // Returning false lets the button still process the event after this
                        // listener.
                        return false;
                    }
                }
                );
            }
        }

		private static String ParseStar(int len)
		{
			// Builds len asterisks; zero or negative len gives an empty string.
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<len;i++)
			{
				sb.append('*');
			}
			return sb.toString();
		}
		//消息框的保存
		public void saveSetting(boolean parm, String fileName) {
			//使用getSharedPreferences(name,mode)获得SharedPreferences实例
			SharedPreferences.Editor settings = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
			// fileName is the parameter, not the field of the same name; commit writes
			// synchronously.
			settings.putBoolean("setting",parm); //存入内容
			settings.commit();
			}
			//读入设置Boolean值
		public boolean readSetting(String fileName){
			// The very first call in the app's preferences sets FIRST to false and returns
			// bTouchDownHighLight. Later calls return the stored setting, defaulting to true when
			// none was saved.
			SharedPreferences sp=activity.getSharedPreferences("IS_THE_FIRST_TIME",Context.MODE_PRIVATE);
			boolean isFirst=sp.getBoolean("FIRST",true);
			boolean readSetting=false;
			if (isFirst){
				sp.edit().putBoolean("FIRST",false).commit();
				readSetting=	bTouchDownHighLight;
			}else {
				SharedPreferences set=activity.getSharedPreferences(fileName,Context.MODE_PRIVATE);//获得fileName对应的设置文件
				readSetting=set.getBoolean("setting",true);//读取存入的setting值，没有找到时返回默认值true
			}
			return readSetting;
		}
		/**
		 * API 21 and up passes the context theme; earlier versions use the theme-less overload.
		 */
		@SuppressLint("NewApi")
	    private Drawable getDrawableResource(int id) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				return context.getResources().getDrawable(id,context.getTheme());
		    }else {
	       return context.getResources().getDrawable(id);
	    }
       }
		/**
		 * Callback for the ciphertext delivered through SHGetCryData after a hidden message.
		 */
		public interface OnTouchingLetterChangedListenerkeyboard {
		 void onTouchingLetterChangedkeyboard(String s);
	}
		/**
		 * Set through setOnTouchingLetterChangedListenerkeyboard; when it is null, SHGetCryData
		 * skips the callback.
		 */
		private OnTouchingLetterChangedListenerkeyboard letterChangedListener;
}
