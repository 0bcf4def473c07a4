/*
 * Lets the user edit their own name, phone number and hint, plus an emergency contact's name,
 * phone, address and relation, all kept in the "report" shared preferences. On creation the stored
 * values are decoded into the fields, and the phone field may be prefilled from Util.phoneNumber.
 * The title bar's right button runs the validation chain in savePhoneNumber. Only after the user
 * confirms does it write every field back through AES256Cipher.encrypt and leave the screen.
 * Touches are dropped for one second after each resume and, while an EditText has focus, whenever
 * the overlay detector refuses a down event.
 */
package tw.gov.prisalin.videocall.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.sip.MapActivity;
import tw.gov.prisalin.videocall.util.AES256Cipher;
import tw.gov.prisalin.videocall.util.ScreenOverlayDetector;
import tw.gov.prisalin.videocall.util.Util;

/**
 * Loads and saves one profile; fields hold the views and the line counts that drive the multi-line
 * layout.
 */
public class EditPhoneNumberActivity extends BaseActivity
{
	private static final String TAG = "101Report_EditPhone";
	private static final boolean D = false;
	private String curPhone;
	/**
	 * Uptime in milliseconds before which touches are swallowed; set in onResume and read in
	 * dispatchTouchEvent.
	 */
	private long resumeTime = 0;

