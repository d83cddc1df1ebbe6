/*
 * Shows a popup numeric keypad in place of the system keyboard, collects key presses into a
 * PageTwo cache and, when the popup closes, encrypts the cache and reports the outcome to the
 * caller's Handler. A caller builds the object, calls SHsetKeyboardRandom to create the cache,
 * sets any options, then calls SHInitKeyboardUI and only after that SHshow; SHInitKeyboardUI reads
 * the cache and the colour, so both must be set first. Each digit key carries a value coded by
 * ShaHaiSoftkey.Codes with the per-instance random string, and the same string is handed to the
 * encryptor on dismiss. Accepted digit presses and deletions post SH_MSG_KEYBOARD_CLICK with the
 * current length, and dismissal posts SH_MSG_KEYBOARD_HIDDEN, whose Bundle the static SHGet
 * helpers read back. SHshow shifts the window and may slide the root view so the edited field
 * stays visible, and the dismiss listener reverses both.
 */
package com.Lantavel;

import com.norlemex.android.swiper.R;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.Peldator.PubShahaiEncryptoNum;
import com.mitenex.softkey.lib.Page;
import com.mitenex.softkey.lib.PageTwo;
import com.mitenex.softkey.lib.ShaHaiConstant;
import com.mitenex.softkey.lib.ShaHaiSoftkey;

public class NumberSHKeyBoard extends PopupWindow {
/**
 * Alphabet for refreshNumDrawId: the position of a page character in this array picks the label
 * from Number.
 */
private static final char[] cDigit = ShaHaiConstant.cDigit_Number;
int rightPad;
int topPad;
int bottomPad;
int tw;
int th;
public static final int KB_NUM = 1;
public static final int SH_KB_ERROR_PARAM_NULL = -3120;
public static final int SH_MSG_KEYBOARD_CLICK = 3334;
public static final int SH_MSG_KEYBOARD_HIDDEN = 3336;
/**
 * Labels indexed by cDigit position, so index 0 yields "1" and index 9 yields "0".
 */
public String[] Number = new String[] { "1", "2", "3", "4", "5", "6","7", "8", "9","0" };
/**
 * Key i receives the label derived from character i of the page string; placement in
 * initCommonButton also relies on these ids rising in this order.
 */
public int[] mNumIds = new int[] { R.id.n_num_0, R.id.n_num_1, R.id.n_num_2,
		R.id.n_num_3, R.id.n_num_4, R.id.n_num_5, R.id.n_num_6,
		R.id.n_num_7, R.id.n_num_8, R.id.n_num_9 };
/**
 * onDismiss encrypts only when the cache holds at least the minimum, and digit keys stop adding
 * once the maximum is reached.
 */
private int MIN_LEGALITY_INPUT_LEN = 6;
private int MAX_LEGALITY_INPUT_LEN = 20;
private static boolean SH_DEBUG = true;
private boolean bTouchDownHighLight = false;
private boolean bHasTouchSound = false; 
private boolean bRandomNum;
private boolean bEncode = true;
private TabHost tabHost;
private Activity activity;
private String timeStamp;
/**
 * SharedPreferences file that persists the touch-highlight toggle between sessions.
 */
private String fileName ="protectSetNum";
/**
 * Made once per instance and used both to code each key's value and by encrypt_rexx, so the two
 * stay paired for the life of the keyboard.
 */
private String random;
private Context context;
private PubShahaiEncryptoNum enc;
private LayoutInflater inflater;
private View layout;
private MediaPlayer _mediaPlayer;
private PageTwo cache;
private String mTextNum;
/**
 * Always KB_NUM once SHsetDefShowPage has run; stays 0 if it never runs.
 */
private int defShowPage;
private int fullheight;
private int mw;
private int mh;
private Handler mHandler;
/**
 * InitKey picks red drawables only for 2 and blue otherwise, while the shield icon is blue only
 * for 1, so a value of 3 gives blue keys with a red icon.
 */
private int colour=1;
private int key;
private int key_light;
private int del;
private int enter;
private View rootView;
/**
 * Set by SHshow when the keyboard would overlap the field, telling onDismiss to undo the slide.
 */
private boolean isCover=false;
/**
 * Sound id returned by SoundPool.load, replayed by playBtnSound.
 */
private int music;
private SoundPool sp;

/**
 * The keyboard is 40 percent of the display height, truncated: 1920 pixels gives mh 768. The
 * activity supplies the window that SHshow shifts, rootView is both the anchor and the view slid,
 * and mHandler receives every message.
 */
public NumberSHKeyBoard(Activity activity, Context context,View rootView,Handler mHandler) {

	super(context);
	DisplayMetrics dm = new DisplayMetrics(); 
	  activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	  this.context = context;

	  this.mw=dm.widthPixels;

	    this.mh=(int)(dm.heightPixels * 0.4);
	  this.mHandler=mHandler;
	 
	 
	  fullheight=dm.heightPixels;
	 
	  this.rootView=rootView;
	  this.activity = activity;
	  this.random=ShaHaiSoftkey.Randomtext();
}

	
/**
 * Any value other than KB_NUM is replaced by KB_NUM, so passing 0 or 5 still stores 1.
 */
public void SHsetDefShowPage(int defpage){
		int shfalse = 0;
		if (defpage == KB_NUM) {
			shfalse = 1;
		}
		if (shfalse == 0) {
			defpage = KB_NUM;
		}
		this.defShowPage = defpage;
	}

