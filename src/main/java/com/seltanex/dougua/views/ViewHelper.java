/*
 * Static helpers shared by the app's activities: they fill text views, wire back and home buttons,
 * swap a button into a waiting state and back, show toasts, confirm exit with a second press, turn
 * a handler Message's result code into success or an error toast and login redirect, read the
 * version code and rebuild an activity model from an intent extra. setButtonWaitingState must run
 * before the one-argument setButtonNormalState, because it stores the text that is later restored.
 * The static exit object holds the pending-exit state for every caller of confirmExit.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.Exit;
import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视图辅助类
 */
public class ViewHelper {
    private static final String LOGTAG = LogHelper.makeLogTag(ViewHelper.class);
	/**
	 * Static, so one pending-exit state is shared across all activities that call confirmExit.
	 */
	public static Exit exit = new Exit();
	
	/**
	 * 设置TextView控件的内容
	 * @param view
	 * @param id TextView的ID
	 * @param format 显示文本的格式
	 * @param args 显示文本生成时的参数
	 */
	public static void setText(View view, int id, String format, Object... args) {
		// With no args the format is shown verbatim, so plain text containing '%' is never parsed;
		// setText(v, id, "%d joined", 3) shows "3 joined", a null format clears the text, and a
		// missing view is only logged.
		TextView tv = (TextView)view.findViewById(id);
		if (tv != null) {
			if (format != null) {
				tv.setText(args.length > 0 ? String.format(format, args) : format);
			}else {
				tv.setText("");
			}
		}
		else {
            LogHelper.e(LOGTAG, "textview null:" + Integer.toString(id));
		}
	}
	
	/**
	 * 设置返回按钮的点击事件
	 * @param btnId
	 * @param activity
	 */
	public static void setBackButton(int btnId, final Activity activity) {
        // A missing button is skipped here, whereas the Button overload would throw a
        // NullPointerException on null.
        Button button = (Button)activity.findViewById(btnId);
        if (button != null) {
        	setBackButton(button, activity);   
        }
	}
	