	private EditText edit_my_name = null;
	private EditText edit_my_phone = null;
	private EditText edit_my_hint = null;
	private EditText edit_emerg_name = null;
	private EditText edit_emerg_phone = null;
	private EditText edit_emerg_address = null;
	private Spinner spin_emerg_relation = null;
	/**
	 * Line counts of the two multi-line fields, restored from preferences and updated as text
	 * changes; a value above 1 switches the field to wrap-content height.
	 */
	private int my_hint_lines;
	private int emerg_address_lines;
	private ScrollView settingView;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set overlay detection to blocking mode for sensitive activity
		if (overlayDetector != null)
		{
			// Blocking mode applies to this screen only; the detector itself comes from
			// BaseActivity.
			overlayDetector.setDialogMode(ScreenOverlayDetector.OverlayDialogMode.BLOCKING);
		}
		// Android requires requestWindowFeature before setContentView; the custom title layout is
		// applied only if the feature was granted.
		boolean titleFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settingactivity);
		if(titleFeature)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);

		settingView = (ScrollView)findViewById(R.id.settingView);
		_initControls();
 	
	}
	/**
	 * Returns "" when encoding throws, so a failure saves an empty string rather than the plain
	 * text.
	 */
	private String encrypt(String plainText){
		try{
			 return AES256Cipher.encrypt(plainText,MyApplication.getSecureKkeeyy(), getResources().getString(R.string.test01));
		}catch(Exception e){
			e.printStackTrace();
			
		}
		return "";
	}
	private String encryptInt(int value){
			 String plainText = value + "";
		try{
			 return AES256Cipher.encrypt(plainText,MyApplication.getSecureKkeeyy(), getResources().getString(R.string.test01));
		}catch(Exception e){
			e.printStackTrace();
			
		}
		return "";
	}
	/**
	 * If decoding throws, for example on a value stored before encoding was used, the raw stored
	 * string or the default is returned as is.
	 */
	private String getSettingString(SharedPreferences preferences,String Key,String defaultValue){
		try{
			return AES256Cipher.decrypt(preferences.getString(Key,defaultValue),MyApplication.getSecureKkeeyy(),getResources().getString(R.string.test01));
		}catch(Exception e){
			e.printStackTrace();
		}
		return preferences.getString(Key,defaultValue);
	}
	/**
	 * Integers may be stored either as real ints or as encoded strings. getInt throws a
	 * ClassCastException on a string entry, and control falls to the decode path. Example:
	 * "my_hint_lines" saved as the encoding of "3" makes getInt throw, decrypt yields "3", and 3
	 * is returned. A missing key returns the default from getInt directly, and a decode or parse
	 * failure returns the default unchanged.
	 */
	private int getSettingInt(SharedPreferences preferences,String Key,int defaultValue){
		try{
			return preferences.getInt(Key,defaultValue);
		}catch(Exception e){
			// Stored as an encrypted string; decrypt below
		}
		try{
			String temp = preferences.getString(Key,defaultValue+"");
			defaultValue = Integer.parseInt(AES256Cipher.decrypt(temp,MyApplication.getSecureKkeeyy(),getResources().getString(R.string.test01)));
			}catch(Exception e){
			e.printStackTrace();
		}
		return defaultValue;
	}
	private boolean isValidFormat(String MyString)
	{
		// The pattern is wrapped in .* so matches() is true when the string contains any listed
		// character. Example: "0912345678" gives true, while "a@b" contains '@' and gives false.
		String regEx=".*[`~!@#$%^&;*()+=|{}':;',//[//].<>/?~!@#￥%……&;*()——+|{}【】‘;:”“’。,、?].*"; 
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(MyString);  
		return !m.matches();
	}		
	private void _initControls()
	{
		thisActivity = this;
		setBarTitle(R.string.editPhoneNumberTitle);
		setBarBackground(R.drawable.pic_a02);
		setLeftButton(R.drawable.pic_a05_btn_btn, 80);
		setRightButton(R.drawable.pic_a06_btn_btn, _OnBtnTitle, 80);

		edit_my_name = (EditText)findViewById(R.id.edit_my_name);
		edit_my_phone = (EditText)findViewById(R.id.edit_my_phone);
		edit_my_hint = (EditText)findViewById(R.id.edit_my_hint);
		edit_emerg_name = (EditText)findViewById(R.id.edit_emerg_name);
		edit_emerg_phone = (EditText)findViewById(R.id.edit_emerg_phone);
		edit_emerg_address = (EditText)findViewById(R.id.edit_emerg_address);
		spin_emerg_relation = (Spinner)findViewById(R.id.spin_emerg_relation);
		try{
			// Each call replaces the field's filters with a single character filter. The length
			// limits below read getFilters()[0], so these calls must stay before them, or index 0
			// may not exist.
			setEditTextInputSpace(edit_my_hint);
        	setEditTextInputSpace(edit_my_name);
        	setEditTextInputSpace(edit_emerg_name);
        	setEditTextInputSpace(edit_emerg_address);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		SharedPreferences preferences = getSharedPreferences("report",Context.MODE_PRIVATE);

				// Every field is decoded on each creation, so saved values show up again when the
				// screen is reopened.
				edit_my_name.setText(getSettingString(preferences,"my_name",""));
				edit_my_phone.setText(getSettingString(preferences,"my_phone",""));
				edit_my_hint.setText(getSettingString(preferences,"my_hint",""));
				edit_emerg_name.setText(getSettingString(preferences,"emerg_name",""));
				edit_emerg_phone.setText(getSettingString(preferences,"emerg_phone",""));
				edit_emerg_address.setText(getSettingString(preferences,"emerg_address",""));
				my_hint_lines = getSettingInt(preferences,"my_hint_lines",1);
				emerg_address_lines = getSettingInt(preferences,"emerg_address_lines",1);


		ArrayAdapter<CharSequence> adpPhrases = ArrayAdapter.createFromResource
        (
				this, R.array.relation_array, android.R.layout.simple_spinner_item
		);
		adpPhrases.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_emerg_relation.setAdapter(adpPhrases);
		// emerg_relation_pos is saved as an encoded string, so it is read back through
		// getSettingInt's fallback path; a failure selects position 0.
		spin_emerg_relation.setSelection(getSettingInt(preferences,"emerg_relation_pos",0));

		
		// Hide the soft keyboard when the scroll view is touched
		settingView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event){

				// Returning false below lets the scroll view keep handling the touch. If there is
				// no focused view, getCurrentFocus returns null, and the resulting exception falls
				// back to toggling the keyboard.
				final InputMethodManager inputMethodManager = (InputMethodManager) EditPhoneNumberActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				 if(inputMethodManager.isActive()){
					 try{
						 
						inputMethodManager.hideSoftInputFromWindow(EditPhoneNumberActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						 
					 }catch(Exception e){
						inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
					 }
				}
				return false;
			}
    	
		});
		
			// Keeps the character filter at index 0 and adds a length cap: 50 characters for
			// names, 100 for the address and hint.
			edit_my_name.setFilters(new InputFilter[]{edit_my_name.getFilters()[0], new InputFilter.LengthFilter(50)});
			edit_emerg_name.setFilters(new InputFilter[]{edit_emerg_name.getFilters()[0], new InputFilter.LengthFilter(50)});
			edit_emerg_address.setFilters(new InputFilter[]{edit_emerg_address.getFilters()[0], new InputFilter.LengthFilter(100)});
			edit_my_hint.setFilters(new InputFilter[]{edit_my_hint.getFilters()[0], new InputFilter.LengthFilter(100)});
		// For edit_my_hint
		edit_my_hint.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){
			}
			
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// More than one line lets the field grow. Otherwise it returns to a fixed 36-unit
				// height with weight 7 and a right margin of 5, which the layout needs.
				my_hint_lines = edit_my_hint.getLineCount();
				 if(my_hint_lines>1){
				 	 edit_my_hint.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
        			}
				else{
					LinearLayout.LayoutParams param =
					new LinearLayout.LayoutParams(
						0,
						getPixels(36));    // height
						
						param.weight = 7.0f;
						param.rightMargin =  getPixels(5);
						edit_my_hint.setLayoutParams(param);
					}
			  
			}
    	});

		edit_emerg_address.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){
			}
			
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				emerg_address_lines = edit_emerg_address.getLineCount();
				 if(emerg_address_lines>1){
				 	 edit_emerg_address.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
        			}
				else{
					LinearLayout.LayoutParams param =
					new LinearLayout.LayoutParams(
						0,
						getPixels(36));    // height
						
						param.weight = 7.0f;
						param.rightMargin =  getPixels(5);
						edit_emerg_address.setLayoutParams(param);
					}
			  
			}
    	});	

		// Fills in the phone only when the stored value is empty, so a saved number is never
		// overwritten by Util.phoneNumber.
		if (Util.phoneNumber != null  &&   ! "".equals(Util.phoneNumber) &&  "".equals(edit_my_phone.getText().toString())) edit_my_phone.setText(Util.phoneNumber);

		edit_my_phone.requestFocus();
        // Restores the grown height at startup, because setText ran before the text watchers were
        // attached.
        if(my_hint_lines>1)
		 	 edit_my_hint.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
        if(emerg_address_lines>1)
		 	 edit_emerg_address.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
		// Let multi-line fields scroll inside the scroll view
		edit_my_hint.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event){
				if (v.getId() == R.id.edit_my_hint) {
				// Stops the enclosing scroll view from taking the gesture so the field itself can
				// scroll its lines. Interception is allowed again on ACTION_UP.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				}
				return false;
			}
    	
		});
		edit_emerg_address.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event){
				if (v.getId() == R.id.edit_emerg_address) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				}
				return false;
			}
    	
		});
	
	}
	 /**
	  * Replaces a leading "+886" with "0", so "+886912345678" becomes "0912345678". Any other
	  * input is returned unchanged.
	  */
	 private String formatTel(String tel) {
         String _tel = tel;
         int _index = tel.indexOf("+886");
         if (_index == 0) {
             _tel = "0" + tel.substring(4);
         }

         return _tel;
 }
 
 	private View.OnClickListener _OnBtnTitle = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			savePhoneNumber();
		}
	};
 	private DialogInterface.OnClickListener _OnDialogClick = 
			new DialogInterface.OnClickListener()
	{
		// No action is taken; pressing the button only dismisses the dialog.
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			
		}
	};	
 	TextWatcher textWatcher = new TextWatcher ()	{

 		@Override
 		public void onTextChanged(CharSequence s, int start, int before, int count) {
 		}

 		@Override
 		public void beforeTextChanged(CharSequence s, int start, int count,
 				int after) {
 		}

 		@Override
 		public void afterTextChanged(Editable s) {
 		}
 	};

	/**
	 * Checks run in a fixed order and stop at the first failure, which shows a dialog and focuses
	 * the offending field. The phone check must come first, because isValidPhoneNumber sets
	 * curPhone, which the save below writes as "phoneNumber".
	 */
	private void savePhoneNumber()
	{

		if(!isValidPhoneNumber(edit_my_phone.getText().toString()))
		{
			badPhoneNumberDialog();	
			edit_my_phone.requestFocus();
			return;			
		}
		if(!isValidFormat(edit_my_phone.getText().toString()))
		{
			badFormatDialog();
			edit_my_phone.requestFocus();
			return;
		}
		if(!isValidFormat(edit_my_name.getText().toString()))
		{
			badFormatDialog();
			edit_my_name.requestFocus();
			return;
		}
	
		if(!isValidFormat(edit_emerg_name.getText().toString()))
		{
			badFormatDialog();
			edit_emerg_name.requestFocus();
			return;
		}
		if(!isValidFormat(edit_emerg_phone.getText().toString()))
		{
			badFormatDialog();
			edit_emerg_phone.requestFocus();
			return;
		}
		if(!isValidFormat(edit_emerg_address.getText().toString()))
		{
			badFormatDialog();
			edit_emerg_address.requestFocus();
			return;
		}
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(getResources().getString(R.string.str_edit_03));	
		alertbox.setMessage(getResources().getString(R.string.str_edit_04));
		alertbox.setNegativeButton(getResources().getString(R.string.str_edit_06), null);
		alertbox.setPositiveButton(getResources().getString(R.string.str_edit_05),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SharedPreferences preferences = getSharedPreferences("report",Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						// Every value, including the integers, is written as an encoded string.
						editor.putString("phoneNumber", encrypt(curPhone));
						editor.putString("my_name", encrypt(edit_my_name.getText().toString()));
						editor.putString("my_phone", encrypt(edit_my_phone.getText().toString()));
						editor.putString("my_hint", encrypt(edit_my_hint.getText().toString()));
						editor.putString("emerg_name", encrypt(edit_emerg_name.getText().toString()));
						editor.putString("emerg_phone", encrypt(edit_emerg_phone.getText().toString()));
						editor.putString("emerg_address", encrypt(edit_emerg_address.getText().toString()));

						editor.putString("emerg_relation_pos", encryptInt(spin_emerg_relation.getSelectedItemPosition()));
						editor.putString("emerg_relation", encrypt(spin_emerg_relation.getSelectedItem().toString()));
						

						// An empty or blank field, or a layout that reports zero lines, is stored
						// as 1 line. This keeps the restored field at its fixed single-line
						// height.
						if(edit_my_hint.getLineCount()==0 || "".equals(edit_my_hint.getText().toString().trim()))
							editor.putString("my_hint_lines",encryptInt(1));
						else
						{
							editor.putString("my_hint_lines", encryptInt(edit_my_hint.getLineCount()));
						}
						if(edit_emerg_address.getLineCount()==0 || "".equals(edit_emerg_address.getText().toString().trim()))
							editor.putString("emerg_address_lines",encryptInt(1));
						else
						{
							editor.putString("emerg_address_lines", encryptInt(edit_emerg_address.getLineCount()));
						}

						// commit writes synchronously, so the values are on disk before the screen
						// closes.
						editor.commit();
						
						final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	                	imm.hideSoftInputFromWindow(edit_my_phone.getWindowToken(), 0);
						// Calls the base back handling directly, bypassing any override in this
						// class, to close the screen after saving.
						EditPhoneNumberActivity.super.onBackPressed();
					}
				});			
		alertbox.create().show();
	}	

	/**
	  * 使edittext內容不能為空格、換行及特殊符號
	  * @param editText
	  */
	public static void setEditTextInputSpace(EditText editText) {
		InputFilter filter = new InputFilter() {
			// Runs on every insertion. Returning "" drops the whole inserted chunk when it is a
			// single space, a newline, or contains any listed character; null keeps it. Example:
			// pasting "ab#" inserts nothing at all.
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String regex = "[`#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source.toString());
				if (source.equals(" ") || source.toString().contentEquals("\n") || matcher.find()){
					return "";
				}else {
					return null;
				}
			}
		};
		editText.setFilters(new InputFilter[] { filter });
	}

    private boolean isValidPhoneNumber(String MyPhone)
	{

		// Accepts exactly 10 digits beginning with "09". For example, "0912345678" passes, while
		// "912345678" and "09-1234567" fail.
		if(MyPhone == null || MyPhone.equals("") || MyPhone.indexOf("09") != 0 || MyPhone.length() != 10 
		|| !Pattern.compile("[0-9]*").matcher(MyPhone).matches())
		{
			return false;
		}
			// On success the number is stored both in curPhone and in the shared Util.phoneNumber,
			// which other screens can read.
			curPhone = MyPhone;
			Util.phoneNumber = MyPhone; 

		return true;
	}

	
	/**
	 * Opens MapActivity with the "testmode" extra set to true, then finishes this screen.
	 */
	public void onBtnTestModeClicked(View view) {
			Intent testModeIntent = new Intent(this, MapActivity.class);
			testModeIntent.putExtra("testmode", true);
			startActivity(testModeIntent);
			finish();
		}
	private void badPhoneNumberDialog()
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(getResources().getString(R.string.str_edit_01));
		alertbox.setIcon(android.R.drawable.ic_dialog_info);
		alertbox.setPositiveButton(getResources().getString(R.string.str_edit_02), _OnDialogClick);
		alertbox.create();
		// The dialog cannot be cancelled, so it closes only through its button.
		alertbox.setCancelable(false);  
		alertbox.show();	
	}
	
	private void badFormatDialog()
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(getResources().getString(R.string.str_edit_07));	
		alertbox.setIcon(android.R.drawable.ic_dialog_info);
		alertbox.setPositiveButton(getResources().getString(R.string.str_edit_02), _OnDialogClick);
		alertbox.create();
		alertbox.setCancelable(false);  
		alertbox.show();	
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// For example, a resume at uptime 5000 makes any touch with event time before 6000 be
		// ignored. This guards against taps that began before the screen returned.
		resumeTime = SystemClock.uptimeMillis() + 1000;

	}
	// Overlay detection for EditText input security
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// MotionEvent times use the same uptime clock as SystemClock.uptimeMillis, so the two
		// values are comparable. Returning true consumes the event.
		if(ev.getEventTime() < resumeTime)
		{
			return true;
		}
		// Check for overlay before sensitive input on EditText fields
		if (overlayDetector != null && ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			View focused = getCurrentFocus();
			if (focused instanceof EditText)
			{
				if (!overlayDetector.checkSecurityBeforeSensitiveAction(ev))
				{
					Log.w(TAG, "Sensitive input blocked due to screen overlay");
					return true; // block the input
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	@Override
	protected void onStop()
	{
		super.onStop();

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();		
	}    
	
}