	public void SHsetDebugMode(boolean bDebug) {
		if (bDebug) {
			Page.openDebug();
		} else {
			Page.closeDebug();
		}
	}
	public void SHsetUiColour (int colour){
		this.colour = colour;
	}
	/**
	 * Must run before any background is assigned; initCommonButton calls it, and initOpeButton
	 * runs afterwards and reuses enter and del.
	 */
	private void InitKey(int i,int colour) {
		if(colour == 2){
			key=R.drawable.sh_key_num_bg_red;
			key_light = R.drawable.sh_key_num_enter_red;
			del = R.drawable.sh_key_num_enter_red;
			enter = R.drawable.sh_key_num_enter_red;
		}else{
			key=R.drawable.sh_key_num_bg_blue;
			key_light = R.drawable.sh_key_num_enter_blue;
			del = R.drawable.sh_key_del_normal_blue;
			enter = R.drawable.sh_key_num_enter_blue;
		}		
	}


	/**
	 * The pool is created only when sound is enabled, and playBtnSound is reached only behind
	 * bHasTouchSound, which nothing else sets to true, so sp exists before any play.
	 */
	public void SHsetHasTouchSound(boolean bHasTouchSound) {
		this.bHasTouchSound = bHasTouchSound;
		
		if (this.bHasTouchSound) {
			initButtonClickSound();
		}		
	}
	public void SHsetTimeStamp(final String timeStamp) {
		this.timeStamp = timeStamp;
	}
	/**
	 * Must run before SHInitKeyboardUI, which reads the cache; each call replaces the cache and
	 * drops anything typed, and PageTwo receives the inverse of the random flag.
	 */
	public void SHsetKeyboardRandom(boolean bRandomNum) {
		this.bRandomNum = bRandomNum;
		
		this.cache  = new PageTwo(!this.bRandomNum);
	}
	
	/**
	 * The argument is overwritten by readSetting, so it counts only on the very first run; later
	 * the stored toggle wins, defaulting to true.
	 */
	public void SHsetTouchDownHighLight(boolean bTouchDownHighLight) {
		
		this.bTouchDownHighLight = bTouchDownHighLight;
		this.bTouchDownHighLight=readSetting(fileName);
	}
	/**
	 * Accepts 1 to 40 and must exceed the current minimum: with minimum 6, 6 is rejected and 7
	 * accepted. Raising the minimum past the current maximum needs the maximum raised first.
	 */
	public void SHsetMaxInputLen(int len) {
		if (len > 0 && len <= 40 && len > MIN_LEGALITY_INPUT_LEN) {
			MAX_LEGALITY_INPUT_LEN = len;
		}
	}
	