	/**
	 * 设置返回按钮的点击事件
	 * @param button
	 * @param activity
	 */
	public static void setBackButton(Button button, final Activity activity) {
	    //返回按钮
        button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes the current activity, returning to whatever lies beneath it in the
                // back stack.
                activity.finish();
            }
        });
	}
	
	/**
	 * 设置返回按钮的点击事件
	 * @param button
	 * @param context
	 * @param targetClass
	 */
	public static void setBackButton(Button button, final Context context, final Class<?> targetClass) {
	    //返回按钮
        button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, targetClass);
                // With CLEAR_TOP, activities above an existing targetClass instance in the task
                // are removed instead of stacking another copy; the current activity is not
                // finished explicitly here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });
	}
	
	/**
	 * 设置主页按钮的点击事件
	 * @param button
	 * @param activity
	 */
	public static void setHomeButton(ImageButton button, final Activity activity) {
	    //主页按钮
        button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, MainActivity.class);
                // setFlags replaces any flags rather than adding to them, and the current activity
                // is finished after the start as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        });
	}
	
	/**
	 * 按钮内容为等待中
	 * @param v
	 */
    public static void setButtonWaitingState(View v) {
        if (v instanceof Button) {
            Button btn = (Button)v;
            // The text is stored under R.id.original_text so setButtonNormalState can put it back;
            // other view types are only disabled, which also blocks repeated taps.
            btn.setTag(R.id.original_text, btn.getText());
            btn.setText(R.string.btn_waiting);   
        }else if (v instanceof TextView) {
            TextView text = (TextView)v;
            text.setTag(R.id.original_text, text.getText());
            text.setText(R.string.btn_waiting);
        }
        v.setEnabled(false);
    }
    
    /**
     * 按钮内容恢复为原始状态
     * @param v
     */
    public static void setButtonNormalState(View v) {
        // Reads back what setButtonWaitingState stored, so call it only after that method.
        CharSequence original = (CharSequence)v.getTag(R.id.original_text);
        if (v instanceof Button) {
            ((Button)v).setText(original);   
        }else if (v instanceof TextView) {
            ((TextView)v).setText(original);
        }
        v.setEnabled(true);
    }
    
    /**
     * Casts to Button, so a view of any other type throws a ClassCastException.
     */
    public static void setButtonNormalState(View view, CharSequence text) {
        ((Button)view).setText(text);
        view.setEnabled(true);
    }
	
	/**
	 * 在Toast中显示提示内容
	 * @param context
	 * @param msg
	 */
	public static void showToast(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 在Toast中显示提示内容
	 * @param context
	 * @param msgId
	 */
	public static void showToast(Context context, int msgId) {
		Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 确认退出应用程序
	 * @param context
	 * @param activity
	 */
	public static void confirmExit(Context context, Activity activity) {
	    // The first call shows the prompt and arms the exit; a call made while isExit() reports
	    // true finishes the activity.
	    if (exit.isExit()) {
	        activity.finish();
        }else {
            Toast.makeText(context, R.string.prompt_press_again_to_exit, 
                    Toast.LENGTH_SHORT).show();
            exit.doExitInOneSecond();
        }
    }
	
	/**
	 * 检查是否需要登录，如需要，则跳转至登录界面
	 * @param context
	 * @param result
	 */
    public static void checkLogin(Context context, int result) {
        // 3: 需要登录
        if (result == 3) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // MainActivity reads this "action" extra; every code other than 3 does nothing here.
            intent.putExtra("action", "login");
            context.startActivity(intent);
        }
    }
    
    public static boolean checkResult(Message msg, Context context) {
        // Defaults to redirecting to login when the code asks for it.
        return checkResult(msg, context, true);
    }
    
    public static boolean checkResult(Message msg, Context context, boolean checkLogin) {
        boolean result;
        
        // what 0 is success; any other code may redirect to login, shows msg.obj as a long toast
        // (it must be a CharSequence), and returns false, so what=3 with a message opens login,
        // shows the toast and yields false.
        if (msg.what == 0) {
            result = true;
        }else {
            if (checkLogin) {
                checkLogin(context, msg.what);
            }
            if (msg.obj != null) {
                Toast.makeText(context, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();   
            }
            result = false;
        }
        
        return result;
    }
    
    /**
     * 取View的Tag属性值
     * @param view
     * @return
     */
    public static int getIntTag(View view) {
        int id;
        Object tag = view.getTag();
        // A null or non-Integer tag yields -1, which cannot be told apart from a stored -1.
        if (tag instanceof Integer) {
            id = (Integer)tag;
        }else {
            id = -1;
        }
        return id;
    }
    
    /**
     * 隐藏输入法键盘
     * @param context
     * @param v
     */
    public static void hideSoftInput(Context context, View v) {
        InputMethodManager imm = 
            (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses v's window token, so v must be attached to the window that holds the keyboard
        // focus.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    /**
     * 获取程序的版本信息
     * @param context
     * @return
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // If Global.packageName is not found, the exception is swallowed and 0 is returned.
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(Global.packageName, 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        
        return versionCode;
    }
    
    /**
     * 从Intent中获取Activity对像
     * @param activity 要获数Activity的启动上下文
     * @return
     */
    public static com.seltanex.dougua.models.Activity getActivity(
            Activity activity) {
        // The model arrives as a JSON string in the "activity" extra; a missing extra or bad JSON
        // gives a default-constructed model, so the result is never null.
        String strActivity = activity.getIntent().getStringExtra("activity");
        com.seltanex.dougua.models.Activity act = null;
        if (Util.isNullOrEmpty(strActivity) == false) {
            try {
                JSONObject json = new JSONObject(strActivity);
                act = new com.seltanex.dougua.models.Activity(json);
            } catch (JSONException e) {}
        }
        if (act == null) {
            act = new com.seltanex.dougua.models.Activity();
        }
        return act;
    }
}