	public void SHsetMinInputLen(int len) {
		if (len > 0 && len <= 40 && len < MAX_LEGALITY_INPUT_LEN) {
			MIN_LEGALITY_INPUT_LEN = len;
		}
	}
	public int SHgetMinInputLen(){
		return MIN_LEGALITY_INPUT_LEN;
	}
	
	/**
	 * Returns -3120 when the message or key is absent; onDismiss writes this key as a decimal
	 * string, so its own messages parse.
	 */
	public static int SHGetCryError(Message msg){
		int error = SH_KB_ERROR_PARAM_NULL;
		if (msg != null) {
			String cryErr = msg.getData().getString("cry_error");
			if (cryErr != null) {
				error = Integer.parseInt(cryErr);
			}
		}
		
		return error;
	}
	
	public static int SHGetTimeError(Message msg) {
		int error = SH_KB_ERROR_PARAM_NULL;
		
		if (msg != null) {
			String timeErr = msg.getData().getString("time_error");
			if (timeErr != null) {
				error = Integer.parseInt(timeErr);
			}
		}
		
		return error;
	}
	
	/**
	 * Reads the Bundle key under which onDismiss stores the encrypted result; null when encryption
	 * did not run or failed.
	 */
	public static String SHGetCryData(Message msg){
		String dataStr = null;
		if (msg != null) {
			dataStr = msg.getData().getString("");	
		}
		
		return dataStr;
	}
	
	public static String getMD5(Message msg){
		String md5Code = null;
		if (msg != null) {
			md5Code = msg.getData().getString("md5_data");	
		}
		
		return md5Code;
	}
	
	/**
	 * Bundle.getInt yields 0 for a missing key, so a non-null message without a length reads as 0,
	 * not as the error code.
	 */
	public static int SHGetInputLength(Message msg) {
		int contentLen = SH_KB_ERROR_PARAM_NULL;
		
		if (msg != null) {
			contentLen = msg.getData().getInt("input_content_len");
		}
		
		return contentLen;
	}

	public void SHsetIsEncode(boolean bEncode) {
		this.bEncode = bEncode;
	}

	/**
	 * dismiss fires the listener set in SHInitKeyboardUI, so hiding also runs encryption and posts
	 * SH_MSG_KEYBOARD_HIDDEN.
	 */
	public void SHhiddenKeyboard() {
	
		dismiss();
	}
	
	/**
	 * Dropping enc when encoding is on makes the next dismiss build a fresh encryptor.
	 */
	public void SHclearKeyboardData() {
		if (null != this.cache) {
			this.cache.cleanAllLetterFromInnerCache();
			this.cache.refresh();
		}
		if (bEncode) {
			this.enc = null;
		}
	}

	public void SHInitKeyboardUI() {


		inflater = LayoutInflater.from(context);

		// The page string read here decides which label lands on which key.
		mTextNum = cache.getLetterFromPage(PageTwo.FLAG_PAGE_NUM);

		initTab();

		setWidth(mw);
		setHeight(mh);
		setContentView(tabHost);

		setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// An offset of 0 returns the slid root view to its resting place.
				if(isCover){
					AnimationExe(rootView,true,0.0f);
				}
				//发送消息
				Message msg = new Message();
				msg.what = SH_MSG_KEYBOARD_HIDDEN;
				Bundle data = new Bundle();
				// Short input only reports its length: with minimum 6 and 4 digits the Bundle
				// holds input_content_len 4 and nothing else.
				if (MIN_LEGALITY_INPUT_LEN > cache.getOriLength()) {
					data.putInt("input_content_len", cache.getOriLength());
				}else {
					if (enc == null) {
						enc = new PubShahaiEncryptoNum();
						
					}
					// Destroying before initctx gives a reused encryptor a fresh context; initctx
					// receives the value from SHsetTimeStamp, null if it was never called.
					enc.destroy();
					String timeStamp = NumberSHKeyBoard.this.timeStamp;
					int initResult = enc.initctx(timeStamp);
					StringBuffer result = new StringBuffer();
					StringBuffer md5Out = new StringBuffer();
					// This early exit repeats the send and the window restore because it skips the
					// shared tail below.
					if (initResult != 0) {
						data.putString("time_error", String.valueOf(initResult));
						msg.setData(data);
						mHandler.sendMessage(msg);
						WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
						// Adding mh minus the root bottom undoes SHshow's subtraction: with mh 768
						// and bottom 1700, SHshow adds 932 and this adds -932.
						lp.y =lp.y+mh-rootView.getBottom() ;//设置偏移量
						activity.getWindow().setAttributes(lp);
						return;
					}
					// random must be the string the keys were coded with.
					int cryResult =enc.encrypt_rexx(random, cache,result, md5Out);
					enc.destroy();
					// Negative results are failures; zero or above is success.
					if (cryResult < 0) {
						data.putString("cry_error", String.valueOf(cryResult));
						data.putInt("input_content_len", cache.getOriLength());
					} else {
						data.putString("", result.toString());
						data.putInt("input_content_len", cache.getOriLength());
						String md5 = md5Out.toString(); 

						if (md5 != null) {
							data.putString("md5_data", md5);
						}
					}
				}
					msg.setData(data);
					mHandler.sendMessage(msg);
				
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				lp.y =lp.y+mh-rootView.getBottom() ;//设置偏移量
	            activity.getWindow().setAttributes(lp);
			}
		});

		// The popup keeps input focus in the activity window, and a background drawable together
		// with outside-touchable lets a tap outside dismiss it, which runs the listener above.
		this.setFocusable(false);
		this.setTouchable(true);
		this.setOutsideTouchable(true);
		this.setAnimationStyle(R.style.AnimationPreview);
		this.setBackgroundDrawable(new ColorDrawable(0x00000000));
		this.update();

	}
	
	public void SHshow(EditText mEditText,boolean bgo){
		
		// TYPE_NULL stops the field from opening the system keyboard, and any already shown is
		// hidden next.
		mEditText.setInputType(InputType.TYPE_NULL);
			 InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			 imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			 
			 WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		        lp.y =lp.y-(mh-rootView.getBottom()) ;//设置偏移量
		        Rect frame =new Rect();
		        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		        activity.getWindow().setAttributes(lp);
			  
			    // Used as the bottom offset only when bgo is false.
			    int textGap = rootView.getHeight()+getStatusBarHeight(context)+frame.top-activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
				int[] leftAndRightSideLocation = new int[2];
				mEditText.getLocationInWindow(leftAndRightSideLocation);
				int y = leftAndRightSideLocation[1];
				int textHeight = mEditText.getHeight();
				// Space between the field's bottom and the keyboard's top: full 1920, mh 768, y
				// 1300, height 100 gives -248, so covered; gap is (-248 - 33) / 1920, about
				// -0.146, sliding the root up by 14.6 percent of its height.
				int coverGap = fullheight - mh -(y+textHeight);
				float gap = (float) (coverGap-textHeight/3)/fullheight; 
				isCover = coverGap <= 0;
				if(isCover){
					
					AnimationExe(rootView,true,gap);
				}	
				// bgo true pins the keyboard flush to the bottom; false raises it by textGap.
				if(bgo){
					showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL ,0, 0);
				}else{
					showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL ,0 , textGap);
				}	
			 
				this.update();

	}
	/**
	 * Rounds to the nearest pixel: density 3.0 and 1.5 dp gives 4.5 + 0.5, so 5.
	 */
	public static int dip2px(Context context, float dpValue) { 
        final float scale = context.getResources().getDisplayMetrics().density; 
        return (int) (dpValue * scale + 0.5f); 
	} 
	/**
	 * The fourth pair is the end Y delta as a fraction of the view's own height; zero duration
	 * with fill-after moves the view instantly and holds it there until the next call.
	 */
	public  void AnimationExe(View view,boolean fillafter,float fromy){
		TranslateAnimation animationUp = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, fromy);
	
		//設置動畫持續時間
        animationUp.setDuration(0);
        animationUp.setFillAfter(fillafter);  
        view.startAnimation(animationUp);
	}
	/**
	 * Reads the status bar dimension by reflection and returns 0 on any failure, which makes
	 * textGap smaller by the bar height.
	 */
	static  int getStatusBarHeight(Context context) {
		Class<?> c = null;
		Object obj = null; 
		java.lang.reflect.Field field = null; 
		int x = 0, statusBarHeight = 0; try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources()
					.getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
		return statusBarHeight;
	}



	private void initButtonClickSound(){
		
		// Up to 10 simultaneous streams on the system audio stream.
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
 		music = sp.load(activity, R.raw.sh_kb_click_sound, 1);
		
	}
	private void playBtnSound(){
		// Full volume on both channels, priority 0, no loop, normal rate.
		sp.play(music, 1, 1, 0, 0, 1);
	
	}

	private void initTab() {
		layout = inflater.inflate(R.layout.sh_keyboard_worile,null);
		tabHost = (TabHost)  layout.findViewById(android.R.id.tabhost);

		tabHost.setup();

		// The layout holds one tab, so all keys live in the l_num_worile view.
		tabHost.addTab(tabHost.newTabSpec("num").setIndicator("").setContent(R.id.l_num_worile));
		tabHost.setCurrentTab(defShowPage);
		View view = layout.findViewById(R.id.l_num_worile);

		String[] Numchanged = refreshNumDrawId(mTextNum, Number,
				cDigit);

		String[] Symbol = refreshNumDrawId(mTextNum, Number,
				cDigit);

		initCommonButton(mNumIds, mTextNum, Numchanged, Symbol, cache, view, 4);
		initOpeButton(cache, view, 4,defShowPage);

	}
	/**
	 * A character at position i found at index k of cDigit gives result[i] = mNumIds2[k]; a
	 * character absent from cDigit yields -1 and throws, as does a page string longer than the
	 * label array.
	 */
	private static String[] refreshNumDrawId(String textNum, String[] mNumIds2,
			final char[] cDigit) {
		String[] result = new String[mNumIds2.length];
		int i = 0;
		final int len = textNum.length();
		for (; i < len; i++) {
			char value = textNum.charAt(i);
			result[i] = mNumIds2[getIndexFromChar(value, cDigit)];
		}

		return result;
	}
	
	/**
	 * Linear scan returning the first match, or -1 for a missing or empty alphabet.
	 */
	private static int getIndexFromChar(char c, final char[] testDigit) {
		if (testDigit == null || testDigit.length == 0)
			return -1;

		int i = 0;
		final int len = testDigit.length;
		for (; i < len; i++) {
			if (c == testDigit[i])
				return i;
		}

		return -1;
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initOpeButton(final PageTwo cache, View view, int widthBtnNumbers,int defShowPage) {
		
		 th = (mh-9)/4;
		 tw = (mw-6)/3;
		 rightPad = 3;
		 topPad = 3;
		 bottomPad = 0;
			final Button mBtnOpe = (Button) view.findViewById(R.id.actionEnter);

			if (mBtnOpe != null) {
				
					mBtnOpe.setText("");
					mBtnOpe.setTextSize(TypedValue.COMPLEX_UNIT_PX,th/3);
					mBtnOpe.setBackgroundResource(enter);
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mBtnOpe.getLayoutParams();  
					p.width = tw;  
					p.height = th;  
					mBtnOpe.setLayoutParams(p);  
					mBtnOpe.setX(tw*2+rightPad*2);
					mBtnOpe.setY(topPad*4+th*3);
					
	                // Returning false leaves the event to the button's own handling.
	                mBtnOpe.setOnTouchListener(new View.OnTouchListener() {  
	                   
	                    @SuppressLint("NewApi")
						@Override  
	                    public boolean onTouch(View v, MotionEvent event) {  
	                        
	                    	int action = event.getAction();
	         		
	         		 		if (action == MotionEvent.ACTION_DOWN) {
	         					if (bTouchDownHighLight) {
	         						mBtnOpe.setBackgroundResource(key);
	         					}
	         				}						 
	         				else if (action == MotionEvent.ACTION_UP) {
	         					if (bHasTouchSound) {
									playBtnSound();

								}
	         					// Hiding runs the dismiss listener, so Enter is what triggers
	         					// encryption.
	         					SHhiddenKeyboard();
	                            mBtnOpe.setBackgroundResource(enter);
	         				}
						
						
						return false;  
	                }  
	            }); 
	               

			}

			final ImageButton mDelKey = (ImageButton) view
					.findViewById(R.id.actionDel);
			if (mDelKey != null) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mDelKey.getLayoutParams();  
				// Delete takes the right half of column 0 in the bottom row and the shield the
				// left half: tw 358 gives width 178 at x 178.
				p.width = tw/2-1;  
				p.height = th;  
				mDelKey.setLayoutParams(p);  
				mDelKey.setX(tw/2-1);
				mDelKey.setY(topPad*4+th*3);
				mDelKey.setBackgroundResource(del);
				  
				mDelKey.setImageResource(R.drawable.sh_key_backspace_normal);
				
				mDelKey.setOnTouchListener(new View.OnTouchListener() {
					 
					   @SuppressLint("NewApi")
					   @Override
					   public boolean onTouch(View v, MotionEvent event) {
					    
						   if (event.getAction() == MotionEvent.ACTION_DOWN) {
							   	if (bHasTouchSound) {
									playBtnSound();
								}
							   	if (bTouchDownHighLight) {
							   		mDelKey.setImageResource(R.drawable.sh_key_backspace_pressed);
								}
							   	
					        }
					        else if (event.getAction() == MotionEvent.ACTION_UP) {
									
								
								// The length sent is taken after the deletion.
								if (cache != null) {
									// 发送消息
									Message msg = new Message();
									msg.what = SH_MSG_KEYBOARD_CLICK;
									Bundle data = new Bundle();
									cache.delLastLetterFromInnerCache();
									data.putInt("input_content_len",
											cache.getOriLength());
									msg.setData(data);
									mHandler.sendMessage(msg);
								}
								mDelKey.setImageResource(R.drawable.sh_key_backspace_normal);
							}
					   
						return false;
					   }

				

				});
				
				// onTouch returns false so the view can still detect a long press, which clears
				// the whole cache and reports length 0.
				mDelKey.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (bHasTouchSound) {
							playBtnSound();
						}
						boolean bResult = false;
						if (cache != null) {
							cache.cleanAllLetterFromInnerCache();
							// 发送消息
							Message msg = new Message();
							msg.what = SH_MSG_KEYBOARD_CLICK;
							Bundle data = new Bundle();
							data.putInt("input_content_len", 0);
							msg.setData(data);
							mHandler.sendMessage(msg);
							bResult = true;
						}
						return bResult;
					}
				});
				
			}
			final ImageButton mFence = (ImageButton) view.findViewById(R.id.actionfence);
			if (mFence != null) {
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mFence.getLayoutParams();  
				mFence.setBackgroundResource(del);
				// The icon reflects the current highlight state, magnifier when on and
				// colour-matched shield when off.
				if(bTouchDownHighLight){
					mFence.setImageResource(R.drawable.sh_num_fangdajing);
				}else if(colour==1){
					mFence.setImageResource(R.drawable.sh_num_dunpai_blue);
				}else{
					mFence.setImageResource(R.drawable.sh_num_dunpai_red);
				}
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mFence.getLayoutParams();  
				p.width = tw/2-1;  
				p.height = th;  
				mFence.setLayoutParams(p);  
				mFence.setX(0);
				mFence.setY(topPad*4+th*3);
	            mFence.setOnTouchListener(new View.OnTouchListener() {  
	                    
	                    @SuppressLint("NewApi")
						@Override  
	                  public boolean onTouch(View v, MotionEvent event) {  
	                    		
	                			 // Toggles on touch-down; every key listener reads the field at
	                			 // touch time, so the change applies at once, and the saved value
	                			 // is what readSetting returns later.
	                			 if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                				if(bTouchDownHighLight){
	                					bTouchDownHighLight=false;
	                					saveSetting(bTouchDownHighLight, fileName);
	                					SHToast(activity,"",1000);
	                    				if(colour==1){
	                    					mFence.setImageResource(R.drawable.sh_num_dunpai_blue);
	                    				}else{
	                    					mFence.setImageResource(R.drawable.sh_num_dunpai_red);
		                    			}
	                    			}else{
	                    				bTouchDownHighLight=true;
	                    				SHToast(activity,"",1000);
	                    				saveSetting(bTouchDownHighLight,fileName );
	                    				mFence.setImageResource(R.drawable.sh_num_fangdajing);	                    			}
				                    }	                        
	                    	
	                      return false;  
	                }  
	            }); 
	                
	                
	               
			}
		
	
	
	}
	
	@SuppressLint("NewApi")
	private void initCommonButton(final int[] btnIds, String textKey,
			String[] textValues, String[] drawableID, final PageTwo cache,
			View view, int widthBtnNumbers) {
		 // Same grid metrics as initOpeButton, recomputed because this runs first.
		 th = (mh-9)/4;
		 tw = (mw-6)/3;
		 rightPad = 3;
		 topPad = 3;
		 bottomPad = 0;
		InitKey(widthBtnNumbers,colour);
		int lengthBtnId = btnIds.length;
		int lengthTextKey = textKey.length();
		// On a length mismatch no digit key is labelled or wired.
		if (lengthBtnId != lengthTextKey) {
			if (SH_DEBUG)
				System.err
						.println("init common button failed , two array length not equal.len1="
								+ lengthBtnId
								+ ",len2="
								+ lengthTextKey);

			return;
		}
		for (int i = 0; i < lengthBtnId; i++) {
			final Button mBtnKey = (Button) view.findViewById(btnIds[i]);
			mBtnKey.setText(textValues[i]);
			// The visible text is the plain label, while the content description holds the coded
			// value that later goes into the cache.
			mBtnKey.setContentDescription(ShaHaiSoftkey.Codes(textValues[i], this.random));

			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mBtnKey.getLayoutParams();  
			// Text scales with row height: th 189 gives 189 / 2.2, truncated to 85 pixels.
			int x=(int)(th/2.2);
			mBtnKey.setTextSize(TypedValue.COMPLEX_UNIT_PX,x);
			mBtnKey.setBackgroundResource(key);
			mBtnKey.setTextColor(Color.WHITE);

			p.width = tw;  
			p.height = th;  
			mBtnKey.setLayoutParams(p);  
		
			// Later checks override earlier ones, so with ids rising in mNumIds order keys 0 to 2
			// sit in row 0, 3 to 5 in row 1, 6 to 8 in row 2 and key 9 bottom-centre; row tops are
			// 3, 6 + th, 9 + 2th and 12 + 3th.
			if(mBtnKey.getId()>=R.id.n_num_0){
				mBtnKey.setX(0);
				mBtnKey.setY(topPad);
			}
			if(mBtnKey.getId()==R.id.n_num_1){
				mBtnKey.setX(tw+rightPad);
			}	
			 if(mBtnKey.getId()==R.id.n_num_2){
				mBtnKey.setX(tw*2+rightPad*2);
			}
			 if(mBtnKey.getId()>=R.id.n_num_3){
				mBtnKey.setX(0);
				mBtnKey.setY(topPad*2+th);
			}
			 if(mBtnKey.getId()==R.id.n_num_4){
				mBtnKey.setX(tw+rightPad);
			}	
			
		  if(mBtnKey.getId()==R.id.n_num_5){
				mBtnKey.setX(tw*2+rightPad*2);
			}		
		  if(mBtnKey.getId()>=R.id.n_num_6){
				mBtnKey.setX(0);
				mBtnKey.setY(topPad*3+th*2);
			}
		  if(mBtnKey.getId()==R.id.n_num_7){
			  mBtnKey.setX(tw+rightPad);
			}
	

			 if(mBtnKey.getId()==R.id.n_num_8){
				mBtnKey.setX(tw*2+rightPad*2);
			}
		   if(mBtnKey.getId()==R.id.n_num_9){
			   mBtnKey.setY(topPad*4+th*3);
			   mBtnKey.setX(tw+rightPad);						
			}
			mBtnKey.setOnTouchListener(new View.OnTouchListener() {  
                    
                    @SuppressLint("NewApi")
					@Override  
                    public boolean onTouch(View v, MotionEvent event) {  
                        
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                        	mBtnKey.setBackgroundResource(key); 
							if (cache != null) {
								// With maximum 20, a press at length 19 is added and reported,
								// while at length 20 nothing is added or sent.
								if (cache.getOriLength() < MAX_LEGALITY_INPUT_LEN) {
									String letter = (String) mBtnKey.getContentDescription();
									cache.add(letter);

									// 发送消息
									Message msg = new Message();
									msg.what = SH_MSG_KEYBOARD_CLICK;
									Bundle data = new Bundle();
									data.putInt("input_content_len",

									cache.getOriLength());
									msg.setData(data);
									mHandler.sendMessage(msg);
								} else {
									System.err
											.println("------add letter error--- ");
								}
							}

						} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (bHasTouchSound) {
								playBtnSound();

							}
							if (bTouchDownHighLight) {
								mBtnKey.setBackgroundResource(key_light);

							}
							

						}
                        
						
                  return false;  
                }  
            });
			

		}
	}
	
	/**
	 * Cancels the toast after time milliseconds, sooner than LENGTH_LONG; the offset (mh / 0.4 -
	 * mh) / 2 is 576 for mh 768.
	 */
	public void SHToast(final Activity activity, final String info,final int time) {
		this.activity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {
				final Toast toast = Toast.makeText(NumberSHKeyBoard.this.activity, info, Toast.LENGTH_LONG);
				
				toast.show();
			    toast.setGravity(Gravity.CENTER, 0, (int)(mh/0.4-mh)/2 );
				new  Handler().postDelayed(new  Runnable(){  
			    public  void  run()  {  		        
			   toast.cancel();   
			     }  
			 },  time);  
			}
			
		});
	}
	
	
	
	/**
	 * commit writes the boolean synchronously under the key "setting".
	 */
	public void saveSetting(boolean msg,String fileName){
		SharedPreferences settings = activity.getSharedPreferences(fileName,Context.MODE_PRIVATE);
		settings.edit().putBoolean("setting", msg).commit();
	}
	
	/**
	 * The first-time flag is app-wide and not per file: the first call ever returns the current
	 * field and clears the flag, and later calls read the stored value, defaulting to true.
	 */
	public boolean readSetting(String fileName){
		SharedPreferences mFirstShare=activity.getSharedPreferences("IS_THE_FIRST_TIME", Context.MODE_PRIVATE);  
        Boolean isFirstOpen=mFirstShare.getBoolean("FIRST", true);  
        if(isFirstOpen){  
        	mFirstShare.edit().putBoolean("FIRST", false).commit();  
        	return this.bTouchDownHighLight;
        }  
        SharedPreferences setting = activity.getSharedPreferences(fileName,Context.MODE_PRIVATE);
		return	setting.getBoolean("setting", true);
	}


	/**
	 * Masks a length as asterisks, 3 giving "***"; zero or negative gives an empty string.
	 */
	public static String ParseStar(int i){
	StringBuffer sb = new StringBuffer();
		for (int x = 0; x < i; x++) {
			sb.append('*');
		}

		return sb.toString();
	}
	
}
